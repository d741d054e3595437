/*
 * Flickr photo grid that adds nothing to PhotoTileAdapter: tiles, selection marks and thumbnails
 * come from the base class with this selection map and size.
 */
package unnamed;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import print.io.beans.FlickrPhoto;
import print.io.beans.GenericPhoto;

/**
 * Flickr photos, marked from the selection map.
 */
public class FlickrPhotoAdapter extends PhotoTileAdapter<FlickrPhoto> {
	public FlickrPhotoAdapter(Context context, ArrayList<FlickrPhoto> photos, LinkedHashMap<String, GenericPhoto> selected, int thumbSize) {
		super(context, photos, selected, thumbSize);
	}
}
