package unnamed;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import print.io.beans.GenericPhoto;
import print.io.beans.PhotobucketPhoto;

/**
 * Photobucket album photos, marked from the selection map. getPhotos() is the live list, to which
 * the caller appends further pages. Position 0 is the back cell, whose item is null.
 */
public class PhotobucketPhotoAdapter extends BackCellPhotoAdapter<PhotobucketPhoto> {
	/**
	 * The list is kept live, so pages the caller appends show after notifyDataSetChanged.
	 */
	public PhotobucketPhotoAdapter(Context context, ArrayList<PhotobucketPhoto> photos, LinkedHashMap<String, GenericPhoto> selected, int thumbSize) {
		super(context, photos, selected, thumbSize);
	}

	// Photobucket photos are keyed by their file URL
	@Override
	protected String key(PhotobucketPhoto photo) {
		// This must match the key used when these photos are selected.
		return photo.getFileUrl();
	}
}
