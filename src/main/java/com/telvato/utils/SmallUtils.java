/*
 * Stores the Application passed to init in one static field.
 */
package com.telvato.utils;

import android.app.Application;

/**
 * 保存游戏的Application
 */
public class SmallUtils {
	private static Application application;

	public static void init(Application app) {
		application = app;
	}
}
