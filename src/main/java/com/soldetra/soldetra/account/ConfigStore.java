/*
 * Keeps the user's on/off options in the private "U9_USER_CONFIG" preferences and copies them into
 * static switches held by other classes. The single instance is built by the first getInstance
 * call, which loads the stored values and applies them at once. saveConfig writes all six flags
 * and applies them again, so the switches follow each save. Settings is the chainable holder that
 * loadConfig fills and saveConfig reads.
 */
package com.soldetra.soldetra.account;

import android.content.Context;
import android.content.SharedPreferences;

import com.soldetra.soldetra.connect.WifiAutoConnectManager;
import com.soldetra.soldetra.ui.MainActivity;
import com.soldetra.soldetra.ui.WifiNotifier;
import com.soldetra.soldetra.webauth.engine.AuthManager;

/**
 * 配置存储
 */
public class ConfigStore {

	/**
	 * Created once; later getInstance calls ignore their context argument.
	 */
	private static ConfigStore instance = null;

	private Context context;

	private ConfigStore(Context context) {
		this.context = context;
	}

	/**
	 * Synchronized so two first calls cannot build two instances; the context from the first call
	 * is kept for all later preference access.
	 */
	public static synchronized ConfigStore getInstance(Context context) {
		if (instance == null) {
			instance = new ConfigStore(context);
			instance.applyConfig(instance.loadConfig());
		}
		return instance;
	}

	public Settings loadConfig() {
		// Defaults when a key is absent: web auth, smart connect, notifications and version check
		// on; smart disconnect and favorite connect off.
		SharedPreferences sp = context.getSharedPreferences("U9_USER_CONFIG", Context.MODE_PRIVATE);
		Settings settings = new Settings();
		settings.setAutoWebAuth(sp.getBoolean("isAutoWebAuth", true))
				.setSmartConnect(sp.getBoolean("isSmartConnect", true))
				.setSmartDisconnect(sp.getBoolean("isSmartDisconnect", false))
				.setFavoriteConnect(sp.getBoolean("isFavoriteConnect", false))
				.setShowNotification(sp.getBoolean("showNotification", true))
				.setAutoCheckVersion(sp.getBoolean("autoCheckVersion", true));
		return settings;
	}

	public void saveConfig(Settings settings) {
		SharedPreferences.Editor sp = context.getSharedPreferences("U9_USER_CONFIG", Context.MODE_PRIVATE).edit();
		sp.putBoolean("isAutoWebAuth", settings.autoWebAuth);
		sp.putBoolean("isSmartConnect", settings.smartConnect);
		sp.putBoolean("isSmartDisconnect", settings.smartDisconnect);
		sp.putBoolean("isFavoriteConnect", settings.favoriteConnect);
		sp.putBoolean("autoCheckVersion", settings.autoCheckVersion);
		sp.putBoolean("showNotification", settings.showNotification);
		// apply writes in the background, so applyConfig below takes effect before the values are
		// on disk.
		sp.apply();
		applyConfig(settings);
	}

	/**
	 * Only smartConnect and showNotification are used as named; autoCheckVersion (which
	 * VersionManager reads) also sets MainActivity.showAnimations. Web auth stays on, and smart
	 * disconnect and favorite connect stay off, whatever is stored.
	 */
	private void applyConfig(Settings settings) {
		WifiAutoConnectManager.setTurnOn(settings.smartConnect);
		MainActivity.showAnimations = settings.autoCheckVersion;
		WifiNotifier.notificationsEnabled = settings.showNotification;
		AuthManager.TURN_ON = true;
		// Each apply clears the dirty and closed flags, whatever they were before.
		WifiAutoConnectManager.setDirty(false);
		WifiAutoConnectManager.setClosed(false);
	}

	/**
	 * Inner, not static, so creating one needs a ConfigStore instance; each setter returns this so
	 * loadConfig can chain them.
	 */
	public class Settings {

		boolean autoWebAuth;
		boolean smartConnect;
		boolean smartDisconnect;
		boolean favoriteConnect;
		boolean autoCheckVersion;
		boolean showNotification;

		/**
		 * 获取自动web认证设置
		 * 
		 * @return true 自动尝试web认证; false 不自动尝试web认证
		 */
		public boolean isAutoWebAuth() {
			return autoWebAuth;
		}

		public Settings setAutoWebAuth(boolean autoWebAuth) {
			this.autoWebAuth = autoWebAuth;
			return this;
		}

		public boolean isSmartConnect() {
			return smartConnect;
		}

		public Settings setSmartConnect(boolean smartConnect) {
			this.smartConnect = smartConnect;
			return this;
		}

		public boolean isSmartDisconnect() {
			return smartDisconnect;
		}

		public Settings setSmartDisconnect(boolean smartDisconnect) {
			this.smartDisconnect = smartDisconnect;
			return this;
		}

		public boolean isAutoCheckVersion() {
			return autoCheckVersion;
		}

		public Settings setAutoCheckVersion(boolean autoCheckVersion) {
			this.autoCheckVersion = autoCheckVersion;
			return this;
		}

		public boolean isFavoriteConnect() {
			return favoriteConnect;
		}

		public Settings setFavoriteConnect(boolean favoriteConnect) {
			this.favoriteConnect = favoriteConnect;
			return this;
		}

		public Settings setShowNotification(boolean showNotification) {
			this.showNotification = showNotification;
			return this;
		}

		/**
		 * Holds four of the six flags, in the order web auth, smart connect, smart disconnect,
		 * version check; favorite connect and notification are left out.
		 */
		public boolean[] toArray() {
			return new boolean[] { autoWebAuth, smartConnect, smartDisconnect, autoCheckVersion };
		}
	}
}
