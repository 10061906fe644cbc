/*
 * Stand-in for the game's native side, reached through JNI, which is not part of this project:
 * it prints each notification that S3Service sends it.
 */
package com.privotec.mobile.services;

public class S3ServiceWrapperJni {
	public void notifyWrapper(String event, String resource) {
		System.out.println("S3ServiceWrapperJni: " + event + " " + resource);
	}
}
