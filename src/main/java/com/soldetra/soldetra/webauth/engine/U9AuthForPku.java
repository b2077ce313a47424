package com.soldetra.soldetra.webauth.engine;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One connection of the campus account: account is its IP, type the fee/free label, password the
 * location and sessionKey the login time.
 */
public class U9AuthForPku implements Parcelable {
	public String account;
	public String type;
	public String password;
	public String sessionKey;

	public U9AuthForPku() {
		account = "";
		type = "";
		password = "";
		sessionKey = "";
	}

	@Override
	public String toString() {
		return "account: " + account + ", type: " + type;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(account);
		dest.writeString(type);
		dest.writeString(password);
		dest.writeString(sessionKey);
	}

	public static final Parcelable.Creator<U9AuthForPku> CREATOR = new Parcelable.Creator<U9AuthForPku>() {
		@Override
		public U9AuthForPku createFromParcel(Parcel source) {
			U9AuthForPku auth = new U9AuthForPku();

			auth.account = source.readString();
			auth.type = source.readString();
			auth.password = source.readString();
			auth.sessionKey = source.readString();

			return auth;
		}

		@Override
		public U9AuthForPku[] newArray(int size) {
			return new U9AuthForPku[size];
		}
	};
}
