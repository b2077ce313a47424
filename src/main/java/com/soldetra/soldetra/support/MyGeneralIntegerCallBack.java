package com.soldetra.soldetra.support;

public interface MyGeneralIntegerCallBack {
    void callBack(int result);
}
