/*
 * Holds one media's flags and its subscription products, and packs them into a Parcel so they can
 * travel between screens. Its Boolean flags may be null, and the accessors read null as false. The
 * product list belongs to this object and is handed out only as a copy. writeToParcel and the
 * private Parcel constructor must write and read the same values in the same order.
 */
package com.dravatix.library;

import android.os.Parcel;
import android.os.Parcelable;

import com.dravatix.billing.SubsSKU;
import com.dravatix.viewer.IMedia;
import com.dravatix.viewer.ISubsSKU;

import java.util.ArrayList;

/**
 * The media (the magazine title) the app sells: its settings from DEFINE and the subscription
 * products the issue list names. Handed to the reader as the "media" extra.
 */
public class Media implements IMedia, Parcelable {

	public String mediaId;
	public String mediaName;
	public boolean has3D;
	/**
	 * These Boolean flags can be null, meaning not known, and hasPurchased() reports null as
	 * false; writeValue/readValue carry that null through the Parcel.
	 */
	public Boolean hasPurchased;
	public Boolean hasShared;
	public Boolean hasSubscription;
	public Boolean isComic;
	public ArrayList<SubsSKU> arrSubsSKUs = new ArrayList<SubsSKU>();

	public Media() {
	}

	public boolean hasPurchased() {
		return Boolean.TRUE.equals(hasPurchased);
	}

	public void clearSubsSKU() {
		arrSubsSKUs.clear();
	}

	public void addSubsSKU(String productId, String productName) {
		arrSubsSKUs.add(new SubsSKU(productId, productName));
	}

	// the reader shows the issues as a comic
	@Override
	public boolean isComic() {
		return Boolean.TRUE.equals(isComic);
	}

	@Override
	public ArrayList<ISubsSKU> getSubsSKUs() {
		// This is a shallow copy typed as ISubsSKU: adding to or clearing the returned list leaves
		// arrSubsSKUs unchanged, but the SubsSKU objects are shared.
		return new ArrayList<ISubsSKU>(arrSubsSKUs);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mediaId);
		dest.writeString(mediaName);
		dest.writeValue(has3D);
		dest.writeValue(hasPurchased);
		dest.writeValue(hasShared);
		dest.writeValue(hasSubscription);
		dest.writeValue(isComic);
		// The count goes first so the constructor knows how many productId/title pairs follow;
		// with two products this writes 2 and then four strings.
		dest.writeInt(arrSubsSKUs.size());
		for (SubsSKU sku : arrSubsSKUs) {
			dest.writeString(sku.productId);
			dest.writeString(sku.title);
		}
	}

	private Media(Parcel in) {
		mediaId = in.readString();
		mediaName = in.readString();
		// has3D was written from a primitive, so the value read here is never null and unboxes
		// into the field.
		has3D = (Boolean) in.readValue(null);
		hasPurchased = (Boolean) in.readValue(null);
		hasShared = (Boolean) in.readValue(null);
		hasSubscription = (Boolean) in.readValue(null);
		isComic = (Boolean) in.readValue(null);
		for (int n = in.readInt(); n > 0; n--) {
			addSubsSKU(in.readString(), in.readString());
		}
	}

	public static final Parcelable.Creator<Media> CREATOR = new Parcelable.Creator<Media>() {
		@Override
		public Media createFromParcel(Parcel in) {
			return new Media(in);
		}

		@Override
		public Media[] newArray(int size) {
			return new Media[size];
		}
	};
}
