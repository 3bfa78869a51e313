package com.elvibex.vcs.model.http;

import com.google.gson.Gson;

/**
 * Envelope of every API reply: {"success":bool,"message":str,"content":any}. Gson reads content
 * as a generic Object (maps, lists, numbers, strings); getContentInstance converts it on demand.
 */
public class HttpRequestResultBean {

    public boolean success;

    public String message;

    public Object content;

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Converts content to clazz through its JSON text. Returns null when content is absent or
     * does not convert.
     */
    public <T> T getContentInstance(Class<T> clazz) {
        if (content == null) {
            return null;
        }
        try {
            Gson gson = new Gson();
            return gson.fromJson(gson.toJson(content), clazz);
        } catch (Exception e) {
            return null;
        }
    }
}
