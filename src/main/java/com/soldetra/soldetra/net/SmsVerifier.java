/*
 * Requests and checks SMS verification codes by sending cmd, mobile and (for checks) code
 * parameters to the sms endpoint through HttpManager.send. Each reply is reduced to an int: the
 * JSON "result" field when present, 1012 when it is absent, and 2 when there is no response or the
 * body cannot be read or parsed. That int reaches the caller's SmsResultCallback on HttpManager's
 * worker thread.
 */
package com.soldetra.soldetra.net;

import okhttp3.Response;

import org.json.JSONObject;

public class SmsVerifier {
	private static final String TAG = SmsVerifier.class.getName();

	private static String smsUrl = "https://server.hotspot.example:8443/api/sms";

	private SmsVerifier() {

	}
	
	public static void requestCode(String mobile, final SmsResultCallback callback) {
		RequestParams request = new RequestParams();

		request.setUrl(smsUrl);
		request.putParam("cmd", "request");
		request.putParam("mobile", mobile);

		HttpManager.getInstance().send(request, new ResponseCallback() {
			@Override
			public void onResponse(Response response) {
				if(callback != null) {
					if(response == null)  {
						SmsVerifier.notifyResult(callback, 2);
						
					} else {
						try {
							// The body must be read here, because HttpManager closes it as soon as
							// this method returns.
							String strResponse = response.body().string();
							
							JSONObject jsonObject = new JSONObject(strResponse);
							if(jsonObject.has("result")) {
								int result = jsonObject.getInt("result");
								SmsVerifier.notifyResult(callback, result);
							} else {
								SmsVerifier.notifyResult(callback, 1012);
							}
							
						} catch (Exception e) {
							e.printStackTrace();
							SmsVerifier.notifyResult(callback, 2);
						}
					}
				}
			}
		});
	}

	/**
	 * Checking shares the request handler's result mapping: server result, 1012 for a missing
	 * field, or 2 for failure.
	 */
	public static void checkCode(String mobile, String code, final SmsResultCallback callback) {
		RequestParams request = new RequestParams();

		request.setUrl(smsUrl);
		request.putParam("cmd", "check");
		request.putParam("mobile", mobile);
		request.putParam("code", code);

		HttpManager.getInstance().send(request, new ResponseCallback() {
			@Override
			public void onResponse(Response response) {
				if(callback != null) {
					if(response == null)  {
						SmsVerifier.notifyResult(callback, 2);
						
					} else {
						try {
							String strResponse = response.body().string();
							
							JSONObject jsonObject = new JSONObject(strResponse);
							if(jsonObject.has("result")) {
								int result = jsonObject.getInt("result");
								SmsVerifier.notifyResult(callback, result);
							} else {
								SmsVerifier.notifyResult(callback, 1012);
							}
							
						} catch (Exception e) {
							e.printStackTrace();
							SmsVerifier.notifyResult(callback, 2);
						}
					}
				}
			}
		});
	}
	
	/**
	 * Exceptions from the caller's callback are printed and swallowed so they cannot escape into
	 * HttpManager's delivery path.
	 */
	private static void notifyResult(SmsResultCallback callback, int result) {
		try {
			callback.callBack(result);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static interface SmsResultCallback {
		public void callBack(int result);
	}
}
