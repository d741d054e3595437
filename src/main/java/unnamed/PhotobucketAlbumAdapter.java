/*
 * Turns each album into a text-only square tile, which the shared text-tile helper builds or
 * reuses at the thumbnail size.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

import print.io.R;
import print.io.beans.PhotobucketAlbum;

/**
 * Photobucket albums: a tile per album with its name and photo count (the albums carry no cover).
 */
public class PhotobucketAlbumAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<PhotobucketAlbum> albums;
	private int thumbSize;

	public PhotobucketAlbumAdapter(Context context, ArrayList<PhotobucketAlbum> albums, int thumbSize) {
		this.context = context;
		this.albums = albums;
		this.thumbSize = thumbSize;
	}

	@Override
	public int getCount() {
		return albums.size();
	}

	@Override
	public Object getItem(int position) {
		return albums.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PhotobucketAlbum album = albums.get(position);
		int count = album.getPhotoCount();
		// Counts above 1 use R.string.photos and all others use R.string.photo. The name and the
		// count sit on two lines, e.g. the name, a line break, then "2" and the photos string.
		String text = album.getName() + "\n" + count + " " + context.getString(count > 1 ? R.string.photos : R.string.photo);
		return PhoneGalleryAdapter.textTile(context, convertView, thumbSize, text);
	}
}
