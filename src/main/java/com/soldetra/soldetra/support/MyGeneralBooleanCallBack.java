package com.soldetra.soldetra.support;

public interface MyGeneralBooleanCallBack {
    void callBack(boolean result);
}
