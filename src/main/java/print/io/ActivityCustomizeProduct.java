/*
 * Drives the screen where a user lays out photos on a printable product and then adds the result
 * to the shopping cart. onCreate reads the product, variant and layout JSON either from a cart
 * item or from intent extras. It sets up the shared customizeView, loads the photos and, when
 * locked, arranges them at random once enough downloads have finished. In cart-preview mode
 * (fromCart) it shows a read-only summary of the chosen options, and its order button reopens the
 * same activity in edit mode through recreate(). Throw pillows are edited in two steps: the
 * front-side instance starts a second instance for the back side, and when that one returns OK the
 * front also finishes. Saving renders the view to a PNG, builds a CartItem holding one layout JSON
 * per side, and stores it in the superclass's shoppingCart.
 */
package print.io;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Session;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

import print.io.PublicConstants.ProductIds;
import print.io.beans.CustomizeProduct;
import print.io.beans.GenericPhoto;
import print.io.beans.Product;
import print.io.beans.cart.CartItem;
import print.io.beans.productvariants.Option;
import print.io.beans.productvariants.ProductVariant;
import print.io.superactivities.SuperActivityCustomizeProduct;
import print.io.view.CustomizeProductView;

import unnamed.BitmapLoader;
import unnamed.FacebookHelper;
import unnamed.DebugLog;
import unnamed.LoginListener;

@SuppressWarnings("unused")
public class ActivityCustomizeProduct extends SuperActivityCustomizeProduct {

	/**
	 * Layout being edited. It is parsed in onCreate from the cart item's side string or from an
	 * intent extra, and read again from customizeView before anything is saved. It stays null when
	 * neither source held a string.
	 */
	private CustomizeProduct	customizeProduct;
	/**
	 * Parsed from productString in onCreate; its id selects most of the product-specific branches
	 * below.
	 */
	private Product				product;
	private ProductVariant		productVariant;

	/**
	 * Position of the cart entry being edited, or -1 for a new entry. onClickOrder removes that
	 * entry and reinserts the new item at the same index, then resets this to -1.
	 */
	private int					cartItemPosition;
	/**
	 * The raw product and variant JSON are kept so they can be stored unchanged in any CartItem
	 * built here.
	 */
	private String				productString;
	private String				productVariantString;

	/**
	 * Tab panels; the tab click handlers hide or show them.
	 */
	private View				editToolsView;
	private View				optionsView;

	/**
	 * Passed to customizeView in onCreate and shown again by onClickClose.
	 */
	private LinearLayout		backSaveLayout;

	/**
	 * -2 means no colour chosen. updateModeViews shows it as hex only when it is not -2, for
	 * example 0xFF336699 (-13408615) is shown as "#ff336699".
	 */
	private int					selectedColor				= -2;
	/**
	 * -1 is the default colour type, and it is the same default used when the value is read from
	 * the intent or from a result.
	 */
	private int					selectedColorType			= -1;

	/**
	 * Counts photo-load completions reported to the ProductsListener set in onCreate. It is
	 * compared against selectedPhotos.size() + preselectedPhotos.size() to decide when a pending
	 * auto-arrange may run.
	 */
	private int					downloadedImages			= 0;

	/**
	 * Set true after the Facebook login callback in onClickYes and false by onClickNo.
	 */
	private boolean				wantsToShare				= false;

	/**
	 * True when this instance edits a throw pillow's back side, that is, when it was started with
	 * the "from" extra set to true.
	 */
	private boolean				fromSideEdit				= false;

	/**
	 * Set once customizeView reports a failed download; after that, onClickOk closes the screen.
	 */
	private boolean				downloadFailed				= false;

	/**
	 * From the "com.picture.app.edit" extra, which defaults to true.
	 */
	private boolean				editMode;

	/**
	 * Puts all four tabs back to their resting look: unselected, with a coloured icon and text on
	 * a transparent selector. The tab handlers call this first and then paint their own tab white
	 * on its colour. Each resting icon here pairs with the white icon that the matching click
	 * handler sets.
	 */
	private void resetTabBar() {
		TextView textViewPhotos = (TextView) findViewById(R.id.tab_bar).findViewById(R.id.textview_photos);
		TextView textViewEditTools = (TextView) findViewById(R.id.tab_bar).findViewById(R.id.textview_edit_tools);
		TextView textViewOptions = (TextView) findViewById(R.id.tab_bar).findViewById(R.id.textview_options);
		TextView textViewLayout = (TextView) findViewById(R.id.tab_bar).findViewById(R.id.textview_layout);

		textViewPhotos.setSelected(false);
		textViewEditTools.setSelected(false);
		textViewOptions.setSelected(false);
		textViewLayout.setSelected(false);

		textViewPhotos.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_abc_blue, 0, 0);
		textViewPhotos.setTextColor(getResources().getColor(R.color.blue_light));
		textViewPhotos.setBackgroundResource(R.drawable.bg_selector_transparent);

		textViewEditTools.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_effects_green2, 0, 0);
		textViewEditTools.setTextColor(getResources().getColor(R.color.green));
		textViewEditTools.setBackgroundResource(R.drawable.bg_selector_transparent);

		textViewOptions.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_layout_red2, 0, 0);
		textViewOptions.setTextColor(getResources().getColor(R.color.orange));
		textViewOptions.setBackgroundResource(R.drawable.bg_selector_transparent);

		textViewLayout.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_options_purple2, 0, 0);
		textViewLayout.setTextColor(getResources().getColor(R.color.purple));
		textViewLayout.setBackgroundResource(R.drawable.bg_selector_transparent);
	}

	/**
	 * Renders customizeView's current bitmap as a PNG under Constants.PREF_SAVED_IMAGES_PATH and
	 * returns its path. The name is the product id followed by a random long and the suffix; for
	 * example, id 43, random 987 and suffix "front_side" give ".../43987front_side.png". If
	 * writing fails, dialog_info is shown, but the path is still returned.
	 */
	public String saveProductImage(String fileSuffix) {
		Random generator = new Random();
		Bitmap bitmap = customizeView.getProductBitmap();
		String appImagePath = Constants.PREF_SAVED_IMAGES_PATH;
		String imgName = null;

		// pick a random file name that is not taken yet
		while (imgName == null) {
			// The loop draws a new random long until the candidate File reports that it does not
			// exist.
			String fname = String.valueOf(product.getId()) + generator.nextLong();

			File checkFile = new File(appImagePath + "/" + fname);
			if (!checkFile.exists()) {
				imgName = fname + fileSuffix;
			}
		}

		// Creates the folder on first use so that FileOutputStream can open the destination.
		File directory = new File(appImagePath);
		if (!directory.exists()) {
			directory.mkdirs();
		}
		File dest = new File(directory, imgName + ".png");
		// try-with-resources closes the stream even when compress or flush throws.
		try (FileOutputStream out = new FileOutputStream(dest)) {
			// PNG is lossless, so Android ignores the quality value of 100 here.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);

			out.flush();
		} catch (FileNotFoundException e) {
			findViewById(R.id.dialog_info).setVisibility(View.VISIBLE);
			e.printStackTrace();
		} catch (IOException e) {
			findViewById(R.id.dialog_info).setVisibility(View.VISIBLE);
			e.printStackTrace();
		}
		return Constants.PREF_SAVED_IMAGES_PATH + "/" + imgName + ".png";
	}

	/**
	 * Fades the view, then gives each layout slot one image index taken from shuffledImageIndexes.
	 * A slot with no index gets image 0, and an index beyond imageItems leaves the slot unchanged.
	 * finishAutoArrange then hides the auto-arrange prompt.
	 */
	public void autoArrangeImages() {
		customizeView.fadeOut();

		Log.d(getClass().getSimpleName() + "*****************autoArrangeImages", "Subimages().size(): " + customizeProduct.getSubimages().size());

		ArrayList<Integer> indexes = shuffledImageIndexes();

		for (int index = 0; index < customizeProduct.getSubimages().size(); index++) {
			// Each slot is highlighted in turn before the image for it is saved.
			customizeView.setHighlightedSubimage(index);

			int imageIndex = 0;
			try {
				// The catch covers slots past the end of the index list, for example when there
				// are no candidate images at all.
				imageIndex = indexes.get(index);
			} catch (Exception e) {
				imageIndex = 0;
			}

			Log.d(getClass().getSimpleName(), "on field: " + index + " set image with index: " + imageIndex);
			if (imageItems.size() > imageIndex) {
				customizeView.saveSubimage(imageItems.get(imageIndex).image, imageItems.get(imageIndex));
			}
		}

		finishAutoArrange();
	}

	/**
	 * Returns one image index per slot, with indexes taken from the order of imageItems.
	 * Candidates are shuffled with a Random seeded from nanoTime. The first slots take the
	 * shuffled candidates in order, and the later slots wrap around: candidates shuffled to
	 * [2,0,1] over 5 slots give [2,0,1,2,0]. With no candidates, the result is empty.
	 */
	public ArrayList<Integer> shuffledImageIndexes() {
		ArrayList<Integer> slotImageIndexes = new ArrayList<Integer>(customizeProduct.getSubimages().size());

		long seed = System.nanoTime();
		Random rnd = new Random(seed);

		ArrayList<Integer> randomIndexes = new ArrayList<Integer>();

		// On a throw pillow's back side, candidates are the photos whose id appears on no
		// front-side slot; the front layout comes from the "customize_product" extra.
		if (product.getId() == ProductIds.THROW_PILLOWS && fromSideEdit) {
			try {
				CustomizeProduct frontProduct = new CustomizeProduct(getIntent().getStringExtra("customize_product"));
				int imageListIndex = 0;
				for (ImageItem imageData : imageItems) {
					boolean add = true;
					for (int i = 0; i < frontProduct.getSubimages().size(); i++) {
						if (imageData.photo.getId() == frontProduct.getSubimages().get(i).photoData.getId()) {
							add = false;
							break;
						}
					}
					if (add) {
						randomIndexes.add(imageListIndex);
					}
					imageListIndex++;
				}

				// Pads the candidates with used indexes, in ascending order, until there is one
				// per slot or the images run out. For example, 4 images with images 0 and 1 on the
				// front and 3 slots: the list starts as [2,3] and padding adds 0.
				int fieldIndex = 0;
				while (randomIndexes.size() < customizeProduct.getSubimages().size() && fieldIndex < imageItems.size()) {
					if (!randomIndexes.contains(fieldIndex)) {
						randomIndexes.add(fieldIndex);
					}
					fieldIndex++;
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			// Outside the pillow back side, every photo, picked or passed by the host, is a
			// candidate, keyed by its position in the loaded photos.
			for (int i = 0; i < selectedPhotos.size() + preselectedPhotos.size(); i++) {
				randomIndexes.add(i);
			}
		}

		Collections.shuffle(randomIndexes, rnd);

		for (int i = 0; i < customizeProduct.getSubimages().size(); i++) {
			// Slots within the shuffled list take entries in order; later slots reuse them by
			// modulo, and nothing is added when the list is empty.
			if (randomIndexes.size() > i) {
				slotImageIndexes.add(randomIndexes.get(i));
			} else if (randomIndexes.size() != 0) {
				slotImageIndexes.add(randomIndexes.get(i % randomIndexes.size()));
			}
		}

		return slotImageIndexes;
	}

	/**
	 * Hides the auto-arrange prompt. If the "play__help_video" preference is true, it starts the
	 * help video, and that flag is cleared only when the video activity returns RESULT_OK.
	 */
	public void finishAutoArrange() {
		findViewById(R.id.layout_auto_arrange).setVisibility(View.GONE);
		SharedPreferences prefs = getAppPreferences();
		if (prefs.getBoolean("play__help_video", false)) {
			startHelpVideo(null);
		}
	}

	/**
	 * Switches the layout between cart-preview mode (fromCart) and editing mode. Preview hides the
	 * editing controls and fills bottomRow with product-specific titles and option values. Editing
	 * shows the tab bar, cart and order controls. It reads product, productVariant,
	 * customizeProduct and country, so onCreate calls it only after parsing those.
	 */
	public void updateModeViews() {
		if (fromCart == true) {

			scrollView.setVisibility(View.INVISIBLE);
			findViewById(R.id.overlay_buttons).setVisibility(View.GONE);
			findViewById(R.id.relativelayout_shopping_cart).setVisibility(View.GONE);
			findViewById(R.id.dummy).setVisibility(View.GONE);
			findViewById(R.id.imageview_info).setVisibility(View.GONE);
			findViewById(R.id.layout_tooltip).setVisibility(View.GONE);
			findViewById(R.id.tab_bar).setVisibility(View.INVISIBLE);

			// Shower curtains, coasters and id 62 are handled alike throughout: no option lookup
			// is done, and the image count is written into colorText instead of imageCountText.
			if (product.getId() != ProductIds.SHOWER_CURTAINS && product.getId() != 62 && product.getId() != ProductIds.COASTERS) {
				bottomRow.findViewById(R.id.phone_and_grid_type_txt_view).setVisibility(View.VISIBLE);
				bottomRow.findViewById(R.id.phone_and_grid_type_edit_text).setVisibility(View.VISIBLE);
			}

			if (product.getId() == ProductIds.THROW_PILLOWS) {
				CartItem item = getIntent().getParcelableExtra("cart_item");
				// The see-other-side button appears only when the cart item has a back-side image
				// path.
				if (item != null && !item.getProductImageBack().equals("")) {
					bottomRow.findViewById(R.id.button_see_other_side).setVisibility(View.VISIBLE);
				}
			}

			bottomRow.setVisibility(View.VISIBLE);

			// The summary text views are looked up once and reused on later calls.
			if (principleText == null) {
				principleText = (TextView) bottomRow.findViewById(R.id.textview_up_left);
				principleTitle = (TextView) bottomRow.findViewById(R.id.textview_up_left_title);

				imageCountText = (TextView) bottomRow.findViewById(R.id.textview_up_right);
				imageCountTitle = (TextView) bottomRow.findViewById(R.id.textview_up_right_title);

				sizeText = (TextView) bottomRow.findViewById(R.id.textview_down_left);
				sizeTitle = (TextView) bottomRow.findViewById(R.id.textview_down_left_title);

				colorText = (TextView) bottomRow.findViewById(R.id.textview_down_right);
				colorTitle = (TextView) bottomRow.findViewById(R.id.textview_down_right_title);
			}
			if (product != null) {
				String optionPrinciple = "";
				String optionSize = "";
				String optionColor = "";

				// Each branch sets the visible titles and the option names to look up. The names
				// are matched case-insensitively against the variant's option names, and an empty
				// name means that field is not filled from an option.
				if (product.getId() == 57) {
					optionPrinciple = "Phone Model for Case";
					optionSize = "";
					optionColor = "Case Style";
				} else if (product.getId() == 58) {
					optionPrinciple = "Tablet Model for Case";
					optionSize = "";
					optionColor = "Case Style";
				} else if (product.getId() == 43) {
					principleTitle.setText(R.string.device_type_canvas);
					sizeTitle.setText(R.string.canvas_size);
					colorTitle.setText(R.string.canvas_wrap_type);
					optionPrinciple = "Shape";
					optionSize = "Canvas Size";
					optionColor = "Wrap Type";
				} else if (product.getId() == 41) {
					principleTitle.setText(R.string.device_type_framed_prints);
					sizeTitle.setText(R.string.framed_prints_size);
					colorTitle.setText(R.string.framed_prints_wrap_type);
					optionPrinciple = "Print Type";
					optionSize = "Print Size";
					optionColor = "Frame Color";
				} else if (product.getId() == 42) {
					principleTitle.setText(R.string.device_type_metal_prints);
					sizeTitle.setText(R.string.metal_prints_size);
					colorTitle.setText(R.string.secret_message);
					optionPrinciple = "Shape";
					optionSize = "Metal Print Size";
					optionColor = "";
				} else if (product.getId() == ProductIds.ACRYLIC_PRINTS) {
					principleTitle.setText(R.string.device_type_acrylic_prints);
					sizeTitle.setText(R.string.acrylic_prints_size);
					colorTitle.setText(R.string.acrylic_prints__wrap_type);
					optionPrinciple = "Shape";
					optionSize = "Print Size";
					optionColor = "Thickness";
				} else if (product.getId() == ProductIds.WOVEN_BLANKETS || product.getId() == ProductIds.FLEECE_BLANKETS) {
					principleTitle.setText(R.string.device_type_flece_blanket);
					sizeTitle.setText(R.string.flece_blankets_color);
					colorTitle.setText(R.string.secret_message);
					optionPrinciple = "Blanket Size";
					optionSize = "";
					optionColor = "";
				} else if (product.getId() == ProductIds.SHOWER_CURTAINS) {
					sizeTitle.setText(R.string.shower_curtain_color);
					colorTitle.setText(R.string.grid_type);
				} else if (product.getId() == 62) {
					sizeTitle.setText(R.string.secret_message);
					colorTitle.setText(R.string.grid_type);
					sizeText.setText(R.string.we_love_you);
				} else if (product.getId() == ProductIds.THROW_PILLOWS) {
					principleTitle.setText(R.string.throw_pillow_type);
					sizeTitle.setText(R.string.background_color);
					colorTitle.setText(R.string.throw_pillow_size);
					optionPrinciple = "Pillow Type";
					optionColor = "Pillow Size";
				} else if (product.getId() == 47) {
					principleTitle.setText(R.string.device_type_acrylic_blocks);
					sizeTitle.setText(R.string.acrylic_prints_size);
					colorTitle.setText(R.string.secret_message);
					optionPrinciple = "Acrylic Block Thickness";
					optionSize = "Block Size";
					optionColor = "";
				} else if (product.getId() == ProductIds.WOOD_PRINTS) {
					principleTitle.setText(R.string.device_type_wood_prints);
					sizeTitle.setText(R.string.wood_prints_size);
					colorTitle.setText(R.string.secret_message);
					optionPrinciple = "Shape";
					optionSize = "Wood Size";
					optionColor = "";
				} else if (product.getId() == ProductIds.BEACH_BAGS) {
					principleTitle.setText(R.string.beach_bag_size);
					sizeTitle.setText(R.string.background_color);
					colorTitle.setText(R.string.secret_message);
					optionPrinciple = "Bag Size";
					optionSize = "";
					optionColor = "";
					findViewById(R.id.case_type_edit_text_layout).setVisibility(View.GONE);
					findViewById(R.id.case_color_edit_text_layout).setVisibility(View.GONE);
				} else if (product.getId() == ProductIds.COASTERS) {
					sizeTitle.setText(R.string.secret_message);
					colorTitle.setText(R.string.grid_type);
					sizeText.setText(R.string.we_love_you);
				}
				if (product.getId() != ProductIds.SHOWER_CURTAINS && product.getId() != 62 && product.getId() != ProductIds.COASTERS) {
					if (productVariant != null) {
						// Blankets, beach bags and id 47 show the principle option in centimetres
						// outside the US. The size option falls back to the US value when its
						// centimetre value is empty; for example, country "DE" with an empty cm
						// value shows getValue().
						for (Option option : productVariant.getOptions()) {
							if (option.getName().equalsIgnoreCase(optionPrinciple)) {
								if (product.getId() == ProductIds.WOVEN_BLANKETS || product.getId() == ProductIds.FLEECE_BLANKETS || product.getId() == ProductIds.BEACH_BAGS ||
									product.getId() == 47) {
									principleText.setText(country.getCode().equalsIgnoreCase("US") ? option.getValue() : option.getCmValue());
								} else {
									principleText.setText(option.getValue());
								}

							} else if (option.getName().equalsIgnoreCase(optionSize)) {
								if (country.getCode().equalsIgnoreCase("us") || option.getCmValue().equals("")) {
									sizeText.setText(option.getValue());
								} else {
									sizeText.setText(option.getCmValue());
								}
							} else if (option.getName().equalsIgnoreCase(optionColor)) {
								if (product.getId() == ProductIds.THROW_PILLOWS) {
									colorText.setText(country.getCode().equalsIgnoreCase("us") ?
										option.getValue() : option.getCmValue());
								} else {
									colorText.setText(option.getValue());
								}
							}
						}
					}
					// When no option feeds the colour field, it shows the we_love_you string.
					if (optionColor.equals("")) {
						colorText.setText(R.string.we_love_you);
					}
				}
				// Products without a size option show the chosen colour as hex in the size field,
				// but only once a colour has been picked.
				if (optionSize.equals("") && selectedColor != -2) {
					sizeText.setText("#" + Integer.toHexString(selectedColor));
				}
			}

			if (customizeProduct != null) {
				if (customizeProduct.getSubimages() != null) {
					// The count is "1 image" for exactly one slot and plural for more. With zero
					// slots, nothing is written.
					if (customizeProduct.getSubimages().size() == 1) {
						if (product.getId() != ProductIds.SHOWER_CURTAINS && product.getId() != 62 && product.getId() != ProductIds.COASTERS) {
							imageCountText.setText(String.valueOf(customizeProduct.getSubimages().size()) + " " + getString(R.string.image));
						} else {
							colorText.setText(String.valueOf(customizeProduct.getSubimages().size()) + " " + getString(R.string.image));
						}
					} else if (customizeProduct.getSubimages().size() > 1) {
						if (product.getId() != ProductIds.SHOWER_CURTAINS && product.getId() != 62 && product.getId() != ProductIds.COASTERS) {
							imageCountText.setText(String.valueOf(customizeProduct.getSubimages().size()) + " " + getString(R.string.images));
						} else {
							colorText.setText(String.valueOf(customizeProduct.getSubimages().size()) + " " + getString(R.string.images));
						}
					}
				}
			}

			((TextView) findViewById(R.id.textview_order)).setText(R.string.edit);

			// Each listed product gets its own hint in preview mode; pillows also show which side
			// is displayed.
			if (product.getId() == ProductIds.THROW_PILLOWS) {
				findViewById(R.id.textview_back_front_side).setVisibility(View.VISIBLE);
			} else if (product.getId() == ProductIds.BEACH_BAGS) {
				((TextView) findViewById(R.id.textview_info_text)).setText(R.string.beach_bag_customize_info_text);
				findViewById(R.id.textview_info_text).setVisibility(View.VISIBLE);
			} else if (product.getId() == 57 || product.getId() == 58) {
				((TextView) findViewById(R.id.textview_info_text)).setText(R.string.phone_tablet_customize_info_text);
				findViewById(R.id.textview_info_text).setVisibility(View.VISIBLE);

			} else if (product.getId() == 43) {
				((TextView) findViewById(R.id.textview_info_text)).setText(R.string.dotted_line);
				findViewById(R.id.textview_info_text).setVisibility(View.VISIBLE);
			}

		} else {
			// Editing mode: whether the photo strip is shown comes from the PIO setting.
			if (PIO.isShowPhotosInCustomize()) {
				scrollView.setVisibility(View.VISIBLE);
			} else {
				scrollView.setVisibility(View.GONE);
			}
			bottomRow.setVisibility(View.GONE);
			findViewById(R.id.overlay_buttons).setVisibility(View.VISIBLE);
			findViewById(R.id.relativelayout_shopping_cart).setVisibility(View.VISIBLE);
			findViewById(R.id.dummy).setVisibility(View.VISIBLE);
			findViewById(R.id.imageview_info).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.textview_order)).setText(R.string.buy_it);
			findViewById(R.id.tab_bar).setVisibility(View.VISIBLE);

			// On a pillow's front side, a non-empty back layout means ordering continues to the
			// back side, so the order button reads "next". The back-side instance only relabels
			// the side indicator.
			if (product.getId() == ProductIds.THROW_PILLOWS) {
				findViewById(R.id.textview_back_front_side).setVisibility(View.VISIBLE);
				if (fromSideEdit) {
					((TextView) findViewById(R.id.textview_back_front_side)).setText(R.string.back_side);
				} else {
					CartItem item = getIntent().getParcelableExtra("cart_item");
					String backSideProductString;
					if (item == null) {
						backSideProductString = getIntent().getStringExtra("customize_product_background");
					} else {
						backSideProductString = item.getCustomizeProductStringArray().get(1);
					}

					if (backSideProductString != null && !backSideProductString.equals("")) {
						((TextView) findViewById(R.id.textview_order)).setText(R.string.next);
					}
				}
			} else if (product.getId() == 43) {
				((TextView) findViewById(R.id.textview_info_text)).setText(R.string.dotted_line);
				findViewById(R.id.textview_info_text).setVisibility(View.VISIBLE);
			} else if (product.getId() == 57 || product.getId() == 58) {
				((TextView) findViewById(R.id.textview_info_text)).setText(R.string.phone_tablet_customize_info_text);
				findViewById(R.id.textview_info_text).setVisibility(View.VISIBLE);
				((TextView) overlayLayout.findViewById(R.id.textview_info_above_touchimageview))
					.setText(getString(R.string.phone_and_tablet_info_text_image_manip));
				overlayLayout.findViewById(R.id.textview_info_above_touchimageview).setVisibility(View.VISIBLE);
			} else if (product.getId() == ProductIds.BEACH_BAGS) {
				((TextView) findViewById(R.id.textview_info_text)).setText(R.string.beach_bag_customize_info_text);
				findViewById(R.id.textview_info_text).setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Handles three request codes started here. 56797 is the help video, which on OK clears the
	 * flag that auto-plays it. 1 is the background/colour screen. 48059 is the back-side instance,
	 * whose OK also closes this front screen. Other codes go to the superclass.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 56797) {
			if (resultCode == RESULT_OK) {
				getAppPreferences().edit().putBoolean("play__help_video", false).commit();
			}

		} else if (requestCode == 1) {// request code for changing background
			// The background was changed. The intent is rewritten to reopen this
			// screen as a cart-style preview, and then the activity is recreated from it.
			if (resultCode == RESULT_OK) {
				// These extras make the recreated instance open in edit mode without auto-arrange,
				// with the order button labelled "save".
				getIntent().putExtra("com.picture.app.edit.auto_arrange", false);
				getIntent().putExtra("com.picture.app.created_from_preview", true);
				getIntent().putExtra("com.picture.app.preview", false);
				getIntent().putExtra("com.picture.app.edit", true);

				CartItem item = getIntent().getParcelableExtra("cart_item");

				ArrayList<String> productParts = new ArrayList<String>();
				// Bitmaps are recycled before the layout is read back, in the same order that
				// onClickOrder uses.
				customizeView.recycleBitmaps();
				customizeProduct = customizeView.getProduct();

				// For an existing cart item, the strings, colour choice and side list are
				// replaced. On a pillow, the side currently shown receives the new layout and the
				// other side keeps its stored layout.
				if (item != null) {

					item.setProductString(product.toString());
					item.setProductVariantString(data.getStringExtra("product_variant"));

					if (product.getId() == ProductIds.THROW_PILLOWS) {
						if (((TextView) findViewById(R.id.textview_back_front_side)).getText().equals(getResources().getString(R.string.front_side))) {
							productParts.add(customizeProduct.toJson().toString());
							productParts.add(item.getCustomizeProductStringArray().get(1));
						} else {
							productParts.add(getIntent().getStringExtra("customize_product"));
							productParts.add(customizeProduct.toJson().toString());
						}
					} else {
						productParts.add(customizeProduct.toJson().toString());
					}

					item.setCustomizeProductStringArray(productParts);

					// The fallbacks -2 and -1 match the field defaults for "nothing chosen".
					item.setSelectedColor(data.getIntExtra("selected_color", -2));
					item.setSelectedColorType(data.getIntExtra("selected_color_type", -1));

					getIntent().putExtra("cart_item", item);

				} else {

					// Without a cart item, a new one with quantity 1 and no image paths is built
					// from the returned variant. If the result has no variant, the intent is left
					// unchanged but the activity is still recreated.
					productVariantString = data.getStringExtra("product_variant");
					if (productVariantString != null) {
						try {
							productVariant = new ProductVariant(new JSONObject(productVariantString));
						} catch (JSONException e) {
							e.printStackTrace();
						}

						if (product.getId() == ProductIds.THROW_PILLOWS) {
							if (((TextView) findViewById(R.id.textview_back_front_side)).getText().equals(getResources().getString(R.string.front_side))) {
								productParts.add(customizeProduct.toJson().toString());
								productParts.add(getIntent().getStringExtra("customize_product_background"));

							} else {
								productParts.add(getIntent().getStringExtra("customize_product"));
								productParts.add(customizeProduct.toJson().toString());
							}
						} else {
							productParts.add(customizeProduct.toJson().toString());
						}

						CartItem newItem = new CartItem(product.getId(), product.getName(), "", "", 1,
							productVariant.getPriceInfo().getPrice(), productParts,
							productString, productVariantString, data.getIntExtra("selected_color", -2), data.getIntExtra("selected_color_type", -1), -1);

						newItem.setSelectedPhotosNames(new ArrayList<String>());
						newItem.setSelectedPhotosJson(new ArrayList<String>());

						getIntent().putExtra("cart_item", newItem);

					}
				}

				// recreate() runs onCreate again, and it reads the "cart_item" extra that was just
				// stored.
				recreate();
			}
		} else if (requestCode == 48059) {
			if (resultCode == RESULT_OK) {
				setResult(RESULT_OK);
				finish();
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}

	}

	@Override
	public void onBackPressed() {
		// Back first closes the coming-soon overlay and only leaves the screen when that overlay
		// is not shown.
		if (findViewById(R.id.item_coming_soon).getVisibility() == View.VISIBLE) {
			findViewById(R.id.item_coming_soon).setVisibility(View.GONE);
		} else {
			super.onBackPressed();
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
		}
	}

	/**
	 * In preview mode, the rendered bitmap is recycled before leaving.
	 */
	public void onClickBack(View view) {
		if (fromCart) {
			customizeView.getProductBitmap().recycle();
		}
		onBackPressed();
	}

	/**
	 * Only ids 57 and 58, blankets, shower curtains and pillows open the colour/style screen,
	 * using request code 1, which onActivityResult handles. Other products get a toast.
	 */
	public void onClickChangeBackground(View view) {
		optionsView.setVisibility(View.GONE);
		if (product.getId() == 57 || product.getId() == 58 || product.getId() == ProductIds.WOVEN_BLANKETS ||
			product.getId() == ProductIds.FLEECE_BLANKETS || product.getId() == ProductIds.SHOWER_CURTAINS || product.getId() == ProductIds.THROW_PILLOWS) {
			Intent nextActivity = new Intent(this, ActivityCaseColorStyle.class);
			nextActivity.putExtra("requestCode", 1);
			nextActivity.putExtra("product", product.toString());
			nextActivity.putExtra("product_variant", productVariant.toString());
			nextActivity.putExtra("selected_color", selectedColor);
			nextActivity.putExtra("selected_color_type", selectedColorType);
			nextActivity.putExtra("selected_canvas_price", productVariant.getPriceInfo().getPrice());
			nextActivity.putExtra("selected_canvas_price_currency_code", currency.getCode());
			startActivityForResult(nextActivity, 1);
		} else {
			Toast.makeText(getApplicationContext(), R.string.feature_not_available, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Hides the info panel, shows back/save again and returns the info tab to its resting look.
	 */
	public void onClickClose(View view) {
		overlayLayout.findViewById(R.id.layout_info).setVisibility(View.GONE);
		backSaveLayout.setVisibility(View.VISIBLE);
		TextView viewForInfo = (TextView) overlayLayout.findViewById(R.id.textview_info);
		viewForInfo.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_info_blue, 0, 0);
		viewForInfo.setBackgroundColor(Color.TRANSPARENT);
		viewForInfo.setTextColor(getResources().getColor(R.color.blue_light));
	}

	/**
	 * Highlights the edit-tools tab in green; the feature itself only shows a coming-soon toast.
	 */
	public void onClickEditTools(View view) {
		resetTabBar();
		view.setSelected(true);
		optionsView.setVisibility(View.GONE);
		((TextView) view).setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_effects_white2, 0, 0);
		((TextView) view).setTextColor(Color.WHITE);
		view.setBackgroundColor(getResources().getColor(R.color.green));
		Toast.makeText(getApplicationContext(), R.string.coming_soon, Toast.LENGTH_SHORT).show();
	}

	public void onClickFeatureProducts(View view) {
		Intent intent = new Intent(this, ActivityFeaturedProducts.class);
		startActivity(intent);
	}

	@Override
	public void onClickHelp(View view) {
		TextView helpTextView = (TextView) findViewById(R.id.item_help).findViewById(R.id.textview_help);
		helpTextView.setText(getString(R.string.help_text_canvas_customize));
		findViewById(R.id.item_help).findViewById(R.id.button_watch_video).setVisibility(View.VISIBLE);
		findViewById(R.id.item_help).setVisibility(View.VISIBLE);
	}

	public void onClickInfo(View view) {
		startHelpVideo(null);
	}

	/**
	 * Highlights the layout tab in purple and shows the edit-tools panel.
	 */
	public void onClickLayout(View view) {
		resetTabBar();
		editToolsView.setVisibility(View.GONE);
		optionsView.setVisibility(View.GONE);
		view.setSelected(true);
		((TextView) view).setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_options_white2, 0, 0);
		((TextView) view).setTextColor(Color.WHITE);
		view.setBackgroundColor(getResources().getColor(R.color.purple));
		if (!editToolsView.isShown()) {
			editToolsView.setVisibility(View.VISIBLE);
		} else {
			editToolsView.setVisibility(View.GONE);
		}
	}

	/**
	 * Skipping the random arrangement still runs the shared wrap-up: the prompt is hidden and the
	 * help video may start.
	 */
	public void onClickManualDragDrop(View view) {
		finishAutoArrange();
	}

	public void onClickNo(View view) {
		wantsToShare = false;
		findViewById(R.id.dialog_want_to_share).setVisibility(View.GONE);
	}

	/**
	 * Closes the info and help dialogs. After a reported download failure, it also finishes the
	 * screen.
	 */
	@Override
	public void onClickOk(View view) {
		findViewById(R.id.dialog_info).setVisibility(View.GONE);
		findViewById(R.id.item_help).setVisibility(View.GONE);

		if (downloadFailed) {
			finish();
		}
	}

	/**
	 * Highlights the options tab in orange; it only shows a coming-soon toast.
	 */
	@SuppressWarnings("unused")
	public void onClickOptions(View view) {
		resetTabBar();
		editToolsView.setVisibility(View.GONE);
		view.setSelected(true);
		((TextView) view).setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_layout, 0, 0);
		((TextView) view).setTextColor(Color.WHITE);
		view.setBackgroundColor(getResources().getColor(R.color.orange));
		Toast.makeText(getApplicationContext(), R.string.coming_soon, Toast.LENGTH_SHORT).show();
	}

	/**
	 * In preview mode, it reopens the screen for editing. Otherwise it saves only after every
	 * subimage has loaded; until then, dialog_info is shown instead.
	 */
	@SuppressWarnings("unused")
	public void onClickOrder(View view) {

		// The extras switch the next onCreate to edit mode with no auto-arrange, and the cart item
		// is carried over.
		if (fromCart) {
			getIntent().putExtra("com.picture.app.preview", false);
			getIntent().putExtra("com.picture.app.edit", true);
			getIntent().putExtra("cart_item", (android.os.Parcelable) getIntent().getParcelableExtra("cart_item"));
			getIntent().putExtra("com.picture.app.edit.auto_arrange", false);
			getIntent().putExtra("com.picture.app.created_from_preview", true);

			customizeView.getProductBitmap().recycle();

			recreate();

		} else {
			if (customizeView.allSubimagesLoaded()) {
				final CartItem item = getIntent().getParcelableExtra("cart_item");
				// A pillow front with a non-empty back layout does not go to the cart yet. It
				// starts a back-side instance ("from" = true) carrying the front layout JSON and
				// the saved front render, then waits for result code 48059.
				if (product.getId() == ProductIds.THROW_PILLOWS) {
					String productWithOutImages;

					if (item == null) {
						productWithOutImages = getIntent().getStringExtra("customize_product_background");
					} else {
						productWithOutImages = item.getCustomizeProductStringArray().get(1);
					}
					if (((TextView) findViewById(R.id.textview_back_front_side)).getText().equals(getResources().getString(R.string.front_side)) &&
						productWithOutImages != null && !productWithOutImages.equals("")) {
						Intent nextActivity = new Intent(this, ActivityCustomizeProduct.class);
						nextActivity.putExtras(getIntent().getExtras());
						nextActivity.putExtra("customize_product", customizeView.getProduct().toJson().toString());
						nextActivity.putExtra("product_image_url", saveProductImage("front_side"));
						nextActivity.putExtra("from", true);
						if (item != null) {
							nextActivity.putExtra("cart_item", item);
							nextActivity.putExtra("cart_item_position", getIntent().getIntExtra("cart_item_position", -1));
							nextActivity.putExtra("com.picture.app.edit.auto_arrange", false);
						}
						startActivityForResult(nextActivity, 48059);
						return;
					}
				}

				DebugLog.log("JSON pre");
				try {
					DebugLog.log("JSON:\n" + customizeView.getProduct().toJson().toString(2));
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				DebugLog.log("JSON done");

				// Bitmaps are recycled before the final layout is read back from the view.
				customizeView.recycleBitmaps();
				customizeProduct = customizeView.getProduct();

				// The old entry is removed now and the new one is reinserted at the same index
				// below, so an edited item keeps its place in the cart.
				if (cartItemPosition != -1) {
					shoppingCart.removeItem(cartItemPosition);
				}

				String imagePathFront = "";
				String imagePathBack = "";
				// A non-pillow product gets only a front image. A pillow's front side renders the
				// front image here. Its back side takes the front path from the extra set by the
				// front instance and renders the back image now.
				if (product.getId() != ProductIds.THROW_PILLOWS) {
					imagePathFront = saveProductImage("");
				} else {
					if (((TextView) findViewById(R.id.textview_back_front_side)).getText().equals(getResources().getString(R.string.front_side))) {
						imagePathFront = saveProductImage("front_side");
					} else {
						imagePathFront = getIntent().getStringExtra("product_image_url");
						imagePathBack = saveProductImage("back_side");
					}
				}

				ArrayList<String> productParts = new ArrayList<String>();

				// For a pillow, the list always has two entries: [front JSON, back JSON] on the
				// back side, or [front JSON, ""] when only a front is saved.
				if (product.getId() == ProductIds.THROW_PILLOWS) {
					if (((TextView) findViewById(R.id.textview_back_front_side)).getText().equals(getResources().getString(R.string.back_side))) {
						productParts.add(getIntent().getStringExtra("customize_product"));
						productParts.add(customizeProduct.toJson().toString());
					} else {
						productParts.add(customizeProduct.toJson().toString());
						productParts.add("");
					}
				} else {
					productParts.add(customizeProduct.toJson().toString());
				}
				CartItem newItem = new CartItem(product.getId(), product.getName(), imagePathFront, imagePathBack, 1,
					productVariant.getPriceInfo().getPrice(), productParts,
					productString, productVariantString, selectedColor, selectedColorType, 1);

				// Photo names and their JSON are collected into two parallel lists from both
				// bundles, and they are set on the item only when at least one photo exists.
				Bundle selectedPhotosBundle = getIntent().getBundleExtra("photos");
				Bundle preselectedPhotosBundle = getIntent().getBundleExtra("preselectedPhotos");
				ArrayList<String> names = new ArrayList<String>();
				ArrayList<String> json = new ArrayList<String>();
				if (selectedPhotosBundle != null) {
					for (String name : selectedPhotosBundle.keySet()) {
						names.add(name);
						json.add(((GenericPhoto) selectedPhotosBundle.getParcelable(name)).toJson().toString());
					}
				}
				if (preselectedPhotosBundle != null) {
					for (String name : preselectedPhotosBundle.keySet()) {
						names.add(name);
						json.add(((GenericPhoto) preselectedPhotosBundle.getParcelable(name)).toJson().toString());
					}
				}
				if (names.size() != 0) {
					newItem.setSelectedPhotosNames(names);
					newItem.setSelectedPhotosJson(json);
				}

				if (cartItemPosition != -1) {
					shoppingCart.addItem(newItem, cartItemPosition);
					cartItemPosition = -1;
				} else {
					shoppingCart.addItem(newItem);
				}
				// The cart is saved before the cart screen opens. RESULT_OK also lets a waiting
				// front-side instance finish.
				saveCart();

				onClickShoppingCart(null);
				setResult(RESULT_OK);
				overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
				finish();
			} else {
				findViewById(R.id.dialog_info).setVisibility(View.VISIBLE);
			}
		}
	}

	public void onClickPhotos(View view) {
		resetTabBar();
		editToolsView.setVisibility(View.GONE);
		optionsView.setVisibility(View.GONE);
		view.setSelected(true);
		((TextView) view).setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_abc_white2, 0, 0);
		((TextView) view).setTextColor(Color.WHITE);
		view.setBackgroundColor(getResources().getColor(R.color.blue_light));
		Toast.makeText(getApplicationContext(), R.string.coming_soon, Toast.LENGTH_SHORT).show();
	}

	/**
	 * The design bitmap is handed over through a static field of ActivityPreviewOnWall and not
	 * through the intent.
	 */
	public void onClickPreviewWall(View view) {
		ActivityPreviewOnWall.design = customizeView.getProductBitmap();
		Intent intent = new Intent(this, ActivityPreviewOnWall.class);
		startActivity(intent);
	}

	/**
	 * When editing an unlocked layout, it arranges at once. Otherwise a multi-slot layout waits
	 * behind the progress dialog until every photo has downloaded, and the ProductsListener from
	 * onCreate calls this again at that point. A single slot arranges at once.
	 */
	public void onClickRandomAutoArrange(View v) {
		Log.d(getClass().getSimpleName(), "***************onClickRandomAutoArrange   downloadedImages =" + downloadedImages + "  selectedPhotos.size() =" + selectedPhotos.size());
		if (!fromCart && !isLocked) {
			autoArrangeImages();
		} else {
			if (customizeProduct.getSubimages().size() != 1) {
				if (downloadedImages < selectedPhotos.size() + preselectedPhotos.size()) {
					showProgressDialog();
				} else {
					autoArrangeImages();
					dismissProgressDialog();
				}
			} else {
				autoArrangeImages();
				dismissProgressDialog();
			}
		}
	}

	/**
	 * Resets the tabs, hides the edit tools and re-runs the random arrangement.
	 */
	public void onClickRandomize(View view) {
		resetTabBar();
		editToolsView.setVisibility(View.GONE);
		onClickRandomAutoArrange(null);
	}

	public void onClickRotate(View view) {
		resetTabBar();
		editToolsView.setVisibility(View.GONE);
	}

	public void onClickSearch(View view) {
	}

	/**
	 * The button's tag holds a Boolean for the side shown; onCreate sets it to true (front). Each
	 * click flips it, swaps the bitmap and label, and recounts images from the cart item's layout
	 * for that side. Any exception, such as a missing cart item, a missing side or bad JSON,
	 * leaves the count unchanged.
	 */
	public void onClickSeeOtherSide(View view) {
		boolean frontSide = (Boolean) view.getTag();
		frontSide = !frontSide;
		view.setTag(frontSide);

		customizeView.setBitmapForOderSide(frontSide);

		((TextView) findViewById(R.id.textview_back_front_side)).setText(frontSide ? R.string.front_side : R.string.back_side);

		try {
			String productString;
			CartItem item = getIntent().getParcelableExtra("cart_item");

			if (frontSide) {
				productString = item.getCustomizeProductStringArray().get(0);
			} else {
				productString = item.getCustomizeProductStringArray().get(1);
			}

			CustomizeProduct customizeProduct = new CustomizeProduct(productString);

			if (customizeProduct != null) {
				if (customizeProduct.getSubimages() != null) {
					if (customizeProduct.getSubimages().size() == 1) {
						imageCountText.setText(String.valueOf(customizeProduct.getSubimages().size()) + " " + getString(R.string.image));
					} else if (customizeProduct.getSubimages().size() > 1) {
						imageCountText.setText(String.valueOf(customizeProduct.getSubimages().size()) + " " + getString(R.string.images));
					}
				}
			}
		} catch (Exception e) {
		}

	}

	@Override
	public void onClickShoppingCart(View view) {
		Intent nextActivity = new Intent(this, ActivityShoppingCart.class);
		startActivity(nextActivity);
	}

	/**
	 * Resets the tabs and closes the edit tools; adding text only shows a coming-soon toast.
	 */
	public void onClickTextTool(View view) {
		resetTabBar();
		editToolsView.setVisibility(View.GONE);
		Toast.makeText(getApplicationContext(), R.string.add_text_coming_soon, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Once the Facebook login callback arrives, whether it succeeded or not, sharing is marked as
	 * wanted and the order flow continues.
	 */
	public void onClickYes(View view) {
		FacebookHelper.login(this, facebookLifecycleHelper, Session.getActiveSession(), new LoginListener() {
			@Override
			public void onLoginResult(boolean wasSuccessful, String loginId) {
				wantsToShare = true;
				findViewById(R.id.dialog_want_to_share).setVisibility(View.GONE);
				onClickOrder(null);
			}
		});

	}

	/**
	 * Sets up the screen in this order: find the views, read the mode flags and the layout/product
	 * JSON from the cart item or the extras, set up customizeView, then updateModeViews. In
	 * editing mode it then arms the download counter and loads the photos. Last, it registers the
	 * download-failure handler.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_customize_product);

		canvasLayout = (RelativeLayout) findViewById(R.id.root_layout);

		overlayLayout = (RelativeLayout) findViewById(R.id.edit_image);

		backSaveLayout = (LinearLayout) findViewById(R.id.layout_back_save);

		scrollView = (HorizontalScrollView) findViewById(R.id.layout_photos);

		imageContainer = (LinearLayout) findViewById(R.id.linearlayout_photos);

		bottomRow = (LinearLayout) findViewById(R.id.layout_preview_details);

		// The tag starts true, meaning the front side is shown; onClickSeeOtherSide flips it.
		bottomRow.findViewById(R.id.button_see_other_side).setTag(true);

		editToolsView = findViewById(R.id.edit_tools);
		optionsView = findViewById(R.id.options);

		// When options are disabled, the tab bar is collapsed to 1 pixel high instead of being
		// hidden.
		if (!PIO.isShowOptionsInCustomize()) {
			View tabBarView = findViewById(R.id.tab_bar);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tabBarView.getLayoutParams();
			params.height = 1;
			tabBarView.setLayoutParams(params);
		}

		try {
			Intent intent = getIntent();
			DebugLog.log("product string extra:" + intent.getStringExtra("product_variant"));
			CartItem item = intent.getParcelableExtra("cart_item");

			cartItemPosition = intent.getIntExtra("cart_item_position", -1);

			// Defaults: edit mode on, preview off, auto-arrange lock on.
			editMode = intent.getBooleanExtra("com.picture.app.edit", true);
			fromCart = intent.getBooleanExtra("com.picture.app.preview", false);
			isLocked = intent.getBooleanExtra("com.picture.app.edit.auto_arrange", true);

			findViewById(R.id.tab_bar).findViewById(R.id.textview_photos).setSelected(true);

			if (intent.getBooleanExtra("com.picture.app.created_from_preview", false)) {
				((TextView) findViewById(R.id.textview_order)).setText(R.string.save);
			}
			boolean frontSide = false;
			// "from" marks the pillow back-side instance that the front started; it picks side 1
			// of the cart item or the "customize_product_background" extra.
			boolean otherSide = getIntent().getBooleanExtra("from", false);

			this.fromSideEdit = otherSide;

			if (item != null) {
				String imageString;
				if (otherSide) {
					imageString = item.getCustomizeProductStringArray().get(1);

					frontSide = false;
				} else {
					imageString = item.getCustomizeProductStringArray().get(0);
					frontSide = true;
				}

				if (imageString != null) {
					customizeProduct = new CustomizeProduct(imageString);
				}

				productString = item.getProductString();
				productVariantString = item.getProductVariantString();
				selectedColor = item.getSelectedColor();
				selectedColorType = item.getSelectedColorType();
			} else {
				String customizeProductString;
				if (otherSide) {
					customizeProductString = intent.getStringExtra("customize_product_background");
				} else {
					customizeProductString = intent.getStringExtra("customize_product");
				}
				if (customizeProductString != null) {
					customizeProduct = new CustomizeProduct(customizeProductString);
				}
				productString = intent.getStringExtra("product");
				productVariantString = intent.getStringExtra("product_variant");
				selectedColor = intent.getIntExtra("selected_color", -2);
				selectedColorType = intent.getIntExtra("selected_color_type", -1);
				frontSide = true;
			}

			if (productString != null) {
				product = new Product(new JSONObject(productString));
			}

			if (productVariantString != null) {
				productVariant = new ProductVariant(new JSONObject(productVariantString));
			}

			if (customizeProduct != null) {
				customizeView = (CustomizeProductView) findViewById(R.id.customize_product_view);
				customizeView.setupWithCartItem(canvasLayout, customizeProduct, overlayLayout, item, !fromCart, selectedColor, selectedColorType, frontSide, backSaveLayout);
				// The fade-in plays only for a fresh edit, that is, neither from the cart nor from
				// an existing cart item.
				if (!fromCart && item == null) {
					customizeView.fadeIn();
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		updateModeViews();
		if (!fromCart) {
			// While auto-arrange is pending, the arrangement is triggered once every photo, picked
			// or passed by the host, has downloaded. For a single slot this happens at once;
			// otherwise it happens only if the loading dialog is still waiting.
			if (isLocked) {
				// With a single slot, the progress dialog is shown right away, and the listener
				// arranges once every photo has loaded.
				downloadedImages = 0;
				if (customizeProduct.getSubimages().size() == 1) {
					showProgressDialog();
				}
				setProductsListener(new SuperActivityCustomizeProduct.ProductsListener() {
					@Override
					public void onComplete() {
						downloadedImages++;
						Log.i("Sample-Dev", "***************downloadedImages:" + downloadedImages + "   selectedphotos:" + selectedPhotos.size());

						if (downloadedImages == selectedPhotos.size() + preselectedPhotos.size()) {
							if (customizeProduct.getSubimages().size() == 1) {
								onClickRandomAutoArrange(null);
							} else if (loadingDialog != null && loadingDialog.isShowing()) {
								onClickRandomAutoArrange(null);
							}
						}
					}
				});
			}
			// Load order follows PIO: passed-in photos first, or the user's picks first.
			if (PIO.isPassedImageFirstInPhotoSources()) {
				loadPhotos(preselectedPhotos);
				loadPhotos(selectedPhotos);
			} else {
				loadPhotos(selectedPhotos);
				loadPhotos(preselectedPhotos);
			}
			// A locked multi-slot layout either auto-arranges (which shows the progress dialog
			// until downloads finish) or shows the prompt for choosing random or manual
			// arrangement.
			if (customizeProduct.getSubimages().size() != 1 && isLocked) {
				if (PIO.isAutoArrange()) {
					onClickRandomAutoArrange(null);
				} else {
					findViewById(R.id.layout_auto_arrange).setVisibility(View.VISIBLE);
				}
			}
		} else {
			findViewById(R.id.layout_tooltip).setVisibility(View.GONE);
		}
		// The failure callback may arrive off the UI thread, so the help panel is updated through
		// runOnUiThread. downloadFailed makes the next OK close the screen.
		customizeView.setDownloadFailInterface(new CustomizeProductView.DownloadFailListener() {

			@Override
			public void onDownloadFail() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						TextView helpTextView = (TextView) findViewById(R.id.item_help).findViewById(R.id.textview_help);
						helpTextView.setText(R.string.problem_downloading_product_details);
						findViewById(R.id.item_help).setVisibility(View.VISIBLE);
						downloadFailed = true;
					}
				});

			}
		});

	}

	/**
	 * Recycles the rendered bitmap and releases the view, then clears BitmapLoader's cache and
	 * stops its tasks before the superclass teardown.
	 */
	@Override
	protected void onDestroy() {
		Log.i("-----onDestroy--------", "-------------  Bitmap recycle -------------");
		if (customizeView != null && customizeView.getProductBitmap() != null) {

			Log.i("-----onDestroy--------", "-------------  Bitmap recycle -------------");
			customizeView.getProductBitmap().recycle();
			customizeView.release();
		}
		customizeView = null;
		BitmapLoader.clearCache();
		BitmapLoader.stopTasks();
		super.onDestroy();
	}

	/**
	 * Plays the bundled help video via an android.resource URI, using request code 56797;
	 * onActivityResult clears the auto-play flag when it returns OK.
	 */
	public void startHelpVideo(View view) {
		Intent intent = new Intent(this, ActivityAnimatedHelp.class);
		intent.putExtra("video_to_play", "android.resource://" + getPackageName() + "/" + R.raw.customize_help_video);
		startActivityForResult(intent, 56797);
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}

}
