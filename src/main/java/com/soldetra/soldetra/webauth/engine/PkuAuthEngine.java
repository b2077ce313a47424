/*
 * Runs captive-portal web login for Wi-Fi networks. It decides whether to post saved form data or
 * ask the UI for input, sends form-encoded POSTs over HttpURLConnection on new threads, ranks each
 * reply through the U9PostRecord loaded from Content_POST.txt, and reports the outcome by
 * broadcasts. Record types come from the post record: general SSIDs use type 0, while "Wireless
 * PKU" uses postType + 2 for login and logout, 6 to list devices, 7 for input fields and 8 to drop
 * one IP. lastIp, authStatus, lastAuthAttempt and postCounter are shared with, and changed by, the
 * worker threads these methods start.
 */
package com.soldetra.soldetra.webauth.engine;

import android.content.Context;
import android.util.Log;

import com.soldetra.soldetra.nativemethod.webauth.U9InputParam;
import com.soldetra.soldetra.nativemethod.webauth.U9PostRecord;
import com.soldetra.soldetra.net.LogUploader;
import com.soldetra.soldetra.net.ServerSettings;
import com.soldetra.soldetra.net.WebCookieJar;
import com.soldetra.soldetra.support.MyGeneralBooleanCallBack;
import com.soldetra.soldetra.ui.MyBaseFragmentActivity;
import com.soldetra.soldetra.util.AnchorStatistic;
import com.soldetra.soldetra.util.AppUtils;
import com.soldetra.soldetra.util.FileUtils;
import com.soldetra.soldetra.webauth.PortalUsageInfo;
import com.soldetra.soldetra.webauth.WebAuthBroadcasts;
import com.soldetra.soldetra.wifi.WifiHelper;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONObject;

public class PkuAuthEngine {
	private final String TAG = getClass().getName();
	private final boolean DEBUG = false;
	private final String USER_AGENT = "Mozilla/5.0 (Android; Mobile; rv:34.0) Gecko/34.0 Firefox/34.0";
	private final String charset = "UTF-8";

	/**
	 * These constants serve as record-type indices and as reply codes. getResponseType returning
	 * zeroCode counts as success everywhere.
	 */
	private final int zeroCode = 0;
	private final int oneCode = 1;
	private final int twoCode = 2;
	private final int threeCode = 3;
	private final int fourCode = 4;
	private final int fiveCode = 5;
	private final int sixCode = 6;

	private PkuPostCounter postCounter;
	/**
	 * Portal-reported IP from the last successful free login, with "" meaning none is known. It is
	 * compared with new IPs to decide when to drop the old session and to re-run auto login.
	 */
	private String lastIp;
	private PortalUsageInfo authStatus;
	/**
	 * Stamped only by authPku for postType 3. shouldPost blocks auto posts for 5 minutes after it.
	 */
	private long lastAuthAttempt; //最后一次认证时间戳
	private U9PostRecord postRecord; //自动认证需要post的内容
	private WebCookieJar cookieJar;

	protected PkuAuthEngine() {
		postCounter = new PkuPostCounter();
		lastIp = "";
		authStatus = new PortalUsageInfo();
		lastAuthAttempt = 0;

		postRecord = new U9PostRecord();

		FileUtils.ensureDirectory(MyBaseFragmentActivity.htmlDir); //文件夹不存在就创建
		// The record is read from a file under htmlDir, so the directory must be created first.
		postRecord.init(MyBaseFragmentActivity.htmlDir + "Content_POST.txt");

		//添加Cookie
		cookieJar = WebCookieJar.getInstance();
		cookieJar.install();
	}

	/*************
	 * 内部工具
	 *************/
	//DEBUG
	private void logDebug(String msg) {if (DEBUG) Log.d(TAG, msg);}
	/**
	 * Unlike the DEBUG-gated helpers, errors always go through LogUploader.
	 */
	private void logError(Context context, String event, String msg) {LogUploader.error(context, TAG, event, msg);}
	private synchronized void logInfo(String msg) {if (DEBUG) Log.i(TAG, msg);}

	//获取自动认证所需的post信息
	protected boolean shouldAuthByPost(String ssid) {
		if (ssid == null) return false;
		else return postRecord.shouldAuthByPost(ssid);
	}

	//自动登录流程
	protected void tryAutoAuth(final Context context, boolean forcePost, final String ssid) {
		// For Wireless PKU, forcePost is ignored. Auto login runs only if record type 2 holds user
		// data and either the device's local IP differs from lastIp or the counter allows a post.
		if ("Wireless PKU".equals(ssid)) {
			//SSID=Wireless PKU，且配置文件中填有用户信息，且(当前ip不是上次ip或距上次post已足够久)，进行一次自动认证
			if (postRecord.isUserDataExists(ssid, zeroCode + twoCode)
					&& (!WifiHelper.getInstance(context).getLocalIpAddress().equals(lastIp) || postCounter.shouldPost())) { //获取一下ip马上对比
				logError(context, "work", "!nowIp.equals(lastIpOfPku) || pkuPostTimeCount.shouldPost(), autoPkuWebAuth");
				autoLoginPku(context);
				// Counts the attempt as soon as the login thread starts, not when it finishes, so
				// failures are counted as well.
				postCounter.update();
			}
		} else {
			//保存过此AP的认证信息且未强制要求输入，直接post
			if (postRecord.isUserDataExists(ssid, zeroCode) && !forcePost) {
				// Other SSIDs use record type 0. Without saved data, or when forcePost is set, the
				// input fields are sent to the UI instead.
				postAsync(context, false, ssid, zeroCode);
			} else {
				//转交输入参数请求
				forwardAuthRequest(context, ssid, zeroCode, postRecord.getInputParam(ssid, zeroCode));
			}
		}
	}

	//获取post信息，进行post，处理post结果
	protected void postAsync(final Context context, boolean showDialog, final String ssid, final int type) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// The list holds the action URL at index 0 and the encoded body at index 1, as
					// sendPostParams reads it.
					ArrayList<String> list = postRecord.getPostParam(ssid, type);
					String response = sendPostParams(list);
					processAuthResponse(context, ssid, type, response);
				} catch (Exception e) {
					LogUploader.logException(context, TAG, "post " + ssid, e);
					e.printStackTrace();
				}
			}
		}).start();
	}

	/*************
	 * 发送post请求
	 *************/
	private String sendPostParams(ArrayList<String> list) {
		// A short list yields null, which processAuthResponse reports as result 200, the same as a
		// failed request.
		if (list.size() < 2) return null;
		String urlAction = list.get(0);
		String postParams = list.get(1);
		logDebug("getParamsAndDoPost, " + urlAction + ", " + postParams);
		return httpPost(urlAction, postParams);
	}

	/**
	 * Returns the body with line breaks removed, or null on any exception. The URL passes through
	 * ServerSettings.rewrite first.
	 */
	private String httpPost(String urlAction, String postParams) {
		HttpURLConnection urlConnection = null;
		BufferedReader reader = null;
		StringBuilder response = new StringBuilder();
		try {
			URL url = new URL(ServerSettings.rewrite(urlAction));
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setRequestMethod("POST");
			urlConnection.setRequestProperty("Host",url.getHost());
			urlConnection.setRequestProperty("User-Agent", "IPGWAndroid_1_4_0");
			urlConnection.setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
			urlConnection.setRequestProperty("Accept-Language", "zh-CN,en-US");
			urlConnection.setRequestProperty("Accept-Charset", "utf-8");
			urlConnection.setRequestProperty ("Connection", "keep-alive");
			urlConnection.setRequestProperty ("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");

			urlConnection.setDoOutput(true);
			urlConnection.setDoInput(true);

			// writeBytes writes only the low byte of each char, so the body must already be
			// URL-encoded ASCII; loginWithParams encodes the user fields before calling.
			DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
			wr.writeBytes(postParams);
			wr.flush();
			wr.close();

			logDebug("responseCode: " + urlConnection.getResponseCode());

			// Defaults to UTF-8 and is overridden from the header. For example, "text/html;
			// charset=GBK" has no ";" after the value, so end is -1 and the rest of the string,
			// "GBK", is used.
			String charset = "UTF-8";
			InputStream inputStream = urlConnection.getInputStream();
			String contentType = urlConnection.getHeaderField("Content-Type");
			if(contentType != null){
				int charsetIndex = contentType.indexOf("charset=");
				//未指定charset时使用默认UTF-8
				if (charsetIndex >= 0) {
					charsetIndex += "charset=".length();
					int end = contentType.indexOf(";", charsetIndex);
					charset = contentType.substring(
							charsetIndex, end > 0 ? end : contentType.length());
				}
			}

			String inputLine;
			// HttpURLConnection throws from getInputStream for error statuses, so those replies
			// end in the catch and return null.
			if (inputStream != null) {
				reader = new BufferedReader(new InputStreamReader(inputStream, charset));
				while ((inputLine = reader.readLine()) != null)
					response.append(inputLine);
				reader.close();
			} else {
				InputStream errorStream = urlConnection.getErrorStream();
				if (errorStream == null) return null;
				reader = new BufferedReader(new InputStreamReader(urlConnection.getErrorStream(), charset));
				while ((inputLine = reader.readLine()) != null)
					response.append(inputLine);
				reader.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		try {
			urlConnection.disconnect();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return response.toString();
	}

	/**
	 * The record type is postType + 2. Postype 0 maps to type 2, as auto login does, and postType
	 * 1 maps to 3, which processAuthResponse reports as a charge login; types 4 and 5 are handled
	 * there as logouts. Returns true only when no data is saved: result 101 is broadcast and the
	 * input fields are forwarded for the user to fill in.
	 */
	protected boolean authPku(Context context, int postType) {
		int postCta = postType + 2;
		if (postType == threeCode) {
			lastAuthAttempt = System.currentTimeMillis();
		}

		//用户已填写校园网认证信息则直接认证，否则询问用户
		if (postRecord.isUserDataExists("Wireless PKU", postCta)) {
			runPkuAuthInThread(context, postType);
			return false;
		} else {
			WebAuthBroadcasts.sendPostResult(context, 101);
			forwardAuthRequestByType(context, postType, postRecord.getInputParam("Wireless PKU", postCta));
			//需要用户输入用户帐号信息
			return true;
		}
	}

	/**
	 * Passes the record type, not postType, to processAuthResponse. Unlike tryAutoAuth, it updates
	 * the counter only after the reply has been handled.
	 */
	protected void runPkuAuthInThread(final Context context, int postType) {
		final int postCta = postType + 2;
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				//获取postParam信息
				ArrayList<String> list = postRecord.getPostParam("Wireless PKU", postCta);
				//获取post返回信息
				String response = sendPostParams(list);
				//处理post返回的信息
				processAuthResponse(context, "Wireless PKU", postCta, response);
				//更新post计数
				postCounter.update();
			}
		};
		(new Thread(runnable)).start();
	}

	/**
	 * With a null callback nothing runs. The callback is invoked on the worker thread with an
	 * array that may be empty but is never null.
	 */
	protected void fetchPkuConnections(final AuthManager.AuthCallback callback) {
		if (callback != null) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					U9AuthForPku[] authList = getPkuConnections();
					callback.onAuthResult(authList);
				}
			}).start();
		}
	}

	/*************
	 * 显示已经连接的设备
	 *************/
	protected boolean showPkuConnections(final Context context) {
		// Always returns false; the list arrives later through a broadcast.
		new Thread(new Runnable() {
			@Override
			public void run() {
				U9AuthForPku[] list = getPkuConnections();
				WebAuthBroadcasts.sendPkuConnections(context, list);
			}
		}).start();
		return false;
	}

	/*************
	 * 认证状态信息
	 *************/
	protected boolean hasUnlimitedTime() {return authStatus.isUnlimited();}
	/**
	 * Each getter forwards to a PortalUsageInfo accessor with a different name. Values are those
	 * parsed from the last successful login and are cleared on logout.
	 */
	protected int getRemainTime() {return authStatus.getScope();}
	protected String getAuthResponse() {return authStatus.getDuration();}
	protected String getAuthInfo() {return authStatus.getBalance();}

	/*************
	 * 主动下线用户
	 * @param urls 需要下线的用户ip列表
	 *************/
	protected void checkAuthUrls(final String[] urls, final MyGeneralBooleanCallBack callBack) {
		// With fewer than 3 IPs, each one is dropped by a type-8 post, but the reply is ranked as
		// type 5, and the first failure or null reports false. With 3 or more, one type-5 post is
		// sent without the IPs. A null array never calls the callback.
		if (callBack != null) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					String msg;
					if (urls != null) {
						if (urls.length < 3) {
							for (String ip : urls) {
								msg = disconnectIp(ip);
								if (msg == null ||
										postRecord.getResponseType("Wireless PKU", fiveCode, msg) != 0) {
									callBack.callBack(false);
									return;
								}
							}
							callBack.callBack(true);
						} else {
							ArrayList<String> pList = postRecord.getPostParam("Wireless PKU", fiveCode);
							msg = sendPostParams(pList);
							if (msg == null ||
									postRecord.getResponseType("Wireless PKU", fiveCode, msg) != 0) {
								callBack.callBack(false);
							} else callBack.callBack(true);
						}
					}
				}
			}).start();
		}
	}

	//下线指定ip后重新认证
	protected void runBatchAuth(final Context context, final String[] ipList,
								final int postType) {
		// Drops the given IPs the same way as checkAuthUrls, then logs in again by authPku. Here a
		// null reply is skipped rather than treated as failure; any other failed reply shows its
		// reason and stops before re-authentication.
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (ipList != null) {
					String msg;
					if (ipList.length < 3) {
						for (String ip : ipList) {
							msg = disconnectIp(ip);
							// isResponseSuccess runs first, so a null reply still broadcasts 200
							// before the loop moves on.
							if (isResponseSuccess(context, 8, msg) || msg == null) continue;
							else {
								showFailReason(context, msg);
								return;
							}
						}
					} else {
						ArrayList<String> pList = postRecord.getPostParam("Wireless PKU", fiveCode);
						msg = sendPostParams(pList);
						// The empty statement lets success or null fall through to authPku.
						if (isResponseSuccess(context, 5, msg) || msg == null) ;
						else {
							showFailReason(context, msg);
							return;
						}
					}
					authPku(context, postType);
				}
			}
		}).start();
	}

	/**
	 * A null response broadcasts 200 and returns false, so callers that also test msg == null
	 * still proceed.
	 */
	private boolean isResponseSuccess(Context context, int onNumber, String response) {
		if (response == null) {
			WebAuthBroadcasts.sendPostResult(context, 200);
		} else {
			int code = postRecord.getResponseType("Wireless PKU", onNumber, response);
			if (code == zeroCode) return true;
		}
		return false;
	}

	/**
	 * For PKU, success on record type 4 or 5 is a logout and clears authStatus. Any other success
	 * parses the usage data and sends a charge login (type 3) or free login response plus result
	 * 0. Failures show the portal's reason. Other SSIDs broadcast only success.
	 */
	private void processAuthResponse(Context context, final String ssid, final int postType, String msg) {
		logDebug("handleResponse, response: " + msg);
		logInfo("handleResponse: " + msg);
		if (msg == null) {
			WebAuthBroadcasts.sendPostResult(context, 200);
		} else {
			int code = postRecord.getResponseType(ssid, postType, msg);
			if ("Wireless PKU".equals(ssid)) {
				if (code == zeroCode) {
					if (postType == fourCode || postType == fiveCode) { //本次类型属于下线
						WebAuthBroadcasts.sendLogoutResponse(context);
						authStatus.clear(); //下线清空计数
					} else { //上线
						authStatus.parse(msg);

						// Unlike handleFreeAuthResponse, lastIp is left unchanged here. The
						// previous session is dropped on a separate thread.
						String newIp = extractValue(msg, "IP="); //获取ip
						if (!"".equals(lastIp) && !newIp.equals(lastIp)) {
							new Thread(new Runnable() {
								@Override
								public void run() {
									disconnectIp(lastIp); //断开lastIp
								}
							}).start();
						}
						if (postType == threeCode) WebAuthBroadcasts.sendChargeLoginResponse(context);
						else WebAuthBroadcasts.sendFreeLoginResponse(context);
						WebAuthBroadcasts.sendPostResult(context, 0);
					}

				} else showFailReason(context, msg);
			} else if (code == zeroCode) {
				WebAuthBroadcasts.sendPostResult(context, 0);
			}
		}
	}

	//从返回信息中取str
	private String extractValue(String response, String str) {
		if (response == null) return "";
		if (response.contains("不限时")) authStatus.setUnlimited(true);
		String encoded = "<!--IPGWCLIENT_START";
		int textIdx = response.indexOf(encoded);
		if (textIdx >= 0) {
			int lenIpIdx = response.indexOf(str, textIdx + encoded.length()) + str.length();
			int spaceIdx = response.indexOf(" ", lenIpIdx);
			if (spaceIdx > lenIpIdx) return response.substring(lenIpIdx, spaceIdx);
		}
		return "";
	}


	/*************
	 * PKU自动认证post操作
	 *************/
	private void autoLoginPku(final Context context) {
		// The statistic is recorded before the thread starts, whether or not the login succeeds.
		AnchorStatistic.getInstance().record(AnchorStatistic.TYPE_WEB_AUTH_AUTO_PKU, 0L);

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					int responseType = autoPkuFreeAuth(context);
					// Only success sends broadcasts here; failure replies reach the UI only
					// through the HTML sent inside autoPkuFreeAuth.
					if (responseType == zeroCode) {
						WebAuthBroadcasts.sendFreeLoginResponse(context); //设置连接ui
						WebAuthBroadcasts.sendPostResult(context, 0);
						WebAuthBroadcasts.sendPkuFree(context); //设置获取连接
					}
				} catch (Exception e) {
					LogUploader.logException(context, TAG, "post Wireless PKU", e);
					e.printStackTrace();
				}
			}
		}).start();
	}

	//获取已经连接的设备列表
	private U9AuthForPku[] getPkuConnections() {
		// Record type 6 returns JSON whose "succ" value lists four ";"-separated fields per
		// device: ip, type, location and login time. For example, eight parts give two entries,
		// and a trailing incomplete group is dropped by the integer division. Any failure yields
		// an empty array.
		U9AuthForPku[] authsForPku;
		try {
			ArrayList<String> list = postRecord.getPostParam("Wireless PKU", sixCode);
			String msg = sendPostParams(list);
			logDebug("getPkuConnections, response: " + msg);
			if (msg != null) {
				JSONObject jsonObj = new JSONObject(msg);
				if (jsonObj.has("succ")) {
					String[] ips = jsonObj.getString("succ").split(";");
					authsForPku = new U9AuthForPku[ips.length / 4];
					for (int m = 0; m < authsForPku.length; m++) {
						U9AuthForPku au = new U9AuthForPku();
						au.ip = ips[m * 4];
						au.type = ips[m * 4 + 1];
						au.location = ips[m * 4 + 2];
						au.loginTime = ips[m * 4 + 3];
						authsForPku[m] = au;
					}
					return authsForPku;
				} else {
					logDebug("getPkuConnections, " + msg);
				}
			}
		} catch (Exception e) {
			LogUploader.logException(null, TAG, "post Wireless PKU", e);
			e.printStackTrace();
		}
		authsForPku = new U9AuthForPku[0];
		return authsForPku;
	}

	/**
	 * Returns 0 on success, or 5 on a null reply or exception, and otherwise the reply type. If
	 * the portal reports too many connections, lastIp is dropped and cleared, and the same params
	 * are posted once more.
	 */
	private int autoPkuFreeAuth(final Context context) {
		try {
			ArrayList<String> list = postRecord.getPostParam("Wireless PKU", twoCode);
			String resString = sendPostParams(list);
			logInfo("autoPkuFreeAuth: " + resString);
			logDebug("autoPkuFreeAuth, response: " + resString);
			if (resString != null) {
				int reVal = handleFreeAuthResponse(context, resString);
				if (reVal == zeroCode) return reVal;
				if (resString.contains("当前连接数超过预定值")) { //连接超限制，自动断开最后一个ip
					WebAuthBroadcasts.sendResponseHtml(context, resString);
					if (!"".equals(lastIp)) {
						disconnectIp(lastIp);
						lastIp = "";
						// Reuses the same list. A null retry reply makes handleFreeAuthResponse
						// return 5.
						String response = sendPostParams(list); //重新发送请求
						reVal = handleFreeAuthResponse(context, response);
					}
					return reVal;
				} else if (resString.contains("已登录超过")) {
					WebAuthBroadcasts.sendResponseHtml(context, resString);
				}
				return reVal;
			}
		} catch (Exception e) {
			LogUploader.logException(null, TAG, "post Wireless PKU", e);
			e.printStackTrace();
		}
		return 5;
	}

	//判断pkuAuth返回信息的类型
	private int handleFreeAuthResponse(Context context, String response) {
		// lastIp is replaced only on success. The old session is dropped synchronously, since this
		// already runs on autoLoginPku's thread.
		if (response == null) return fiveCode;
		else {
			int code = postRecord.getResponseType("Wireless PKU", twoCode, response);
			if (code == zeroCode) {
				authStatus.parse(response);
				String newIp = extractValue(response, "IP=");
				if (!"".equals(lastIp) && !newIp.equals(lastIp)) disconnectIp(lastIp);
				lastIp = newIp; //登录成功才更新lastIp
			}
			return code;
		}
	}

	//下线ip=addr，返回disconnect响应
	private String disconnectIp(String addr) {
		// The type-8 body ends with a key whose value is appended raw. The list must hold two
		// entries, or list.get throws.
		ArrayList<String> list = postRecord.getPostParam("Wireless PKU", 8);
		String response = httpPost(list.get(0), list.get(1) + addr);
		logDebug("autoPkuDisconnect, response: " + response);
		return response;
	}

	//统计认证post次数
	private class PkuPostCounter {
		long time, lastUpdate;
		int count;

		public PkuPostCounter() {
			time = System.currentTimeMillis();
			lastUpdate = 0;
			count = 0;
		}

		/**
		 * Counts posts in a window that starts at time. It restarts with count 1 when 24 hours
		 * have passed or getDayIndex(now) is lower than at the window start. For example, 30 posts
		 * and then one more after 25 hours gives count 1.
		 */
		public void update() {
			long now = System.currentTimeMillis();
			if (now - time < 86400000L
					&& AppUtils.getDayIndex(now) >= AppUtils.getDayIndex(time)) {
				count += 1;
			} else {
				time = now;
				count = 1;
			}
			lastUpdate = now;
		}

		/**
		 * For example, with count 71 and the last update 10 minutes ago, it returns false because
		 * 30 minutes are required; with count 70 it returns true after 5 minutes. lastUpdate
		 * starts at 0, so the first check passes unless an auth attempt was made within 5 minutes.
		 */
		public boolean shouldPost() {
			long now = System.currentTimeMillis();
			if (now - lastAuthAttempt <= 300000L) return false;
			// 1天内不超过70次post:5min一次，否则:30min一次
			return count <= 70 ? now - lastUpdate >= 300000L
					: now - lastUpdate >= 1800000L;
		}
	}

	private void showFailReason(Context context, String msg) {
		// Does nothing when MyBaseFragmentActivity.loaded is set. Otherwise it sends the text
		// between "REASON=" and "IPGWCLIENT_END", so "REASON=X IPGWCLIENT_END" yields "X " with
		// the trailing space. msg must be non-null, which every caller ensures.
		if (MyBaseFragmentActivity.loaded) return;
		if (msg.startsWith("<html>") && msg.contains("REASON=") && msg.indexOf("IPGWCLIENT_END") > msg.indexOf("REASON=")) {
			int start = msg.indexOf("REASON=") + "REASON=".length();
			int end = msg.indexOf("IPGWCLIENT_END");
			WebAuthBroadcasts.sendResponseHtml(context, msg.substring(start, end));
		}
	}

	private void forwardAuthRequest(Context context, String ssid, int type, ArrayList<U9InputParam> params) {
		WebAuthBroadcasts.sendInput(context, ssid, type, params);
	}

	/**
	 * PKU input requests carry no SSID, unlike forwardAuthRequest.
	 */
	private void forwardAuthRequestByType(Context context, int type, ArrayList<U9InputParam> params) {
		WebAuthBroadcasts.sendPkuInput(context, type, params);
	}

	/**
	 * Record type 7 holds the PKU input fields.
	 */
	protected ArrayList<U9InputParam> getInputParams() {
		return postRecord.getInputParam("Wireless PKU", 7);
	}

	protected void saveInputValue(String ssid, int type, U9InputParam[] u9InputParams) {
		postRecord.saveInputValue(ssid, type, u9InputParams);
	}

	/**
	 * Posts record type isEdu + 2 directly and returns a status code: 120 or 121 on "SUCCESS=YES"
	 * depending on isEdu, 132, 137, 131, 136 or 134 for known portal messages, and 150 for
	 * anything else, an exception or a short list. It leaves lastIp and authStatus untouched.
	 */
	protected int loginWithParams(String username, String password, int isEdu) {
		int codeValue = 150; //start with failure
		try {
			ArrayList<String> list = postRecord.getPostParam("Wireless PKU", isEdu + 2);
			if (list.size() < 2) return codeValue;
			String url = list.get(0);
			String param = list.get(1);
			// Replaces the first two field values of the stored body with the URL-encoded username
			// and password, e.g. "uid=u&password=p&timeout=1" becomes "uid=" + username +
			// "&password=" + password + "&timeout=1". The password field needs a following "&",
			// otherwise the template is sent unchanged.
			int usernameIndex1 = param.indexOf("=");
			int usernameIndex2 = param.indexOf("&", usernameIndex1);
			int passwordIndex1 = param.indexOf("=", usernameIndex2);
			int passwordIndex2 = param.indexOf("&", passwordIndex1);
			if (usernameIndex1 > 0 && usernameIndex2 > 0 && passwordIndex1 > 0 && passwordIndex2 > 0) {
				param = param.substring(0, usernameIndex1 + 1) + URLEncoder.encode(username, charset) + param.substring(usernameIndex2, passwordIndex1 + 1) + URLEncoder.encode(password, charset) + param.substring(passwordIndex2);
			}
			logDebug("autoPkuFreeAuth, param: " + param);
			String response = httpPost(url, param);
			logDebug("autoPkuFreeAuth, response: " + response);
			if (response != null) {
				// Success is checked first, so a reply that also contains an error message still
				// counts as logged in.
				if (response.contains("SUCCESS=YES")) {
					if (isEdu == 0) codeValue = 120;
					else codeValue = 121;
				} else if (response.contains("当前连接数超过预定值")) {
					codeValue = 132;
				} else if (response.contains("已登录超过")) {
					codeValue = 137;
				} else if (response.contains("口令错误")) {
					codeValue = 131;
				} else if (response.contains("没有访问收费地址的权限")) {
					codeValue = 136;
				} else if (response.contains("不在申请访问服务的范围内")) {
					codeValue = 134;
				}
			}
		} catch (Exception e) {
			LogUploader.logException(null, TAG, "loginPkuFromShare", e);
			codeValue = 150;
			e.printStackTrace();
		}
		return codeValue;
	}

	/**
	 * Returns the record's own result code for the removal.
	 */
	protected int clearRecord(String ssid) {
		return postRecord.clearRecord(ssid);
	}
}
