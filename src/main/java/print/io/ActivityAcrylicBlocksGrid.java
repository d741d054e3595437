/*
 * Shows acrylic block product variants as cards in two horizontal rows, split by the "Acrylic
 * Block Thickness" option into "3/4 inch" and "1 inch". Tapping a card opens
 * ActivityChooseGridLayout for that variant, and an OK result from it closes this screen with OK
 * too. onResume shows a progress dialog and runs putProductFromApp on a worker thread. A true
 * result posts message 5, which makes messageHandler run updateCountryInfo on the handler's
 * thread. updateCountryInfo reads the intent extras and posts a second message that builds the
 * rows or shows the try-again dialog.
 */
package print.io;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import print.io.beans.Country;
import print.io.beans.Currency;
import print.io.beans.Product;
import print.io.beans.productvariants.Option;
import print.io.beans.productvariants.ProductVariant;

import unnamed.ImageLoader;
import unnamed.LoadingDialog;

public class ActivityAcrylicBlocksGrid extends ActivitySideMenu {
	/**
	 * Parsed from the "product" extra in updateCountryInfo, then swapped for the allProducts entry
	 * with the same id when one exists.
	 */
	private Product product = null;
	/**
	 * Set from the tapped card's tag by either row listener just before openChooseGridLayout reads
	 * it.
	 */
	private ProductVariant selectedProductVariant;

	// initialized via intent
	private ArrayList<ProductVariant> threeQuarterInchVariants;
	/**
	 * Both lists are rebuilt in updateCountryInfo, and a variant whose thickness is neither value
	 * is in neither list.
	 */
	private ArrayList<ProductVariant> oneInchVariants;

	/**
	 * The first row holds the 3/4 inch cards and the second the 1 inch cards; both are cleared
	 * before refilling so repeated loads don't stack cards.
	 */
	private LinearLayout firstScrollLayout;
	private LinearLayout secondScrollLayout;

	private View tryAgainDialog;
	private LoadingDialog progressDialog;

	private ImageLoader imageLoader;

	/**
	 * Highlights the tapped card and opens the chooser with the ProductVariant stored in the
	 * card's tag when the card was built.
	 */
	private OnClickListener firstRowClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			v.setBackgroundResource(R.drawable.bg_blue_phone_type);

			selectedProductVariant = (ProductVariant)v.getTag();

			Log.i("ActivityThrowPillowGrid", "selectedProductVariant:"+selectedProductVariant.toString());
			openChooseGridLayout();
		}
	};

	/**
	 * Same steps as the first-row listener, attached to the 1 inch cards.
	 */
	private OnClickListener secondRowClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			v.setBackgroundResource(R.drawable.bg_blue_phone_type);

			selectedProductVariant = (ProductVariant)v.getTag();

			Log.i("ActivityThrowPillowGrid", "selectedProductVariant:"+selectedProductVariant.toString());
			openChooseGridLayout();
		}
	};

	/**
	 * Case-insensitive linear scan that returns the first option named "Block Size", or null; on
	 * null, messageHandler skips the variant, so it gets no card.
	 */
	public Option findBlockSizeOption(ProductVariant variant) {
		for (Option option : variant.getOptions()) {
			if (option.getName().equalsIgnoreCase("Block Size")) {
				return option;
			}
		}

		return null;
	}

	/**
	 * Opens the grid layout chooser for the selected product variant.
	 */
	public void openChooseGridLayout() {
		// Product and variant travel as their toString forms; request code 48059 is the one
		// onActivityResult checks.
		Intent intent = new Intent(this, ActivityChooseGridLayout.class);
		intent.putExtra("product", product.toString());
		intent.putExtra("product_variant", selectedProductVariant.toString());
		intent.putExtra("selected_canvas_price",
				selectedProductVariant.getPriceInfo().getPrice());
		// currency was loaded by updateCountryInfo, which has always run before any card exists to
		// be tapped.
		intent.putExtra("selected_canvas_price_currency_code",
				currency.getCode());
		startActivityForResult(intent, 48059);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}

	/**
	 * Messages with what 5 come from the background load; updateCountryInfo's own message keeps
	 * what 0 and carries arg1 1 (build rows) or 2 (failure). While the activity is not visible the
	 * message is dropped before the dialog is dismissed.
	 */
	private Handler messageHandler = new Handler() {
		public void handleMessage(Message msg) {

			if (visible == false)
				return;

			progressDialog.dismiss();

			if (msg.what == 5) {
				updateCountryInfo();
			}

			else {
				switch (msg.arg1) {
				case 1:
					LayoutInflater inflater = getLayoutInflater();

					firstScrollLayout.removeAllViews();
					secondScrollLayout.removeAllViews();

					// Each 3/4 inch variant with a Block Size option becomes one card with margins
					// of 10 left/right and 5 top/bottom, its option image, label, formatted price
					// and variant tag.
					for (int i = 0; i < threeQuarterInchVariants.size(); i ++) {

						Option option = findBlockSizeOption(threeQuarterInchVariants.get(i));

						if (option == null)
							continue;

						View convertView = inflater.inflate(R.layout.grid_item_throw_pillow, null);

						LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
								ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
						lp.leftMargin = 10;
						lp.rightMargin = 10;
						lp.topMargin = 5;
						lp.bottomMargin = 5;
						convertView.setLayoutParams(lp);

						ImageView canvasImageView = (ImageView)convertView.findViewById(R.id.imageview_pillow);
						TextView gridLayoutNameTextView = (TextView)convertView.findViewById(R.id.textview_pillow_size);
						TextView gridLayoutPriceTextView = (TextView)convertView.findViewById(R.id.textview_pillow_price);

						// downloads & sets actual canvas image
						canvasImageView
						.setTag(convertView
								.findViewById(R.id.progress));
						imageLoader.displayImage(
								option.getImageUrl(), canvasImageView,
								R.drawable.placeholder_flag_new, 400);


						// US, or an empty cm value, shows the plain option value; any other
						// country shows the cm value, so code "CA" with cm value "10 cm" shows "10
						// cm".
						if (country.getCode().equalsIgnoreCase("us") || option.getCmValue().equals("")) {
							gridLayoutNameTextView.setText(option.getValue());
						}
						else {
							gridLayoutNameTextView.setText(option.getCmValue());
						}

						gridLayoutPriceTextView
						.setText(threeQuarterInchVariants.get(i).getPriceInfo()
								.getFormattedPrice());

						// The tag lets the click listener recover the variant without an index.
						convertView.setTag(threeQuarterInchVariants.get(i));
						convertView.setOnClickListener(firstRowClickListener);

						firstScrollLayout.addView(convertView);
					}

					// Mirrors the loop above for the 1 inch variants, feeding the second row and
					// its listener.
					for (int i = 0; i < oneInchVariants.size(); i ++) {

						Option option = findBlockSizeOption(oneInchVariants.get(i));

						if (option == null)
							continue;

						View convertView = inflater.inflate(R.layout.grid_item_throw_pillow, null);

						LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
								ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
						lp.leftMargin = 10;
						lp.rightMargin = 10;
						lp.topMargin = 5;
						lp.bottomMargin = 5;
						convertView.setLayoutParams(lp);

						ImageView canvasImageView = (ImageView)convertView.findViewById(R.id.imageview_pillow);
						TextView gridLayoutNameTextView = (TextView)convertView.findViewById(R.id.textview_pillow_size);
						TextView gridLayoutPriceTextView = (TextView)convertView.findViewById(R.id.textview_pillow_price);

						// downloads & sets actual canvas image
						canvasImageView
						.setTag(convertView
								.findViewById(R.id.progress));
						imageLoader.displayImage(
								option.getImageUrl(), canvasImageView,
								R.drawable.placeholder_flag_new, 400);

						if (country.getCode().equalsIgnoreCase("us") || option.getCmValue().equals("")) {
							gridLayoutNameTextView.setText(option.getValue());
						}
						else {
							gridLayoutNameTextView.setText(option.getCmValue());
						}

						gridLayoutPriceTextView
						.setText(oneInchVariants.get(i).getPriceInfo()
								.getFormattedPrice());

						convertView.setTag(oneInchVariants.get(i));
						convertView.setOnClickListener(secondRowClickListener);

						secondScrollLayout.addView(convertView);
					}

					break;
				case 2:
					// Reached when the variant string list extra is absent.
					tryAgainDialog.setVisibility(View.VISIBLE);
					break;
				}
			}
		}
	};

	/**
	 * Runs on the handler's thread after a successful product put; it resets the header views,
	 * reloads currency and country from preferences (default ""), then parses the intent extras.
	 */
	protected void updateCountryInfo() {

		View textviewPrice = findViewById(R.id.textview_price);
		textviewPrice.setVisibility(View.INVISIBLE);
		findViewById(R.id.overlay_buttons_id).setVisibility(View.GONE);

		if (PIO.isShowHelp()) {
			findViewById(R.id.imageview_info).setVisibility(View.VISIBLE);
		}
		currency = Currency.fromJsonString(getAppPreferences().getString(
				"currency", ""));
		country = Country.fromJsonString(getAppPreferences().getString(
				"country", ""));

		String productString = getIntent().getStringExtra("product");

		// Outside the US the two thickness captions switch to their non-USA strings.
		if (!country.getCode().equalsIgnoreCase("us")) {
			((TextView)findViewById(R.id.textview_zipper)).setText(R.string.thick_blocks_3_4_not_usa);
			((TextView)findViewById(R.id.textview_zipper1)).setText(R.string.thick_blocks_1_not_usa);
		}

		// On a JSONException the product stays at its previous value, which is null on the first
		// load.
		try {
			product = new Product(new JSONObject(productString));
			if (allProducts != null) {
				for (int i = 0; i < allProducts.size(); i++) {
					if (allProducts.get(i).getId() == product.getId()) {
						product = allProducts.get(i);
						break;
					}
				}
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		// what stays 0, so messageHandler takes the arg1 branch.
		Message msg = new Message();
		// 1 = success, 2 = fail

		final ArrayList<String> variantStringArray = getIntent().getStringArrayListExtra("product_variants_string_array");

		if (variantStringArray != null) {
			oneInchVariants = new ArrayList<ProductVariant>();
			threeQuarterInchVariants = new ArrayList<ProductVariant>();

			// Only the first option named "Acrylic Block Thickness" decides the list; the break
			// skips later options, and an entry that fails to parse is skipped.
			for (String str : variantStringArray) {
				try {
					ProductVariant variant = new ProductVariant(new JSONObject(str));

					for (Option option : variant.getOptions()) {
						if (option.getName().equalsIgnoreCase("Acrylic Block Thickness")) {
							if (option.getValue().equalsIgnoreCase("3/4 inch")) {
								threeQuarterInchVariants.add(variant);
							}
							else if (option.getValue().equalsIgnoreCase("1 inch")) {
								oneInchVariants.add(variant);
							}
							break;
						}
					}

				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}

			// Set even when every entry was skipped, which leaves both rows empty.
			msg.arg1 = 1;

		}
		else {
			msg.arg1 = 2;
		}

		// Queued rather than handled inline, so rows are built after this method returns.
		messageHandler.sendMessage(msg);
	}

	@Override
	public void onBackPressed() {
		
		// Back first closes the coming-soon overlay; only when it is not visible does the activity
		// go back with the reverse slide.
		if (findViewById(R.id.item_coming_soon).getVisibility() == View.VISIBLE) {
			findViewById(R.id.item_coming_soon).setVisibility(View.GONE);
		}

		else {
			super.onBackPressed();

			overridePendingTransition(R.anim.slide_in_left,
					R.anim.slide_out_right);
		}
	}

	public void onClickBack(View v) {
		onBackPressed();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Frees the loader created in onCreate.
		imageLoader.release();
	}

	public void onClickFeatureProducts(View v) {
		startActivity(new Intent(this, ActivityFeaturedProducts.class));
	}

	@Override
	public void onClickHelp(View v) {
		
		TextView textViewHelp = (TextView)findViewById(R.id.item_help).findViewById(R.id.textview_help);
		TextView textviewHelpBold = (TextView)findViewById(R.id.item_help).findViewById(R.id.textview_help_bold);

		// The bold title is set only when the help text view is found inside item_help.
		if (textViewHelp != null) {
			textViewHelp.setText(getString(R.string.pop_up_acrylic_block_1));
			textviewHelpBold.setText(getString(R.string.acrylic_block_title));
		}

		findViewById(R.id.item_help).setVisibility(View.VISIBLE);
	}

	@Override
	public void onClickOk(View v) {
		// Hides the try-again dialog before the base class handles the click.
		if (tryAgainDialog.isShown())
			tryAgainDialog.setVisibility(View.GONE);

		super.onClickOk(v);
	}

	@Override
	public void onClickShoppingCart(View v) {
		startActivity(new Intent(this, ActivityShoppingCart.class));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_acrylic_blocks_scroll_views);
		tryAgainDialog = findViewById(R.id.dialog_please_try_again);
		progressDialog = new LoadingDialog(this);

		firstScrollLayout = (LinearLayout)findViewById(R.id.linear_layout_first_scroll);
		secondScrollLayout = (LinearLayout)findViewById(R.id.linear_layout_second_scroll);	
		findViewById(R.id.layout_help).setVisibility(View.GONE);

		// Created once per activity and released in onDestroy.
		imageLoader = new ImageLoader(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The dialog is dismissed by messageHandler; when the product put reports false, no
		// message 5 is posted.
		progressDialog.show();
		new Thread(new Runnable() {

			@Override
			public void run() {

				putProductFromApp(getIntent(), new ActivitySideMenu.ResultListener() {
					@Override
					public void onResult(boolean productPut) {
						if (productPut) {
							messageHandler.sendEmptyMessage(5);
						}
					}
				});

			}
		}).start();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// came from ActivityChooseGridLayout
		if (requestCode == 48059) {

			// An OK result from the chooser is passed back to this activity's caller and this
			// screen finishes; other results keep it open.
			if (resultCode == Activity.RESULT_OK) {
				setResult(Activity.RESULT_OK);
				finish();
			}
		}

		else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
}
