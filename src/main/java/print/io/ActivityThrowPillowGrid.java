/*
 * Shows a throw-pillow size picker with a zipper section and a sewn section, each laid out as a
 * two-column grid, and passes the tapped variant on to the grid-layout chooser. Each onResume
 * shows a loading dialog and starts a background thread that calls putProductFromApp. That call's
 * listener posts to the handler, which calls loadVariants on the main thread when the load
 * succeeds. loadVariants parses the product and variant strings from the launching intent, sorts
 * the variants by pillow type and posts a second message whose arg1 tells the handler to build the
 * grid or show the try-again dialog. A RESULT_OK from the chooser closes this screen with the same
 * result.
 */
package print.io;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import print.io.beans.Country;
import print.io.beans.Currency;
import print.io.beans.Product;
import print.io.beans.productvariants.Option;
import print.io.beans.productvariants.ProductVariant;
import print.io.view.TextViewFontLight;

import unnamed.ImageLoader;
import unnamed.LoadingDialog;

public class ActivityThrowPillowGrid extends ActivitySideMenu {
	/**
	 * Both lists are null until loadVariants fills them from the intent, and handler case 1 reads
	 * them, so case 1 only runs after that method has posted it.
	 */
	private ArrayList<ProductVariant> sewnVariants, zipperVariants;
	private LoadingDialog progressDialog;
	private View tryAgainDialog;
	private ImageLoader imageLoader;
	private LinearLayout scrollLayout;
	private Product product = null;
	/**
	 * Set by either click listener from the tapped cell's tag, then read by openChooseGridLayout.
	 */
	private ProductVariant selectedVariant;
	/**
	 * The tag was set to the cell's variant when the grid was built. The cell is highlighted
	 * before the chooser opens.
	 */
	final private OnClickListener zipperClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			selectedVariant = (ProductVariant) v.getTag();
			v.setBackgroundResource(R.drawable.bg_blue_phone_type);
			Log.i("ActivityThrowPillowGrid", "selectedProductVariant:" + selectedVariant.toString());
			openChooseGridLayout();
		}
	};
	private OnClickListener sewnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			selectedVariant = (ProductVariant) v.getTag();
			v.setBackgroundResource(R.drawable.bg_blue_phone_type);
			Log.i("ActivityThrowPillowGrid", "selectedProductVariant:" + selectedVariant.toString());
			openChooseGridLayout();
		}
	};
	/**
	 * Field initialisers run while the activity is constructed on the main thread, so this
	 * no-argument Handler posts to that thread's looper; the background thread in onResume uses it
	 * to reach the UI.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// While the activity is not visible the message is dropped, and the progress dialog is
			// left showing.
			if (ActivityThrowPillowGrid.this.visible) {
				progressDialog.dismiss();
				// Message 5 means the product loaded; loadVariants then posts a new message (what
				// 0) through this same handler, so the grid is built on a later pass.
				if (msg.what == 5) {
					loadVariants();
					return;
				}
				// Arg1 1 means the variant list was present and the grid can be built; 2 means it
				// was absent or the product failed to load, and the try-again dialog is shown.
				switch (msg.arg1) {
				case 1:
					// onResume reruns the whole load on every resume, so earlier rows are cleared
					// before rebuilding.
					scrollLayout.removeAllViews();
					LayoutInflater inflater = getLayoutInflater();
					TextViewFontLight myText = new TextViewFontLight(ActivityThrowPillowGrid.this);
					LayoutParams myTextParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
					myTextParams.bottomMargin = 3;
					myTextParams.topMargin = 2;
					myText.setLayoutParams(myTextParams);
					myText.setGravity(Gravity.CENTER);
					myText.setPadding(7, 1, 7, 7);
					myText.setText(R.string.step_1_throw_pillow);
					myText.setTextColor(0xFF333333);
					myText.setTextSize(18);
					scrollLayout.addView(myText);
					
					View separator = new View(ActivityThrowPillowGrid.this);
					myTextParams = new LayoutParams(LayoutParams.MATCH_PARENT, 1);
					myTextParams.topMargin = 2;
					separator.setLayoutParams(myTextParams);
					separator.setBackgroundColor(getResources().getColor(R.color.step_separator));
					scrollLayout.addView(separator);


					// add title textview
					myText = new TextViewFontLight(ActivityThrowPillowGrid.this);
					myTextParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					myTextParams.bottomMargin = 10;
					myTextParams.gravity = Gravity.CENTER_HORIZONTAL;
					myText.setLayoutParams(myTextParams);
					myText.setGravity(Gravity.CENTER);
					myText.setPadding(40, 7, 40, 7);
					myText.setText(R.string.with_zipper);
					myText.setTextColor(Color.WHITE);
					myText.setTextSize(16);
					myText.setBackgroundColor(getResources().getColor(R.color.green));
					scrollLayout.addView(myText);
					LinearLayout layout = null;
					// Cells are paired into rows: with 3 variants, i=0 creates row A, i=1 fills A
					// and attaches it, i=2 creates row B and, being the last index, attaches B
					// holding one half-width cell. An empty list adds only the title.
					for (int i = 0; i < zipperVariants.size(); i++) {
						if (i % 2 == 0) {
							layout = createRowLayout();
						}
						View column = inflater.inflate(R.layout.grid_item_throw_pillow, null);
						ImageView imageView;
						TextView pillowSizeTextview;
						TextView pillowPriceTv;
						imageView = (ImageView) column.findViewById(R.id.imageview_pillow);
						pillowSizeTextview = (TextView) column.findViewById(R.id.textview_pillow_size);
						pillowPriceTv = (TextView) column.findViewById(R.id.textview_pillow_price);
						imageView.setTag(column.findViewById(R.id.progress));
						Option pillowSizeOption = findPillowSizeOption(zipperVariants.get(i));
						if (pillowSizeOption != null) {
							imageLoader.displayImage(pillowSizeOption.getImageUrl(), imageView, R.drawable.icon_iphone, 400);
							// US users see the plain value; elsewhere the cm value is shown unless
							// it is empty, in which case the plain value is used instead. The
							// country code is compared without regard to case.
							if (country.getCode().equalsIgnoreCase("us") || pillowSizeOption.getCmValue().equals("")) {
								pillowSizeTextview.setText(pillowSizeOption.getValue());
							} else {
								pillowSizeTextview.setText(pillowSizeOption.getCmValue());
							}
						}
						pillowPriceTv.setText(zipperVariants.get(i).getPriceInfo().getFormattedPrice());
						// Zero width with weight 1 in a row whose weight sum is 2 gives each cell
						// half the row, even when the row has a single cell.
						LayoutParams params = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f);
						column.setLayoutParams(params);
						column.setTag(zipperVariants.get(i));
						column.setOnClickListener(zipperClickListener);
						layout.addView(column);
						if (i % 2 == 1 || (i % 2 == 0 && i == zipperVariants.size() - 1)) {
							scrollLayout.addView(layout);
						}
					}
					separator = new View(ActivityThrowPillowGrid.this);
					myTextParams = new LayoutParams(LayoutParams.MATCH_PARENT, 1);
					myTextParams.topMargin = 10;
					separator.setLayoutParams(myTextParams);
					separator.setBackgroundColor(getResources().getColor(R.color.step_separator));
					scrollLayout.addView(separator);

					// add title textview
					myText = new TextViewFontLight(ActivityThrowPillowGrid.this);
					myTextParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					myTextParams.bottomMargin = 10;
					myTextParams.gravity = Gravity.CENTER_HORIZONTAL;
					myText.setLayoutParams(myTextParams);
					myText.setGravity(Gravity.CENTER);
					myText.setPadding(40, 7, 40, 7);
					myText.setText(R.string.without_zipper);
					myText.setTextColor(Color.WHITE);
					myText.setTextSize(16);
					myText.setBackgroundColor(getResources().getColor(R.color.green));
					scrollLayout.addView(myText);
					
					// add sewn
					layout = null;
					// Same two-per-row pairing as the zipper loop, using the sewn list and its
					// listener.
					for (int i = 0; i < sewnVariants.size(); i++) {
						if (i % 2 == 0) {
							layout = createRowLayout();
						}
						View column = inflater.inflate(R.layout.grid_item_throw_pillow, null);
						ImageView imageView;
						TextView pillowSizeTextview;
						TextView pillowPriceTv;
						imageView = (ImageView) column.findViewById(R.id.imageview_pillow);
						pillowSizeTextview = (TextView) column.findViewById(R.id.textview_pillow_size);
						pillowPriceTv = (TextView) column.findViewById(R.id.textview_pillow_price);
						imageView.setTag(column.findViewById(R.id.progress));
						Option pillowSizeOption = findPillowSizeOption(sewnVariants.get(i));
						if (pillowSizeOption != null) {
							imageLoader.displayImage(pillowSizeOption.getImageUrl(), imageView, R.drawable.icon_iphone, 400);
							if (country.getCode().equalsIgnoreCase("us") || pillowSizeOption.getCmValue().equals("")) {
								pillowSizeTextview.setText(pillowSizeOption.getValue());
							} else {
								pillowSizeTextview.setText(pillowSizeOption.getCmValue());
							}
						}
						pillowPriceTv.setText(sewnVariants.get(i).getPriceInfo().getFormattedPrice());
						LayoutParams params = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f);
						column.setLayoutParams(params);
						column.setTag(sewnVariants.get(i));
						column.setOnClickListener(sewnClickListener);
						layout.addView(column);
						if (i % 2 == 1 || (i % 2 == 0 && i == sewnVariants.size() - 1)) {
							scrollLayout.addView(layout);
						}
					}
					break;
				case 2:
					tryAgainDialog.setVisibility(View.VISIBLE);
					break;

				default:
					break;
				}
			}
		}
	};

	/**
	 * Builds one horizontal row for two grid cells; the weight sum of 2 keeps a lone last cell at
	 * half width.
	 */
	private LinearLayout createRowLayout() {
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		layout.setWeightSum(2);
		return layout;
	}
	
	/**
	 * Returns the first option whose name matches "Pillow Size" in any case, or null; callers then
	 * leave that cell's image and size label unset.
	 */
	public Option findPillowSizeOption(ProductVariant variant) {
		for (Option opt : variant.getOptions()) {
			if (opt.getName().equalsIgnoreCase("Pillow Size")) {
				return opt;
			}
		}
		return null;
	}
	/**
	 * Requires product and selectedVariant to be set. Both travel as their toString text, and
	 * request code 48059 is what onActivityResult matches.
	 */
	public void openChooseGridLayout() {
		Intent intent = new Intent(this, ActivityChooseGridLayoutTwoScollViews.class);
		intent.putExtra("product", product.toString());
		intent.putExtra("product_variant", selectedVariant.toString());
		intent.putExtra("selected_canvas_price", selectedVariant.getPriceInfo().getPrice());
		intent.putExtra("selected_canvas_price_currency_code", currency.getCode());
		startActivityForResult(intent, 48059);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}
	/**
	 * Runs on the main thread from the handler and ends by posting the message that builds or
	 * fails the grid.
	 */
	protected void loadVariants() {
		findViewById(R.id.textview_price).setVisibility(View.INVISIBLE);
		findViewById(R.id.overlay_buttons_id).setVisibility(View.GONE);
		findViewById(R.id.imageview_info).setVisibility(View.VISIBLE);
		
		currency = Currency.fromJsonString(getAppPreferences().getString("currency", ""));
		country = Country.fromJsonString(getAppPreferences().getString("country", ""));
		String productJson = getIntent().getStringExtra("product");
		try {
			product = new Product(new JSONObject(productJson));
			// The parsed product is replaced by the entry in allProducts with the same id, when
			// one exists, so later steps use that instance.
			if (allProducts != null) {
				for (int i = 0; i < allProducts.size(); i++) {
					if (allProducts.get(i).getId() == product.getId()) {
						product = allProducts.get(i);
						break;
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Message msg = new Message();
		
		// A missing list yields arg1 2 (try again); an empty list yields arg1 1 and a grid with
		// titles but no cells.
		ArrayList<String> variantsString = getIntent().getStringArrayListExtra("product_variants_string_array");
		ProductVariant variant;
		if (variantsString != null) {
			sewnVariants = new ArrayList<ProductVariant>();
			zipperVariants = new ArrayList<ProductVariant>();
			for (String variantString : variantsString) {
				try {
					variant = new ProductVariant(new JSONObject(variantString));
					// Only the first "Pillow Type" option is checked. A variant whose type is
					// neither Zipper nor Sewn, or that has no such option, joins neither list, and
					// one that fails to parse is skipped.
					for (Option option : variant.getOptions()) {
						if (option.getName().equalsIgnoreCase("Pillow Type")) {
							if (option.getValue().equalsIgnoreCase("Zipper")) {
								zipperVariants.add(variant);
							} else if (option.getValue().equalsIgnoreCase("Sewn")) {
								sewnVariants.add(variant);
							} 
							break;
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			msg.arg1 = 1;
		} else {
			msg.arg1 = 2;
		}
		// Sent from the main thread, so the message is queued and handled after this method
		// returns.
		handler.sendMessage(msg);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A RESULT_OK from the chooser is passed up and this screen finishes; any other result
		// keeps it open. Other request codes go to the superclass.
		if (requestCode == 48059) {
			if (resultCode == RESULT_OK) {
				setResult(RESULT_OK);
				finish();
			} 
		} else
			super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// Back first closes the coming-soon overlay if it is showing; only otherwise does it leave
		// the screen.
		if (findViewById(R.id.item_coming_soon).getVisibility() == View.VISIBLE)
			findViewById(R.id.item_coming_soon).setVisibility(View.GONE);
		else {
			super.onBackPressed();
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
		}
	}

	public void onClickBack(View view) {
		onBackPressed();
	}

	public void onClickFeatureProducts(View view) {
		startActivity(new Intent(this, ActivityFeaturedProducts.class));
	}

	@Override
	public void onClickHelp(View view) {
		TextView textView = (TextView) findViewById(R.id.item_help).findViewById(R.id.textview_help);
		TextView textViewBold = (TextView) findViewById(R.id.item_help).findViewById(R.id.textview_help_bold);
		// The canvas help text is the default and is replaced for the throw-pillows product id.
		if (textView != null) {
			textView.setText(getString(R.string.help_text_canvas_choose_options_2));
			textViewBold.setText(getString(R.string.canvas_title));
			if (product.getId() == PublicConstants.ProductIds.THROW_PILLOWS) {
				textView.setText(getString(R.string.help_product_throw_pillow_1_2));
				textViewBold.setText(getString(R.string.throw_pillow_title));
			}
		}
		findViewById(R.id.item_help).setVisibility(View.VISIBLE);
	}

	@Override
	public void onClickOk(View view) {
		// The try-again dialog is hidden before the superclass handles the click.
		if (tryAgainDialog.isShown())
			tryAgainDialog.setVisibility(View.GONE);
		super.onClickOk(view);
	}

	@Override
	public void onClickShoppingCart(View view) {
		startActivity(new Intent(this, ActivityShoppingCart.class));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_throw_pillow_grid);
		tryAgainDialog = findViewById(R.id.dialog_please_try_again);
		// The views and loader cached here are read later by the handler and listeners.
		progressDialog = new LoadingDialog(this);
		scrollLayout = (LinearLayout) findViewById(R.id.linearLayoutMainScroll);
		imageLoader = new ImageLoader(this);
		findViewById(R.id.layout_help).setVisibility(View.GONE);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The image loader is released after the superclass teardown.
		imageLoader.release();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The dialog is dismissed by the handler when the load reports its result.
		progressDialog.show();
		// Loading the product runs off the main thread. The result reaches the UI only through the
		// handler: message 5 on success, arg1 2 (try again) on failure.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The listener may run on the background thread, so it only posts messages and
				// never touches views.
				putProductFromApp(getIntent(), new ActivitySideMenu.ResultListener() {
					@Override
					public void onResult(boolean result) {
						if (result) {
							handler.sendEmptyMessage(5);
						} else {
							// obtainMessage(0, 2, 0) sets what to 0 and arg1 to 2, which the
							// handler's switch turns into the try-again dialog.
							handler.sendMessage(handler.obtainMessage(0, 2, 0));
						}
					}
				});
			}
		}).start();
	}

}
