/*
 * Holds one saved account found on disk: the id is fixed when it is built, and the phone, nick and
 * head image path are filled in later by the loader; unset strings stay empty.
 */
package com.soldetra.soldetra.account;

public class LocalUser {

	private int id = 0;
	private String phone = "";
	private String email = "";
	private String nick = "";
	private int gender = 0;
	private String headPath = "";

	public LocalUser(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public void setNick(String nick) {
		this.nick = nick;
	}

	public String getHeadPath() {
		return headPath;
	}

	public void setHeadPath(String headPath) {
		this.headPath = headPath;
	}
}
