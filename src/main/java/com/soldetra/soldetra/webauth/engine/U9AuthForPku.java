package com.soldetra.soldetra.webauth.engine;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One connection of the campus account: its IP, type (the fee/free label), location and login
 * time.
 */
public class U9AuthForPku implements Parcelable {
	public String ip;
	public String type;
	public String location;
	public String loginTime;

	public U9AuthForPku() {
		ip = "";
		type = "";
		location = "";
		loginTime = "";
	}

	@Override
	public String toString() {
		return "account: " + ip + ", type: " + type;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(ip);
		dest.writeString(type);
		dest.writeString(location);
		dest.writeString(loginTime);
	}

	public static final Parcelable.Creator<U9AuthForPku> CREATOR = new Parcelable.Creator<U9AuthForPku>() {
		@Override
		public U9AuthForPku createFromParcel(Parcel source) {
			U9AuthForPku auth = new U9AuthForPku();

			auth.ip = source.readString();
			auth.type = source.readString();
			auth.location = source.readString();
			auth.loginTime = source.readString();

			return auth;
		}

		@Override
		public U9AuthForPku[] newArray(int size) {
			return new U9AuthForPku[size];
		}
	};
}
