/*
 * Shows a list of Instagram photos as grid tiles; a photo's tile is marked while its image URL is
 * a key in the shared selection map.
 */
package unnamed;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import print.io.beans.InstagramPhoto;
import print.io.beans.GenericPhoto;

/**
 * Instagram photos, marked from the selection map.
 */
public class InstagramPhotoAdapter extends PhotoTileAdapter<InstagramPhoto> {
	public InstagramPhotoAdapter(Context context, ArrayList<InstagramPhoto> photos, LinkedHashMap<String, GenericPhoto> selected, int thumbSize) {
		super(context, photos, selected, thumbSize);
	}
}
