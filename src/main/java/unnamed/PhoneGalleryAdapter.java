package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.GradientDrawable;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import print.io.R;
import print.io.beans.GenericPhoto;
import print.io.beans.PhonePhoto;
import print.io.beans.SelectablePhoto;

/**
 * Photos of the phone gallery, newest first, optionally led by the host app's preselected images,
 * which show as selected and cannot be deselected. Also holds the tile views that all photo-source
 * adapters share.
 */
public class PhoneGalleryAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<PhonePhoto> photos = new ArrayList<PhonePhoto>();
	private LinkedHashMap<String, GenericPhoto> selected;
	private LinkedHashMap<String, GenericPhoto> preselected;
	private int thumbSize;
	private ThumbnailLoader loader;

	/**
	 * Preselected paths are listed only when passedImageFirst, and then first, in the map's
	 * insertion order.
	 */
	public PhoneGalleryAdapter(Context context, Cursor cursor, LinkedHashMap<String, GenericPhoto> selected, LinkedHashMap<String, GenericPhoto> preselected, boolean passedImageFirst, int thumbSize) {
		this.context = context;
		this.selected = selected;
		this.preselected = preselected;
		this.thumbSize = thumbSize;
		this.loader = thumbnailLoader(context);
		if (passedImageFirst) {
			// preselected must not be null when passedImageFirst is set.
			for (String path : preselected.keySet()) {
				// Forced selected, so getView looks this path up in preselected rather than
				// selected.
				photos.add(new PhonePhoto(path, 0, 0, true));
			}
		}
		if (cursor != null) {
			int dataColumn = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
			// Rewinds to before the first row, so a cursor that was already read is walked from
			// the start.
			cursor.moveToPosition(-1);
			while (cursor.moveToNext()) {
				String path = cursor.getString(dataColumn);
				// Rows without a file path are skipped, so list positions need not match cursor
				// rows.
				if (path != null) {
					photos.add(new PhonePhoto(path, 0, 0, false));
				}
			}
		}
	}

	public ArrayList<PhonePhoto> getPhotos() {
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
		PhonePhoto photo = photos.get(position);
		// The file path is the key (and the thumbnail); preselected photos keep their own map.
		return photoTile(context, convertView, thumbSize, loader, photo, photo.getImageUrl(), photo.isForceSelected() ? preselected : selected);
	}

	// ---- Tiles shared by the photo-source adapters ----

	private static ThumbnailLoader thumbnails;
	private static Context thumbnailsContext;

	/**
	 * One loader, so one thread pool and cache, serves the tiles of all photo-source adapters
	 * (the adapters have no release point); it is renewed only for a new application.
	 */
	static synchronized ThumbnailLoader thumbnailLoader(Context context) {
		// Only the application context goes into the static field, so no activity is kept by it.
		Context app = context.getApplicationContext();
		// Compared by identity: a different application context replaces the loader and its cache.
		if (thumbnails == null || thumbnailsContext != app) {
			thumbnails = new ThumbnailLoader(app);
			thumbnailsContext = app;
		}
		return thumbnails;
	}

	/** View type of a tile holding only a text: the back cell, a folder, the friends entry. */
	static final int TEXT_TILE = 1;

	/**
	 * The selection map is what counts: the photo is marked selected, with the number of its
	 * entry, while its key is in the map.
	 */
	static void syncSelection(SelectablePhoto photo, String key, LinkedHashMap<String, GenericPhoto> selected) {
		// A null key and an absent entry both unmark the photo. The old index then stays, but
		// markTile hides the number.
		GenericPhoto chosen = key == null ? null : selected.get(key);
		photo.setSelected(chosen != null);
		if (chosen != null) {
			photo.setIndexOfPhoto(chosen.getIndexOfPhoto());
		}
	}

	/** A square tile: the thumbnail (R.id.imageview_image), a tint and number when selected, a label. */
	static View tile(Context context, View convertView, int size) {
		// A recycled view is returned as is. It must be a tile built here, with its children in
		// this order.
		if (convertView != null) {
			return convertView;
		}
		FrameLayout tile = new FrameLayout(context);
		tile.setLayoutParams(new AbsListView.LayoutParams(size, size));
		tile.setBackgroundColor(0xffdddddd);
		ImageView image = new ImageView(context);
		image.setId(R.id.imageview_image);
		image.setScaleType(ImageView.ScaleType.CENTER_CROP);
		tile.addView(image, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		View tint = new View(context);
		tint.setBackgroundColor(0x6633b5e5);
		tile.addView(tint, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		TextView number = new TextView(context);
		GradientDrawable circle = new GradientDrawable();
		circle.setShape(GradientDrawable.OVAL);
		circle.setColor(0xff33b5e5);
		circle.setStroke(2, 0xffffffff);
		number.setBackgroundDrawable(circle);
		number.setGravity(Gravity.CENTER);
		number.setTextColor(0xffffffff);
		number.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		// The number circle is a quarter of the tile side; for example, a 200 px tile gives a 50
		// px circle.
		int side = size / 4;
		FrameLayout.LayoutParams numberParams = new FrameLayout.LayoutParams(side, side, Gravity.TOP | Gravity.RIGHT);
		numberParams.setMargins(0, 6, 6, 0);
		tile.addView(number, numberParams);
		TextView label = new TextView(context);
		label.setBackgroundColor(0x99000000);
		label.setTextColor(0xffffffff);
		label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
		label.setSingleLine(true);
		label.setEllipsize(TextUtils.TruncateAt.END);
		label.setPadding(6, 4, 6, 4);
		tile.addView(label, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
		return tile;
	}

	static ImageView tileImage(View tile) {
		// Child 0 is the thumbnail, as tile() adds it first.
		return (ImageView) ((ViewGroup) tile).getChildAt(0);
	}

	/** Shows the tile's label (none when null); a selected tile is tinted and numbered from 1. */
	static View markTile(View tile, String label, boolean selected, int index) {
		ViewGroup group = (ViewGroup) tile;
		// Children 1, 2 and 3 are the tint, the number and the label, in the order tile() adds
		// them.
		group.getChildAt(1).setVisibility(selected ? View.VISIBLE : View.GONE);
		TextView number = (TextView) group.getChildAt(2);
		number.setVisibility(selected ? View.VISIBLE : View.GONE);
		// The index counts from zero but is shown from one, so index 0 reads "1".
		number.setText(String.valueOf(index + 1));
		TextView labelView = (TextView) group.getChildAt(3);
		labelView.setVisibility(label == null ? View.GONE : View.VISIBLE);
		labelView.setText(label);
		return tile;
	}

	/** A photo tile: its thumbnail, marked from the selection map under the given key. */
	static View photoTile(Context context, View convertView, int size, ThumbnailLoader loader, SelectablePhoto photo, String key, LinkedHashMap<String, GenericPhoto> selected) {
		// Synced first, so the number shown follows the map rather than earlier photo state.
		syncSelection(photo, key, selected);
		View tile = tile(context, convertView, size);
		loader.displayImage(photo.getThumbnailUrl(), tileImage(tile), R.drawable.placeholder_image_upload, size);
		return markTile(tile, null, photo.isSelected(), photo.getIndexOfPhoto());
	}

	/** A square tile with a centred text, for the back cell, folders and the friends entry. */
	static View textTile(Context context, View convertView, int size, String text) {
		// A photo tile passed here would fail the cast. Lists holding both kinds keep them apart
		// by view type, TEXT_TILE.
		TextView tile = (TextView) convertView;
		if (tile == null) {
			tile = new TextView(context);
			tile.setLayoutParams(new AbsListView.LayoutParams(size, size));
			tile.setBackgroundColor(0xffdddddd);
			tile.setGravity(Gravity.CENTER);
			tile.setTextColor(0xff222222);
			tile.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
			tile.setPadding(6, 6, 6, 6);
		}
		tile.setText(text);
		return tile;
	}
}
