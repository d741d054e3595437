/*
 * Shifts an inherited photo tile adapter by one position so that the grid opens with a text tile
 * labelled back. Each position past 0 maps to the inherited photo at that position minus one.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import print.io.R;
import print.io.beans.GenericPhoto;
import print.io.beans.SelectablePhoto;

/**
 * Album photos after the back cell: position 0 is the back cell, whose item is null; the photo
 * tiles follow.
 */
public abstract class BackCellPhotoAdapter<T extends SelectablePhoto> extends PhotoTileAdapter<T> {

	protected BackCellPhotoAdapter(Context context, ArrayList<T> photos, LinkedHashMap<String, GenericPhoto> selected, int thumbSize) {
		super(context, photos, selected, thumbSize);
	}

	@Override
	public int getCount() {
		// For example, five photos give six cells.
		return super.getCount() + 1;
	}

	@Override
	public Object getItem(int position) {
		return position == 0 ? null : super.getItem(position - 1);
	}

	@Override
	public int getViewTypeCount() {
		// Two view types keep recycling from handing a photo tile's view to the back tile, or the
		// reverse.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// Photo tiles use type 0, so PhoneGalleryAdapter.TEXT_TILE must be 1 to stay distinct and
		// below the count of 2.
		return position == 0 ? PhoneGalleryAdapter.TEXT_TILE : 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (position == 0) {
			return PhoneGalleryAdapter.textTile(context, convertView, thumbSize, context.getString(R.string.back));
		}
		// For example, position 3 draws inherited photo 2.
		return super.getView(position - 1, convertView, parent);
	}
}
