/*
 * Static wrapper over android.util.Log that writes every message under one tag and drops messages
 * below a configurable minimum level. Each level has a plain and a Throwable variant that do the
 * filtering. Prefix overloads join prefix and message with a colon and delegate to those variants.
 * Null or empty messages are replaced with an empty string before logging. maskSensitive blanks
 * attribute values in XML text so it can be logged.
 */
package com.lanrilor.admin.common;

import android.text.TextUtils;
import android.util.Log;

public class Logger {
		
		private static String tag =  "AdminSvc";
		
		/**
		 * With the default of DEBUG, verbose calls are dropped until setMinLevel lowers the
		 * threshold to Log.VERBOSE; setting Log.ERROR keeps only error calls.
		 */
		private static int minLevel = Log.DEBUG;
		private static int defaultLevel = Log.INFO;
		
		public static String maskSensitive(final String xml, final String... attributes)
		{
			String maskedxml = xml;

			if (!TextUtils.isEmpty(xml) && attributes != null && attributes.length != 0)
			{
				for (String name : attributes)
				{
					// The lookbehind anchors just after the quoted name, and the greedy .* runs to
					// the last "/>" on that line. For example, with name Password, <parm
					// name="Password" value="abc"/> becomes <parm name="Password" value = ******
					// />. The name goes into the pattern unescaped, so regex characters in it act
					// as syntax.
					maskedxml = maskedxml.replaceAll(String.format("(?<=\"%s\").*(?=/>)", name), " value = ****** ");
				}
			}

			return maskedxml;
		}
		
		public static void setMinLevel(int level)
		{
			minLevel = level;
		}
		
		public static void debug(String msg)
		{
			// A null message is normalized to an empty string, so Log.d always gets a non-null
			// string.
			if (TextUtils.isEmpty(msg))
				msg = "";
			
			if (isLoggable(Log.DEBUG))
			{
				Log.d(tag,msg);
			}
		}
		
		public static void debug(String prefix, String message) {
			// A null prefix or message shows up as the text "null" through string concatenation.
			debug(prefix + ": " + message);
		}
		public static void debug(String prefix, String message, Throwable error) {
			debug(prefix + ": " + message, error);
		}
		
		public static void debug(String msg, Throwable error) {
			if (TextUtils.isEmpty(msg))
				msg = "";
			
			if (isLoggable(Log.DEBUG))
			{
				Log.d(tag,msg, error);
			}
		}
		
		
		public static void info(String msg)
		{
			if (TextUtils.isEmpty(msg))
				msg = "";
			
			if (isLoggable(Log.INFO))
			{
				Log.i(tag,msg);
			}
		}
		public static void info(String prefix, String message) {
			info(prefix + ": " + message);
		}
		public static void info(String prefix, String message, Throwable error) {
			info(prefix + ": " + message, error);
		}						
		
		public static void info(String msg, Throwable error) {
			if (TextUtils.isEmpty(msg))
				msg = "";
			
			if (isLoggable(Log.INFO))
			{
				Log.i(tag,msg, error);
			}
		}
		
		private static boolean isLoggable(int level)
		{
			// Android levels rise from VERBOSE (2) to ERROR (6). With the default DEBUG (3), an
			// info call (4) passes and a verbose call (2) is dropped.
			return level >= minLevel;
		}
		
		public static void verbose(String msg)
		{
			if (TextUtils.isEmpty(msg))
				msg = "";

			if (isLoggable(Log.VERBOSE))
			{
					Log.v(tag,msg);		
			}
		}
		
		public static void verbose(String msg, Throwable error) {
			if (TextUtils.isEmpty(msg))
				msg = "";

			if (isLoggable(Log.VERBOSE))
			{
				Log.v(tag,msg, error);
			}
		}

		public static void verbose(String prefix, String message) {
			verbose(prefix + ": " + message);
		}

		public static void verbose(String prefix, String message, Throwable error) {
			verbose(prefix + ": " + message, error);
		}
		
		public static void error(String msg, Throwable error) {
			if (TextUtils.isEmpty(msg))
				msg = "";
			
			if (isLoggable(Log.ERROR))
			{
				Log.e(tag,msg, error);
			}
		}
		
		public static void error(String msg)
		{
			if (TextUtils.isEmpty(msg))
				msg = "";
			
			if (isLoggable(Log.ERROR))
			{
				Log.e(tag,msg);
			}
		}
		
		public static void error(String prefix, String message) {
			error(prefix + ": " + message);
		}
		public static void error(String prefix, String message, Throwable error) {
			error(prefix + ": " + message, error);
		}
		
		public static void warning(String msg, Throwable error) {
			if (TextUtils.isEmpty(msg))
				msg = "";
			
			if (isLoggable(Log.WARN))
			{
				Log.w(tag,msg, error);
			}
		}	
		
		public static void warning(String msg)
		{
			if (TextUtils.isEmpty(msg))
				msg = "";
			
			if (isLoggable(Log.WARN))
			{
				Log.w(tag,msg);
			}
		}				
}
