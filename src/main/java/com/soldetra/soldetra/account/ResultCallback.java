package com.soldetra.soldetra.account;

/**
 * 结果返回接口
 */
public interface ResultCallback {
	
	/**
	 * 回调方法
	 * 
	 * @param result
	 *            结果代码 0表示操作成功 2表示网络请求错误 1012表示响应中没有结果 其它为服务器返回的结果代码
	 */
	public void callBack(int result);
}
