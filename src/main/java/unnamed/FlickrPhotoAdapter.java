package unnamed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import print.io.beans.FlickrPhoto;
import print.io.beans.GenericPhoto;

/**
 * Flickr photos, marked from the selection map.
 */
public class FlickrPhotoAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<FlickrPhoto> photos;
	private LinkedHashMap<String, GenericPhoto> selected;
	private int thumbSize;
	private ThumbnailLoader loader;

	public FlickrPhotoAdapter(Context context, ArrayList<FlickrPhoto> photos, LinkedHashMap<String, GenericPhoto> selected, int thumbSize) {
		this.context = context;
		this.photos = photos;
		this.selected = selected;
		this.thumbSize = thumbSize;
		this.loader = PhoneGalleryAdapter.thumbnailLoader(context);
	}

	public ArrayList<FlickrPhoto> getPhotos() {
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
		FlickrPhoto photo = photos.get(position);
		return PhoneGalleryAdapter.photoTile(context, convertView, thumbSize, loader, photo, photo.getImageUrl(), selected);
	}
}
