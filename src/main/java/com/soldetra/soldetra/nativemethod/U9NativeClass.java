package com.soldetra.soldetra.nativemethod;

public class U9NativeClass {
}
