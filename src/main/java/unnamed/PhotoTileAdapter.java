/*
 * Binds the photos of one source to grid tiles. getView takes the photo at the position, asks
 * key() for its selection-map key, and hands both to the shared photo-tile builder. That builder
 * syncs the photo's selected flag and number from the map before drawing, and subclasses can
 * override key().
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import print.io.beans.GenericPhoto;
import print.io.beans.SelectablePhoto;

/**
 * Photos of one source as tiles, marked from the selection map. getPhotos() is the live list.
 */
public abstract class PhotoTileAdapter<T extends SelectablePhoto> extends BaseAdapter {
	protected Context context;
	protected int thumbSize;
	private ArrayList<T> photos;
	private LinkedHashMap<String, GenericPhoto> selected;
	private ThumbnailLoader loader;

	protected PhotoTileAdapter(Context context, ArrayList<T> photos, LinkedHashMap<String, GenericPhoto> selected, int thumbSize) {
		this.context = context;
		this.photos = photos;
		this.selected = selected;
		this.thumbSize = thumbSize;
		this.loader = PhoneGalleryAdapter.thumbnailLoader(context);
	}

	/**
	 * Swaps both the list and the map without notifying; the caller calls notifyDataSetChanged to
	 * redraw.
	 */
	public void setPhotos(ArrayList<T> photos, LinkedHashMap<String, GenericPhoto> selected) {
		this.photos = photos;
		this.selected = selected;
	}

	public ArrayList<T> getPhotos() {
		return photos;
	}

	/** The photo's key in the selection map: its image URL, unless the source keys otherwise. */
	protected String key(T photo) {
		return photo.getImageUrl();
	}

	@Override
	public int getCount() {
		return photos.size();
	}

	@Override
	public Object getItem(int position) {
		return photos.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they change whenever the list is replaced or reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		T photo = photos.get(position);
		return PhoneGalleryAdapter.photoTile(context, convertView, thumbSize, loader, photo, key(photo), selected);
	}
}
