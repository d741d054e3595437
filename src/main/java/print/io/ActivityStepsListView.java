/*
 * Shows the choose-shape and choose-size steps for one product and opens the image-upload screen
 * for the chosen variant. onResume loads the product on a background thread. A what 5 message then
 * makes updateCountryInfo parse the currency, country, product and variants from preferences and
 * the intent, and it sends arg1 1, which builds one button per "Print Type" value. Tapping a shape
 * works out the sizes off the UI thread, and arg1 3 fills the list with that shape's variants;
 * tapping a list row finds the variant that matches both shape and size, fetches its build info
 * and starts the upload screen for a result. Background work reports back through messageHandler,
 * which drops messages while the screen is not visible and shows the try-again dialog for arg1 2
 * and 4.
 */
package print.io;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import ch.boye.httpclientandroidlib.client.ClientProtocolException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

import print.io.beans.Country;
import print.io.beans.Currency;
import print.io.beans.CustomizeProduct;
import print.io.beans.Product;
import print.io.beans.productvariants.Option;
import print.io.beans.productvariants.ProductBuildInfo;
import print.io.beans.productvariants.ProductBuildInfoSpace;
import print.io.beans.productvariants.ProductBuildOption;
import print.io.beans.productvariants.ProductOption;
import print.io.beans.productvariants.ProductVariant;
import print.io.network.RestClient;

import unnamed.ImageLoader;
import unnamed.LoadingDialog;
import unnamed.ProductVariantAdapter;

public class ActivityStepsListView extends ActivitySideMenu {
	/**
	 * Created in the instance initializer, so it exists before onCreate and is bound to the thread
	 * that builds the activity; the worker threads here reach the UI through it.
	 */
	private Handler messageHandler;
	private View tryAgainDialog;
	private LoadingDialog optionsLoadingDialog;
	private ImageLoader imageLoader;
	private ListView sizeListView;

	private String printTypeName;
	private String printSizeName;

	/**
	 * Stays null until updateCountryInfo finds the variants extra; the shape thread, the list tap
	 * and arg1 3 all read it.
	 */
	private ArrayList<ProductVariant> productVariants = null;
	/**
	 * Written by the shape thread: the distinct "Print Size" options of the variants that have the
	 * tapped shape, sorted.
	 */
	private ArrayList<Option> sizeOptions;
	
	/**
	 * Set on each shape tap from the button's tag; both variant searches read its name and value.
	 */
	private Option selectedShape;
	private Option selectedSize;

	private ProductVariantAdapter adapter;

	private TextView stepOneText;

	/**
	 * Variant matched by the latest size tap; a tap that finds no match leaves the earlier value
	 * in place.
	 */
	private ProductVariant selectedVariant;

	private Product product = null;
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 48059 is the request code used by both launch paths. A RESULT_OK from the upload flow is
		// passed on to this screen's caller and closes this screen; any other result just returns
		// here, and super is not called for this code.
		if (requestCode == 48059) {
			if (resultCode == RESULT_OK) {
				setResult(RESULT_OK);
				finish();
			}
			
			return;
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// An open coming-soon overlay is closed first, so back only leaves the screen when the
		// overlay is hidden.
		if (findViewById(R.id.item_coming_soon).getVisibility() == View.VISIBLE) {
			findViewById(R.id.item_coming_soon).setVisibility(View.GONE);
			return;
		}
		
		super.onBackPressed();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}

	public void onClickBack(View view) {
		onBackPressed();
	}

	public void onClickFeatureProducts(View view) {
		startActivity(new Intent(this, ActivityFeaturedProducts.class));
	}

	@Override
	public void onClickHelp(View view) {
		TextView helpTextView = 
				(TextView) findViewById(R.id.item_help).findViewById(R.id.textview_help );
		TextView helpBold = (TextView) findViewById(R.id.item_help).findViewById(R.id.textview_help_bold );
		// The canvas texts are the default; the product id then replaces them for the four ids
		// checked here, and any other id keeps the canvas texts. product is read here, so
		// updateCountryInfo must have set it.
		if ( helpTextView != null ) {
			
			helpTextView.setText( getString(R.string.help_text_canvas_choose_options_1));
			helpBold.setText(getString( R.string.canvas_title ));
			
			int productId = product.getId();
			if (productId == PublicConstants.ProductIds.WOOD_PRINTS) {
				helpTextView
						.setText(getString(R.string.help_product_wood_prints_step_1_2));
				helpBold.setText( getString( R.string.wood_prints_title));
			} else if (productId == 42) {
				helpTextView.setText(getString(R.string.help_product_metal_prints_step_1_2));
				helpBold.setText( getString(  R.string.metal_prints_title ) );
			} else if (productId == PublicConstants.ProductIds.ACRYLIC_PRINTS) {
				helpTextView.setText(getString(R.string.help_product_acrylic_print_1_2));
				helpBold.setText( getString(  R.string.acrylic_prints_title ));
			} else if (productId == 41) {
				helpTextView.setText(getString(R.string.help_product_frame_print_1_2));
				helpBold.setText( getString(  R.string.framed_prints_title ));
			}
		}
		
		findViewById(R.id.item_help).setVisibility(View.VISIBLE);
	}

	@Override
	public void onClickOk(View view) {
		// Hides the try-again dialog that arg1 2 or 4 shows, then defers to the base handling.
		if (tryAgainDialog.isShown()) {
			tryAgainDialog.setVisibility(View.GONE);
		}
		super.onClickOk(view);
	}

	@Override
	public void onClickShoppingCart(View view) {
		startActivity(new Intent(this, ActivityShoppingCart.class));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_steps_listview);

		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		tryAgainDialog = findViewById(R.id.dialog_please_try_again);

		sizeListView = (ListView) findViewById(R.id.listview_choose_size);

		// A list row tap: the row's size tag and its shown price select the variant and start the
		// build-info fetch.
		sizeListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				view.setSelected(true);
				selectedSize = (Option) view.findViewById(R.id.textview_print_size).getTag();
				// Cleared so that this tap stores a freshly built intent below.
				selectedIntent = null;
				// Retrieve selected canvas price
				String currencyFormat = currency.getFormat();
				// The format's {1} placeholder is removed and what remains is stripped from the
				// shown price. With format "${1}" and text "$12.50", the parse reads "12.50" and
				// gives 12.5; with "$12,50" the first parse fails, the comma becomes a dot and the
				// result is again 12.5.
				currencyFormat = currencyFormat.replace("{1}", "");
				String currencyPriceString = ((TextView) view.findViewById(R.id.textview_print_price)).getText().toString();
				double currencyPrice;
				try {
					currencyPrice = Double.parseDouble(currencyPriceString.replace(currencyFormat, ""));
				} catch (NumberFormatException e) {
					currencyPrice = Double.parseDouble(
							currencyPriceString.replace(currencyFormat, "").replace(",", ".")); }
				if (productVariants != null) {
					// A variant matches when one of its options equals the selected size and
					// another equals the selected shape, comparing name and value
					// case-insensitively; the first match wins.
					for (ProductVariant productVariant : productVariants) {

						boolean isPrintType = false;
						boolean isPrintSize = false;

						for (Option option : productVariant.getOptions()) {
							if (option
									.getName()
									.equalsIgnoreCase(
											selectedSize
													.getName())
									&& option.getValue()
											.equalsIgnoreCase(
													selectedSize
															.getValue())) {
								isPrintSize = true;
								// continue keeps the option that matched the size from also being
								// tested as the shape.
								continue;
							}
							if (option
									.getName()
									.equalsIgnoreCase(
											selectedShape
													.getName())
									&& option.getValue()
											.equalsIgnoreCase(
													selectedShape
															.getValue())) {
								isPrintType = true;
							}
						}

						if (isPrintType && isPrintSize) {
							selectedVariant = productVariant;
							break;
						}
					}
				}
				selectedIntent = new Intent(ActivityStepsListView.this, 
						ActivityImageUpload.class);
				selectedIntent.putExtra("selected_color", -2);
				selectedIntent.putExtra( "selected_color_type" , -1 );
				selectedIntent.putExtra("product_variant", selectedVariant.toString());
				// The price goes out with the code of the same currency object whose format was
				// used to parse it.
				selectedIntent.putExtra("selected_canvas_price", currencyPrice);
				selectedIntent
						.putExtra("selected_canvas_price_currency_code", currency.getCode());
				selectedIntent.putExtra("product", product.toString());
				selectedIntent.putExtra("selected_canvas_shape", selectedShape.toString());
				selectedIntent.putExtra("selected_canvas_size", selectedSize.toString());
				selectedIntent.putExtra("product", product.toString());
				// The thread keeps this tap's intent and variant, whatever a later tap sets.
				final Intent tapIntent = selectedIntent;
				final ProductVariant tapVariant = selectedVariant;
				// The network call runs off the UI thread. The selected variant's first build
				// option and its first space are read.
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							ProductVariant productVariant = tapVariant;
							ProductBuildOption productBuildOption = RestClient
									.getProductBuildInfo(
											productVariant.getSku(), 
											ActivityStepsListView.this,
											getLanguageCode())
									.getOptions().get(0);
							ProductBuildInfo imageProductBuildInfo = null;
							ProductBuildInfo designProductBuildInfo = null;
							// Only the first space of the first build option is examined; if a
							// type occurs more than once there, the last DESIGN entry and the last
							// IMAGE entry are kept.
							ProductBuildInfoSpace buildInfoSpace = productBuildOption.getProductBuildInfoSpaces().get(0);
							ArrayList<ProductBuildInfo> buildInfos = buildInfoSpace
									.getProductBuildInfos();
							for (int i = 0; i < buildInfos.size(); i++) {
								if (buildInfos.get(i).getType() == ProductBuildInfo.ProductBuildInfoType.DESIGN) {
									designProductBuildInfo = buildInfos.get(i);
								} else if (buildInfos.get(i).getType() == 
										ProductBuildInfo.ProductBuildInfoType.IMAGE) {
									imageProductBuildInfo = buildInfos
											.get(i);
								}
							}
							// If there is no DESIGN entry, this throws NullPointerException. It is
							// caught below, so nothing is launched and the try-again dialog shows.
							CustomizeProduct customizeProduct = new CustomizeProduct(
									"ID",
									designProductBuildInfo.getWidth(),
									designProductBuildInfo.getHeight(),
									designProductBuildInfo
											.getOverlayImageUrl(), 
											imageProductBuildInfo, designProductBuildInfo);
							// The build info is added to the intent that was built on the UI
							// thread, and the upload screen then starts with the shared request
							// code.
							tapIntent.putExtra(
									"customize_product", 
									customizeProduct.toJson().toString());
							startActivityForResult(tapIntent, 48059);
							overridePendingTransition(
									R.anim.slide_in_right,
									R.anim.slide_out_left);
						} catch (ClientProtocolException e) {
							e.printStackTrace();
							// Protocol, I/O, JSON and null failures all post arg1 4, so the
							// handler shows the try-again dialog and closes the loading dialog.
							messageHandler.sendMessage(messageHandler.obtainMessage(0, 4, 0));
						} catch (IOException e) {
							e.printStackTrace();
							messageHandler.sendMessage(messageHandler.obtainMessage(0, 4, 0));
						} catch (JSONException e) {
							e.printStackTrace();
							messageHandler.sendMessage(messageHandler.obtainMessage(0, 4, 0));
						} catch ( NullPointerException e) {
							e.printStackTrace();
							messageHandler.sendMessage(messageHandler.obtainMessage(0, 4, 0));
						}
					}
				}).start();

			}
		});

		// Stays up until the first handled message other than what 5 dismisses it; each shape tap
		// shows it again.
		optionsLoadingDialog = new LoadingDialog(this);
		optionsLoadingDialog.show();

		imageLoader = new ImageLoader(this);

		stepOneText = (TextView) findViewById(R.id.textview_step_1);
	}

	/**
	 * The views currently highlighted: a tap gives the new view the blue background and clears the
	 * old one.
	 */
	private View selectedShapeView;
	private View selectedSizeView;
	/**
	 * Intent built by the latest list tap; the fetch thread keeps its own reference to it.
	 */
	private Intent selectedIntent;

	/**
	 * Picking a shape rebuilds the list of sizes on a background thread. The result goes to
	 * messageHandler: arg1 is 3 on success and 4 when there is no shape or no variants (4 also
	 * when a size tap's build info fails).
	 */
	OnClickListener shapeClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			optionsLoadingDialog.show();
			// The tag set when the shape button was built; its value is compared with each
			// variant's "Print Type" option.
			selectedShape = (Option) v.getTag();
			new Thread(new Runnable() {
				@Override
				public void run() {
					Message message = new Message();
					message.arg1 = -1;
					// A new list on every tap, so sizes from an earlier shape are not carried
					// over.
					sizeOptions = new ArrayList<Option>();
					if ( selectedShape != null
							&& productVariants != null) {

						for (ProductVariant productVariant : productVariants) {

							for (Option option : productVariant.getOptions()) {

								// A variant qualifies when its "Print Type" option has the tapped
								// shape's value, compared case-insensitively.
								if ( option
										.getName()
										.equalsIgnoreCase(
												printTypeName)
										&& option.getValue()
												.equalsIgnoreCase(
														selectedShape
																.getValue())) {
									innerLoop: for (Option optionSize : productVariant
											.getOptions()) {
										if ( optionSize
												.getName()
												.equalsIgnoreCase(
														printSizeName)) {
											// contains uses Option's own equality, so when two
											// variants share a size it is added once.
											if (sizeOptions
													.contains(optionSize)) {
											} else {
												sizeOptions
														.add(optionSize);
											}
											// Only the variant's first "Print Size" option is
											// taken; the outer break then moves on to the next
											// variant.
											break innerLoop;
										}
									}
									break;
								}
							}
						}
						// Sorted by Option's natural ordering.
						Collections.sort(sizeOptions);
						message.arg1 = 3;
					} else {
						message.arg1 = 4;
					}
					messageHandler.sendMessage(message);
				}
			}).start();

			v.setBackgroundResource(R.drawable.bg_blue_phone_type);
			if (selectedShapeView != null && selectedShapeView != v) {
				selectedShapeView.setBackgroundColor(Color.TRANSPARENT);
			}
			selectedShapeView = v;
		}
	};

	/**
	 * Tile-style size picker. It highlights the tapped view, matches the variant the same way as
	 * the list tap, and starts the upload screen at once, without fetching build info or setting
	 * the color extras.
	 */
	OnClickListener sizeClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {

			selectedSize = (Option) v.getTag();
			v.setBackgroundResource(R.drawable.bg_blue_phone_type);
			if (selectedSizeView != null && selectedSizeView != v) {
				selectedSizeView.setBackgroundColor(Color.TRANSPARENT);
			}
			selectedSizeView = v;

			// Retrieve selected canvas price
			String currencyFormat = currency.getFormat();
			currencyFormat = currencyFormat.replace("{1}", "");
			String currencyPriceString = ((TextView) v
					.findViewById(R.id.textview_print_price)).getText()
					.toString();
			double currencyPrice;
			try {
				currencyPrice = Double.parseDouble(currencyPriceString
						.replace(currencyFormat, ""));
			} catch (NumberFormatException e) {
				currencyPrice = Double.parseDouble(currencyPriceString.replace(
						currencyFormat, "").replace(",", "."));
			}

			if (productVariants != null) {
				loop: for (ProductVariant productVariant : productVariants) {

					boolean isPrintType = false;
					boolean isPrintSize = false;
					innerLoop: for (Option option : productVariant.getOptions()) {
						if (option
								.getName()
								.equalsIgnoreCase(
										selectedSize.getName())
								&& option.getValue()
										.equalsIgnoreCase(
												selectedSize
														.getValue())) {
							isPrintSize = true;
							continue innerLoop;
						}
						if (option
								.getName()
								.equalsIgnoreCase(
										selectedShape.getName())
								&& option.getValue()
										.equalsIgnoreCase(
												selectedShape
														.getValue())) {
							isPrintType = true;
						}
					}

					if (isPrintType && isPrintSize) {
						selectedVariant = productVariant;
						break loop;
					}
				}
			}
			// A local intent that hides the selectedIntent field.
			Intent selectedIntent = new Intent(ActivityStepsListView.this, 
					ActivityImageUpload.class);
			selectedIntent.putExtra("product_variant", selectedVariant.toString());
			selectedIntent.putExtra("selected_canvas_price", currencyPrice);
			selectedIntent
					.putExtra("selected_canvas_price_currency_code", currency.getCode());
			selectedIntent.putExtra("product", product.toString());
			selectedIntent.putExtra("selected_canvas_shape", selectedShape.toString());
			selectedIntent.putExtra("selected_canvas_size", selectedSize.toString());
			startActivityForResult(selectedIntent, 48059);
			overridePendingTransition(R.anim.slide_in_right,
					R.anim.slide_out_left);
		}
	};

	protected void updateCountryInfo() {

		// Currency and country are read from stored JSON, with an empty string as the fallback.
		currency = Currency.fromJsonString(getAppPreferences().getString("currency", ""));

		country = Country.fromJsonString(getAppPreferences().getString("country", ""));

		String productJsonString = getIntent().getStringExtra("product");
		try {
			// If the extra is not valid JSON, the exception is only logged and product keeps its
			// earlier value.
			product = new Product(new JSONObject(productJsonString));
			
			// Prefer the matching product from the loaded product list
			if (allProducts != null) {
				// Matched by id; the first product with an equal id replaces the parsed one.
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

		// Every shape and size search compares option names with these two strings
		// case-insensitively.
		printTypeName = "Print Type";
		printSizeName = "Print Size";

		Message message = new Message();
		ArrayList<String> productVariantsJsonString = getIntent()
				.getStringArrayListExtra("product_variants_string_array");
		if (productVariantsJsonString != null) {
			productVariants = new ArrayList<ProductVariant>();
			// An entry that fails to parse is logged and skipped, so the list can be shorter than
			// the extra; arg1 1 is sent even if the list ends up empty.
			for (String singleProductJson : productVariantsJsonString) {
				try {
					ProductVariant productVariant = new ProductVariant(
							new JSONObject(singleProductJson));
					productVariants.add(productVariant);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			message.arg1 = 1;
		} else {
			// Without the variants extra, arg1 2 shows the try-again dialog.
			message.arg1 = 2;
		}

		// updateCountryInfo runs on the UI thread from the what 5 message, so this message is
		// queued and handled after it returns.
		messageHandler.sendMessage(message);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// This releases what imageLoader holds once the screen is gone.
		imageLoader.release();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The progress dialog is dismissed when message 5 arrives, or arg1 2 (try again) when the
		// result is false.
		showProgressDialog();
		// putProductFromApp runs off the UI thread on every resume, so the whole chain (what 5,
		// updateCountryInfo, arg1 1) repeats each time the screen comes back.
		new Thread(new Runnable() {
			@Override
			public void run() {
				putProductFromApp(getIntent(), new ResultListener() {
					@Override
					public void onResult(boolean result) {
						if (result) {
							messageHandler.sendEmptyMessage(5);
						} else {
							messageHandler.sendMessage(messageHandler.obtainMessage(0, 2, 0));
						}
					}
				});
			}
		}).start();
	}

	{
		messageHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				// Messages that arrive while the screen is not visible are dropped completely, so
				// neither dialog is closed for them.
				if (!visible) {
					return;
				}

				// what 5 is checked before arg1; the other messages sent here use what 0 and carry
				// their code in arg1.
				if (msg.what == 5) {

					dismissProgressDialog();
					updateCountryInfo();

					return;
				}

				LayoutInflater inflater = LayoutInflater
						.from(ActivityStepsListView.this);
				switch (msg.arg1) {
				case 1:

					LinearLayout optionsLayout = (LinearLayout) findViewById(R.id.linearlayout_choose_shape);
					// Cleared first because this case runs again on every resume.
					optionsLayout.removeAllViews();
					ArrayList<String> productOptionsJsons = getIntent()
							.getStringArrayListExtra("product_options_string_array");
					View buttonToClick = null;
					if (productOptionsJsons != null) {
						int index = 0;
						// Only the first option group named "Print Type" makes buttons; if that
						// group has null values, the search ends with no buttons.
						loop: for (String productOptionsJson : productOptionsJsons) {
							try {
								ProductOption productOption = new ProductOption(
										new JSONObject(productOptionsJson));
								if (productOption
										.getName()
										.equalsIgnoreCase(printTypeName)) {
									ArrayList<Option> options = productOption.getValues();
									if (options == null) {
										break loop;
									}
									for (Option option : options) {
										View shapeButton = inflater.inflate(
												R.layout.item_canvas_wrape_shape, null);
										ImageView iconImageView = (ImageView) shapeButton
												.findViewById(R.id.imageview_shape);
										imageLoader.displayImage(option
												.getImageUrl(), iconImageView,
												R.drawable.placeholder_flag_new, 400);
										TextView nameTextView = (TextView) shapeButton
												.findViewById(R.id.textview_shape);
										nameTextView.setText(option.getValue());
										shapeButton.setTag(option);
										shapeButton.setOnClickListener(shapeClickListener);
										optionsLayout.addView(shapeButton);
										// Only one of the first two buttons becomes the default selection
										if (index < 2) {
											// With one option, that button is clicked; with two or
											// more, index reaches 2 on the second button, so the
											// second one is clicked.
											index++;
											buttonToClick = shapeButton;
										}
									}
									break loop;
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
					// In step-by-step mode no shape is preselected, so the user has to tap one.
					if (buttonToClick != null && !PIO.isStepByStep()) {
						buttonToClick.performClick();
					}
					break;
				case 2:
					dismissProgressDialog();
					tryAgainDialog.setVisibility(View.VISIBLE);
					break;
				case 3:
					// This local list hides the field. It gets a variant once for each of its
					// options whose value equals the shape's value exactly, case-sensitive.
					ArrayList<ProductVariant> productVariants = new ArrayList<ProductVariant>();
					for (int i = 0; i < ActivityStepsListView.this.productVariants
							.size(); i++) {
						for (Option option : ActivityStepsListView.this.productVariants
								.get(i).getOptions()) {
							if (option.getValue().equals(
									selectedShape.getValue()))
								productVariants
										.add(ActivityStepsListView.this.productVariants
												.get(i));
						}
					}
					adapter = new ProductVariantAdapter(ActivityStepsListView.this,
							productVariants);
					sizeListView.setAdapter(adapter);
					break;
				case 4:
					tryAgainDialog.setVisibility(View.VISIBLE);
					break;
				default:
					break;
				}
				// Reached by every handled message except what 5.
				optionsLoadingDialog.dismiss();
			}
		};
	}

}
