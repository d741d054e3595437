package unnamed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import print.io.R;
import print.io.beans.PicasaPhoto;
import print.io.beans.GenericPhoto;

/**
 * Picasa album photos, marked from the selection map. Position 0 is the back cell, whose
 * item is null.
 */
public class PicasaPhotoAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<PicasaPhoto> photos;
	private LinkedHashMap<String, GenericPhoto> selected;
	private int thumbSize;
	private ThumbnailLoader loader;

	public PicasaPhotoAdapter(Context context, ArrayList<PicasaPhoto> photos, LinkedHashMap<String, GenericPhoto> selected, int thumbSize) {
		this.context = context;
		this.photos = photos;
		this.selected = selected;
		this.thumbSize = thumbSize;
		this.loader = PhoneGalleryAdapter.thumbnailLoader(context);
	}

	public ArrayList<PicasaPhoto> getPhotos() {
		return photos;
	}

	@Override
	public int getCount() {
		return photos.size() + 1;
	}

	@Override
	public Object getItem(int position) {
		return position == 0 ? null : photos.get(position - 1);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return position == 0 ? PhoneGalleryAdapter.TEXT_TILE : 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (position == 0) {
			return PhoneGalleryAdapter.textTile(context, convertView, thumbSize, context.getString(R.string.back));
		}
		PicasaPhoto photo = photos.get(position - 1);
		return PhoneGalleryAdapter.photoTile(context, convertView, thumbSize, loader, photo, photo.getImageUrl(), selected);
	}
}
