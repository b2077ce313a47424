/*
 * Keeps the current account in one shared instance, stores it in the private "U9_USER" preferences
 * and talks to the user service over HTTP. Each account call builds RequestParams with a cmd
 * value, adds device data where needed and sends it through HttpManager. ResponseHandler parses
 * the JSON reply, lets the call's JsonCallback update fields first, then saves the preferences
 * when result is 0 and reports the code. The int state decides which calls run: 2 after a
 * successful login or register, 0 after logout or a failed login, 3 and 4 for temporary sessions,
 * 1 for a login read back from storage, -1 before loading. Per-account files (encrypted phone and
 * nick, head image) sit under usersDir in a folder named by the id.
 */
package com.soldetra.soldetra.account;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.soldetra.soldetra.crypto.AesCipher;
import com.soldetra.soldetra.crypto.Sha256Hash;
import com.soldetra.soldetra.net.HttpManager;
import com.soldetra.soldetra.net.RequestParams;
import com.soldetra.soldetra.net.ResponseCallback;
import com.soldetra.soldetra.nativemethod.random.U9RandomTool;
import com.soldetra.soldetra.ui.MainActivity;
import com.soldetra.soldetra.ui.MyApplication;
import com.soldetra.soldetra.ui.MyBaseFragmentActivity;
import com.soldetra.soldetra.ui.common.ResourceUtils;
import com.soldetra.soldetra.util.AppUtils;
import com.soldetra.soldetra.util.FileUtils;
import com.soldetra.soldetra.util.IoUtil;
import com.soldetra.soldetra.util.VersionManager;
import com.soldetra.soldetra.wifi.PresetWifiImporter;
import com.soldetra.soldetra.wifi.WifiHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 本地用户管理
 */
public class UserManager {

	private static final String TAG = UserManager.class.getName();

	/**
	 * Every account command goes to this one endpoint; only cmd and the other parameters differ.
	 */
	private static String userUrl = "https://server.netapp.example:8443/netapp/user";
	/**
	 * Used for the head check and get requests and for uploads.
	 */
	private static String headApiUrl = "https://server.netapp.example:8443/netapp/user/head";

	private static UserManager instance = null;

	private Context context;

	/**
	 * u9id
	 */
	private int id = 0;

	/**
	 * u9guestId
	 */
	private int guestId = 0;

	/**
	 * 手机号码
	 */
	private String phone = "";

	/**
	 * 电子邮箱
	 */
	private String email = "";

	/**
	 * 昵称
	 */
	private String nick = "";

	/**
	 * 加密后的密码
	 */
	private String password = "";

	/**
	 * 性别
	 */
	private int gender = 0;

	/**
	 * 本地头像路径
	 */
	private String headPath = "";

	/**
	 * 最新头像路径
	 */
	private String headUrl = "";

	/**
	 * 用户状态
	 */
	private int state = -1;

	/**
	 * Makes sure the users folder exists before any per-account folder is created under it.
	 */
	private UserManager() {
		FileUtils.ensureDirectory(MyBaseFragmentActivity.usersDir);
	}

	public static synchronized UserManager getInstance() {
		return getInstance(MyApplication.getAppContext());
	}

	/**
	 * The context is set only once, from the first non-null argument. loadPrefs runs only while
	 * state is still -1; with a null context it does nothing, so a later call that supplies a
	 * context tries the load again.
	 */
	public static synchronized UserManager getInstance(Context context) {
		if (instance == null) {
			instance = new UserManager();
		}
		if (instance.context == null && context != null) {
			instance.context = context;
		}
		if (instance.state == -1) {
			instance.loadPrefs();
		}
		return instance;
	}

	public int getId() {
		return id;
	}

	public int getGuestId() {
		return guestId;
	}

	public String getPhone() {
		return phone;
	}

	/**
	 * Phone and email exclude each other: setting one clears the other, so login sends only one
	 * identifier.
	 */
	public void setPhone(String phone) {
		this.phone = phone;
		this.email = "";
	}

	public void setEmail(String email) {
		this.email = email;
		this.phone = "";
	}

	public String getNick() {
		// While logged out (state 0) the stored nick is hidden and the message resource is
		// formatted with an empty argument instead.
		if (state == 0) {
			return MyApplication.getAppContext().getString(ResourceUtils.getMessageRes(1), "");
		}
		return nick;
	}

	public void setNick(String nick) {
		this.nick = nick;
	}

	public void setPassword(String password) {
		// Only the SHA-256 hex digest is kept, sent and saved; the plain text is not stored.
		this.password = Sha256Hash.sha256Hex(password);
	}

	/**
	 * 设置用户状态
	 */
	public void setState(int state) {
		this.state = state;
	}

	public int getState() {
		return state;
	}

	public String getUserDir() {
		// For example id 42 gives usersDir + "42" + separator. While id is still 0 the folder is
		// "0", which onAccountBound later renames.
		String dir = MyBaseFragmentActivity.usersDir + id + File.separator;
		FileUtils.ensureDirectory(dir);
		return dir;
	}

	public static ResultCallback createEmptyCallback() {
		// A non-null no-op callback: passing it rather than null makes ResponseHandler still read
		// the reply and save the state.
		return new ResultCallback() {
			@Override
			public void callBack(int result) {

			}
		};
	}

	/**
	 * 保存用户信息
	 */
	public void save() {
		// Without a context nothing is written.
		if (context != null) {
			SharedPreferences.Editor sp = context.getSharedPreferences("U9_USER", Context.MODE_PRIVATE).edit();
			sp.putString("phone", phone);
			sp.putString("email", email);
			sp.putString("password", password);
			sp.putString("nick", nick);
			sp.putString("headPath", headPath);
			sp.putString("headUrl", headUrl);
			sp.putInt("id", id);
			sp.putInt("guestId", guestId);
			sp.putInt("gender", gender);
			sp.putInt("state", state);
			sp.apply();
		}
	}

	/**
	 * 读取保存的用户数据
	 */
	public void loadPrefs() {
		if (context != null) {
			SharedPreferences sp = context.getSharedPreferences("U9_USER", Context.MODE_PRIVATE);
			phone = sp.getString("phone", "");
			email = sp.getString("email", "");
			password = sp.getString("password", "");
			nick = sp.getString("nick", "");
			headPath = sp.getString("headPath", "");
			headUrl = sp.getString("headUrl", "");
			id = sp.getInt("id", 0);
			guestId = sp.getInt("guestId", 0);
			gender = sp.getInt("gender", 0);
			// A missing state key reads as 3, a temporary session. A stored 2 loads as 1, so a
			// restored login is not treated as live until refresh logs in again; -1 is also mapped
			// to 3 so getInstance does not load a second time.
			state = sp.getInt("state", 3);
			if (state == -1) {
				state = 3;
			}
			else if (state == 2) {
				state = 1;
			}
			// The generated nick is written back at once, so the same random nick survives
			// restarts.
			if (TextUtils.isEmpty(nick)) {
				nick = generateNick();
				SharedPreferences.Editor prefs = sp.edit();
				prefs.putString("nick", nick);
				prefs.apply();
			}
		}
	}

	/**
	 * 登录
	 * 
	 * @param callback
	 *            调用结果的回调
	 */
	public long login(ResultCallback callback) {
		// Returns -1 without sending anything when both phone and email, or the password, are
		// empty. Otherwise it returns the request tag for cancelRequest.
		if ("".equals(phone) && "".equals(email) || "".equals(password)) {
			return -1L;
		}
		RequestParams request = createRequest();
		putLoginParams(request);
		putDeviceParams(request);
		sendRequest(request, callback, new JsonCallback() {
			@Override
			public void onJson(JSONObject json) {
				try {
					// This runs before ResponseHandler checks the result, so on 0 the new state 2,
					// id and nick are in place when save() follows; any other result sets state 0.
					if (json.getInt("result") == 0) {
						state = 2;
						int id = json.getInt("id");
						// A different account id starts the Wi-Fi service, unless the main
						// activity has already initialized.
						if (id != UserManager.this.id) {
							UserManager.this.id = id;
							if (!MainActivity.initialized) {
								startWifiService();
							}
						}
						UserManager.this.nick = json.getString("nick");
						UserManager.this.gender = json.getInt("gender");
						// Writes the encrypted phone and nick into the data file of the folder for
						// the id just set.
						saveUserData();
						updateHeadPath();
					}
					else {
						state = 0;
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		return request.getTag();
	}

	/**
	 * 登出
	 */
	public long logout() {
		//切换用户为未登录状态，并清理用户数据
		this.state = 0;
		// Local data is cleared and saved before the request is sent, so the user is logged out
		// locally whatever the server answers.
		this.id = 0;
		this.password = "";
		this.headPath = "";
		this.headUrl = "";
		this.nick = "";
		save();

		RequestParams request = createRequest();
		putLogoutParams(request);
		// With a null callback ResponseHandler returns at once, so this reply is not read.
		sendRequest(request, (ResultCallback) null);
		// startWifiService runs on this background thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (!MainActivity.initialized) {
					startWifiService();
				}
			}
		}).start();
		return request.getTag();
	}

	/**
	 * 请求设备自动生成guestId
	 * 
	 * @param callback
	 *            回调
	 */
	public long requestGuest(ResultCallback callback) {
		RequestParams request = createRequest();
		putGuestParams(request);
		putDeviceParams(request);
		sendRequest(request, callback, new JsonCallback() {
			@Override
			public void onJson(JSONObject json) {
				try {
					if (json.getInt("result") == 0) {
						// Uses the state at reply time: only a logged-out user without a guest id,
						// or state 3, moves to state 4. guestId is stored either way, and the
						// handler saves both afterwards.
						if (canRequestGuest()) {
							state = 4;
						}
						guestId = json.getInt("guestId");
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		return request.getTag();
	}

	/**
	 * 判断是否还没有获得guestId
	 * 
	 * @return true 尚未获得guestId
	 */
	public boolean isGuest() {
		// Zero or negative ids count as not yet assigned.
		return this.guestId <= 0;
	}

	public boolean canRequestGuest() {
		// For example state 0 with guestId 7 gives false, while state 3 gives true whatever the
		// guestId.
		return (state == 0 && guestId == 0) || state == 3;
	}

	/**
	 * 检查账号是否已经注册
	 * 
	 * @param callback
	 *            调用结果的回调
	 */
	public long checkRegister(ResultCallback callback) {
		RequestParams request = createRequest();
		putCheckRegisterParams(request);
		sendRequest(request, callback);
		return request.getTag();
	}

	/**
	 * 注册用户
	 * 
	 * @param callback
	 *            调用结果的回调
	 */
	public long register(ResultCallback callback) {
		RequestParams request = createRequest();
		putRegisterParams(request);
		putDeviceParams(request);
		sendRequest(request, callback, new JsonCallback() {
			@Override
			public void onJson(JSONObject json) {
				try {
					if (json.getInt("result") == 0) {
						// onAccountBound switches to the new id before saveUserData, so the data
						// file lands in the new account's folder.
						onAccountBound(json.getInt("id"));
					}
					else {
						state = 0;
					}
					// Runs on failure too, writing into the folder of the current id.
					saveUserData();
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		return request.getTag();
	}

	/**
	 * 修改用户的昵称
	 * 
	 * @param newNick
	 *            新昵称
	 * @param callback
	 *            调用结果的回调
	 */
	public long changeNick(final String newNick, ResultCallback callback) {
		// Only state 2 sends; in any other state -1 is returned and the callback is not called.
		if (2 == state) {
			RequestParams request = createRequest();
			putChangeNickParams(request, newNick);
			sendRequest(request, callback, new JsonCallback() {
				@Override
				public void onJson(JSONObject json) {
					try {
						if (json.getInt("result") == 0) {
							//修改用户信息
							nick = newNick;
						}
						// Writes the data file whatever the result; on failure it still holds the
						// old nick.
						saveUserData();
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			return request.getTag();
		}
		else {
			// 非登录状态，不发送请求
			return -1L;
		}
	}

	/**
	 * 修改用户密码
	 * 
	 * @param oldPassword
	 *            旧密码
	 * @param newPassword
	 *            新密码
	 * @param callback
	 *            调用结果的回调
	 */
	public long changePassword(String oldPassword, String newPassword, ResultCallback callback) {
		if (2 == state) {
			RequestParams request = createRequest();
			// Both are hashed as setPassword does, so on success the new digest replaces the
			// stored one and the handler's save() keeps it.
			final String oldPassword2 = Sha256Hash.sha256Hex(oldPassword);
			final String newPassword2 = Sha256Hash.sha256Hex(newPassword);
			putChangePasswordParams(request, oldPassword2, newPassword2);
			sendRequest(request, callback, new JsonCallback() {
				@Override
				public void onJson(JSONObject json) {
					try {
						if (json.getInt("result") == 0) {
							password = newPassword2;
						}
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			return request.getTag();
		}
		else {
			// 非登录状态，不发送请求
			return -1L;
		}
	}

	/**
	 * 重置用户密码
	 * 
	 * @param newPassword
	 *            新密码
	 * @param callback
	 *            调用结果的回调
	 */
	public long resetPassword(String newPassword, ResultCallback callback) {
		RequestParams request = createRequest();
		final String newPassword2 = Sha256Hash.sha256Hex(newPassword);
		putResetPasswordParams(request, newPassword2);
		// No JsonCallback, so a reset leaves the locally stored password unchanged.
		sendRequest(request, callback, null);
		return request.getTag();
	}

	/**
	 * 请求头像
	 * 
	 * @param callback
	 *            回调 1 检查结果非0 2 新头像已保存
	 */
	public void fetchHead(final HeadCallback callback) {
		if (2 == state) {
			//检查头像是否有更新
			HttpManager.getInstance().get(headApiUrl + "?cmd=check&u9uid=" + id + "&u9headurl=" + headUrl, new ResponseCallback() {
				@Override
				public void onResponse(Response response) {
					if (response != null) {
						try {
							JSONObject res = new JSONObject(response.body().string());
							int result = res.getInt("result");
							if (result != 0) {
								if (callback != null) {
									// The callback gets 1 before the download starts and 2 only
									// once the new file is in place.
									callback.callBack(1);
								}
								//获取新的头像
								String u9HeadUrl = res.getString("u9headurl");
								String url = headApiUrl + "?cmd=get&u9uid=" + id + "&u9headurl=" + u9HeadUrl;
								downloadHead(url, u9HeadUrl, callback);
							}
						}
						catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			});
		}
	}

	private void downloadHead(String url, String newHeadUrl, HeadCallback callback) {
		HttpManager.getInstance().get(url, new ResponseCallback() {
			@Override
			public void onResponse(Response response) {
				if (response != null) {
					ResponseBody body = response.body();
					if (body != null) {
						FileOutputStream out = null;
						InputStream is = body.byteStream();
						// The body is first streamed to head.tmp, so a failed transfer leaves the
						// current head.png as it was.
						String tempHead = getUserDir() + "head.tmp";
						boolean ok = false;
						try {
							out = new FileOutputStream(tempHead);
							IoUtil.copyStream(is, out);
							ok = true;
						}
						catch (Exception e) {
							e.printStackTrace();
						}
						finally {
							IoUtil.closeQuietly(is);
							IoUtil.closeQuietly(out);
						}
						if (ok) {
							//替换
							FileUtils.copyFileToDir(tempHead, getUserDir(), "head.png");
							FileUtils.deleteRecursively(tempHead);
							updateHeadPath();
							//更新新头像url用于下一次是否需要更新
							headUrl = newHeadUrl;
							if (callback != null) {
								callback.callBack(2);
							}
						}
					}
				}
			}
		});
	}

	public long uploadHead(final String filePath, ResultCallback callback) {
		if (2 == state) {
			// Returns the upload's tag when logged in; on success the chosen file is copied into
			// the account folder as head.png.
			return HttpManager.getInstance().upload(headApiUrl, null, new File(filePath), new ResponseHandler(callback, new JsonCallback() {
				@Override
				public void onJson(JSONObject json) {
					try {
						if (json.getInt("result") == 0) {
							applyHeadFile(filePath);
						}
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
			}));
		}
		// Outside state 2 nothing is sent and the callback is not called.
		return -1L;
	}

	public static void cancelRequest(long tag) {
		HttpManager.getInstance().cancel(tag);
	}

	private RequestParams createRequest() {
		RequestParams request = new RequestParams();
		request.setUrl(userUrl);
		return request;
	}

	private void putLogoutParams(RequestParams request) {
		request.putParam("cmd", "LOGOUT");
	}

	private void putLoginParams(RequestParams request) {
		request.putParam("cmd", "LOGIN");
		request.putParam("phone", phone);
		request.putParam("email", email);
		request.putParam("password", password);
	}

	private void putGuestParams(RequestParams request) {
		request.putParam("cmd", "REQUEST_GUEST");
	}

	private void putCheckRegisterParams(RequestParams request) {
		request.putParam("cmd", "CHECK_REGISTER");
		request.putParam("phone", phone);
	}

	private void putRegisterParams(RequestParams request) {
		request.putParam("cmd", "REGISTER");
		request.putParam("phone", phone);
		request.putParam("password", password);
		// The nick sent on register is the phone number, which matches onAccountBound setting the
		// local nick to phone.
		request.putParam("nick", phone);
		request.putParam("gender", gender);
	}

	private void putChangeNickParams(RequestParams request, String newNick) {
		request.putParam("cmd", "CHANGE_NICK");
		request.putParam("newNick", newNick);
	}

	private void putChangePasswordParams(RequestParams request, String oldPassword, String newPassword) {
		request.putParam("cmd", "CHANGE_PASSWORD");
		request.putParam("oldPassword", oldPassword);
		request.putParam("newPassword", newPassword);
	}

	private void putResetPasswordParams(RequestParams request, String newPassword) {
		request.putParam("cmd", "RESET_PASSWORD");
		request.putParam("phone", phone);
		request.putParam("newPassword", newPassword);
	}

	private void putDeviceParams(RequestParams request) {
		if (context == null) {
			// Without a context an all-zero MAC is sent.
			request.putParam("mac", "00:00:00:00:00:00");
		}
		else {
			request.putParam("mac", WifiHelper.getInstance(context).getMacAddress());
		}

		// Init with the context must come before getInstance, which supplies the version fields.
		VersionManager.init(context);
		request.putParam("u9VersionCode", VersionManager.getInstance().u9VersionCode);
		request.putParam("versionCode", VersionManager.getInstance().versionCode);
		request.putParam("versionName", VersionManager.getInstance().getVersionTag());
		request.putParam("product", "wifi");
	}

	private void sendRequest(RequestParams request, ResultCallback callback) {
		sendRequest(request, callback, null);
	}

	private void sendRequest(RequestParams request, final ResultCallback callback, JsonCallback jsonCallback) {
		HttpManager manager = HttpManager.getInstance();
		manager.send(request, new ResponseHandler(callback, jsonCallback));
	}

	/**
	 * Turns an HTTP reply into a ResultCallback code: 2 for a missing or empty body or any
	 * exception while reading, 1012 when the JSON has no result, otherwise the server's result.
	 */
	private class ResponseHandler implements ResponseCallback {

		final ResultCallback callback;
		final JsonCallback jsonCallback;

		public ResponseHandler(final ResultCallback callback, JsonCallback jsonCallback) {
			this.callback = callback;
			this.jsonCallback = jsonCallback;
		}

		@Override
		public void onResponse(Response response) {
			// With no ResultCallback the reply is dropped: neither jsonCallback nor save() runs.
			if (callback == null) {
				return;
			}
			if (response != null && response.body() != null) {
				try {
					String text = response.body().string();
					if (text == null || "".equals(text)) {
						notifyCallback(callback, 2);
					}
					else {
						JSONObject json = new JSONObject(text);
						// jsonCallback runs first so the fields it changes are included in the
						// save() below.
						if (jsonCallback != null) {
							jsonCallback.onJson(json);
						}
						if (json.has("result")) {
							int result = json.getInt("result");
							if (result == 0) {
								//操作成功了保存用户数据
								save();
							}
							notifyCallback(callback, result);
						}
						else {
							notifyCallback(callback, 1012);
						}
					}
				}
				catch (Exception e) {
					e.printStackTrace();
					notifyCallback(callback, 2);
				}
			}
			else {
				notifyCallback(callback, 2);
			}
		}
	}

	private String generateNick() {
		if (context != null) {
			// The resource is formatted with a random 8-character string; without a context a
			// fixed pattern is used instead.
			return context.getString(ResourceUtils.getMessageRes(1), AppUtils.randomString(8));
		}
		else {
			return String.format(Locale.getDefault(), "游客%s", AppUtils.randomString(8));
		}
	}

	public boolean isTemporary() {
		// States 3 and 4 are the temporary sessions.
		return state == 3 || state == 4;
	}

	public void initSession() {
		// Without a guest id the session enters state 3 and asks the server for one, and its reply
		// moves it to 4; with a guest id it goes straight to 4.
		if (isGuest()) {
			state = 3;
			requestGuest(createEmptyCallback());
		}
		else {
			state = 4;
		}
		if (TextUtils.isEmpty(nick)) {
			nick = generateNick();
			// Falls back to the application context when none was set, so the nick is stored even
			// before getInstance received one.
			Context appContext = null;
			if (context != null) {
				appContext = context;
			}
			else {
				appContext = MyApplication.getAppContext();
			}
			SharedPreferences.Editor sp = appContext.getSharedPreferences("U9_USER", Context.MODE_PRIVATE).edit();
			sp.putString("nick", nick);
			sp.apply();
		}
	}

	public boolean isLoggedOut() {
		return state == 0;
	}

	public boolean isRegistered() {
		// Both a live login (2) and a restored one (1) count as registered; only 1 counts as
		// authorized.
		return state == 2 || state == 1;
	}

	public boolean isAuthorized() {
		return state == 1;
	}

	/**
	 * A login read back from the preferences (state 1) logs in again, so that the calls that need
	 * state 2 work. Any other state returns -1.
	 */
	public long refresh(ResultCallback callback) {
		return isAuthorized() ? login(callback) : -1L;
	}

	private interface JsonCallback {
		void onJson(JSONObject json);
	}

	/**
	 * Scans usersDir for numeric folder names other than 0; non-numeric names are skipped through
	 * the NumberFormatException, and folders whose data file fails to load are left out.
	 */
	public List<LocalUser> listLocalUsers() {
		List<LocalUser> users = new ArrayList<LocalUser>();
		File usersDir = new File(MyBaseFragmentActivity.usersDir);
		if (usersDir.exists()) {
			for (File dir : usersDir.listFiles()) {
				if (!TextUtils.equals("0", dir.getName())) {
					try {
						int id = Integer.parseInt(dir.getName());
						LocalUser user = new LocalUser(id);
						if (loadLocalUser(user)) {
							users.add(user);
						}
					}
					catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return users;
	}

	public boolean removeLocalUser(LocalUser user) {
		int id = user.getId();
		// Deletes the account folder with its data and head; a folder that is already gone counts
		// as success.
		String userDir = MyBaseFragmentActivity.usersDir + id;
		if (new File(userDir).exists()) {
			return FileUtils.deleteRecursively(userDir);
		}
		return true;
	}

	private void saveUserData() {
		JSONObject json = new JSONObject();
		try {
			// The seed is whole hours since the epoch, e.g. 1,700,000,000,000 ms gives
			// 1,700,000,000 s and 472,222 h; it is stored next to the ciphertexts so the loader
			// can rebuild the same key.
			long seed = System.currentTimeMillis() / 1000L / 3600L;
			U9RandomTool random = new U9RandomTool();
			String key = random.getString(seed);
			json.put("seed", seed);
			json.put("phone", AesCipher.encryptHex(phone, key));
			json.put("nick", AesCipher.encryptHex(nick, key));
			FileUtils.writeTextFile(getUserDir() + "data", json.toString());
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private boolean loadLocalUser(LocalUser user) {
		String userDir = MyBaseFragmentActivity.usersDir + user.getId() + File.separator;
		String json = FileUtils.readTextFile(userDir + "data");
		if (!TextUtils.isEmpty(json)) {
			try {
				JSONObject jsonObject = new JSONObject(json);

				// With no seed no decryption happens and the user is still returned, with only the
				// id and head path set.
				int seed = jsonObject.optInt("seed", -1);
				if (seed > -1) {
					U9RandomTool random = new U9RandomTool();
					String key = random.getString(seed);

					String phone = jsonObject.optString("phone");
					// An empty phone or nick rejects the whole entry.
					if (TextUtils.isEmpty(phone)) {
						return false;
					}
					user.setPhone(AesCipher.decryptHex(phone, key));

					String nick = jsonObject.optString("nick");
					if (TextUtils.isEmpty(nick)) {
						return false;
					}
					user.setNick(AesCipher.decryptHex(nick, key));
				}
				// Set whether or not head.png exists.
				user.setHeadPath(userDir + "head.png");

				return true;
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	private void applyHeadFile(String filePath) {
		File file = new File(filePath);
		// Nothing changes if the picked file is gone or the copy fails; headPath moves only after
		// a successful copy.
		if (file.exists()) {
			boolean result = FileUtils.copyFileToDir(filePath, getUserDir(), "head.png");
			if (result) {
				updateHeadPath();
			}
		}
	}

	public String getHeadPath() {
		return headPath;
	}

	/**
	 * Exceptions from the caller's callback are caught so they do not leave onResponse.
	 */
	private void notifyCallback(ResultCallback callback, int result) {
		try {
			callback.callBack(result);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void updateHeadPath() {
		// Always points into the current id's folder, whether or not the file exists there.
		headPath = getUserDir() + "head.png";
	}

	private void onAccountBound(int id) {
		nick = phone;
		try {
			// Moves files made during a temporary session in folder 0 to the new account's folder,
			// only when no id was assigned before; a failed rename is logged and the binding still
			// goes on.
			if (isTemporary() && this.id <= 0) {
				String oldPath = MyBaseFragmentActivity.usersDir + "0";
				String newPath = MyBaseFragmentActivity.usersDir + id;
				FileUtils.renameFile(oldPath, newPath);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		this.id = id;
		this.state = 2;
		if (!MainActivity.initialized) {
			startWifiService();
		}
	}

	private void startWifiService() {
		// Initializes the Wi-Fi store at once, then imports preset networks after a 5-second delay
		// on a separate thread.
		WifiHelper.getInstance(context).getWifiStore().init();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(5000);
					PresetWifiImporter.importPresetWifi(context, null);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
}
