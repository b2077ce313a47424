package com.soldetra.soldetra.nativemethod;

import com.soldetra.soldetra.ui.MyBaseFragmentActivity;

public class U9NativeMethod {
	static {
		System.loadLibrary("U9Native");		
	}
	
	public native void init();
	public native void destroy();
	
	private static U9NativeMethod instance = null;
	private U9NativeMethod() {
		
	}
	
	public static U9NativeMethod getInstance() {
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
		instance.destroy();
		instance = null;
	}
}
