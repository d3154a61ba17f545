/*
 * Loads a native library when the class is first used and declares two native String-returning
 * methods.
 */
package com.galsaza.ndk;

public class WiimuNDK {
    
	static {System.loadLibrary("wiimundk");}
	public native String securityPwd();
    public native String securityPwd1();
}
