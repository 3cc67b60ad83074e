/*
 * Immutable place record holding a name, a region and a numeric place id that can be passed
 * between Android components through a Parcel. Equality and hashing use the place id alone, and
 * toString yields the name, which the location view holders show as the row text.
 */
package com.mivevex.android.shared.location;

import android.os.Parcel;
import android.os.Parcelable;

public class Location2 implements Parcelable {
	private final String name;
	private final String region;
	private final long placeId;


	public static final Parcelable.Creator<Location2> CREATOR = new Parcelable.Creator<Location2>() {
		@Override
		public Location2 createFromParcel(Parcel in) {
			return new Location2(in);
		}

		@Override
		public Location2[] newArray(int size) {
			return new Location2[size];
		}
	};


	public Location2(String name, String region, long placeId) {
		this.name = name;
		this.region = region;
		this.placeId = placeId;
	}


	/**
	 * Reads the fields in exactly the order writeToParcel writes them (name, region, then id); any
	 * other order would mix up the values.
	 */
	private Location2(Parcel in) {
		this.name = in.readString();
		this.region = in.readString();
		this.placeId = in.readLong();
	}


	public String getName() {
		return this.name;
	}


	public long getPlaceId() {
		return this.placeId;
	}


	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Location2))
			return false;

		return ((Location2)o).placeId == this.placeId;
	}


	@Override
	public int hashCode() {
		// Folds the 64-bit id into an int the same way Long.hashCode does; e.g. id 0x100000001 XOR
		// 1 is 0x100000000, whose low 32 bits give 0.
		return (int)(this.placeId ^ (this.placeId >>> 32));
	}


	@Override
	public String toString() {
		return getName();
	}


	// implement Parcelable


	@Override
	public int describeContents() {
		return 0;
	}


	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(this.name);
		out.writeString(this.region);
		out.writeLong(this.placeId);
	}
}
