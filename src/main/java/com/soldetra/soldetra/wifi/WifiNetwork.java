package com.soldetra.soldetra.wifi;

/**
 * 列表中的一个WiFi, 也是当前连接的WiFi
 * security: 0 open, 1 WEP, 2 WPA/WPA2-PSK, 3 EAP; type 1: 已保存, 无需输入密码; ownership 1: 公共WiFi
 */
public class WifiNetwork {
	private String ssid;
	private String bssid;
	private String remark;
	private int level;
	private int security;
	private int type;
	private int ownership;
	private boolean favorite;
	private boolean recommended;

	public void clear() {
		ssid = null;
		bssid = null;
		remark = null;
		level = 0;
		security = 0;
		type = 0;
		ownership = 0;
		favorite = false;
		recommended = false;
	}

	public String getSsid() {
		return ssid;
	}

	public void setSsid(String ssid) {
		this.ssid = ssid;
	}

	public String getBssid() {
		return bssid;
	}

	public void setBssid(String bssid) {
		this.bssid = bssid;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public int getSecurity() {
		return security;
	}

	public int getSecurityType() {
		return security;
	}

	public void setSecurity(int security) {
		this.security = security;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getOwnership() {
		return ownership;
	}

	public void setOwnership(int ownership) {
		this.ownership = ownership;
	}

	public boolean isFavorite() {
		return favorite;
	}

	public void setFavorite(boolean favorite) {
		this.favorite = favorite;
	}

	public boolean isRecommended() {
		return recommended;
	}

	public void setRecommended(boolean recommended) {
		this.recommended = recommended;
	}
}
