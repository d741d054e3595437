package unnamed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import print.io.beans.InstagramPhoto;
import print.io.beans.GenericPhoto;

/**
 * Instagram photos, marked from the selection map.
 */
public class InstagramPhotoAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<InstagramPhoto> photos;
	private LinkedHashMap<String, GenericPhoto> selected;
	private int thumbSize;
	private ThumbnailLoader loader;

	public InstagramPhotoAdapter(Context context, ArrayList<InstagramPhoto> photos, LinkedHashMap<String, GenericPhoto> selected, int thumbSize) {
		this.context = context;
		this.photos = photos;
		this.selected = selected;
		this.thumbSize = thumbSize;
		this.loader = PhoneGalleryAdapter.thumbnailLoader(context);
	}

	public void setPhotos(ArrayList<InstagramPhoto> photos, LinkedHashMap<String, GenericPhoto> selected) {
		this.photos = photos;
		this.selected = selected;
	}

	public ArrayList<InstagramPhoto> getPhotos() {
		return photos;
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
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		InstagramPhoto photo = photos.get(position);
		return PhoneGalleryAdapter.photoTile(context, convertView, thumbSize, loader, photo, photo.getImageUrl(), selected);
	}
}
