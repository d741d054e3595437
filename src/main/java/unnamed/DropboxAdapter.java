/*
 * Backs the grid for one Dropbox folder: folders and the back entry are text tiles made by
 * PhoneGalleryAdapter helpers, and files are thumbnail tiles. Before a photo tile is drawn,
 * syncSelection updates the item from the shared selection map, so its selected flag and index
 * match choices made elsewhere. Thumbnails come from one static DropboxThumbnailLoader that all
 * instances share, and it is rebuilt when the stored access token changes.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import print.io.R;
import print.io.beans.DropboxItem;
import print.io.beans.GenericPhoto;
import print.io.social.Dropbox;

/**
 * A Dropbox folder: sub-folders by name and photos marked from the selection map. Below the root
 * the caller puts an empty item first, shown as the back cell.
 */
public class DropboxAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<DropboxItem> items;
	private LinkedHashMap<String, GenericPhoto> selected;
	private int thumbSize;
	private DropboxThumbnailLoader loader;

	public DropboxAdapter(Context context, ArrayList<DropboxItem> items, LinkedHashMap<String, GenericPhoto> selected, int thumbSize) {
		this.context = context;
		this.items = items;
		this.selected = selected;
		this.thumbSize = thumbSize;
		this.loader = signedLoader(context);
	}

	/**
	 * The shared loader and the token it signs with; both are read and written only inside the
	 * synchronized signedLoader.
	 */
	private static DropboxThumbnailLoader signedLoader;
	private static String signedToken;

	/**
	 * Thumbnails need the signed request; one loader serves every folder while the token stays
	 * (the adapters have no release point).
	 */
	private static synchronized DropboxThumbnailLoader signedLoader(Context context) {
		String token = Dropbox.getAccessToken(context);
		// TextUtils.equals treats two null tokens as equal. When the token changes, the old
		// loader's pool is shut down before a loader signed with the new token replaces it.
		if (signedLoader == null || !TextUtils.equals(token, signedToken)) {
			if (signedLoader != null) {
				signedLoader.release();
			}
			signedLoader = new DropboxThumbnailLoader(context, new DropboxAuth(token));
			signedToken = token;
		}
		return signedLoader;
	}

	public ArrayList<DropboxItem> getItems() {
		return items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// There are two view types, so the list recycles text tiles and photo tiles separately.
		// getItemViewType must match the branches in getView.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		DropboxItem item = items.get(position);
		// Folders and the back entry, which has a null path, share the text tile type, in the same
		// order of checks as getView.
		return item.isDir() || item.getPath() == null ? PhoneGalleryAdapter.TEXT_TILE : 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		DropboxItem item = items.get(position);
		if (item.isDir()) {
			String path = item.getPath();
			// The label is the last path segment: "/Photos/Trip" shows "Trip". A path with no
			// slash shows whole, because lastIndexOf gives -1.
			return PhoneGalleryAdapter.textTile(context, convertView, thumbSize, path.substring(path.lastIndexOf('/') + 1));
		}
		if (item.getPath() == null) {
			return PhoneGalleryAdapter.textTile(context, convertView, thumbSize, context.getString(R.string.back));
		}
		// Selection is synced before markTile reads isSelected and getIndexOfPhoto.
		PhoneGalleryAdapter.syncSelection(item, item.getImageUrl(), selected);
		View tile = PhoneGalleryAdapter.tile(context, convertView, thumbSize);
		loader.displayImage(item.getThumbnailUrl(), PhoneGalleryAdapter.tileImage(tile), R.drawable.placeholder_image_upload, thumbSize);
		return PhoneGalleryAdapter.markTile(tile, null, item.isSelected(), item.getIndexOfPhoto());
	}
}
