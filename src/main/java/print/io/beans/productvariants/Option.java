/*
 * Wraps one option value parsed from JSON and keeps the source object, which toString returns as
 * given. Options sort by SortOrder and then by value text, while equality and hashing look only at
 * name and value.
 */
package print.io.beans.productvariants;

import org.json.JSONObject;

/**
 * One value of a product option, for example "Canvas Size" = "8x10".
 */
public class Option implements Comparable<Option> {

	private final JSONObject json;
	private String name;
	private String value;
	private String cmValue;
	private String imageUrl;
	private int sortOrder;

	public Option(JSONObject json) {
		this.json = json;
		name = json.optString("Name");
		value = json.optString("Value");
		cmValue = json.optString("CmValue");
		// Unlike the other text fields, this stays null when the key is absent.
		imageUrl = json.optString("ImageUrl", null);
		sortOrder = json.optInt("SortOrder");
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	/** Never null: "" when the option has no centimetre label. */
	public String getCmValue() {
		return cmValue;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	@Override
	public int compareTo(Option another) {
		if (sortOrder != another.sortOrder) {
			// Example: sortOrder 1 against 3 gives -1; equal orders fall through to a plain String
			// comparison of value, so "10x10" sorts before "8x10".
			return sortOrder < another.sortOrder ? -1 : 1;
		}
		return value.compareTo(another.value);
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Option)) {
			return false;
		}
		Option other = (Option) o;
		return name.equals(other.name) && value.equals(other.value);
	}

	@Override
	public int hashCode() {
		return name.hashCode() * 31 + value.hashCode();
	}

	@Override
	public String toString() {
		return json.toString();
	}
}
