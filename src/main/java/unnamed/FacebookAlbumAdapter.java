/*
 * Backs the album grid. Position 0 is a fixed text tile, either the made-up friends entry or the
 * back cell depending on ownAlbums, and later positions map to albums shifted by one. Album tiles
 * use the thumbnail loader shared through PhoneGalleryAdapter and show the album name with no
 * selection mark.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

import print.io.R;
import print.io.beans.FacebookAlbum;

/**
 * Facebook albums: a tile per album with its cover and name. The user's own list starts with the
 * "friends" entry, which opens the friend list; a friend's list starts with the back cell, whose
 * item is null.
 */
public class FacebookAlbumAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<FacebookAlbum> albums;
	private int thumbSize;
	private boolean ownAlbums;
	private FacebookAlbum friends;
	private ThumbnailLoader loader;

	public FacebookAlbumAdapter(Context context, ArrayList<FacebookAlbum> albums, int thumbSize, boolean ownAlbums) {
		this.context = context;
		this.albums = albums;
		this.thumbSize = thumbSize;
		this.ownAlbums = ownAlbums;
		// Built once per adapter. getItem returns it for position 0 of the user's own list, and
		// getView labels that tile with its name.
		this.friends = new FacebookAlbum("friends", "Friends", null);
		this.loader = PhoneGalleryAdapter.thumbnailLoader(context);
	}

	@Override
	public int getCount() {
		// The count is one more than the albums because of the fixed first cell, so an empty album
		// list still shows one tile.
		return albums.size() + 1;
	}

	@Override
	public Object getItem(int position) {
		if (position == 0) {
			return ownAlbums ? friends : null;
		}
		return albums.get(position - 1);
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
		// Only position 0 is a text tile, which keeps its recycled view apart from the cover
		// tiles.
		return position == 0 ? PhoneGalleryAdapter.TEXT_TILE : 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (position == 0) {
			return PhoneGalleryAdapter.textTile(context, convertView, thumbSize, ownAlbums ? friends.getName() : context.getString(R.string.back));
		}
		// position - 1 undoes the shift made by the fixed cell: position 1 is albums[0].
		FacebookAlbum album = albums.get(position - 1);
		View tile = PhoneGalleryAdapter.tile(context, convertView, thumbSize);
		loader.displayImage(album.getPictureUrl(), PhoneGalleryAdapter.tileImage(tile), R.drawable.placeholder_image_upload, thumbSize);
		// Albums are never marked: selected is false and the index is 0.
		return PhoneGalleryAdapter.markTile(tile, album.getName(), false, 0);
	}
}
