/*
 * Adds Parcel writing and reading to PriceInfo; CREATOR rebuilds an instance through the private
 * Parcel constructor.
 */
package print.io.beans.productvariants;

import org.json.JSONObject;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The price of a shipping option; Parcelable because it travels as an Intent extra.
 */
public class ShipPrice extends PriceInfo implements Parcelable {

	public ShipPrice(JSONObject json) {
		super(json);
	}

	private ShipPrice(Parcel in) {
		// The reads must follow writeToParcel's order, the double first and then the string;
		// changing the order on only one side mixes up both fields.
		super(in.readDouble(), in.readString());
	}

	@Override
	public int describeContents() {
		// No file descriptors are written, so no content flags are reported.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeDouble(price);
		dest.writeString(formattedPrice);
	}

	public static final Parcelable.Creator<ShipPrice> CREATOR = new Parcelable.Creator<ShipPrice>() {
		@Override
		public ShipPrice createFromParcel(Parcel in) {
			return new ShipPrice(in);
		}

		@Override
		public ShipPrice[] newArray(int size) {
			return new ShipPrice[size];
		}
	};
}
