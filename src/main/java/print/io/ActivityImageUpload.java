/*
 * Lets the user pick photos for a print product from the phone gallery or from Instagram,
 * Facebook, Dropbox, Picasa, Flickr or Photobucket, then passes the chosen set to the next screen.
 * onCreate reads the product id and the photo limit from the intent or from a cart item, builds
 * the source buttons and seeds the preselected photos. Each source button calls selectSource, then
 * loads albums, folders or photos asynchronously and swaps a new adapter and item-click listener
 * into the one shared grid; earlier levels are kept in fields so onBackPressed can step back.
 * Every photo listener appends to selectedPhotos with a running index and compacts the indices on
 * deselection. continueWithSelectedPhotos bundles both maps and picks the next activity from the
 * product id.
 */
package print.io;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import print.io.PIO.PhotoSource;
import print.io.PublicConstants.ProductIds;
import print.io.beans.CustomizeProduct;
import print.io.beans.DropboxItem;
import print.io.beans.FacebookAlbum;
import print.io.beans.FacebookFriend;
import print.io.beans.FacebookPhoto;
import print.io.beans.FlickrPhoto;
import print.io.beans.GenericPhoto;
import print.io.beans.InstagramPhoto;
import print.io.beans.PhonePhoto;
import print.io.beans.PhotobucketAlbum;
import print.io.beans.PhotobucketPhoto;
import print.io.beans.PicasaAlbum;
import print.io.beans.PicasaPhoto;
import print.io.beans.Product;
import print.io.beans.cart.CartItem;
import print.io.beans.productvariants.ProductVariant;
import print.io.network.RestClient;
import print.io.social.Dropbox;
import print.io.social.Flickr;
import print.io.social.Instagram;
import print.io.view.ButtonFontLight;
import print.io.view.GridViewAnim;
import print.io.view.TextViewFontLight;

import unnamed.AppUtils;
import unnamed.PhotobucketAlbumAdapter;
import unnamed.PhotobucketPhotoAdapter;
import unnamed.PhotobucketLogin;
import unnamed.PicasaPhotoAdapter;
import unnamed.InstagramPhotoAdapter;
import unnamed.PicasaAlbumAdapter;
import unnamed.FlickrPhotoAdapter;
import unnamed.FacebookAlbumAdapter;
import unnamed.FacebookHelper;
import unnamed.LoginListener;
import unnamed.RequestListener;
import unnamed.FacebookFriendAdapter;
import unnamed.FacebookPhotoAdapter;
import unnamed.PicasaAuth;
import unnamed.PhoneGalleryAdapter;
import unnamed.DebugLog;
import unnamed.PhotobucketAuth;
import unnamed.DropboxAdapter;

public class ActivityImageUpload extends ActivitySideMenu implements LoaderCallbacks<Cursor> {

	/**
	 * Counts Instagram re-login attempts after an OAuth token error. The Dropbox, Flickr,
	 * Instagram and Picasa handlers reset it to 0, and loadInstagramPhotos retries only while it
	 * is below 1, so each source click allows at most one automatic re-login before the error
	 * message shows.
	 */
	private static int retryCount;
	
	/**
	 * Number of photos requested per Photobucket page, both for the first page of an album and for
	 * each page the scroll listener adds.
	 */
	private final int pageSize = 30;
	/**
	 * Photos handed in through PIO.getImageUrls, keyed by URL and given indices from 0 in array
	 * order. Both maps are static, so every instance shares them, and onCreate replaces them with
	 * empty maps. A new selection's index is the combined size of the two maps.
	 */
	private static LinkedHashMap<String, GenericPhoto> preselectedPhotos;
	/**
	 * The user's picks, keyed by full image URL (the file URL for Photobucket). Indices stay
	 * contiguous: adding uses the combined map size and removing calls decrementIndicesAbove.
	 * LinkedHashMap keeps insertion order when the maps are copied into bundles.
	 */
	private static LinkedHashMap<String, GenericPhoto> selectedPhotos;
	/**
	 * Overlays shown above the grid; onBackPressed closes lessPhotosDialog before it does any
	 * navigation.
	 */
	private View lessPhotosDialog, tryAgainDialog;
	/**
	 * The target photo count, taken from a customization's subimage count, the coaster type number
	 * or a variant's max images. It stays 0 when none of those is found. It is a hard cap for a
	 * few products and the expected count for onClickNext.
	 */
	private int maxPhotoCount = 0;
	/**
	 * currentAdapter is what the grid shows. The three previous fields hold earlier navigation
	 * levels for onBackPressed: album list, Facebook friend list and a friend's album list.
	 * selectSource clears all three.
	 */
	private BaseAdapter currentAdapter, previousAdapter, previousFriendsAdapter, previousAlbumAdapter;
	/**
	 * The tapped source button. Asynchronous callbacks compare it with their own source and drop
	 * results that arrive after the user has switched to another source.
	 */
	private View selectedSourceView;
	private GridViewAnim gridView;
	/**
	 * thumbnailWidth is computed in onResume. productId stays 0 until onCreate reads it.
	 */
	private int thumbnailWidth, productId = 0;
	/**
	 * Set only when the activity starts without a "product" extra. continueWithSelectedPhotos
	 * reads the coaster type from it.
	 */
	private CartItem cartItem = null;
	/**
	 * Dropbox folder paths the user has entered. The top is the folder on screen, and an empty
	 * stack means the root. onClickDropbox replaces it with a new stack.
	 */
	private Stack<String> folderStack;
	/**
	 * Search field above the single-column friend list. Its TextWatcher in onCreate filters the
	 * friend adapter.
	 */
	private EditText friendSearchEditText;
	/**
	 * Non-null while the Facebook retry thread started from onResume runs. The thread's loop stops
	 * once this field no longer refers to that thread.
	 */
	private Thread pollThread;
	
	private void showSearchBar() {
		findViewById(R.id.relative_layout_search).setVisibility(View.VISIBLE);
		
	}
	
	private void hideSearchBar() {
		findViewById(R.id.relative_layout_search).setVisibility(View.GONE);
		
	}
	
	/**
	 * Layout for albums, folders and photos: three columns with uniform spacing. The search bar is
	 * hidden because it filters only the friend list.
	 */
	private void setThreeColumnGrid() {
		gridView.setNumColumns(3);
		gridView.setStretchMode(GridView.STRETCH_SPACING_UNIFORM);
		hideSearchBar();
	}
	
	/**
	 * Layout for the Facebook friend list: one full-width column with the search bar visible so
	 * the list can be filtered.
	 */
	private void setSingleColumnGrid() {
		gridView.setNumColumns(1);
		gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		showSearchBar();
	}
	
	private void showSourceSelector() {
		findViewById(R.id.scrollview_select_photos_from).setVisibility(View.VISIBLE);
	}
	
	private void hideSourceSelector() {
		findViewById(R.id.scrollview_select_photos_from).setVisibility(View.GONE);
	}
	
	/**
	 * Resets the navigation state every source shares before a new source loads. Clearing the
	 * previous adapters makes the first back press in the new source leave the activity instead of
	 * showing another source's grid. Clearing the Photobucket flags and the scroll listener stops
	 * paging from a previous album against the new adapter.
	 */
	private void selectSource(View view) {
		// Mark the chosen source as selected
		if (selectedSourceView != null)
			selectedSourceView.setSelected(false);
		selectedSourceView = view;
		selectedSourceView.setSelected(true);
		
		// Without this, back could restore an adapter that belongs to the source the user has just
		// left.
		previousAdapter = null;
		previousFriendsAdapter = null;
		previousAlbumAdapter = null;
		FacebookHelper.deregisterCallback();
		photobucketHasMore = false;
		photobucketLoading = false;
		// Only Photobucket photo grids install a scroll listener, so every other source starts
		// without one.
		gridView.setOnScrollListener(null);
		
		// Every source opens in the three-column layout, even if the friend list left the grid at
		// one column.
		setThreeColumnGrid();
	}

	/**
	 * Fills an inflated item_photo_source view for one PhotoSource: equal width, icon, label, view
	 * id and a click listener that routes to the matching onClick handler. The id matters because,
	 * without a configured source list, callbacks identify the source by
	 * selectedSourceView.getId(), and onResume checks for layout_facebook.
	 */
	private void setupPhotoSourceView(View view, PhotoSource photoSource) {
		ImageView iv = (ImageView) view.findViewById(R.id.imageview_photo_icon);
		TextView tv = (TextView) view.findViewById(R.id.textview_photo_text);
		
		// Width 0 with weight 1.0f makes LinearLayout split the row evenly, so three buttons each
		// take a third of the width.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
		view.setLayoutParams(params);
		// The switch has no default case: a source not listed keeps the inflated defaults and gets
		// no click listener.
		switch (photoSource) {
		case PHONE:
			view.setId(R.id.layout_phone);
			iv.setImageResource(R.drawable.icon_phone_60);
			tv.setText(R.string.phone);
			view.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					onClickPhone(v);
				}
			});
			break;
		case INSTAGRAM:
			view.setId(R.id.layout_instagram);
			iv.setImageResource(R.drawable.icon_instagram_60);
			tv.setText(R.string.instagram);
			view.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					onClickInstagram(v);
				}
			});
			break;
		case FACEBOOK:
			view.setId(R.id.layout_facebook);
			iv.setImageResource(R.drawable.icon_facebook_60);
			tv.setText(R.string.facebook);
			view.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					onClickFacebook(v);
				}
			});
			break;
		case DROPBOX:
			view.setId(R.id.layout_dropbox);
			iv.setImageResource(R.drawable.icon_dropbox_60);
			tv.setText(R.string.dropbox);
			view.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					onClickDropbox(v);
				}
			});
			break;
		case PICASA:
			view.setId(R.id.layout_picasa);
			iv.setImageResource(R.drawable.icon_picasa_60);
			tv.setText(R.string.picasa);
			view.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					onClickPicasa(v);
				}
			});
			break;
		case FLICKR:
			view.setId(R.id.layout_flickr);
			iv.setImageResource(R.drawable.icon_flickr_60);
			tv.setText(R.string.flickr);
			view.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					onClickFlickr(v);
				}
			});
			break;
		case PHOTOBUCKET:
			view.setId(R.id.layout_photobucket);
			iv.setImageResource(R.drawable.icon_photobucket_60);
			tv.setText(R.string.photobucket);
			view.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					onClickPhotobucket(v);
				}
			});
			break;
		}			
		
	}		
	
	/**
	 * Toggles a gallery photo in and out of the selection. Selecting gives it the next running
	 * index; deselecting removes it and shifts every higher index down, both in the map and in the
	 * gallery's own items.
	 */
	private OnItemClickListener phonePhotoClickListener = new OnItemClickListener() {		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			PhonePhoto phonePhoto = (PhonePhoto) parent.getItemAtPosition(position);
			// Force-selected items ignore taps entirely, so they can never be deselected or
			// reindexed here.
			if (phonePhoto.isForceSelected()) 
				return;
				// If limit has been reached. Return
			if (!phonePhoto.isSelected() && (productId == ProductIds.THICK_PRINTS || productId == ProductIds.MAGNETGRAM
					|| productId == ProductIds.COASTERS || productId == 50 || productId == 49 || productId == 48)
					&& selectedPhotos.size() + preselectedPhotos.size() == maxPhotoCount) {
				// Reached only for THICK_PRINTS, MAGNETGRAM, COASTERS and the ids 50, 49 and 48,
				// when the tap would add a photo and the combined count already equals
				// maxPhotoCount. Deselecting is always allowed. For example, with a limit of 4,
				// three picks plus one preselected photo block a fifth pick.
				Toast.makeText(ActivityImageUpload.this, R.string.max_image_count_exceed_thickprints_photo_select, Toast.LENGTH_SHORT).show();
				return;
			}
			// Toggle selected status
			phonePhoto.setSelected(!phonePhoto.isSelected());	
			
			// If item has been selected
			if (phonePhoto.isSelected()) {
				// Set index
				int index = selectedPhotos.size() + preselectedPhotos.size();
				// The running index counts photos already chosen in both maps, so preselected
				// photos come first. For example, 2 preselected and 1 selected give the new photo
				// index 3.
				phonePhoto.setIndexOfPhoto(index);
				// Phone photos use the same path for the image and the thumbnail. The fifth
				// argument is the literal 16 here, and each source listener passes its own
				// literal: 17, 18, 19, 20, 21 or 22.
				selectedPhotos.put(phonePhoto.getImageUrl(), new GenericPhoto(phonePhoto.getImageUrl(), phonePhoto.getImageUrl(), phonePhoto.getWidth(), phonePhoto.getHeight(), 16, index));				
			} else {
				// Delete from selected photo and update indices
				int indexOfPhoto = phonePhoto.getIndexOfPhoto();
				// Removing from the map and then calling decrementIndicesAbove compacts the
				// remaining indices. For example, indices 0,1,2,3 with 1 removed become 0,1,2.
				selectedPhotos.remove(phonePhoto.getImageUrl());
				decrementIndicesAbove(indexOfPhoto);
				// The gallery's items keep their own copy of the index, so they are shifted the
				// same way to stay equal to the map. The cast holds because this listener is
				// installed only together with a PhoneGalleryAdapter.
				ArrayList<PhonePhoto> photoList = ((PhoneGalleryAdapter) gridView.getAdapter()).getPhotos();
				for (int i = 0; i < photoList.size(); i++) {
					PhonePhoto photo = photoList.get(i);
					if (photo.getIndexOfPhoto() > indexOfPhoto) {
						photo.setIndexOfPhoto(photo.getIndexOfPhoto() - 1);
					}
				}
			}			
			// Refreshes the counter text and notifies the adapter so selection marks redraw.
			updateSelectionCount(parent);
			DebugLog.log(phonePhoto.getImageUrl());
		}
	};
	
	/**
	 * Collects Instagram photos across every paginated response. loadInstagramPhotos clears it
	 * before each load and gives this same list to the adapter.
	 */
	private ArrayList<InstagramPhoto> instagramPhotos = new ArrayList<>();
	
	/**
	 * Uses the same select and deselect scheme as the phone listener, but with no force-selected
	 * check, and it stores the separate thumbnail URL.
	 */
	private OnItemClickListener instagramPhotoClickListener = new OnItemClickListener() {		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			InstagramPhoto instagramPhoto = (InstagramPhoto) parent.getItemAtPosition(position);
			// If limit has been reached. Return
			if (!instagramPhoto.isSelected() && (productId == ProductIds.THICK_PRINTS || productId == ProductIds.MAGNETGRAM
					|| productId == ProductIds.COASTERS || productId == 50  || productId == 49  || productId == 48)
					&& selectedPhotos.size() + preselectedPhotos.size() == maxPhotoCount) {
				// The same product-specific cap as the phone listener: only adding is blocked, and
				// only once the combined count equals maxPhotoCount.
				Toast.makeText(ActivityImageUpload.this, R.string.max_image_count_exceed_thickprints_photo_select, Toast.LENGTH_SHORT).show();
				return;
			}
			// Toggle selected status
			instagramPhoto.setSelected(!instagramPhoto.isSelected());			
			// If item has been selected
			if (instagramPhoto.isSelected()) {
				// Set index
				int index = selectedPhotos.size() + preselectedPhotos.size();
				instagramPhoto.setIndexOfPhoto(index);				
				
				selectedPhotos.put(instagramPhoto.getImageUrl(), new GenericPhoto(instagramPhoto.getImageUrl(), instagramPhoto.getThumbnailUrl(), instagramPhoto.getWidth(), instagramPhoto.getHeight(), 17, index));				
			} else {
				// Delete from selected photo and update indices
				int indexOfPhoto = instagramPhoto.getIndexOfPhoto();
				selectedPhotos.remove(instagramPhoto.getImageUrl());
				decrementIndicesAbove(indexOfPhoto);
				// The cast relies on loadInstagramPhotos installing an InstagramPhotoAdapter
				// together with this listener.
				ArrayList<InstagramPhoto> photoList = ((InstagramPhotoAdapter) gridView.getAdapter()).getPhotos();
				for (int i = 0; i < photoList.size(); i++) {
					InstagramPhoto photo = photoList.get(i);
					if (photo.getIndexOfPhoto() > indexOfPhoto) {
						photo.setIndexOfPhoto(photo.getIndexOfPhoto() - 1);
					}
				}
			}			
			updateSelectionCount(parent);		}
	};
	
	/**
	 * Handles taps in the user's own Facebook album grid. The current adapter is saved as
	 * previousAdapter for back. An album whose id is "friends" opens a searchable friend list; any
	 * other album opens an initially empty photo grid that the load callback refreshes.
	 */
	private OnItemClickListener facebookAlbumClickListener = new OnItemClickListener() {		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			showProgressDialog();
			previousAdapter = currentAdapter;
			FacebookAlbum facebookAlbum = (FacebookAlbum) parent.getItemAtPosition(position);
			if (facebookAlbum.getId().equals("friends")) {
				// Friends are fetched with the Facebook SDK request for the session's friends,
				// then mapped to FacebookFriend name and id pairs.
				Request friendsRequest = Request.newMyFriendsRequest(Session.getActiveSession(), new Request.GraphUserListCallback() {					
					
					@Override
					public void onCompleted(List<GraphUser> users, Response response) {
						ArrayList<FacebookFriend> friends = new ArrayList<>(users.size());
						for (int i = 0, len = users.size(); i < len; i++) {
							friends.add(new FacebookFriend(users.get(i).getName(), users.get(i).getId()));
						}
						
						// Friend column width is 70, or 50 on normal-size screens and 30 on small
						// ones; large screens keep 70. Masking with SCREENLAYOUT_SIZE_MASK yields
						// one size value, so at most one of the two ifs applies.
						int columnWidth = 70;
						if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == 
							    Configuration.SCREENLAYOUT_SIZE_NORMAL) {
							columnWidth = 50;
						}
						if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == 
							    Configuration.SCREENLAYOUT_SIZE_SMALL) {
							columnWidth = 30;
						}
						// One column plus the search bar, so afterTextChanged in onCreate can
						// filter this adapter.
						setSingleColumnGrid();

			        	currentAdapter = new FacebookFriendAdapter(ActivityImageUpload.this, friends, columnWidth, Color.parseColor("#222222"));
			        	gridView.setAdapter(currentAdapter);
			        	gridView.setOnItemClickListener(facebookFriendClickListener);
			        	dismissProgressDialog();
					}
					
				});
				Request.executeBatchAsync(friendsRequest);
				// The return skips the photo-loading path below; the friend list appears when the
				// request completes.
				return;		
			}
			// A fresh list is installed before the adapter is built, so the grid starts empty
			// instead of showing an earlier album. The callback passes FacebookHelper.photos to
			// the adapter again, so the adapter picks up whatever list the helper holds when
			// loading ends.
			FacebookHelper.photos = new ArrayList<>();
			currentAdapter = new FacebookPhotoAdapter(ActivityImageUpload.this, FacebookHelper.photos, selectedPhotos, thumbnailWidth);
			gridView.setAdapter(currentAdapter);
			gridView.setOnItemClickListener(facebookPhotoClickListener);
			FacebookHelper.loadPhotos(ActivityImageUpload.this, facebookAlbum.getId(), new RequestListener() {
				
				@Override
				public void onComplete(boolean networkSuccess, String response) {
					if (networkSuccess) {
						dismissProgressDialog();
						// Identifies the current source. With a configured source list, the
						// inflated buttons are compared by label text; otherwise by the fixed
						// layout id. If the user has switched source meanwhile, the loaded photos
						// are not shown.
						boolean update = false;
						if (PIO.getPhotoSources() != null) {
							update = ((TextView) selectedSourceView.findViewById(R.id.textview_photo_text)).getText().equals(getResources().getString(R.string.facebook));
						} else {
							update = (selectedSourceView.getId() == R.id.layout_facebook);
						}
						if (update) {
							((FacebookPhotoAdapter) currentAdapter).setPhotos(FacebookHelper.photos, selectedPhotos);
							// On failure only the progress dialog is dismissed, so the grid keeps
							// the empty photo adapter.
							currentAdapter.notifyDataSetChanged();
						}
						return;
					}
					dismissProgressDialog();
				}
			});
		}
	};
	
	/**
	 * Handles a tap in the friend list by loading that friend's albums. The friend list is kept in
	 * previousFriendsAdapter, so back from the friend's albums returns to it.
	 */
	private OnItemClickListener facebookFriendClickListener = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			previousFriendsAdapter = currentAdapter;
			// The item is read from currentAdapter, which is the friend adapter while this
			// listener is installed.
			String friendId = ((FacebookFriend) currentAdapter.getItem(position)).getFriendId();
			showProgressDialog();
			FacebookHelper.loadAlbums(ActivityImageUpload.this, friendId, new RequestListener() {
				
				@Override
				public void onComplete(boolean networkSuccess, String response) {
					Log.d("FACEBOOK", "onRequestComplete ENTERED, networkSuccess: " + networkSuccess);
					if (networkSuccess) {
						dismissProgressDialog();
						setThreeColumnGrid();
						// Passes false as the last argument, where onClickFacebook passes true for
						// the user's own albums.
						currentAdapter = new FacebookAlbumAdapter(ActivityImageUpload.this, FacebookHelper.albums, thumbnailWidth, false);
						gridView.setAdapter(currentAdapter);
						// Albums opened from a friend use facebookPhotoAlbumClickListener, which
						// records previousAlbumAdapter so back returns to this friend's albums.
						gridView.setOnItemClickListener(facebookPhotoAlbumClickListener);	
						return;
					}
					dismissProgressDialog();
				}
			});
		}
		
	};
	
	/**
	 * Opens a photo grid for one of a friend's albums. The album grid is saved in
	 * previousAlbumAdapter, which onBackPressed checks before any other saved level.
	 */
	private OnItemClickListener facebookPhotoAlbumClickListener = new OnItemClickListener() {		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			FacebookAlbum facebookAlbum = (FacebookAlbum) parent.getItemAtPosition(position);
			// A position with no album is treated as a back tap.
			if (facebookAlbum == null) {
				onBackPressed();
				return;
			}
			showProgressDialog();
			previousAlbumAdapter = currentAdapter;
			FacebookHelper.photos = new ArrayList<>();
			currentAdapter = new FacebookPhotoAdapter(ActivityImageUpload.this, FacebookHelper.photos, selectedPhotos, thumbnailWidth);
			gridView.setAdapter(currentAdapter);
			gridView.setOnItemClickListener(facebookPhotoClickListener);
			FacebookHelper.loadPhotos(ActivityImageUpload.this, facebookAlbum.getId(), new RequestListener() {
				
				@Override
				public void onComplete(boolean networkSuccess, String response) {
					if (networkSuccess) {
						dismissProgressDialog();
						boolean update = false;
						if (PIO.getPhotoSources() != null) {
							update = ((TextView) selectedSourceView.findViewById(R.id.textview_photo_text)).getText().equals(getResources().getString(R.string.facebook));
						} else {
							update = (selectedSourceView.getId() == R.id.layout_facebook);
						}
						if (update) {
							((FacebookPhotoAdapter) currentAdapter).setPhotos(FacebookHelper.photos, selectedPhotos);
							currentAdapter.notifyDataSetChanged();
						}
						return;
					}
					dismissProgressDialog();
				}
			});
		}
	};
	
	/**
	 * Toggles a Facebook photo in the selection, using the same index scheme as the phone
	 * listener.
	 */
	private OnItemClickListener facebookPhotoClickListener = new OnItemClickListener() {		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Position 0 acts as a back tap, so the first cell is never selectable here.
			if (position == 0) {
				onBackPressed();
				return;
			}

			FacebookPhoto facebookPhoto = (FacebookPhoto) parent.getItemAtPosition(position);

			ImageView imageview = ((ImageView) view.findViewById(R.id.imageview_image));
			ScaleType scale = imageview.getScaleType();

			// These logs record only the tapped image view's scale type and size; selection does
			// not use them.
			Log.d("MyApplication", "scale " + scale);
			Log.d("MyApplication", "w " + imageview.getWidth());
			Log.d("MyApplication", "h " + imageview.getHeight());
			
			// If limit has been reached. Return
			if (!facebookPhoto.isSelected() && (productId == ProductIds.THICK_PRINTS || productId == ProductIds.MAGNETGRAM
					|| productId == ProductIds.COASTERS || productId == 50 || productId == 49 || productId == 48)
					&& selectedPhotos.size() + preselectedPhotos.size() == maxPhotoCount) {
				// The same product-specific cap as the other photo listeners.
				Toast.makeText(ActivityImageUpload.this, R.string.max_image_count_exceed_thickprints_photo_select, Toast.LENGTH_SHORT).show();
				return;
			}
			// Toggle selected status
			facebookPhoto.setSelected(!facebookPhoto.isSelected());			
			// If item has been selected
			if (facebookPhoto.isSelected()) {
				int index = selectedPhotos.size() + preselectedPhotos.size();
				facebookPhoto.setIndexOfPhoto(index);
				
				selectedPhotos.put(facebookPhoto.getImageUrl(), new GenericPhoto(facebookPhoto.getImageUrl(), facebookPhoto.getThumbnailUrl(), facebookPhoto.getWidth(), facebookPhoto.getHeight(), 18, index));				
			} else {
				int indexOfPhoto = facebookPhoto.getIndexOfPhoto();
				selectedPhotos.remove(facebookPhoto.getImageUrl());
				decrementIndicesAbove(indexOfPhoto);
				// The cast relies on both album listeners installing a FacebookPhotoAdapter
				// together with this listener.
				ArrayList<FacebookPhoto> photoList = ((FacebookPhotoAdapter) gridView.getAdapter()).getPhotos();
				for (int i = 0; i < photoList.size(); i++) {
					FacebookPhoto photo = photoList.get(i);
					if (photo.getIndexOfPhoto() > indexOfPhoto) {
						photo.setIndexOfPhoto(photo.getIndexOfPhoto() - 1);
					}
				}
			}			
			updateSelectionCount(parent);
			DebugLog.log(facebookPhoto.getImageUrl());
		}
	};
	
	/**
	 * Toggles a Flickr photo. Flickr shows a single photo grid, so there is no back cell and every
	 * position is a photo.
	 */
	private OnItemClickListener flickrPhotoClickListener = new OnItemClickListener() {		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			FlickrPhoto flickrPhoto = (FlickrPhoto) parent.getItemAtPosition(position);
			// If limit has been reached. Return
			if (!flickrPhoto.isSelected() && (productId == ProductIds.THICK_PRINTS || productId == ProductIds.MAGNETGRAM
					|| productId == ProductIds.COASTERS || productId == 50 || productId == 49 || productId == 48)
					&& selectedPhotos.size() + preselectedPhotos.size() == maxPhotoCount) {
				Toast.makeText(ActivityImageUpload.this, R.string.max_image_count_exceed_thickprints_photo_select, Toast.LENGTH_SHORT).show();
				return;
			}
			// Toggle selected status
			flickrPhoto.setSelected(!flickrPhoto.isSelected());			
			// If item has been selected
			if (flickrPhoto.isSelected()) {
				int index = selectedPhotos.size() + preselectedPhotos.size();
				flickrPhoto.setIndexOfPhoto(index);				
				
				selectedPhotos.put(flickrPhoto.getImageUrl(), new GenericPhoto(flickrPhoto.getImageUrl(), flickrPhoto.getThumbnailUrl(), flickrPhoto.getWidth(), flickrPhoto.getHeight(), 19, index));				
			} else {
				int indexOfPhoto = flickrPhoto.getIndexOfPhoto();
				selectedPhotos.remove(flickrPhoto.getImageUrl());
				decrementIndicesAbove(indexOfPhoto);
				// The cast relies on loadFlickrPhotos installing a FlickrPhotoAdapter together
				// with this listener.
				ArrayList<FlickrPhoto> photoList = ((FlickrPhotoAdapter) gridView.getAdapter()).getPhotos();
				for (int i = 0; i < photoList.size(); i++) {
					FlickrPhoto photo = photoList.get(i);
					if (photo.getIndexOfPhoto() > indexOfPhoto) {
						photo.setIndexOfPhoto(photo.getIndexOfPhoto() - 1);
					}
				}
			}			
			updateSelectionCount(parent);
			DebugLog.log(flickrPhoto.getImageUrl());
		}
	};
	
	/**
	 * Opens a Picasa album. The album grid is saved for back, and the album's photos are parsed
	 * from the JSON path feed.entry. A missing feed or entry array, or unparsable JSON, leaves the
	 * album grid unchanged.
	 */
	private OnItemClickListener picasaAlbumClickListener = new OnItemClickListener() {		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			showProgressDialog();
			previousAdapter = currentAdapter;
			PicasaAlbum picasaAlbum = (PicasaAlbum) parent.getItemAtPosition(position);
			PicasaAuth.loadAlbumPhotos(ActivityImageUpload.this, picasaAlbum.getId(), new RequestListener() {
				
				@Override
				public void onComplete(boolean networkSuccess, String response) {
					dismissProgressDialog();
					if (networkSuccess) {
						// A response that starts with "Token invalid" clears the stored token and
						// restarts through onClickPicasa, which then finds no token and logs in
						// again.
						if (response != null && response.startsWith("Token invalid")) {
							PicasaAuth.saveToken(ActivityImageUpload.this, null);
							onClickPicasa(selectedSourceView);
							return;
						}
						try {
							JSONObject rootJson = new JSONObject(response);
							JSONObject feedJson = rootJson.optJSONObject("feed");
							if (feedJson != null) {
								JSONArray entriesJson = feedJson.optJSONArray("entry");
								if (entriesJson != null) {
									ArrayList<PicasaPhoto> picasaPhotos = new ArrayList<>();
									for (int i = 0, len = entriesJson.length(); i < len; i++) {
										JSONObject picasaPhotoJson = entriesJson.optJSONObject(i);
										if (picasaPhotoJson != null) {
											picasaPhotos.add(new PicasaPhoto(picasaPhotoJson));
										}
									}
									
									// Unlike the other loaders, this callback does not check that
									// Picasa is still the selected source before replacing the
									// grid.
									hideSourceSelector();
									currentAdapter = new PicasaPhotoAdapter(ActivityImageUpload.this, picasaPhotos, selectedPhotos, thumbnailWidth);  
									gridView.setAdapter(currentAdapter);
									gridView.setOnItemClickListener(picasaPhotoClickListener);		
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} else {
						DebugLog.log("Could not connect to server");
					}						
				}
			});
		}
	};
	
	/**
	 * Toggles a Picasa photo. Position 0 is the back cell, as in the Facebook photo grid.
	 */
	private OnItemClickListener picasaPhotoClickListener = new OnItemClickListener() {		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (position == 0) {
				onBackPressed();
				return;
			}

			PicasaPhoto picasaPhoto = (PicasaPhoto) parent.getItemAtPosition(position);
			// If limit has been reached. Return
			if (!picasaPhoto.isSelected() && (productId == ProductIds.THICK_PRINTS || productId == ProductIds.MAGNETGRAM
					|| productId == ProductIds.COASTERS || productId == 50 || productId == 49 || productId == 48)
					&& selectedPhotos.size() + preselectedPhotos.size() == maxPhotoCount) {
				Toast.makeText(ActivityImageUpload.this, R.string.max_image_count_exceed_thickprints_photo_select, Toast.LENGTH_SHORT).show();
				return;
			}
			// Toggle selected status
			picasaPhoto.setSelected(!picasaPhoto.isSelected());			
			// If item has been selected
			if (picasaPhoto.isSelected()) {
				int index = selectedPhotos.size() + preselectedPhotos.size();
				picasaPhoto.setIndexOfPhoto(index);				
				
				selectedPhotos.put(picasaPhoto.getImageUrl(), new GenericPhoto(picasaPhoto.getImageUrl(), picasaPhoto.getThumbnailUrl(), picasaPhoto.getWidth(), picasaPhoto.getHeight(), 20, index));				
			} else {
				int indexOfPhoto = picasaPhoto.getIndexOfPhoto();
				selectedPhotos.remove(picasaPhoto.getImageUrl());
				decrementIndicesAbove(indexOfPhoto);
				// The cast relies on picasaAlbumClickListener installing a PicasaPhotoAdapter
				// together with this listener.
				ArrayList<PicasaPhoto> photoList = ((PicasaPhotoAdapter) gridView.getAdapter()).getPhotos();
				for (int i = 0; i < photoList.size(); i++) {
					PicasaPhoto photo = photoList.get(i);
					if (photo.getIndexOfPhoto() > indexOfPhoto) {
						photo.setIndexOfPhoto(photo.getIndexOfPhoto() - 1);
					}
				}
			}
			updateSelectionCount(parent);			
			DebugLog.log(picasaPhoto.getImageUrl());
		}
	};
	
	/**
	 * Handles every Dropbox cell. A directory opens that folder, position 0 below the root goes
	 * back, and any other item toggles selection with the shared index scheme.
	 */
	private OnItemClickListener dropboxItemClickListener = new OnItemClickListener() {
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			DropboxItem dropboxItem = (DropboxItem) parent.getItemAtPosition(position);
			// The directory check runs before the back-cell check, so a folder at position 0 still
			// opens as a folder.
			if (dropboxItem.isDir()) {
				String dropBoxPath = dropboxItem.getImageUrl();
				// Loading is asynchronous, so the path is already on the stack when the folder's
				// contents arrive. The new folder gets a back cell at position 0 because addParent
				// is true.
				loadDropboxFolder(dropBoxPath, true);
				folderStack.push(dropBoxPath);
				return;
			}

			// Only a folder below the root has the back cell at position 0.
			if (position == 0 && !folderStack.empty()) {
				onBackPressed();
				return;
			}
			// If limit has been reached. Return
			if (!dropboxItem.isSelected() && (productId == ProductIds.THICK_PRINTS || productId == ProductIds.MAGNETGRAM
					|| productId == ProductIds.COASTERS || productId == 50  || productId == 49  || productId == 48)
					&& selectedPhotos.size() + preselectedPhotos.size() == maxPhotoCount) {
				// The same product-specific cap as the other photo listeners.
				Toast.makeText(ActivityImageUpload.this, R.string.max_image_count_exceed_thickprints_photo_select, Toast.LENGTH_SHORT).show();
				return;
			}
			// Toggle selected status
			dropboxItem.setSelected(!dropboxItem.isSelected());			
			// If item has been selected
			if (dropboxItem.isSelected()) {
				int index = selectedPhotos.size() + preselectedPhotos.size();
				dropboxItem.setIndexOfPhoto(index);				
				
				selectedPhotos.put(dropboxItem.getImageUrl(), new GenericPhoto(dropboxItem.getImageUrl(), dropboxItem.getThumbnailUrl(), dropboxItem.getWidth(), dropboxItem.getHeight(), 21, index));				
			} else {
				int indexOfPhoto = dropboxItem.getIndexOfPhoto();
				selectedPhotos.remove(dropboxItem.getImageUrl());
				decrementIndicesAbove(indexOfPhoto);
				// The cast holds because loadDropboxFolder installs a DropboxAdapter together with
				// this listener.
				ArrayList<DropboxItem> itemList = ((DropboxAdapter) gridView.getAdapter()).getItems();
				for (int i = 0; i < itemList.size(); i++) {
					DropboxItem item = itemList.get(i);
					if (item.getIndexOfPhoto() > indexOfPhoto) {
						item.setIndexOfPhoto(item.getIndexOfPhoto() - 1);
					}
				}
			}
			updateSelectionCount(parent);
			DebugLog.log(dropboxItem.getImageUrl());
		}
	};
	
	/**
	 * The open Photobucket album, which the scroll listener uses to request more pages.
	 */
	private PhotobucketAlbum selectedPhotobucketAlbum;
	/**
	 * photobucketLoading blocks overlapping page requests. photobucketHasMore turns false once a
	 * page comes back empty. selectSource and onBackPressed reset both.
	 */
	private boolean photobucketLoading, photobucketHasMore;
	/**
	 * Opens a Photobucket album and requests its first page from offset 0 with pageSize items.
	 * Grid changes are posted through runOnUiThread. On success the grid starts paging through
	 * photobucketScrollListener.
	 */
	private OnItemClickListener photobucketAlbumClickListener = new OnItemClickListener() {		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			showProgressDialog();
			previousAdapter = currentAdapter;
			selectedPhotobucketAlbum = (PhotobucketAlbum) parent.getItemAtPosition(position);
			photobucketLoading = true;
			photobucketHasMore = true;
			PhotobucketAuth.loadAlbumPhotos(ActivityImageUpload.this, selectedPhotobucketAlbum.getId(), pageSize, 0, new PhotobucketAuth.PhotosListener() {
				
				@Override
				public void onPhotosLoaded(boolean success, int status, final ArrayList<PhotobucketPhoto> photobucketPhotos) {
					dismissProgressDialog();
					photobucketLoading = false;
					// An empty page ends paging. For example, a 30-photo album returns 30 here,
					// and the next request returns 0.
					photobucketHasMore = (photobucketPhotos.size() != 0);
					if (success) {
						runOnUiThread(new Runnable() {							
							@Override
							public void run() {
								boolean update = false;
								if (PIO.getPhotoSources() != null) {
									update = ((TextView) selectedSourceView.findViewById(R.id.textview_photo_text)).getText().equals(getResources().getString(R.string.photobucket));
								} else {
									update = (selectedSourceView.getId() == R.id.layout_photobucket);
								}
								if (update) {
									// The source check runs inside the posted Runnable, against
									// selectedSourceView as it is when the Runnable runs.
									hideSourceSelector();
									currentAdapter = new PhotobucketPhotoAdapter(ActivityImageUpload.this, photobucketPhotos, selectedPhotos, thumbnailWidth);
									gridView.setAdapter(currentAdapter);
									gridView.setOnItemClickListener(photobucketPhotoClickListener);
									gridView.setOnScrollListener(photobucketScrollListener);
								}
							}
						});
						return;
					}
					Log.d("Photobucket", "StatusCode:" + status);
					// 200 without success shows a server error message. -1 or 401 logs in again
					// and then reloads the album list, not this album. Any other status shows a
					// toast.
					switch (status) {
					   case 200:
						   runOnUiThread(new Runnable() {							
								@Override
								public void run() {
									AppUtils.showMessage(ActivityImageUpload.this, getString(R.string.photobucket_server_error), null, null);
								}
							});
						   break;
						case -1:
						case 401:
							PhotobucketAuth.login(ActivityImageUpload.this, new PhotobucketLogin.LoginListener() {							
								@Override
								public void onLogin(final boolean success, final String message) {
									runOnUiThread(new Runnable() {										
										@Override
										public void run() {
											if (success)
												loadPhotobucketAlbums();
											else
												AppUtils.showMessage(ActivityImageUpload.this, message, null, null);
										}
									});									
								}
							});
							break;
						default:
							runOnUiThread(new Runnable() {	
								@Override
								public void run() {
									Toast.makeText(ActivityImageUpload.this, getString(R.string.photobucket_error_loading_photos), Toast.LENGTH_SHORT).show();
								}
							});							
							break;
					}					
				}
			});
		}
	};
	
	/**
	 * Loads the next Photobucket page when the grid nears its end. Only one request is in flight
	 * at a time, and paging stops after an empty page.
	 */
	private OnScrollListener photobucketScrollListener = new OnScrollListener() {
		
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			
		}
		
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			
			// Load the next page when the end of the grid is reached
			if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount - 1) {
				if (photobucketHasMore && !photobucketLoading) {
					photobucketLoading = true;
					// The offset is totalItemCount - 1, so 31 cells request from offset 30.
					PhotobucketAuth.loadAlbumPhotos(ActivityImageUpload.this, selectedPhotobucketAlbum.getId(), pageSize, totalItemCount - 1, new PhotobucketAuth.PhotosListener() {
						
						@Override
						public void onPhotosLoaded(boolean success, int status, final ArrayList<PhotobucketPhoto> photobucketPhotos) {
							photobucketLoading = false;
							photobucketHasMore = (photobucketPhotos.size() != 0);
							if (success) {
								runOnUiThread(new Runnable() {							
									@Override
									public void run() {
										boolean update = false;
										if (PIO.getPhotoSources() != null) {
											update = ((TextView) selectedSourceView.findViewById(R.id.textview_photo_text)).getText().equals(getResources().getString(R.string.photobucket));
										} else {
											update = (selectedSourceView.getId() == R.id.layout_photobucket);
										}
										if (update) {
											// The page is appended only if a Photobucket photo
											// grid is still shown. addAll changes the adapter's
											// own list, and notifyDataSetChanged then redraws it.
											if (currentAdapter instanceof PhotobucketPhotoAdapter) {
												((PhotobucketPhotoAdapter) currentAdapter).getPhotos().addAll(photobucketPhotos);
												currentAdapter.notifyDataSetChanged();
											}											
										}
									}
								});
								return;
							}
							Log.d("Photobucket", "StatusCode:" + status);
							// The same status handling as the first page: -1 or 401 logs in and
							// reloads the album list.
							switch (status) {
							   case 200:
								   runOnUiThread(new Runnable() {							
										@Override
										public void run() {
											AppUtils.showMessage(ActivityImageUpload.this, getString(R.string.photobucket_server_error), null, null);
										}
									});
								   break;
								case -1:
								case 401:
									PhotobucketAuth.login(ActivityImageUpload.this, new PhotobucketLogin.LoginListener() {							
										@Override
										public void onLogin(final boolean success, final String message) {
											runOnUiThread(new Runnable() {										
												@Override
												public void run() {
													if (success)
														loadPhotobucketAlbums();
													else
														AppUtils.showMessage(ActivityImageUpload.this, message, null, null);
												}
											});									
										}
									});
									break;
								default:
									runOnUiThread(new Runnable() {	
										@Override
										public void run() {
											Toast.makeText(ActivityImageUpload.this, getString(R.string.photobucket_error_loading_photos), Toast.LENGTH_SHORT).show();
										}
									});							
									break;
							}
						}
					});
				}
			}
		}
	};
	
	/**
	 * Toggles a Photobucket photo. Position 0 is the back cell.
	 */
	private OnItemClickListener photobucketPhotoClickListener = new OnItemClickListener() {		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (position == 0) {
				onBackPressed();
				return;
			}

			PhotobucketPhoto photobucketPhoto = (PhotobucketPhoto) parent.getItemAtPosition(position);
			// If limit has been reached. Return
			if (!photobucketPhoto.isSelected() && (productId == ProductIds.THICK_PRINTS || productId == ProductIds.MAGNETGRAM
					|| productId == ProductIds.COASTERS || productId == 50  || productId == 49  || productId == 48)
					&& selectedPhotos.size() + preselectedPhotos.size() == maxPhotoCount) {
				Toast.makeText(ActivityImageUpload.this, R.string.max_image_count_exceed_thickprints_photo_select, Toast.LENGTH_SHORT).show();
				return;
			}
			// Toggle selected status
			photobucketPhoto.setSelected(!photobucketPhoto.isSelected());			
			// If item has been selected
			if (photobucketPhoto.isSelected()) {
				int index = selectedPhotos.size() + preselectedPhotos.size();
				photobucketPhoto.setIndexOfPhoto(index);				
				
				// The key is the file URL rather than an image URL. Width and height are passed as
				// the fixed value 1000, and the fifth argument is 22.
				selectedPhotos.put(photobucketPhoto.getFileUrl(), new GenericPhoto(photobucketPhoto.getFileUrl(), photobucketPhoto.getThumbnailUrl(), 1000, 1000, 22, index));				
			} else {
				int indexOfPhoto = photobucketPhoto.getIndexOfPhoto();
				selectedPhotos.remove(photobucketPhoto.getFileUrl());
				decrementIndicesAbove(indexOfPhoto);
				// The cast relies on the album listener installing a PhotobucketPhotoAdapter
				// together with this listener.
				ArrayList<PhotobucketPhoto> photoList = ((PhotobucketPhotoAdapter) gridView.getAdapter()).getPhotos();
				for (int i = 0; i < photoList.size(); i++) {
					PhotobucketPhoto photo = photoList.get(i);
					if (photo.getIndexOfPhoto() > indexOfPhoto) {
						photo.setIndexOfPhoto(photo.getIndexOfPhoto() - 1);
					}
				}
			}			
			updateSelectionCount(parent);
			DebugLog.log(photobucketPhoto.getFileUrl());
		}
	};
	
	/**
	 * Counter text under the grid, updated by updateSelectionCount.
	 */
	TextViewFontLight selectedCountView;
	
	/**
	 * Writes the combined count of selected and preselected photos into the counter and optionally
	 * redraws the grid.
	 */
	private void updateSelectionCount(AdapterView<?> parent) {
		
		// METAL_MAGNETS and 121 show only the count. Every other product shows count/max, so 2
		// picks plus 1 preselected with a limit of 4 read "3/4" followed by the label.
		if (productId == ProductIds.METAL_MAGNETS || productId == 121)
		selectedCountView.setText(selectedPhotos.size() + preselectedPhotos.size() + " " + getResources().getString(R.string.max_number_of_photos));
		else
			selectedCountView.setText(selectedPhotos.size() + preselectedPhotos.size() + "/" + maxPhotoCount + " " + getResources().getString(R.string.max_number_of_photos));
		// onCreate passes null because no adapter is set yet; the listeners pass the grid so
		// selection marks redraw.
		if(parent != null) {
			((BaseAdapter) parent.getAdapter()).notifyDataSetChanged();
		}
	}
	
	/**
	 * Lists one Dropbox folder; a null path means the root. Only entries that are directories or
	 * have a thumbnail are kept. addParent inserts a back cell at position 0. A failed request
	 * shows the try-again overlay, and unparsable JSON or a missing "contents" array leaves the
	 * grid unchanged.
	 */
	private void loadDropboxFolder(String dropboxPath, final boolean addParent) {
		showProgressDialog();
		Dropbox.loadFolder(this, dropboxPath, new RequestListener() {
			
			@Override
			public void onComplete(boolean success, String response) {
				dismissProgressDialog();
				if (success) {
					try {
						JSONObject root = new JSONObject(response);
						JSONArray contentsJson = root.optJSONArray("contents");
						if (contentsJson != null) {
							ArrayList<DropboxItem> dropboxContents = new ArrayList<>();							
							for (int i = 0, len = contentsJson.length(); i < len; i++) {
								JSONObject entryJson = contentsJson.optJSONObject(i);
								if (entryJson != null && (entryJson.optBoolean("is_dir") || entryJson.optBoolean("thumb_exists"))) {
									Log.i("getDropboxPath:", "entryJson:"+ entryJson);

									dropboxContents.add(new DropboxItem(entryJson));
								}
							}
														
							
			            	hideSourceSelector();
			            	if (addParent) {
			            		// The placeholder has no URLs and shifts every real entry down by
			            		// one, which dropboxItemClickListener relies on when it treats
			            		// position 0 below the root as back.
			            		dropboxContents.add(0, new DropboxItem(false, false, null, null, null, 0, 0, false));
			            	}
							// The source check runs after the selector is hidden, so a late result
							// hides the selector even when it is not shown.
							boolean update = false;
							if (PIO.getPhotoSources() != null) {
								update = ((TextView) selectedSourceView.findViewById(R.id.textview_photo_text)).getText().equals(getResources().getString(R.string.dropbox));
							} else {
								update = (selectedSourceView.getId() == R.id.layout_dropbox);
							}
							if (update) {
								currentAdapter = new DropboxAdapter(ActivityImageUpload.this, dropboxContents, selectedPhotos, thumbnailWidth);
								gridView.setAdapter(currentAdapter);
								gridView.setOnItemClickListener(dropboxItemClickListener);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					DebugLog.log("Error");
					tryAgainDialog.setVisibility(View.VISIBLE);
				}
			}
		});
	}
	
	/**
	 * Shifts down every selected photo whose index is above the removed one. onCreate gives
	 * preselected photos indices 0 to p-1, and new picks start at p, so a removed pick never sits
	 * below a preselected one.
	 */
	private void decrementIndicesAbove(int indexOfPhoto) {
		for (Map.Entry<String, GenericPhoto> entry : selectedPhotos.entrySet()) {
			GenericPhoto photo = entry.getValue();
			if (photo.getIndexOfPhoto() > indexOfPhoto) {
				photo.setIndexOfPhoto(photo.getIndexOfPhoto() - 1);
			}
		}		
	}

	/**
	 * Loads the user's recent Instagram media. The list is cleared and an empty adapter installed
	 * before the request, so the grid fills as pages arrive. The progress dialog stays up until
	 * the last page. An OAuth token error triggers one re-login; any other error code shows the
	 * response's message.
	 */
	private void loadInstagramPhotos() {
		showProgressDialog();
		Bundle params = new Bundle();
		params.putString("access_token", Instagram.getAccessToken(this));
		instagramPhotos.clear();
		currentAdapter = new InstagramPhotoAdapter(this, instagramPhotos, selectedPhotos, thumbnailWidth);
		gridView.setAdapter(currentAdapter);
		RestClient.asyncGet(Instagram.baseUrl + "/v1/users/self/media/recent", params, new RequestListener() {
			
			@Override
			public void onComplete(boolean networkSuccess, String response) {
				if (networkSuccess) {
					try {
						JSONObject root = new JSONObject(response);
						String nextUrl = null;
						JSONObject paginationJson = root.optJSONObject("pagination");
						if (paginationJson != null) {
							// optString with a null fallback leaves nextUrl null when there is no
							// next page.
							nextUrl = paginationJson.optString("next_url", null);
						}
						
						 JSONObject metaJson = root.optJSONObject("meta");
						 if (metaJson == null) {
							 // A response with no "meta" object is dropped without any further
							 // change.
							 return;
						 }
						 int statusCode = metaJson.optInt("code");
						 if (statusCode == 200) {
							 JSONArray dataJson = root.optJSONArray("data");
								if (dataJson != null) {								
									for (int i = 0, len = dataJson.length(); i < len; i++) {
										JSONObject instagramPhotoJson = dataJson.optJSONObject(i);
										if (instagramPhotoJson != null) {
											instagramPhotos.add(new InstagramPhoto(instagramPhotoJson));
										}
									}
								}
								boolean update = false;
								if (PIO.getPhotoSources() != null) {
									update = ((TextView) selectedSourceView.findViewById(R.id.textview_photo_text)).getText().equals(getResources().getString(R.string.instagram));
								} else {
									update = (selectedSourceView.getId() == R.id.layout_instagram);
								}
								if (update) {
									((InstagramPhotoAdapter) currentAdapter).setPhotos(instagramPhotos, selectedPhotos);
									currentAdapter.notifyDataSetChanged();
									// The listener is installed on the first page and left as it
									// is for later pages.
									if (gridView.getOnItemClickListener() == null ||
											gridView.getOnItemClickListener() != instagramPhotoClickListener) {
										gridView.setOnItemClickListener(instagramPhotoClickListener);
									}
									// Keep following the pagination until the last page
									if (nextUrl != null) {
										// Reuses this listener for the next page, so requests
										// chain until a response has no next_url.
										RestClient.asyncGet(nextUrl, null, this);
									} else {
										dismissProgressDialog();
										hideSourceSelector();
									}
								}
						 } else {
							 String errorType = metaJson.optString("error_type");
							 String errorMessage = metaJson.optString("error_message");
							 if (errorType != null && errorType.equals("OAuthAccessTokenException")) {
								 // Because retryCount is static and only reset by source clicks,
								 // repeated token errors show the message instead of looping
								 // through logins.
								 if (retryCount < 1) {
									 retryCount++;
									 Instagram.login(ActivityImageUpload.this, new LoginListener() {
										
										@Override
										public void onLoginResult(boolean networkSuccess, String message) {
											if (networkSuccess) {
												loadInstagramPhotos();
											}
										}
									});
									 return;
								 }
							 }
							 AppUtils.showMessage(ActivityImageUpload.this, errorMessage, null, null);
						 }											
					} catch (JSONException e) {
						// Logs the raw response, or "null" when there is none, before the stack
						// trace.
						DebugLog.logError("PictureApp", response + "");
						e.printStackTrace();
					}
				} else {
					// A network failure shows the try-again overlay, which onClickOk hides.
					tryAgainDialog.setVisibility(View.VISIBLE);
				}
				
			}
		});
	}
	
	/**
	 * Loads Flickr photos in one request. Results are used only when "stat" equals "ok" and
	 * photos.photo is an array. A network failure shows the try-again overlay.
	 */
	private void loadFlickrPhotos() {
		showProgressDialog();
		Flickr.loadPhotos(this, new RequestListener() {
			
			@Override
			public void onComplete(boolean success, String response) {
				dismissProgressDialog();
				if (success) {
					try {
						JSONObject rootJson = new JSONObject(response);						
						String statusString = rootJson.optString("stat");
						if ("ok".equals(statusString)) {
							JSONObject photosJson = rootJson.optJSONObject("photos");
							if (photosJson != null) {
								JSONArray photoJson = photosJson.optJSONArray("photo");
								if (photoJson != null) {
									ArrayList<FlickrPhoto> flickrPhotos = new ArrayList<>();
									for (int i = 0, len = photoJson.length(); i < len; i++) {
										JSONObject singlePhotoJson = photoJson.optJSONObject(i);
										if (singlePhotoJson != null) {
											flickrPhotos.add(new FlickrPhoto(singlePhotoJson));
										}
									}
									// The selector is hidden before the source check, just as in
									// loadDropboxFolder.
									hideSourceSelector();
									
									boolean update = false;
									if (PIO.getPhotoSources() != null) {
										update = ((TextView) selectedSourceView.findViewById(R.id.textview_photo_text)).getText().equals(getResources().getString(R.string.flickr));
									} else {
										update = (selectedSourceView.getId() == R.id.layout_flickr);
									}
									if (update) {
										currentAdapter = new FlickrPhotoAdapter(ActivityImageUpload.this, flickrPhotos, selectedPhotos, thumbnailWidth);  
										gridView.setAdapter(currentAdapter);
										gridView.setOnItemClickListener(flickrPhotoClickListener);										
									}
								}
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					tryAgainDialog.setVisibility(View.VISIBLE);
				}
			}
		});
	}
	
	/**
	 * Loads the Picasa album list from feed.entry. An invalid-token response clears the token and
	 * restarts the Picasa flow, which leads to a new login.
	 */
	private void loadPicasaPhotos() {
		showProgressDialog();		
		PicasaAuth.loadAlbums(this, new RequestListener() {
			
			@Override
			public void onComplete(boolean success, String response) {
				dismissProgressDialog();
				if (success) {
					if (response != null && response.startsWith("Token invalid")) {
						PicasaAuth.saveToken(ActivityImageUpload.this, null);
						onClickPicasa(selectedSourceView);
						return;
					}
					try {
						JSONObject feedJson = new JSONObject(response).optJSONObject("feed");
						if (feedJson != null) {
							JSONArray entriesJson = feedJson.optJSONArray("entry");
							if (entriesJson != null) {
								ArrayList<PicasaAlbum> albums = new ArrayList<>();
								for (int i = 0, len = entriesJson.length(); i < len; i++) {
									JSONObject albumJson = entriesJson.optJSONObject(i);
									if (albumJson != null) {
										albums.add(new PicasaAlbum(albumJson));
									}
								}
								
								hideSourceSelector();
								
								boolean update = false;
								if (PIO.getPhotoSources() != null) {
									update = ((TextView) selectedSourceView.findViewById(R.id.textview_photo_text)).getText().equals(getResources().getString(R.string.picasa));
								} else {
									update = (selectedSourceView.getId() == R.id.layout_picasa);
								}
								if (update) {
									currentAdapter = new PicasaAlbumAdapter(ActivityImageUpload.this, albums, thumbnailWidth);
									gridView.setAdapter(currentAdapter);
									gridView.setOnItemClickListener(picasaAlbumClickListener);									
								}
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					DebugLog.log("Could not connect to server");
					tryAgainDialog.setVisibility(View.VISIBLE);
				}				
			}
		});
	}
	
	/**
	 * Loads the Photobucket album list. Success posts the album grid to the UI thread; -1 or 401
	 * logs in and calls this method again. A 200 status without success shows a server error, and
	 * any other status shows a toast.
	 */
	private void loadPhotobucketAlbums() {
		showProgressDialog();
		PhotobucketAuth.loadAlbums(this, new PhotobucketAuth.AlbumsListener() {
			
			@Override
			public void onAlbumsLoaded(boolean success, int status, final ArrayList<PhotobucketAlbum> albums) {
				dismissProgressDialog();
				if (success) {
					runOnUiThread(new Runnable() {							
						@Override
						public void run() {
							boolean update = false;
							if (PIO.getPhotoSources() != null) {
								update = ((TextView) selectedSourceView.findViewById(R.id.textview_photo_text)).getText().equals(getResources().getString(R.string.photobucket));
							} else {
								update = (selectedSourceView.getId() == R.id.layout_photobucket);
							}
							if (update) {
								hideSourceSelector();
								currentAdapter = new PhotobucketAlbumAdapter(ActivityImageUpload.this, albums, thumbnailWidth);  
								gridView.setAdapter(currentAdapter);
								gridView.setOnItemClickListener(photobucketAlbumClickListener);
							}
						}
					});										
					return;
				}
				Log.d("Photobucket", "StatusCode:" + status);
				switch (status) {
				   case 200:
					   runOnUiThread(new Runnable() {							
							@Override
							public void run() {
								AppUtils.showMessage(ActivityImageUpload.this, getString(R.string.photobucket_server_error), null, null);
							}
						});
					   break;
					case -1:
					case 401:
						PhotobucketAuth.login(ActivityImageUpload.this, new PhotobucketLogin.LoginListener() {							
							@Override
							public void onLogin(final boolean success, final String message) {
								runOnUiThread(new Runnable() {										
									@Override
									public void run() {
										if (success)
											loadPhotobucketAlbums();
										else
											AppUtils.showMessage(ActivityImageUpload.this, message, null, null);
									}
								});									
							}
						});
						break;
					default:
						runOnUiThread(new Runnable() {	
							@Override
							public void run() {
								Toast.makeText(ActivityImageUpload.this, getString(R.string.photobucket_error_loading_albums), Toast.LENGTH_SHORT).show();
							}
						});							
						break;
				}					
			}
		});
	}
	
	/**
	 * Builds the gallery grid from the MediaStore cursor, giving the adapter both maps and the
	 * PIO.isPassedImageFirstInPhotoSources flag.
	 */
	public void onCursorLoaded(Loader<Cursor> loader, Cursor cur) {
		hideSourceSelector();
		currentAdapter = new PhoneGalleryAdapter(getApplicationContext(), cur,selectedPhotos,preselectedPhotos, PIO.isPassedImageFirstInPhotoSources(), thumbnailWidth);
		gridView.setAdapter(currentAdapter);	
		gridView.setOnItemClickListener(phonePhotoClickListener);				
	}
	
	/**
	 * Moves on to the next screen with the current photos. Both maps are copied into bundles keyed
	 * by URL, and the target activity is chosen from the product id. For coasters it depends on
	 * the type: 4 opens the sticker book and 1 the customizer. Any other product or type leaves
	 * intent null, and nothing happens.
	 */
	public void continueWithSelectedPhotos() {
		if (!selectedPhotos.isEmpty() || !preselectedPhotos.isEmpty()) {
			Bundle photosBundle = new Bundle();
			for (String key : selectedPhotos.keySet()) {
				photosBundle.putParcelable(key, selectedPhotos.get(key));
			}
			
			Bundle preselectedPhotosBundle = new Bundle();
			for (String key : preselectedPhotos.keySet()) {
				preselectedPhotosBundle.putParcelable(key, preselectedPhotos.get(key));
			}
			
			Intent intent = null;
			if (productId == 57 || productId == 58 || productId == 43 || productId == 41 || productId == ProductIds.ACRYLIC_PRINTS
						|| productId == 47 || productId == 42 || productId == ProductIds.WOVEN_BLANKETS || productId == ProductIds.FLEECE_BLANKETS
						|| productId == ProductIds.SHOWER_CURTAINS || productId == ProductIds.THROW_PILLOWS
						|| productId == ProductIds.WOOD_PRINTS || productId == ProductIds.BEACH_BAGS || productId == 62) {
				intent = new Intent(ActivityImageUpload.this, ActivityCustomizeProduct.class);
			} else if (productId == 49 || productId == 50 || productId == 48 || productId == ProductIds.THICK_PRINTS
					|| productId == ProductIds.METAL_MAGNETS || productId == ProductIds.MAGNETGRAM || productId == 121) {
				intent = new Intent(ActivityImageUpload.this, ActivityStickerBook.class);
			} else if (productId == ProductIds.COASTERS) {
				// The type comes from the cart item when editing one, otherwise from the intent
				// extra, and is -1 when the extra is absent.
				int coastersType = 0;
				if (cartItem != null) {
					coastersType = cartItem.getProductType();
				} else {
					coastersType = getIntent().getIntExtra("product_coasters_type", -1);
				}				
				if (coastersType == 4) {
					intent = new Intent(ActivityImageUpload.this, ActivityStickerBook.class);
				} else if (coastersType == 1) {
					intent = new Intent(ActivityImageUpload.this, ActivityCustomizeProduct.class);
				}
			}
			if (intent != null) {
				// Copies every extra of this activity's intent before adding the two photo
				// bundles, so the next screen sees the same product data.
				intent.putExtras(getIntent());
				intent.putExtra("photos", photosBundle);
				intent.putExtra("preselectedPhotos", preselectedPhotosBundle);
				// onActivityResult matches this request code.
				ActivityImageUpload.this.startActivityForResult(intent, 48059);
				overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			}			
		}		 
		else {
			// Shown only when both maps are empty.
			Toast.makeText(ActivityImageUpload.this, "Please select at least one image", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * When the next screen returns RESULT_OK, this activity also finishes with RESULT_OK; other
	 * results and request codes change nothing here.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 48059) {
			if (resultCode == RESULT_OK) {
				setResult(RESULT_OK);
				finish();
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
    }
	
	/**
	 * Closes overlays first, then steps back through navigation levels. Dropbox uses folderStack.
	 * Other sources restore, in order, the friend's album grid, the friend list, then the album
	 * list, and leave the activity when none is saved. For Facebook friends, albums → friends →
	 * friend's albums → photos steps back one level per press.
	 */
	@Override
	public void onBackPressed() {
		if (lessPhotosDialog.isShown()) {
			lessPhotosDialog.setVisibility(View.GONE);
		} else if (findViewById(R.id.item_coming_soon).getVisibility() ==  View.VISIBLE) {
			findViewById(R.id.item_coming_soon).setVisibility(View.GONE);			
		} else {
			if (currentAdapter instanceof DropboxAdapter) {
				// Popping removes the folder on screen, so peek gives its parent. For example,
				// [/a, /a/b] reloads /a with a back cell, and [/a] reloads the root without one.
				// An empty stack means the root is shown, so back leaves.
				if (!folderStack.empty()) {
					folderStack.pop();
					if (!folderStack.empty()) {
						loadDropboxFolder(folderStack.peek(), true);
					} else {
						loadDropboxFolder(null, false);
					}
				} else {
					super.onBackPressed();
				}
			} else {
				// Leaving a photo grid also stops Photobucket paging, so a later scroll cannot
				// append pages to the restored grid.
				FacebookHelper.deregisterCallback();
				photobucketHasMore = false;
				photobucketLoading = false;
				gridView.setOnScrollListener(null);
				
				if (previousAlbumAdapter != null) {					
					currentAdapter = previousAlbumAdapter;
					previousAlbumAdapter = null;
					setThreeColumnGrid();
					gridView.setAdapter(currentAdapter);
					gridView.setOnItemClickListener(facebookPhotoAlbumClickListener);
				} else if (previousFriendsAdapter != null) {
					currentAdapter = previousFriendsAdapter;
					previousFriendsAdapter = null;
					setSingleColumnGrid();
					gridView.setAdapter(currentAdapter);
					gridView.setOnItemClickListener(facebookFriendClickListener);
				} else if (previousAdapter == null){
					super.onBackPressed();
					overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
				} else {
					currentAdapter = previousAdapter;
					previousAdapter = null;
					// Only the friend list uses one column; an album grid restored from it needs
					// three.
					if (gridView.getNumColumns() == 1) {
						setThreeColumnGrid();
					}
					gridView.setAdapter(currentAdapter);
					// previousAdapter can come from Facebook, Picasa or Photobucket, so its
					// listener is chosen by adapter type.
					if (currentAdapter instanceof FacebookAlbumAdapter) {
						gridView.setOnItemClickListener(facebookAlbumClickListener);
					} else if (currentAdapter instanceof PicasaAlbumAdapter) {
						gridView.setOnItemClickListener(picasaAlbumClickListener);
					} else if (currentAdapter instanceof PhotobucketAlbumAdapter) {
						gridView.setOnItemClickListener(photobucketAlbumClickListener);
					}
				}
			}			
		}
	}
	
	/**
	 * The layout's back button behaves like the system back key.
	 */
	public void onClickBack(View v) {
		onBackPressed();
	}
	
	/**
	 * Clearing the text makes the TextWatcher refilter the friend list with an empty query.
	 */
	@Override
	public void onClickClearText(View view) {
		friendSearchEditText.setText("");
	}
	
	/**
	 * Shows a help note and starts Dropbox at the root with an empty folder stack. A stored token
	 * loads the root right away; otherwise the user logs in first, and the root loads only if
	 * Dropbox is still selected when login ends. A failed login shows the try-again overlay.
	 */
	public void onClickDropbox(View v) {
		selectSource(v);
		TextView tv = ((TextView) findViewById(R.id.item_help).findViewById(R.id.textview_help));
		tv.setText(getResources().getString(R.string.drop_box_notification, getString(R.string.dropbox)));
		findViewById(R.id.item_help).setVisibility(View.VISIBLE);
		retryCount = 0;
		folderStack = new Stack<>();
		if (Dropbox.getAccessToken(this) != null) {
			loadDropboxFolder(null, false);
			return;
		}
		Dropbox.login(this, new LoginListener() {
			
			@Override
			public void onLoginResult(boolean success, String response) {
				if (success) {					
					boolean update = false;
					if (PIO.getPhotoSources() != null) {
						update = ((TextView) selectedSourceView.findViewById(R.id.textview_photo_text)).getText().equals(getResources().getString(R.string.dropbox));
					} else {
						update = (selectedSourceView.getId() == R.id.layout_dropbox);
					}
					if (update) {
						loadDropboxFolder(null, false);
					}
				} else {
					tryAgainDialog.setVisibility(View.VISIBLE);
				}
			}
		});
		
	}
	
	/**
	 * Loads the signed-in user's Facebook albums ("me"). The album grid appears only if Facebook
	 * is still selected. A failed request only dismisses the progress dialog.
	 */
	public void onClickFacebook(View v) {
		selectSource(v);
		showProgressDialog();
		FacebookHelper.loadAlbums(ActivityImageUpload.this, "me", new RequestListener() {
			
			@Override
			public void onComplete(boolean networkSuccess, String response) {
				Log.d("FACEBOOK", "onRequestComplete ENTERED, networkSuccess: " + networkSuccess);
				if (networkSuccess) {
					dismissProgressDialog();
					hideSourceSelector();
					boolean update = false;
					if (PIO.getPhotoSources() != null) {
						update = ((TextView) selectedSourceView.findViewById(R.id.textview_photo_text)).getText().equals(getResources().getString(R.string.facebook));
					} else {
						update = (selectedSourceView.getId() == R.id.layout_facebook);
					}
					if (update) {
						currentAdapter = new FacebookAlbumAdapter(ActivityImageUpload.this, FacebookHelper.albums, thumbnailWidth, true);	
						gridView.setAdapter(currentAdapter);
						gridView.setOnItemClickListener(facebookAlbumClickListener);
					}
					return;
				}
				dismissProgressDialog();
			}
		});
	}
	
	/**
	 * Opens the featured products screen without ending this one.
	 */
	public void onClickFeatureProducts(View v) {
		this.startActivity(new Intent(this, ActivityFeaturedProducts.class));
	}
	
	/**
	 * Loads Flickr photos directly when a token is stored, otherwise after a successful login,
	 * provided Flickr is still selected then.
	 */
	public void onClickFlickr(View v) {
		selectSource(v);
		retryCount = 0;
		if (Flickr.getAccessToken(this) != null) {
			loadFlickrPhotos();
			return;
		}
		Flickr.login(this, new LoginListener() {
			
			@Override
			public void onLoginResult(boolean success, String response) {
				if (success) {
					boolean update = false;
					if (PIO.getPhotoSources() != null) {
						update = ((TextView) selectedSourceView.findViewById(R.id.textview_photo_text)).getText().equals(getResources().getString(R.string.flickr));
					} else {
						update = selectedSourceView.getId() == R.id.layout_flickr;
					}
					if (update) {
						loadFlickrPhotos();
					}
				} else {
					tryAgainDialog.setVisibility(View.VISIBLE);
				}
			}
		});
	}
	
	/**
	 * Sets product-specific help text, then shows the help overlay. Products not listed keep
	 * whatever text the overlay already holds, such as the note set by onClickDropbox or
	 * onClickPicasa.
	 */
	@Override
	public void onClickHelp(View v) {
		TextView tv = ((TextView) findViewById(R.id.item_help).findViewById(R.id.textview_help));
		TextView helpBoldView = ((TextView) findViewById(R.id.item_help).findViewById(R.id.textview_help_bold));
		if(tv != null){
			if(productId == 43){
				tv.setText(getString(R.string.help_text_canvas_select_photos));
				helpBoldView.setText(getString(R.string.select_photos_title));
			}
			else if(productId == 47){
				tv.setText(getString(R.string.help_select_photo_acrilic_block));
				helpBoldView.setText(getString(R.string.select_photos_title));
			}
			else if(productId == ProductIds.WOOD_PRINTS){
				tv.setText(getString(R.string.help_select_photo_wood_print));
				helpBoldView.setText(getString(R.string.select_photos_title));
			}
			else if(productId == ProductIds.WOVEN_BLANKETS){
				tv.setText(getString(R.string.help_select_photo_woven_blanket));
				helpBoldView.setText(getString(R.string.select_photos_title));
			}
			else if(productId == 58){
				tv.setText(getString(R.string.help_select_photo_tablet_case));
				helpBoldView.setText(getString(R.string.select_photos_title));
			}
			else if(productId == ProductIds.SHOWER_CURTAINS){
				tv.setText(getString(R.string.help_select_photo_shower_curtain));
				helpBoldView.setText(getString(R.string.select_photos_title));
			}
			else if(productId == ProductIds.METAL_MAGNETS){
				tv.setText(getString(R.string.help_select_photo_metal_magnet));
				helpBoldView.setText(getString(R.string.select_photos_title));
			}
			else if(productId == 57){
				tv.setText(getString(R.string.help_select_photo_phone_case));
				helpBoldView.setText(getString(R.string.select_photos_title));
			}
			
			else if(productId == 48){
				tv.setText(getString(R.string.help_select_photo_tinybook));
				helpBoldView.setText(getString(R.string.select_photos_title));
			}
			else if(productId == 50){
				tv.setText(getString(R.string.help_select_photo_minibook));
				helpBoldView.setText(getString(R.string.select_photos_title));
			}
			else if(productId == ProductIds.FLEECE_BLANKETS){
				tv.setText(getString(R.string.help_select_photo_fleece_blanket));
				helpBoldView.setText(getString(R.string.select_photos_title));
			}
			else if(productId == ProductIds.BEACH_BAGS){
				tv.setText(getString(R.string.help_select_photo_beach_bag));
				helpBoldView.setText(getString(R.string.select_photos_title));
			}
			else if(productId == ProductIds.THROW_PILLOWS){
				tv.setText(getString(R.string.help_select_photo_throw_pillow));
				helpBoldView.setText(getString(R.string.select_photos_title));
			}
			else if(productId == 42){
				tv.setText(getString(R.string.help_select_photo_metal_print));
				helpBoldView.setText(getString(R.string.select_photos_title));
			}
			else if(productId == 49){
				tv.setText(getString(R.string.help_select_photo_stickerbooks));
				helpBoldView.setText(getString(R.string.select_photos_title));
			}
			else if(productId == ProductIds.ACRYLIC_PRINTS){
				tv.setText(getString(R.string.help_select_photo_acrylic_print));
				helpBoldView.setText(getString(R.string.select_photos_title));
			}
			else if(productId == ProductIds.THICK_PRINTS){
				tv.setText(getString(R.string.help_select_photo_thick_prints));
				helpBoldView.setText(getString(R.string.select_photos_title));
			}
			else if(productId == 41){
				tv.setText(getString(R.string.help_select_photo_frame_print));
				helpBoldView.setText(getString(R.string.select_photos_title));
			}
			else if(productId == ProductIds.MAGNETGRAM){
				tv.setText(getString(R.string.help_select_photo_magnetgram));
				helpBoldView.setText(getString(R.string.select_photos_title));
			}
			else if(productId == 62){
				tv.setText(getString(R.string.help_select_photo_mousepad));
				helpBoldView.setText(getString(R.string.select_photos_title));
			}
			else if(productId == ProductIds.COASTERS){
				tv.setText(getString(R.string.help_select_photo_coasters));
				helpBoldView.setText(getString(R.string.select_photos_title));
			}
		}
		findViewById(R.id.item_help).setVisibility(View.VISIBLE);
	}
	
	/**
	 * Loads Instagram photos directly when a token is stored, otherwise after login if Instagram
	 * is still selected. A failed login shows nothing.
	 */
	public void onClickInstagram(View v) {
		selectSource(v);
		retryCount = 0;
		if (Instagram.getAccessToken(this) != null) {
			loadInstagramPhotos();
			return;
		}
		Instagram.login(this, new LoginListener() {
			
			@Override
			public void onLoginResult(boolean success, String response) {
				if (success) {
					boolean update = false;
					if (PIO.getPhotoSources() != null) {
						update = ((TextView) selectedSourceView.findViewById(R.id.textview_photo_text)).getText().equals(getResources().getString(R.string.instagram));
					} else {
						update = (selectedSourceView.getId() == R.id.layout_instagram);
					}
					if (update) {
						loadInstagramPhotos();
					}
				}
			}
		});
	}
	
	/**
	 * For the customizable products and coasters, having fewer than maxPhotoCount photos opens the
	 * confirmation dialog instead of continuing. For example, a limit of 4 with 3 photos fills in
	 * 3 and 4, and the button offers to continue with 3. Other products continue at once.
	 */
	public void onClickNext(View v) {
		if (productId == 57 || productId == 58 || productId == 43 || productId == 41
				|| productId == ProductIds.ACRYLIC_PRINTS || productId == 47 || productId == 42
				|| productId == ProductIds.FLEECE_BLANKETS || productId == ProductIds.WOVEN_BLANKETS
				|| productId == ProductIds.SHOWER_CURTAINS || productId == ProductIds.THROW_PILLOWS
				|| productId == ProductIds.WOOD_PRINTS || productId == ProductIds.BEACH_BAGS || productId == 62
				|| productId == ProductIds.COASTERS) {
			if (!(selectedPhotos.size() + preselectedPhotos.size() >= maxPhotoCount)) {
				TextView textview = (TextView) lessPhotosDialog.findViewById(R.id.textview_low_res);
				textview.setText(getString(R.string.less_photos, selectedPhotos.size() + preselectedPhotos.size() ,maxPhotoCount ));
				ButtonFontLight button = (ButtonFontLight) lessPhotosDialog.findViewById(R.id.button_yes);
				button.setText(getString(R.string.continue_with, selectedPhotos.size() + preselectedPhotos.size()));
				lessPhotosDialog.setVisibility(View.VISIBLE);
				return;
			}
		}
		continueWithSelectedPhotos();
	}
	
	/**
	 * Closes the dialog and keeps the user on the selection screen.
	 */
	public void onClickNo(View v){
		lessPhotosDialog.setVisibility(View.GONE);
	}
	
	/**
	 * Hides the try-again overlay, if it is shown, before the inherited handling runs.
	 */
	@Override
	public void onClickOk(View v){
		if (tryAgainDialog.isShown()) {
			tryAgainDialog.setVisibility(View.GONE);
		}
		super.onClickOk(v);
	}
	
	/**
	 * initLoader reuses a loader that already exists with this id, and forceLoad starts a fresh
	 * query so the gallery reflects current media. Results reach onLoadFinished.
	 */
	public void onClickPhone(View v) {
		selectSource(v);
		getSupportLoaderManager().initLoader(161, null, this).forceLoad();
	}
	
	/**
	 * Photobucket always starts with the album list; login is handled inside
	 * loadPhotobucketAlbums.
	 */
	public void onClickPhotobucket(View v) {
		selectSource(v);
		loadPhotobucketAlbums();	
	}
	
	/**
	 * Also re-entered after an invalid-token response, once the token is cleared, so the login
	 * path runs. A failed login shows the try-again overlay.
	 */
	public void onClickPicasa(View v) {
		selectSource(v);
		TextView tv = ((TextView) findViewById(R.id.item_help).findViewById(R.id.textview_help));
		tv.setText(getResources().getString(R.string.drop_box_notification, getString(R.string.picasa)));
		findViewById(R.id.item_help).setVisibility(View.VISIBLE);
		
		retryCount = 0;
		
		if (PicasaAuth.getAccessToken(this) != null) {
			loadPicasaPhotos();
			return;
		}
		
		PicasaAuth.login(this, new LoginListener() {
			
			@Override
			public void onLoginResult(boolean success, String response) {
				if (success) {
					boolean update = false;
					if (PIO.getPhotoSources() != null) {
						update = ((TextView) selectedSourceView.findViewById(R.id.textview_photo_text)).getText().equals(getResources().getString(R.string.picasa));
					} else {
						update = (selectedSourceView.getId() == R.id.layout_picasa);
					}
					if (update) {
						loadPicasaPhotos();
					}
				} else {
					DebugLog.log("Could not authorize Picasa");
					tryAgainDialog.setVisibility(View.VISIBLE);
				}				
			}
		});
	}
	
	/**
	 * Opens the cart over this screen with a vertical slide.
	 */
	@Override
	public void onClickShoppingCart(View view) {
		Intent intent = new Intent(this,ActivityShoppingCart.class);
		this.startActivity(intent);
		overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
	}
	
	/**
	 * Continues with fewer photos than expected, then hides the dialog.
	 */
	public void onClickYes(View v){
		continueWithSelectedPhotos();		
		lessPhotosDialog.setVisibility(View.GONE);
	}

	/**
	 * Setup order matters. The maps are created before anything reads them. productId and
	 * maxPhotoCount come from the "product" extra or the cart item, with intent extras overriding
	 * cart values when present. Preselected photos come next, then the "photos" bundle, the
	 * counter and the grid.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_upload);
		tryAgainDialog = findViewById(R.id.dialog_please_try_again);
		
		selectedPhotos = new LinkedHashMap<>();
		preselectedPhotos = new LinkedHashMap<>();
		
		DebugLog.log("Photosource", "Loading Photosources...");
		List<PhotoSource> photoSources;
		// Logs each configured source; this has no effect on the UI.
		if((photoSources = PIO.getPhotoSources()) != null){
			for(PhotoSource p : photoSources){
				DebugLog.log("Photosource", p.name());
			}
		}
		
		if(PIO.getPhotoSources() != null && PIO.getPhotoSources().size() > 0){
			LayoutInflater inflater = (LayoutInflater) getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			
			LinearLayout dummy1 = (LinearLayout)findViewById(R.id.dummy_1);
			LinearLayout dummy2 = (LinearLayout)findViewById(R.id.dummy_2);
			dummy1.removeAllViews();
			dummy2.removeAllViews();
			// Fewer than four sources fit in one row, so the second row is hidden.
			if(PIO.getPhotoSources().size() < 4){
				dummy2.setVisibility(View.GONE);
			}
			
			// At most six sources, split over two rows
			int firstRowCount = PIO.getPhotoSources().size() > 6 ? 6 : PIO.getPhotoSources().size();
			int secondRowCount = 0;
			// Splits the count across two rows: 1 to 3 stay in the first, 4 gives 2+2, 5 gives
			// 3+2, and 6 or more give 3+3, so sources after the sixth are not shown.
			switch(firstRowCount){
			case(1):
			case(2):
			case(3):
				break;
			case(4):
				firstRowCount = 2;
				secondRowCount = 2;
				break;
			case(5):
				firstRowCount = 3;
				secondRowCount = 2;
				break;
			case(6):
				firstRowCount = 3;
				secondRowCount = 3;
				break;
			}
			
			for(int i = 0; i < firstRowCount; i++){
				View view = inflater.inflate(R.layout.item_photo_source, null);
				setupPhotoSourceView(view, PIO.getPhotoSources().get(i));
				dummy1.addView(view);
			}
			
			for(int i = 0; i < secondRowCount; i++){
				View view = inflater.inflate(R.layout.item_photo_source, null);
				// The second row continues after the first. With 5 sources, entries 0 to 2 go on
				// top and 3 to 4 below.
				setupPhotoSourceView(view, PIO.getPhotoSources().get(i + firstRowCount));
				dummy2.addView(view);
			}
		}
		
		Intent intent = getIntent();
		
		// With a "product" extra only the id is read here; maxPhotoCount comes from the intent
		// extras further down.
		String productString = getIntent().getStringExtra("product");
		if (productString != null) {
			try {
				productId = new Product(new JSONObject(productString)).getId();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			// Without a "product" extra a "cart_item" extra is expected. Its stored customization
			// or variant supplies the limit.
			cartItem = getIntent().getParcelableExtra("cart_item");
			productId = cartItem.getProductId();
			
			if (productId == 57 || productId == 58 || productId == 43 || productId == 41
					|| productId == ProductIds.ACRYLIC_PRINTS || productId == 47 || productId == 42
					|| productId == ProductIds.FLEECE_BLANKETS || productId == ProductIds.WOVEN_BLANKETS
					|| productId == ProductIds.SHOWER_CURTAINS || productId == ProductIds.WOOD_PRINTS
					|| productId == ProductIds.BEACH_BAGS || productId == 62) {
				try {
					String customizeProductString = cartItem.getCustomizeProductStringArray().get(0);
					if (customizeProductString != null) {
						maxPhotoCount = new CustomizeProduct(customizeProductString).getSubimages().size();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else if (productId == ProductIds.THROW_PILLOWS) {
				try {
					String customizeProductString = cartItem.getCustomizeProductStringArray().get(0);
					if (customizeProductString != null) {
						maxPhotoCount = new CustomizeProduct(customizeProductString).getSubimages().size();
					}
					// A throw pillow adds the second customization's subimages. For example, 1
					// front and 1 back subimage give a limit of 2.
					customizeProductString = cartItem.getCustomizeProductStringArray().get(1);
					if (customizeProductString != null) {
						maxPhotoCount += new CustomizeProduct(customizeProductString).getSubimages().size();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else if(productId == ProductIds.COASTERS) { 
				// The coaster type number is used directly as the photo count;
				// continueWithSelectedPhotos tests the same number for 4 or 1.
				maxPhotoCount = cartItem.getProductType();
			} else {
				try {
					ProductVariant productVariant = new ProductVariant(new JSONObject(cartItem.getProductVariantString()));
					maxPhotoCount = productVariant.getMaxImages();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}			
		}
		
		// Intent extras, when present, replace the limit derived from the cart item.
		if (productId == 57 || productId == 58 || productId == 43 || productId == 41
				|| productId == ProductIds.ACRYLIC_PRINTS || productId == 47 || productId == 42
				|| productId == ProductIds.FLEECE_BLANKETS || productId == ProductIds.WOVEN_BLANKETS
				|| productId == ProductIds.SHOWER_CURTAINS || productId == ProductIds.WOOD_PRINTS
				|| productId == ProductIds.BEACH_BAGS || productId == 62) {
			String customizeProductString = intent.getStringExtra("customize_product");
			if (customizeProductString != null) {
				try {
					maxPhotoCount = new CustomizeProduct(new JSONObject(customizeProductString)).getSubimages().size();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else if (productId == ProductIds.THROW_PILLOWS) {
			String customizeProductString = intent.getStringExtra("customize_product");
			if (customizeProductString != null) {
				try {
					maxPhotoCount = new CustomizeProduct(new JSONObject(customizeProductString)).getSubimages().size();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			String customizeProductConfigString = intent.getStringExtra("customize_product_background");
			if (customizeProductConfigString != null) {
				try {
					// The background customization's subimages are added to the front count, as
					// with the cart item's second string.
					maxPhotoCount += new CustomizeProduct(new JSONObject(customizeProductConfigString)).getSubimages().size();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else if(productId == ProductIds.COASTERS) {
			// A type of 0 (extra absent) keeps the cart-derived limit.
			int coastersProductType = intent.getIntExtra("product_coasters_type", 0);
			if (coastersProductType != 0)
				maxPhotoCount = coastersProductType;
		} else {
			String productVariantString = intent.getStringExtra("product_variant");
			if (productVariantString != null) {
				try {
					ProductVariant productVariant = new ProductVariant((new JSONObject(productVariantString)));
					maxPhotoCount = productVariant.getMaxImages();
					Log.i("ImageUpload", "productVariant:" + productVariantString);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}	
		
		String[] preselectedImageUrls;
		// Null URLs are skipped without using an index, so [a, null, b] gives a index 0 and b
		// index 1. Width and height are 0, and the fifth argument is 16, as for phone photos.
		if ((preselectedImageUrls = PIO.getImageUrls()) != null) {
			int i = 0;
			for (String url : preselectedImageUrls) {
				if (url != null) {
					preselectedPhotos.put(url, new GenericPhoto(url, url, 0, 0, 16, i++));
				}
			}
		}
		
		// With photo sources disabled, this continues before the "photos" extra is read below, so
		// only preselected photos go forward; with none, the select-one toast shows.
		if (PIO.isPhotosourcesDisabled())
			continueWithSelectedPhotos();
		
		if (intent != null) {
			// Restores photos passed in a "photos" bundle, the same format
			// continueWithSelectedPhotos writes.
			Bundle photosBundle = intent.getBundleExtra("photos");
			if (photosBundle != null) {
				for (String key : photosBundle.keySet()) {
					selectedPhotos.put(key, (GenericPhoto) photosBundle.getParcelable(key));
				}
			}
		}
		
		selectedCountView = (TextViewFontLight) findViewById(R.id.textview_pic_num);
		// Passes null because the grid has no adapter yet.
		updateSelectionCount(null);
		
		gridView = (GridViewAnim) findViewById(R.id.gridview_product);
		
		showSourceSelector();
		
		// Chooses the multi-photo or the single-photo view by maxPhotoCount; a limit of 0 or 1
		// shows the single-photo one.
		if(maxPhotoCount > 1){
			findViewById(R.id.multiphoto).setVisibility(View.VISIBLE);
			findViewById(R.id.singlephoto).setVisibility(View.GONE);
		}else{
			findViewById(R.id.multiphoto).setVisibility(View.GONE);
			findViewById(R.id.singlephoto).setVisibility(View.VISIBLE);
		}
		lessPhotosDialog = findViewById(R.id.dialog_less_photos);
		
		friendSearchEditText = (EditText) findViewById(R.id.edittext_search1);
		friendSearchEditText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Filtering applies only while the friend list is shown; in other grids typing
				// does nothing.
				if (gridView.getAdapter() instanceof FacebookFriendAdapter) {
					FacebookFriendAdapter adapter = (FacebookFriendAdapter) gridView.getAdapter();
					adapter.getFilter().filter(s);
				}
			}
		});
		
	}
	
	/**
	 * Queries external-storage images for id, file path and bucket name, newest first by
	 * DATE_TAKEN. The loader id is not checked, so any id gets the same query.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new CursorLoader(this, MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_DISPLAY_NAME },
				null, 
				null, 
				MediaStore.Images.Media.DATE_TAKEN + " DESC");
	}
	
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// Delegates so the grid is built by onCursorLoaded.
		onCursorLoaded(loader, data);
	}
			
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {		
		// The loader is about to release its cursor, so the gallery adapter and its listener are
		// detached.
		gridView.setAdapter(null);
		gridView.setOnItemClickListener(null);
	}
	
	@Override
	protected void onPause() {
		// The inherited visible flag set to false stops the delayed Facebook retry in onResume
		// from starting a thread after the screen is left.
		visible = false;
		FacebookHelper.deregisterCallback();
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		DisplayMetrics outMetrics = getResources().getDisplayMetrics();
		final float density = outMetrics.density;
		// Three columns share the width minus 56 dp. For example, 1080 px at density 3 gives (1080
		// - 168) / 3 = 304 px per thumbnail.
		thumbnailWidth = (int) ((outMetrics.widthPixels - 56 * density) / 3);
		gridView.setColumnWidth(thumbnailWidth);
		
		// Runs only when Facebook was tapped, the source selector is still visible (albums not
		// shown yet) and the active Facebook session has a token. After 1500 ms it re-runs
		// onClickFacebook from a background thread.
		if (selectedSourceView != null && selectedSourceView.getId() == R.id.layout_facebook  && findViewById(R.id.scrollview_select_photos_from).getVisibility() == View.VISIBLE && (Session.getActiveSession() != null && Session.getActiveSession().getAccessToken() != null)) {
			new Handler().postDelayed(new Runnable() {					
				@Override
				public void run() {
					// The null check keeps a second thread from starting. Each pass sleeps 200 ms
					// and posts onClickFacebook; the loop ends after the first pass in which
					// posting does not throw, or when pollThread is replaced.
					if (visible && pollThread == null) {
						pollThread = new Thread(new Runnable() {
							@Override
							public void run() {							
								Thread localThread = Thread.currentThread();
								boolean success = false;
								while (!success && localThread == pollThread) {
									try {
										Thread.sleep(200);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
									try {
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												onClickFacebook(selectedSourceView);									
											}
										});
										success = true;
									} catch (Exception e) {
									}
								}	
								// Clearing the field lets a later onResume start a new thread.
								pollThread = null;
							}
						});				
						pollThread.start();
					}
				}
			}, 1500);
		}
	}
}
