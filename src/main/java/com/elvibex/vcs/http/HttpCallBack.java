/*
 * Base for HTTP response handlers. Subclasses implement the start, success, error and completion
 * callbacks, and getInstance turns a response string into an object with Gson. The target class is
 * read from the generic superclass, so it is found only when a subclass names a concrete type
 * argument, as in new HttpCallBack<Foo>() {}. Otherwise getClassType yields null and parsing
 * targets Object.
 */
package com.elvibex.vcs.http;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.lang.reflect.ParameterizedType;

public abstract class HttpCallBack<T> {
    public abstract void onStart();

    public abstract void onSuccess(T content, HttpUtil.HttpResponseData data);

    public abstract void onError(int responseCode, String strError, Exception error);

    public abstract void onComplete();

    @SuppressWarnings("unchecked")
    public Class<T> getClassType() {
        Class<T> mEntityClass = null;
        try {
            mEntityClass = (Class<T>) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
        } catch (Exception e) {
        }
        return mEntityClass;
    }

    /**
     * 根据JSON串创建实例
     *
     * @param content：实体的JSON串
     * @return 实体类实例/自定类实例
     * @throws Exception
     */
    @SuppressWarnings("unchecked")
    public <T> T getInstance(String content) throws Exception {
        T entity = null;
        Class<T> entityClass = (Class<T>) getClassType();
        // && binds tighter than ||, so a String target skips the shape check. Any other text must
        // be at least two characters and start or end with a brace or bracket. For example, "abc"
        // with a Foo target throws the format error.
        if (content != null && content.length() >= 2
                && (content.startsWith("{") || content.endsWith("}") || content.startsWith("[") || content.endsWith("]"))
                || String.class.equals(entityClass)) {
            if (entityClass == null) {
                entity = (T) new Gson().fromJson(content, Object.class);
            } else {
                entity = new Gson().fromJson(content, entityClass);
            }
        } else {
            throw new JsonSyntaxException("Json格式错误!");
        }
        if (entity == null) {
            throw new JsonSyntaxException("Json解析错误:json-X->" + (entityClass == null ? Object.class : entityClass).getName());
        }
        return entity;
    }

}
