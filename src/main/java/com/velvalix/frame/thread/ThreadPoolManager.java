/*
 * Static registry of lazily created ThreadPoolProxy instances. It holds three fixed slots
 * (default, third and mixed), each guarded by its own lock, plus a map of single-thread pools by
 * name. A proxy only stores its sizes. Its ThreadPoolExecutor is built on the first execute call
 * and rebuilt if it was shut down.
 */
package com.velvalix.frame.thread;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPoolManager {
    private static ThreadPoolProxy defaultPool;
    private static ThreadPoolProxy thirdPool;
    private static ThreadPoolProxy mixedPool;

    private static Object defaultLock = new Object();
    private static Object mixedLock = new Object();
    private static Object thirdLock = new Object();

    private static Map<String, ThreadPoolProxy> namedPools = new HashMap<>();
    private static Object namedLock = new Object();

    /**
     * 获取通用的单线程池,默认的非混合线程池
     */
    public static ThreadPoolProxy getSinglePool() {
        // Single pools are named one-thread pools, so tasks sent to the same name run one at a
        // time in order. getSecondSinglePool uses another name and so gets a separate thread.
        return getNamedPool("DEFAULT_SINGLE_POOL_NAME");
    }

    public static ThreadPoolProxy getSecondSinglePool() {
        return getNamedPool("DEFAULT_SECOND_SINGLE_POOL_NAME");
    }

    public static ThreadPoolProxy getFivePool() {
        return getPoolOfSize(5, 5);
    }

    /**
     * 生成混合线程池 size
     */
    public static ThreadPoolProxy getPoolOfSize(int corePoolSize, int maxThreadSize) {
        // The sizes take effect only on the first call. Later calls, including getFivePool, return
        // that same pool whatever sizes they pass. For example, getPoolOfSize(2, 2) followed by
        // getFivePool() yields the two-thread pool.
        synchronized (defaultLock) {
            if (defaultPool == null) {
                defaultPool = new ThreadPoolProxy(corePoolSize, maxThreadSize, 5L);
            }
            return defaultPool;
        }
    }

    public static ThreadPoolProxy getThirdPool() {
        synchronized (thirdLock) {
            if (thirdPool == null) {
                thirdPool = new ThreadPoolProxy(3, 3, 5L);
            }
            return thirdPool;
        }
    }

    /**
     * 存活时间  5毫秒
     * 核心线程数 3个, 最大线程数 4个
     * 缓存队列  链表
     */
    public static ThreadPoolProxy getMixedPool() {
        synchronized (mixedLock) {
            if (mixedPool == null) {
                mixedPool = new ThreadPoolProxy(3, 4, 5L);
            }
            return mixedPool;
        }
    }

    public static ThreadPoolProxy getNamedPool(String name) {
        synchronized (namedLock) {
            ThreadPoolProxy proxy = namedPools.get(name);
            if (proxy == null) {
                // Each name gets one core thread and one maximum thread; the pool is created once
                // and kept in the map for the life of the process.
                proxy = new ThreadPoolProxy(1,
                        1,
                        5L);
                namedPools.put(name, proxy);
            }
            return proxy;
        }
    }

    public static class ThreadPoolProxy {

        private ThreadPoolExecutor executor;
        private int corePoolSize; //核心池的大小
        private int maxPoolSize; //最大线程
        private long keepAliveTime;//保持时间

        private ThreadPoolProxy(int corePoolSize, int maxPoolSize, long keepAliveTime) {
            this.corePoolSize = corePoolSize;
            this.maxPoolSize = maxPoolSize;
            this.keepAliveTime = keepAliveTime;
        }

        /**
         * 缓存队列  链表
         * 线程工厂    默认
         * 异常捕获    默认
         */
        public synchronized void execute(Runnable runnable) {
            // Null runnables are dropped silently.
            if (runnable == null) {
                return;
            }
            // keepAliveTime is read as milliseconds. Because the LinkedBlockingQueue is unbounded,
            // tasks that arrive while all core threads are busy wait in the queue rather than
            // starting extra threads up to maxPoolSize.
            if (executor == null || executor.isShutdown()) {
                executor = new ThreadPoolExecutor(
                        corePoolSize,
                        maxPoolSize,
                        keepAliveTime,
                        TimeUnit.MILLISECONDS,
                        new LinkedBlockingQueue<Runnable>(),
                        Executors.defaultThreadFactory(),
                        new ThreadPoolExecutor.AbortPolicy()
                );
            }
            executor.execute(runnable);
        }
    }
}
