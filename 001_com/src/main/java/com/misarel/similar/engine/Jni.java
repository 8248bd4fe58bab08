/*
 * Loads the native phash library once, when the class loads, and declares its two hashing calls,
 * each taking a file path.
 */
package com.misarel.similar.engine;

public class Jni {
	static          {
		System.loadLibrary("phash");
	}

	public native String Getphash(String imgPath);

	public native String Getshash(String input);

}
