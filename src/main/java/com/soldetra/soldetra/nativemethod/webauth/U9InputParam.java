/*
 * Holds one input parameter (a type, a displayed name, an array of parameter names, and an int and
 * a string value) and carries it across a Parcel. writeToParcel and CREATOR must write and read in
 * the same order: type, shownName, name count, each name, intValue, stringValue.
 */
package com.soldetra.soldetra.nativemethod.webauth;

import android.os.Parcel;
import android.os.Parcelable;

import com.soldetra.soldetra.nativemethod.U9NativeClass;

public class U9InputParam extends U9NativeClass implements Parcelable {
	public int type;
	public String shownName;
	public String[] paramName;
	public int intValue;
	public String stringValue;
	
	/**
	 * Only this constructor sets stringValue to an empty string; the other constructors leave it
	 * null.
	 */
	public U9InputParam() {
		intValue = 0;
		stringValue = "";
	}

	public U9InputParam(int type, String shownName) {
		this.type = type;
		this.shownName = shownName;
		this.paramName = null;
	}
	
	public U9InputParam(int type, String shownName, int paramNameCnt) {
		this.type = type;
		this.shownName = shownName;
		this.paramName = new String[paramNameCnt];
	}
	
	public void setParamName(int index, String paramName) {
		// Indexes at or past the array length are ignored silently, and with no array nothing is
		// stored.
		if ( (this.paramName != null) && (index < this.paramName.length)) {
			this.paramName[index] = paramName;
		}
	}

	public String getParamName(int index) {
		return (this.paramName != null) && (index < this.paramName.length) ? this.paramName[index] : null;
	}

	@Override
	public String toString() {
		return "type: " + type + ", shownName: " + shownName;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(type);
		dest.writeString(shownName);
		
		// A null array and an empty array are both written as count 0, and createFromParcel then
		// leaves paramName null, so an empty array comes back as null.
		if ( (paramName == null) || (paramName.length == 0) ) {
			dest.writeInt(0);			
		} else {
			dest.writeInt(paramName.length);
			for (int i = 0; i < paramName.length; i++) {
				dest.writeString(paramName[i]);
			}
		}
		
		dest.writeInt(intValue);
		dest.writeString(stringValue);
	}

	public static final Parcelable.Creator<U9InputParam> CREATOR = new Parcelable.Creator<U9InputParam>() {
		@Override
		public U9InputParam createFromParcel(Parcel source) {
			U9InputParam param = new U9InputParam();
			
			param.type = source.readInt();
			param.shownName = source.readString();
			
			int length = source.readInt();
			if (length > 0) {
				param.paramName = new String[length];
				for (int i = 0; i < length; i++) {
					param.paramName[i] = source.readString();
				}
			}
			
			param.intValue = source.readInt();
			param.stringValue = source.readString();
			
			return param;
		}

		@Override
		public U9InputParam[] newArray(int size) {
			return new U9InputParam[size];
		}
		
	};
}
