package com.velvalix.frame.json;

import com.google.gson.Gson;
import com.networkbench.agent.impl.instrumentation.NBSGsonInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import java.lang.reflect.Type;

/**
 * Gson工具类
 */
@NBSInstrumented
public class GsonHelper {

    /**
     * Lazily created on first getInstance() and shared by every caller afterwards.
     */
    private static GsonHelper instance;

    private Gson gson;

    public static GsonHelper getInstance() {
        if (instance == null) {
            synchronized (GsonHelper.class) {
                if (instance == null) {
                    instance = new GsonHelper();
                }
            }
        }
        return instance;
    }

    private GsonHelper() {
        gson = new Gson();
    }

    /**
     * 把json字符串解析成对象
     *
     * @param json           json字符串
     * @param typeOfT        type type
     * @param <T>            the object
     */
    public <T> T fromJson(String json, Type typeOfT) {
        return NBSGsonInstrumentation.fromJson(gson, json, typeOfT);
    }

    /**
     * 把json字符串解析成对象
     *
     * @param json     json字符串
     * @param classOfT class of t
     * @param <V>      the object
     */
    public <V> V fromJson(String json, Class<V> classOfT) {
        return NBSGsonInstrumentation.fromJson(gson, json, classOfT);
    }

    /**
     * 转换为json
     *
     * @param object 对象
     * @return json字符串
     */
    public <T> String toJson(T object) {
        return NBSGsonInstrumentation.toJson(gson, object);
    }



}
