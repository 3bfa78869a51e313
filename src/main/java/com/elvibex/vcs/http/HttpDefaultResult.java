/*
 * Holds a server reply's success flag, message and content. getInstance converts content to a
 * requested class or Type by writing it back to JSON with Gson and reading that JSON as the
 * target.
 */
package com.elvibex.vcs.http;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.lang.reflect.Type;

public class HttpDefaultResult {

    public boolean success;
    public String message;
    public Object content;

    /**
     * 获取实例
     *
     * @param clazz 实例的Class
     * @return 实例
     * @throws Exception
     */
    @SuppressWarnings("unchecked")
    public <T> T getInstance(Class<T> clazz) throws Exception {
        T entity = null;

        // A failed reply throws with the server's own message, whereas the Type overload reports
        // only a parse error.
        if (!success) {
            throw new Exception(message);
        }
        if (content != null) {
            Gson gson = new Gson();
            String jsonTemp = gson.toJson(content);
            // For a String target the JSON text itself is returned, so string content ok comes
            // back with its quotes, as "ok".
            if (String.class.equals(clazz)) {
                entity = (T) jsonTemp;
            } else {
                entity = gson.fromJson(jsonTemp, clazz);
            }
        }
        if (null == entity) {
            throw new JsonSyntaxException("Json解析错误,json-/->" + clazz.getName());
        }
        return entity;
    }

    /**
     * 获取实例集合
     *
     * @param typeOfT 实例的类型
     * @return 实例集合
     * @throws Exception
     */
    @SuppressWarnings("unchecked")
    public <T> T getInstance(Type typeOfT) throws Exception {
        T entity = null;
        // A failed reply or null content leaves entity null and ends in the parse exception.
        if (true == success && null != content) {
            Gson gson = new Gson();
            String jsonTemp = gson.toJson(content);
            entity = gson.fromJson(jsonTemp, typeOfT);
        }
        if (null == entity) {
            throw new JsonSyntaxException("Json解析错误,json-/->" + typeOfT);
        }
        return entity;
    }

}
