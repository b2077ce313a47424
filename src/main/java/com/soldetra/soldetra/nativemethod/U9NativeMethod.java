/*
 * Loads the U9Native library when the class loads, printing rather than rethrowing a link failure,
 * and hands out instances; toDestroy clears the cached one.
 */
package com.soldetra.soldetra.nativemethod;

import com.soldetra.soldetra.ui.MyBaseFragmentActivity;

public class U9NativeMethod {
	static {
		try {
			System.loadLibrary("U9Native");
		} catch (UnsatisfiedLinkError e) {
			e.printStackTrace();
		}
	}
	
	public void init() {
	}

	public void destroy() {
	}
	
	private static U9NativeMethod instance = null;
	private U9NativeMethod() {
		
	}
	
	public static U9NativeMethod getInstance() {
		// While the flag is set, every call gets a new object without init(); otherwise one shared
		// instance is created and initialized on first use.
		if (MyBaseFragmentActivity.initialized)
			return new U9NativeMethod();
		else {
			if (instance == null) {
				instance = new U9NativeMethod();
				instance.init();
			}
			
			return instance;
		}
	}
	
	public void toDestroy() {
		destroy();
		instance = null;
	}
}
