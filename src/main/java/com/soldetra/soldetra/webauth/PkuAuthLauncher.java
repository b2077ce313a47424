/*
 * Starts the activity's web-auth engine login for one hard-coded SSID.
 */
package com.soldetra.soldetra.webauth;

import com.soldetra.soldetra.ui.MainActivity;

public class PkuAuthLauncher {

	public static void startPkuLogin(MainActivity activity) {
		activity.getWebAuthEngine().login(activity, "Wireless PKU");
	}
	
}
