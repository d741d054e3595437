package print.io.beans;

/**
 * What the photo pickers need of a photo of any source: its addresses, size, and whether and
 * in which place it is chosen.
 */
public abstract class SelectablePhoto {

	/**
	 * Subclasses set these in their constructors; there are no setters.
	 */
	protected String imageUrl;
	protected String thumbnailUrl;
	protected int width;
	protected int height;
	private boolean selected;
	/**
	 * Starts at -1, meaning not chosen; setSelected never touches it, so the two are set
	 * separately.
	 */
	private int indexOfPhoto = -1;

	public String getImageUrl() {
		return imageUrl;
	}

	public String getThumbnailUrl() {
		return thumbnailUrl;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	/** Place in the selection, counted from 0; -1 when not chosen. */
	public int getIndexOfPhoto() {
		return indexOfPhoto;
	}

	public void setIndexOfPhoto(int indexOfPhoto) {
		this.indexOfPhoto = indexOfPhoto;
	}
}
