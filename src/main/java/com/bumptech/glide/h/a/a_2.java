/*
 * Wraps an Android support Pools.Pool so that acquire creates a new object through an a_3 factory
 * when the wrapped pool is empty, and release runs a d resetter before handing the object back.
 * The public methods choose a SimplePool or a SynchronizedPool. List pools default to 20 entries
 * and clear each list on release. Objects implementing c_2 are marked through b_(): a(false) on
 * acquire and a(true) on release.
 */
package com.bumptech.glide.h.a;

import android.support.v4.util.Pools;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public final class a_2 {
    /**
     * Shared resetter that does nothing, used for c_2 pools that are given no reset step.
     */
    private static final d<Object> a = new d<Object>() {
        @Override
        public void a(Object object) {
        }
    };

    /**
     * Uses SimplePool, which is not synchronized, so this is for single-thread use; b does the
     * same with a SynchronizedPool.
     */
    public static <T extends c_2> Pools.Pool<T> a(int maxPoolSize, a_3<T> factory) {
        return a(new Pools.SimplePool<T>(maxPoolSize), factory);
    }

    public static <T extends c_2> Pools.Pool<T> b(int maxPoolSize, a_3<T> factory) {
        return a(new Pools.SynchronizedPool<T>(maxPoolSize), factory);
    }

    /**
     * Default capacity of 20 lists, backed by a synchronized pool.
     */
    public static <T> Pools.Pool<List<T>> a() {
        return a(20);
    }

    public static <T> Pools.Pool<List<T>> a(int maxPoolSize) {
        return a(new Pools.SynchronizedPool<List<T>>(maxPoolSize), new a_3<List<T>>() {
            @Override
            public List<T> b() {
                return new ArrayList<T>();
            }
        }, new d<List<T>>() {
            @Override
            public void a(List<T> object) {
                // Clearing on release means a reacquired list always starts empty, so a list must
                // not be used after it has been released.
                object.clear();
            }
        });
    }

    private static <T extends c_2> Pools.Pool<T> a(Pools.Pool<T> pool, a_3<T> factory) {
        return a(pool, factory, a_2.<T>b());
    }

    private static <T> Pools.Pool<T> a(Pools.Pool<T> pool, a_3<T> factory, d<T> resetter) {
        return new b_2<T>(pool, factory, resetter);
    }

    // Shared no-op resetter, cast to the requested element type.
    @SuppressWarnings("unchecked")
    private static <T> d<T> b() {
        return (d<T>) a;
    }

    public interface d<T> {
        void a(T t);
    }

    public interface c_2 {
        com.bumptech.glide.h.a.b_2 b_();
    }

    private static final class b_2<T> implements Pools.Pool<T> {
        private final a_3<T> a;
        private final Pools.Pool<T> c;
        private final d<T> b;

        b_2(Pools.Pool<T> pool, a_3<T> factory, d<T> resetter) {
            this.c = pool;
            this.a = factory;
            this.b = resetter;
        }

        @Override
        @SuppressWarnings("unchecked")
        public T acquire() {
            // A null from the wrapped pool means it is empty, so the factory supplies a fresh
            // instance instead.
            Object result = this.c.acquire();
            if (result == null) {
                result = this.a.b();
                // Level 2 is Log.VERBOSE, so this creation message appears only when verbose
                // logging is enabled for the FactoryPools tag.
                if (Log.isLoggable("FactoryPools", 2)) {
                    Log.v("FactoryPools", "Created new " + result.getClass());
                }
            }
            // This runs for pooled and newly created objects alike, so every acquired c_2 object
            // gets a(false).
            if (result instanceof c_2) {
                ((c_2) result).b_().a(false);
            }
            return (T) result;
        }

        @Override
        public boolean release(T instance) {
            if (instance instanceof c_2) {
                ((c_2) instance).b_().a(true);
            }
            // The resetter runs before the wrapped release. If the pool is full, release returns
            // false and the reset object is simply dropped.
            this.b.a(instance);
            return this.c.release(instance);
        }
    }

    public interface a_3<T> {
        T b();
    }

}
