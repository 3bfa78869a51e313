/*
 * Hands a Runnable to the Handler held by the application instance, which queues it for that
 * Handler's thread rather than running it at once.
 */
package com.elvibex.vcs.utils;

import com.elvibex.vcs.app.YHSLApplication;

/**
 * 线程工具类
 */
public class ThreadUtil {
	private ThreadUtil() {

	}

	/**
	 * 更新主线程UI
	 */
	public static final void runOnUIThread(Runnable runnable) {
			YHSLApplication.getInstance().getHandler().post(runnable);
	}

}
