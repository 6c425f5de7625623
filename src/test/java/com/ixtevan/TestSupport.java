package com.ixtevan;

import java.lang.reflect.Field;

/**
 * Robolectric gives each test a fresh application but keeps the app's static singletons; this
 * clears them so each test starts like a fresh install.
 */
public final class TestSupport {

	private TestSupport() {
	}

	public static void resetSingletons() throws Exception {
		clear("com.ixtevan.bean.SelectedProfileUtil", "_INSTANCE");
		clear("com.ixtevan.util.ActionMapperUtil", "_INSTANCE");
		clear("com.ixtevan.util.DatabaseHelper", "DBHelper");
	}

	private static void clear(String className, String fieldName) throws Exception {
		Field field = Class.forName(className).getDeclaredField(fieldName);
		field.setAccessible(true);
		field.set(null, null);
	}
}
