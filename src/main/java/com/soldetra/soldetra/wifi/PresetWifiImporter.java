package com.soldetra.soldetra.wifi;

import android.content.Context;

import com.soldetra.soldetra.nativemethod.wifi.U9LocalWifi;
import com.soldetra.soldetra.support.MyGeneralBooleanCallBack;

/**
 * 导入内置的公共WiFi(已知认证页面的校园网)到本地WiFi表, 已有的记录不覆盖
 */
public class PresetWifiImporter {

	private static final String[] PRESET_SSIDS = {"Wireless PKU", "My BJMU", "BUAA-WiFi", "USTB_Wi-Fi", "bjut_wifi"};

	public static void importPresetWifi(Context context, MyGeneralBooleanCallBack callBack) {
		WifiHelper.WifiStore store = WifiHelper.getInstance(context).getWifiStore();
		for (String ssid : PRESET_SSIDS) {
			if (store.findWifi(ssid) == null) {
				U9LocalWifi wifi = new U9LocalWifi();
				wifi.setSsid(ssid);
				wifi.setRemark("");
				wifi.setEncryptionType(0);
				store.addWifi(wifi);
			}
		}
		if (callBack != null) {
			callBack.callBack(true);
		}
	}
}
