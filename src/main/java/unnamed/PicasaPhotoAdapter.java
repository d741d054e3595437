package unnamed;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import print.io.beans.PicasaPhoto;
import print.io.beans.GenericPhoto;

/**
 * Picasa album photos, marked from the selection map. Position 0 is the back cell, whose
 * item is null.
 */
public class PicasaPhotoAdapter extends BackCellPhotoAdapter<PicasaPhoto> {
	/**
	 * All behaviour, including the back cell at position 0, comes from BackCellPhotoAdapter.
	 */
	public PicasaPhotoAdapter(Context context, ArrayList<PicasaPhoto> photos, LinkedHashMap<String, GenericPhoto> selected, int thumbSize) {
		super(context, photos, selected, thumbSize);
	}
}
