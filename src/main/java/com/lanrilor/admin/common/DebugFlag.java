/*
 * Caches whether the application is debuggable, read from the FLAG_DEBUGGABLE bit of its
 * ApplicationInfo. It reports false until updateFromContext gets a non-null context.
 */
package com.lanrilor.admin.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;

public class DebugFlag {

	private static boolean debuggable = false;

	public static void updateFromContext(Context context)
	{
		if (context != null)
			debuggable = (0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
	}

	public static boolean isDebuggable()
	{
		return debuggable;
	}

}
