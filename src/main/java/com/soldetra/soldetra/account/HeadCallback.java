package com.soldetra.soldetra.account;

/**
 * 头像更新回调
 */
public interface HeadCallback {

	/**
	 * 回调方法
	 * 
	 * @param result
	 *            结果代码 1表示检查结果非0 2表示新头像已保存
	 */
	public void callBack(int result);
}
