/*
 * Shows the color or wrap variants that fit a shape and size picked on an earlier screen, loads
 * build info for the variant the user picks, and opens the image upload screen with the resulting
 * layout. onCreate reads the product, shape and size from intent extras and sets the step labels
 * and the grid's click handler. Each onResume starts a thread that parses the variant list and
 * works out the price, then posts to the handler, which fills the variant row. A variant tap loads
 * its build info on another thread, the handler fills the option grid, and a grid tap starts
 * ActivityImageUpload for result. A RESULT_OK from that screen closes this one with RESULT_OK too.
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
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.FrameLayout.LayoutParams;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ch.boye.httpclientandroidlib.client.ClientProtocolException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import print.io.beans.ConvertedCurrency;
import print.io.beans.Country;
import print.io.beans.Currency;
import print.io.beans.CustomizeProduct;
import print.io.beans.CustomizeProductOverlay;
import print.io.beans.CustomizeProductSubimage;
import print.io.beans.Product;
import print.io.beans.productvariants.Option;
import print.io.beans.productvariants.ProductBuildInfo;
import print.io.beans.productvariants.ProductBuildInfo.ProductBuildInfoType;
import print.io.beans.productvariants.ProductBuildInfoResponse;
import print.io.beans.productvariants.ProductVariant;
import print.io.network.RestClient;

import unnamed.ImageLoader;
import unnamed.LoadingDialog;
import unnamed.ProductBuildOptionAdapter;

public class ActivityCanvasWrapsNext extends ActivitySideMenu{

	/**
	 * Parsed from the "product" extra in onCreate, then parsed again on each resume's thread and
	 * replaced by the entry in allProducts with the same id when there is one.
	 */
	private Product		product	= null;
	
	/**
	 * Shape and size arrive as JSON options from the previous screen, and a variant is listed only
	 * if it carries both, matched by name and value ignoring case.
	 */
	private Option shapeOption;
	private Option sizeOption;
	/**
	 * Written by the onResume thread and read by the handler once that thread's message arrives.
	 */
	private ArrayList<ProductVariant> productVariants = null;
	
	/**
	 * Written by the variant-click thread before it posts code 3, then read by the handler and by
	 * the grid click.
	 */
	private ProductBuildInfoResponse buildInfoResponse;
	/**
	 * Null until the first variant tap. Once set, later resumes don't preselect again.
	 */
	private ProductVariant selectedVariant;
	
	private ImageLoader imageLoader;
	private ProductBuildOptionAdapter optionAdapter;
	private LoadingDialog progressDialog;
	/**
	 * The variant row currently drawn as selected, so the next tap can clear its background.
	 */
	private View selectedView;
	private TextView stepOneText, stepTwoText;
	/**
	 * Two-decimal price string built on the onResume thread and formatted for the currency by the
	 * handler.
	 */
	private String priceText;
	
	private GridView gridView;
	/**
	 * "Frame Color" for product 41, else "Wrap Type". This is the variant option whose image and
	 * value are shown for each row.
	 */
	private String colorOptionName;
	private View pleaseTryAgainView;
	
	/**
	 * Runs on the main thread and applies the results of the background threads by msg.arg1: 1
	 * variants loaded, 2 no variant list in the intent or the price conversion failed, 3 build
	 * info loaded, 4 build info request failed. Messages arriving while the activity is not
	 * visible are dropped, and the loading dialog stays up.
	 */
	private Handler handler = new Handler() {
		@SuppressWarnings("ucd")
		public void handleMessage(Message msg) {
			if(visible) {
				progressDialog.dismiss();
				switch (msg.arg1) {
				case 1:
					setPriceText(currency.format(priceText));
					LinearLayout layoutPhoto = (LinearLayout) findViewById(R.id.linearlayout_photos);
					// Products 41 and 43 get a row that wraps its content and is centered
					// horizontally.
					if(product.getId() == 41 || product.getId() == 43) {
						LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
						layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
						layoutPhoto.setLayoutParams(layoutParams);
					}
					
					// Each resume rebuilds the row, so old items are removed first to avoid
					// duplicates.
					layoutPhoto.removeAllViews();
					View view = null;
					LayoutInflater inflater = LayoutInflater.from(ActivityCanvasWrapsNext.this);
					if(productVariants != null) {
						int productCount = 0;
						for (ProductVariant productVariant : productVariants) {
							boolean isSizeOptionAvailable = false;
							boolean isShapeOptionAvailable = false;
							Option colorOption = null;
							// The else-if chain puts each option into at most one role. Size is
							// checked first, then shape, then color name.
							for (Option option : productVariant.getOptions()) {
								if(option.getName().equalsIgnoreCase(sizeOption.getName()) && option.getValue().equalsIgnoreCase(sizeOption.getValue())) {
									isSizeOptionAvailable = true;
								} else if(option.getName().equalsIgnoreCase(shapeOption.getName()) && option.getValue().equalsIgnoreCase(shapeOption.getValue())) {
									isShapeOptionAvailable = true;
								} else if(option.getName().equalsIgnoreCase(colorOptionName)) {
									colorOption = option;
								}
							}
							// A variant is shown only if it has a color option and matches both
							// the chosen size and the chosen shape.
							if (colorOption != null && isSizeOptionAvailable && isShapeOptionAvailable) {
								View itemView = inflater.inflate(R.layout.item_canvas_wrape_color, null);
								ImageView imageViewProduct = (ImageView) itemView.findViewById(R.id.imageview_phone_case);
								imageLoader.displayImage(colorOption.getImageUrl(), imageViewProduct, R.drawable.icon_iphone, 400);
								((TextView) itemView.findViewById(R.id.textview_phone_type)).setText(colorOption.getValue());
								itemView.setTag(productVariant);
								itemView.setOnClickListener(onVariantClickListener);
								layoutPhoto.addView(itemView);

								// The view to auto-select is the first match for product 43, else the second
								if(product.getId() == 43) {
									if (productCount < 1) {
										productCount++;
										view = itemView;
									}
								} else if (productCount < 2) {
									productCount++;
									view = itemView;
								}
							}
						}
					}
					
					// In step-by-step mode nothing is preselected and the user has to tap a
					// variant. Only the first load preselects; on a later resume (e.g. back from
					// the upload screen) the earlier choice and its layouts stay.
					if (view != null && !PIO.isStepByStep() && selectedVariant == null) {
						view.performClick();
					}
					break;
				case 2:
					// Code 2 leaves the row empty and shows the retry view.
					pleaseTryAgainView.setVisibility(View.VISIBLE);
					break;
				case 3:
					// Code 3 shows step two and fills the grid with the build options of the
					// selected variant.
					findViewById(R.id.textview_step_2).setVisibility(View.VISIBLE);
					optionAdapter = new ProductBuildOptionAdapter(ActivityCanvasWrapsNext.this, buildInfoResponse.getOptions());
					gridView.setAdapter(optionAdapter);
					// With one option the grid click fires by itself. getView(0, null, null)
					// builds a fresh item view just to pass to the listener along with position 0.
					if (buildInfoResponse.getOptions().size() == 1) {
						gridView.performItemClick(gridView.getAdapter().getView(0, null, null), 0, gridView.getAdapter().getItemId(0));
					}
					break;
				case 4:
					pleaseTryAgainView.setVisibility(View.VISIBLE);
					break;

				default:
					break;
				}
			}
		}

	};

	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 48059 is the request code used when the upload screen is started. On RESULT_OK the
		// result is passed up and this screen closes. Any other result keeps it open.
		if (requestCode == 48059) {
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
		// Back first hides the coming-soon overlay if it is shown, and only a second press leaves
		// with the slide animation.
		if(findViewById(R.id.item_coming_soon).getVisibility() == View.VISIBLE) {
			findViewById(R.id.item_coming_soon).setVisibility(View.GONE);
		} else {
		    super.onBackPressed();
		    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
		}
	}
	
	public void onClickBack(View view) {
		onBackPressed();

	}
	
	
	
	public void onClickFeatureProducts(View view) {
		startActivity(new Intent(ActivityCanvasWrapsNext.this, ActivityFeaturedProducts.class));
	}

	
	@Override
	public void onClickHelp(View view) {
		// The help text defaults to the canvas strings. Product 41 switches to the framed print
		// strings, and 43 keeps the defaults.
		TextView textViewTitle = (TextView) findViewById(R.id.item_help).findViewById(R.id.textview_help);
		TextView textViewTitleBold = (TextView) findViewById(R.id.item_help).findViewById(R.id.textview_help_bold);
		if (textViewTitle != null) {
			textViewTitle.setText(getString(R.string.help_text_canvas_choose_options_2));
			textViewTitleBold.setText(getString(R.string.canvas_title));
			switch (product.getId()) {
			case 41:
				textViewTitle.setText(getString(R.string.help_product_frame_print_3_4));
				textViewTitleBold.setText(getString(R.string.framed_prints_title));
				break;
			case 43:
				break;

			default:
				break;
			}
		}
		
		findViewById(R.id.item_help).setVisibility(View.VISIBLE);
	}
	
	@Override
	public void onClickOk(View view) {
		// The retry view is hidden here before the base class handles the OK tap.
		if(pleaseTryAgainView.isShown()) {
			pleaseTryAgainView.setVisibility(View.GONE);
		}
		super.onClickOk(view);
	}
	
	@Override
	public void onClickShoppingCart(View view) {
		startActivity(new Intent(ActivityCanvasWrapsNext.this, ActivityShoppingCart.class));
	}

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_phone_case_grid);
		pleaseTryAgainView = findViewById(R.id.dialog_please_try_again);
		progressDialog = new LoadingDialog(this);
		// The dialog stays up until the handler gets its first message while the activity is
		// visible.
		progressDialog.show();
		
		priceView = (TextView) findViewById(R.id.textview_price);
		stepOneText = (TextView) findViewById(R.id.textview_step_1);
		stepTwoText = (TextView) findViewById(R.id.textview_step_2);
		findViewById(R.id.layout_help).setVisibility(View.GONE);

		String productString = getIntent().getStringExtra("product");
		try {
			product = new Product(new JSONObject(productString));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// Product 41 is treated as framed prints and any other id as a canvas wrap. This sets both
		// the step label and the color option name.
		if(product.getId() == 41) {
			stepOneText.setText(getResources().getString(R.string.step_3_framed_prints));
			colorOptionName = "Frame Color";
		} else {
			stepOneText.setText(getResources().getString(R.string.step_3_canvas_wraps));
			colorOptionName = "Wrap Type";
		}
		
		
		stepTwoText.setText(getResources().getString(R.string.step_4_canvas_wraps));
		imageLoader = new ImageLoader(this);
		gridView = (GridView) findViewById(R.id.gridview_phone_case);
		
		
		String canvasShapeString = getIntent().getStringExtra("selected_canvas_shape");
		try {
			shapeOption = new Option(new JSONObject(canvasShapeString));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		String canvasSizeString = getIntent().getStringExtra("selected_canvas_size");
		try {
			sizeOption = new Option(new JSONObject(canvasSizeString));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		Log.i("ActivityCanvasWrapsNext", "\n----------Selected shape: " + shapeOption.toString());
		Log.i("ActivityCanvasWrapsNext", "\n----------Selected size: " + sizeOption.toString());
		
		// Turns the tapped build option into a CustomizeProduct and opens the upload screen with
		// it.
		gridView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ProductBuildInfo productBuildImageInfo = null;
				ProductBuildInfo productBuildDesignInfo = null;
				// The design and image infos always come from the first option's first space,
				// whatever position was tapped. If a type appears more than once, the last one
				// wins.
				ArrayList<ProductBuildInfo> firstOptionBuildInfos = buildInfoResponse.getOptions().get(0).getProductBuildInfoSpaces().get(0).getProductBuildInfos();
				for (int i=0; i < firstOptionBuildInfos.size(); i++) {
					if (firstOptionBuildInfos.get(i).getType() == ProductBuildInfoType.DESIGN) {
						productBuildDesignInfo = firstOptionBuildInfos.get(i);
					} else if (firstOptionBuildInfos.get(i).getType() == ProductBuildInfoType.IMAGE) {
						productBuildImageInfo = firstOptionBuildInfos.get(i);
					}
				}

				// With no DESIGN info in the first option, a tap does nothing.
				if (productBuildDesignInfo != null) {
					CustomizeProduct customizeProduct = new CustomizeProduct("ID", productBuildDesignInfo.getWidth(), productBuildDesignInfo.getHeight(), productBuildDesignInfo.getBackgroundImageUrl(), productBuildImageInfo, productBuildDesignInfo);
					ArrayList<CustomizeProductSubimage> customizeProductSubimages = customizeProduct.getSubimages();
					// Every non-DESIGN info in the tapped option's first space becomes a subimage
					// rectangle given by its two corners.
					ArrayList<ProductBuildInfo> productBuildInfos = buildInfoResponse.getOptions().get(position).getProductBuildInfoSpaces().get(0).getProductBuildInfos();
					for (int i=0; i < productBuildInfos.size(); i++) {
						if (!productBuildInfos.get(i).getType().equals(ProductBuildInfoType.DESIGN)) {
							customizeProductSubimages.add(new CustomizeProductSubimage(productBuildInfos.get(i).getX1(), productBuildInfos.get(i).getY1(), productBuildInfos.get(i).getX2(), productBuildInfos.get(i).getY2()));
						}
					}
					customizeProduct.getOverlays().add(new CustomizeProductOverlay(productBuildDesignInfo.getOverlayImageUrl()));
					Intent intent = new Intent(ActivityCanvasWrapsNext.this, ActivityImageUpload.class);
					
					// -2 means no color. Product 43 maps its wrap value, "Black Wrap" to black and
					// "White Wrap" to white, and stops at the first option with the color name.
					// Product 41 is always white, and the type stays -1.
					int selectedColorType = -1;
					int selectedColor = -2;
					if(product.getId() == 43) {
						ArrayList<Option> options = selectedVariant.getOptions();
						for(int i=0; i<options.size(); i++) {
							if(options.get(i).getName().equalsIgnoreCase(colorOptionName)) {
								if(options.get(i).getValue().equalsIgnoreCase("Black Wrap")) {
									selectedColor = Color.BLACK;
								} else if(options.get(i).getValue().equalsIgnoreCase("White Wrap")) {
									selectedColor = Color.WHITE;
								}
								break;
							}
						}
					} else if (product.getId() == 41) {
						selectedColor = Color.WHITE;
					}
					intent.putExtra("selected_color", selectedColor);
					intent.putExtra("selected_color_type", selectedColorType);
					
					intent.putExtra("product", product.toString());
					intent.putExtra("product_variant", selectedVariant.toString());
					
					intent.putExtra("customize_product", customizeProduct.toJson().toString());
					// This request code is the one onActivityResult checks for.
					startActivityForResult(intent, 48059);
				}
			}
		});
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The image loader is released once the activity is destroyed.
		imageLoader.release();
	}
	

	/**
	 * Handles a tap on a variant row built by the handler, whose tag holds that row's
	 * ProductVariant.
	 */
	private OnClickListener onVariantClickListener = new OnClickListener() {
		public void onClick(View view) {
			selectedVariant = (ProductVariant) view.getTag();
			Log.i("ActivityCanvasWrapsNext", "\n----------SelectedProductVariant: " + selectedVariant.toString());
			
			if (selectedVariant != null) {
				// The dialog is closed by the handler when code 3 or 4 arrives.
				progressDialog.show();
				new Thread() {
					@Override
					public void run() {
						try {
							// arg1 starts at 4, the failure code; on an exception that message
							// is sent from the catch, which closes the loading dialog and shows
							// the retry view.
							Message message = new Message();
							message.arg1 = 4;
							// Runs on the background thread. The result goes into the shared field
							// before code 3 is posted, so the handler sees it.
							buildInfoResponse = RestClient.getProductBuildInfo(selectedVariant.getSku(), ActivityCanvasWrapsNext.this, getLanguageCode());
							message.arg1 = 3;
							handler.sendMessage(message);
						} catch (ClientProtocolException e) {
							e.printStackTrace();
							handler.sendMessage(handler.obtainMessage(0, 4, 0));
						} catch (IOException e) {
							e.printStackTrace();
							handler.sendMessage(handler.obtainMessage(0, 4, 0));
						} catch (JSONException e) {
							e.printStackTrace();
							handler.sendMessage(handler.obtainMessage(0, 4, 0));
						}
					}
				}.start();
			}

			// The tapped row is highlighted and the old one is cleared. Tapping the same row again
			// keeps its highlight and fetches again.
			view.setBackgroundResource(R.drawable.bg_blue_phone_type);
			
			if (selectedView != null && selectedView != view) {
				selectedView.setBackgroundColor(Color.TRANSPARENT);
			}
			selectedView = view;

		}
	};

    
	@Override
	protected void onResume() {
		// Currency and country are read from preferences on each resume, so a change made on
		// another screen shows here.
		currency = Currency.fromJsonString(getAppPreferences().getString("currency", ""));
		country = Country.fromJsonString(getAppPreferences().getString("country", ""));
		new Thread() {
			@Override
			public void run() {
				// arg1 starts at 0. If the product JSON fails to parse, the message goes out with
				// 0, which only closes the dialog.
				Message message = new Message();
				try {

					String productString = getIntent().getStringExtra("product");
					product = new Product(new JSONObject(productString));

					// Variants that fail to parse are logged and skipped. The list may end up
					// empty, which still sends code 1 with no rows.
					ArrayList<String> productVariantsStringArray = getIntent().getStringArrayListExtra("product_variants_string_array");
					if (productVariantsStringArray == null) {
						message.arg1 = 2;
					} else {
						productVariants = new ArrayList<ProductVariant>();
						for (String productVariantString : productVariantsStringArray) {
							try {
								ProductVariant productVariant = new ProductVariant(new JSONObject(productVariantString));
								productVariants.add(productVariant);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						message.arg1 = 1;
					}

					// Reparsed so the product can be swapped for the matching allProducts entry,
					// found by id.
					try {
						product = new Product(new JSONObject(productString));
						if(allProducts != null) {
							for(int i=0; i< allProducts.size(); i++) {
								if(allProducts.get(i).getId() == product.getId()) {
									product = allProducts.get(i);
									break;
								}
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					String currencyCode = getIntent().getStringExtra("selected_canvas_price_currency_code");
					// The price is converted only when the source currency code is given and
					// differs from the current one, ignoring case. Both paths give two decimals,
					// e.g. 49.5 becomes "49.50" (sent with a decimal point). A missing price extra
					// counts as 0.
					if ((currencyCode != null) && !currencyCode.equalsIgnoreCase(currency.getCode())) {
						// Locale.US makes the amount sent to the conversion service use a decimal
						// point. The converted result is then formatted with the default locale.
						priceText = String.format(Locale.US, "%.02f", getIntent().getDoubleExtra("selected_canvas_price", 0));
						ConvertedCurrency convertedCurrency = RestClient.convertCurrency(currencyCode, currency.getCode(), priceText, ActivityCanvasWrapsNext.this);
						priceText = String.format("%.02f", convertedCurrency.getPrice());

					} else {
						priceText = String.format("%.02f", getIntent().getDoubleExtra("selected_canvas_price", 0));
					}
							
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					message.arg1 = 2;
				} catch (IOException e) {
					e.printStackTrace();
					message.arg1 = 2;
				}

				// Sent on every path, so the handler always gets a chance to close the dialog.
				handler.sendMessage(message);
			}
		}.start();
		// super.onResume runs after the thread starts. The handler acts on the result only while
		// the activity is visible.
		super.onResume();
	}
	
}
