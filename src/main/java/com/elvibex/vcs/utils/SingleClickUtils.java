/*
 * Reports whether the current call comes within 2000 ms of the previous one, keeping the last call
 * time in one static field shared by all callers.
 */
package com.elvibex.vcs.utils;

/**
 * Description:<br>
 * 按钮频繁点击额外处理工具<br>
 */
public class SingleClickUtils {
    private static long lastTime;
    private final static int DEFAULT_TIME = 2000;

    /**
     * 是否短时间内重复点击或请求
     */
    public static boolean isSingle() {
        long currTime = System.currentTimeMillis();

        boolean flag = currTime - lastTime <= DEFAULT_TIME;

        // The time is stored on every call, so calls 1500 ms apart keep returning true no matter
        // how long the series runs.
        lastTime = currTime;
        return flag;
    }
}
