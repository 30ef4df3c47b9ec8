/*
 * Wraps one shared Gson instance to turn beans into JSON and JSON back into beans or typed lists.
 */
package com.my.xze.utils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * JSON to and from beans.
 */
public class GsonUtils {
    private static final Gson GSON = new Gson();

    public static String beanToJson(Object bean) {
        return GSON.toJson(bean);
    }

    /**
     * Null, not a throw, when the text is not JSON of that bean.
     */
    public static <T> T jsonToBean(String json, Class<T> type) {
        // Gson's syntax errors are RuntimeExceptions, so malformed text yields null here.
        try {
            return GSON.fromJson(json, type);
        } catch (RuntimeException e) {
            return null;
        }
    }

    public static <T> List<T> jsonToList(String json, Class<T> type) {
        // The parameterised type makes the elements real instances of type; bad JSON throws,
        // unlike jsonToBean.
        return GSON.fromJson(json, TypeToken.getParameterized(List.class, type).getType());
    }
}
