package com.soldetra.soldetra.nativemethod.webauth;

import android.text.TextUtils;

import com.soldetra.soldetra.util.FileUtils;
import com.soldetra.soldetra.webauth.WifiPortalConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Form posts of the campus gateway, one record type each, and the account data the user saved
 * for them. Types: 2 login (free range), 3 login (fee range), 4 disconnect, 5 disconnect all,
 * 6 list connections, 7 the input fields, 8 disconnect one IP (the IP is appended to the body).
 */
public class U9PostRecord {
	/**
	 * Base address of the campus gateway; the action path is appended to it.
	 */
	public static String gatewayBase = WifiPortalConfig.getPkuUrl();

	private static final String PKU = "Wireless PKU";
	private static final String ACTION = "/ipgw/ipgw.ipgw";
	private static final String[] FIELDS = {"uid", "password"};

	private String filePath;
	private JSONObject values = new JSONObject();

	public synchronized void init(String filePath) {
		this.filePath = filePath;
		String content = FileUtils.readTextFile(filePath);
		if (!TextUtils.isEmpty(content)) {
			try {
				values = new JSONObject(content);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public boolean shouldAuthByPost(String key) {
		return PKU.equals(key);
	}

	public synchronized boolean isUserDataExists(String key, int type) {
		JSONArray saved = getSaved(key, type);
		if (saved == null) return false;
		for (int i = 0; i < FIELDS.length; i++) {
			if (TextUtils.isEmpty(saved.optString(i))) return false;
		}
		return true;
	}

	public synchronized ArrayList<U9InputParam> getInputParam(String key, int type) {
		ArrayList<U9InputParam> list = new ArrayList<U9InputParam>();
		if (PKU.equals(key)) {
			JSONArray saved = getSaved(key, type);
			for (int i = 0; i < FIELDS.length; i++) {
				U9InputParam param = new U9InputParam(i, FIELDS[i], 1);
				param.setParamName(0, FIELDS[i]);
				param.stringValue = (saved == null) ? "" : saved.optString(i);
				list.add(param);
			}
		}
		return list;
	}

	public synchronized ArrayList<String> getPostParam(String key, int type) {
		ArrayList<String> list = new ArrayList<String>();
		String operation = getOperation(type);
		if (PKU.equals(key) && operation != null) {
			JSONArray saved = getSaved(key, type);
			StringBuilder body = new StringBuilder();
			for (int i = 0; i < FIELDS.length; i++) {
				body.append(FIELDS[i]).append("=").append(encode(saved == null ? "" : saved.optString(i))).append("&");
			}
			list.add(gatewayBase + ACTION);
			list.add(body.append(operation).toString());
		}
		return list;
	}

	/**
	 * 0 when the gateway reports success, 1 otherwise.
	 */
	public int getResponseType(String key, int type, String response) {
		if (type == 6) {
			try {
				return new JSONObject(response).has("succ") ? 0 : 1;
			} catch (JSONException e) {
				return 1;
			}
		}
		return response.contains("SUCCESS=YES") ? 0 : 1;
	}

	public synchronized void saveInputValue(String key, int type, U9InputParam[] params) {
		JSONArray saved = new JSONArray();
		for (U9InputParam param : params) {
			saved.put(param.stringValue == null ? "" : param.stringValue);
		}
		try {
			JSONObject record = values.optJSONObject(key);
			if (record == null) {
				record = new JSONObject();
				values.put(key, record);
			}
			record.put(String.valueOf(getValueType(key, type)), saved);
			save();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public synchronized int clearRecord(String key) {
		values.remove(key);
		save();
		return 0;
	}

	private JSONArray getSaved(String key, int type) {
		JSONObject record = values.optJSONObject(key);
		return (record == null) ? null : record.optJSONArray(String.valueOf(getValueType(key, type)));
	}

	// Every campus operation uses the account saved for the login (type 2).
	private int getValueType(String key, int type) {
		return PKU.equals(key) ? 2 : type;
	}

	private String getOperation(int type) {
		switch (type) {
			case 2:
				return "range=2&operation=connect&timeout=1";
			case 3:
				return "range=1&operation=connect&timeout=1";
			case 4:
				return "operation=disconnect&timeout=1";
			case 5:
				return "operation=disconnectall&timeout=1";
			case 6:
				return "operation=getconnections";
			case 8:
				return "operation=disconnectip&ip=";
			default:
				return null;
		}
	}

	private String encode(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}

	private void save() {
		if (filePath != null) {
			FileUtils.writeTextFile(filePath, values.toString());
		}
	}
}
