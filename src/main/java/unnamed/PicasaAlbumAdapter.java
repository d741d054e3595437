/*
 * Shows each album as a photo tile. The shared tile builder makes or reuses the square view, the
 * shared thumbnail loader fills its image with the album cover, and markTile puts the title in the
 * label.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

import print.io.R;
import print.io.beans.PicasaAlbum;

/**
 * Picasa albums: a tile per album with its cover and title.
 */
public class PicasaAlbumAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<PicasaAlbum> albums;
	private int thumbSize;
	private ThumbnailLoader loader;

	public PicasaAlbumAdapter(Context context, ArrayList<PicasaAlbum> albums, int thumbSize) {
		this.context = context;
		this.albums = albums;
		this.thumbSize = thumbSize;
		this.loader = PhoneGalleryAdapter.thumbnailLoader(context);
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
		PicasaAlbum album = albums.get(position);
		View tile = PhoneGalleryAdapter.tile(context, convertView, thumbSize);
		// The placeholder shows until the cover has loaded.
		loader.displayImage(album.getThumbnailUrl(), PhoneGalleryAdapter.tileImage(tile), R.drawable.placeholder_image_upload, thumbSize);
		// Albums are never marked selected, so the tint and number stay hidden.
		return PhoneGalleryAdapter.markTile(tile, album.getTitle(), false, 0);
	}
}
