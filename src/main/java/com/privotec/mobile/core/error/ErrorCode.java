/*
 * Prints trace messages to standard output only while Cocos2dxActivity.LOG_ENABLE is set.
 */
package com.privotec.mobile.core.error;

import org.cocos2dx.lib.Cocos2dxActivity;

public class ErrorCode {

	public static class Trace {
		public static void print(String message) {
			if (Cocos2dxActivity.LOG_ENABLE) System.out.println(message);
		}
	}
}
