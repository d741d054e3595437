/*
 * Carries one chosen photo's addresses, size, source code and place in the selection. It moves
 * between a JSON object for saved state and a Parcel for passing between Android components. Both
 * forms hold the same six fields. The JSON constructor reads every key with a default, so a
 * missing key becomes an empty string or 0 instead of an error.
 */
package print.io.beans;

import org.json.JSONException;
import org.json.JSONObject;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A chosen photo from any source. The service code tells where to fetch it from: 16 local file,
 * 17 Instagram, 18 Facebook, 19 Flickr, 20 Picasa, 21 Dropbox, 22 Photobucket.
 */
public class GenericPhoto implements Parcelable {

	private String imageUrl;
	private String thumbnailUrl;
	private int width;
	private int height;
	private int service;
	private int indexOfPhoto;

	public GenericPhoto(String imageUrl, String thumbnailUrl, int width, int height, int service, int indexOfPhoto) {
		this.imageUrl = imageUrl;
		this.thumbnailUrl = thumbnailUrl;
		this.width = width;
		this.height = height;
		this.service = service;
		this.indexOfPhoto = indexOfPhoto;
	}

	public GenericPhoto(JSONObject json) {
		this(json.optString("ImageUrl"), json.optString("ThumbnailUrl"), json.optInt("Width"), json.optInt("Height"),
				json.optInt("Service"), json.optInt("IndexOfPhoto"));
	}

	/**
	 * Reads in exactly the order writeToParcel writes: two strings, then four ints. Java evaluates
	 * the arguments left to right, so they fill width, height, service and index in that order.
	 * Reordering either side puts values in the wrong fields.
	 */
	private GenericPhoto(Parcel in) {
		this(in.readString(), in.readString(), in.readInt(), in.readInt(), in.readInt(), in.readInt());
	}

	public JSONObject toJson() {
		// A JSONException is only logged, so the caller always gets an object, which may then hold
		// only the keys put before the failure.
		JSONObject json = new JSONObject();
		try {
			json.put("ImageUrl", imageUrl);
			json.put("ThumbnailUrl", thumbnailUrl);
			json.put("Width", width);
			json.put("Height", height);
			json.put("Service", service);
			json.put("IndexOfPhoto", indexOfPhoto);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	/** Stable per image address; also names the downloaded copy "<id>.jpg". */
	public int getId() {
		// Masking with 0x7fffffff clears the sign bit, so the id is never negative. For example, a
		// hash of -5 becomes 2147483643. A null address gives 0. Two different addresses can share
		// a hash and so an id.
		return imageUrl == null ? 0 : imageUrl.hashCode() & 0x7fffffff;
	}

	public int getService() {
		return service;
	}

	/** An address, or a file path for service 16. */
	public String getImageUrl() {
		return imageUrl;
	}

	public String getThumbnailUrl() {
		return thumbnailUrl;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public int getIndexOfPhoto() {
		return indexOfPhoto;
	}

	public void setIndexOfPhoto(int indexOfPhoto) {
		this.indexOfPhoto = indexOfPhoto;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This field order is the parcel format and must stay in step with the private Parcel
		// constructor.
		dest.writeString(imageUrl);
		dest.writeString(thumbnailUrl);
		dest.writeInt(width);
		dest.writeInt(height);
		dest.writeInt(service);
		dest.writeInt(indexOfPhoto);
	}

	public static final Parcelable.Creator<GenericPhoto> CREATOR = new Parcelable.Creator<GenericPhoto>() {
		@Override
		public GenericPhoto createFromParcel(Parcel in) {
			return new GenericPhoto(in);
		}

		@Override
		public GenericPhoto[] newArray(int size) {
			return new GenericPhoto[size];
		}
	};
}
