package unnamed;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import print.io.beans.FacebookPhoto;
import print.io.beans.GenericPhoto;

/**
 * Facebook album photos, marked from the selection map. Position 0 is the back cell, whose
 * item is null.
 */
public class FacebookPhotoAdapter extends BackCellPhotoAdapter<FacebookPhoto> {
	public FacebookPhotoAdapter(Context context, ArrayList<FacebookPhoto> photos, LinkedHashMap<String, GenericPhoto> selected, int thumbSize) {
		// Adds nothing to BackCellPhotoAdapter beyond fixing the item type to FacebookPhoto.
		super(context, photos, selected, thumbSize);
	}
}
