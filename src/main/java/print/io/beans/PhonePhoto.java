package print.io.beans;

/**
 * A photo on the phone; its path serves as image and thumbnail address.
 */
public class PhonePhoto extends SelectablePhoto {

	private boolean forceSelected;

	/**
	 * The path is stored as both addresses, and forceSelected is fixed here with no setter.
	 */
	public PhonePhoto(String path, int width, int height, boolean forceSelected) {
		imageUrl = path;
		thumbnailUrl = path;
		this.width = width;
		this.height = height;
		this.forceSelected = forceSelected;
	}

	/** A photo preset by the host app, which cannot be unchosen. */
	public boolean isForceSelected() {
		return forceSelected;
	}
}
