/*
 * Shows a product's variants as tappable tiles, then a grid of build options for the chosen
 * variant, and passes the assembled customization on to the next screen. onResume loads the
 * host-app product on a worker thread. On success the handler's message 5 runs updateCountryInfo,
 * which resolves the product, picks the option name to group by, gathers distinct options from the
 * intent's variant JSON and posts message 1 to build the tiles. Tapping a tile fetches build info
 * on a worker thread; message 3 then fills the grid, and message 2 shows the retry dialog after a
 * failure. Picking a grid cell starts the next activity for a result, and this one finishes when
 * that result is OK.
 */
package print.io;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import print.io.beans.CustomizeProductOverlay;
import print.io.beans.CustomizeProductSubimage;
import print.io.beans.Product;
import print.io.beans.productvariants.Option;
import print.io.beans.productvariants.ProductBuildInfo;
import print.io.beans.productvariants.ProductBuildInfo.ProductBuildInfoType;
import print.io.beans.productvariants.ProductBuildInfoResponse;
import print.io.beans.productvariants.ProductVariant;
import print.io.network.RestClient;

import unnamed.CustomizeProductHolder;
import unnamed.BuildOptionGridAdapter;
import unnamed.ProductImageLoader;
import unnamed.LoadingDialog;

public class ActivityPhoneCaseGrid extends ActivitySideMenu
{
	/**
	 * Parsed from the intent's "product" extra in updateCountryInfo, then swapped for the
	 * allProducts entry with the same id when one exists. It stays null until message 5 has run,
	 * which is why onClickHelp checks it.
	 */
	private Product product = null;
	/**
	 * Taken from the tapped tile's tag. Its SKU drives the build-info request, and it is
	 * serialized into the next screen's intent.
	 */
	private ProductVariant selectedProductVariant;
	/**
	 * The tile now drawn with the blue background, kept so the next tap can clear it.
	 */
	private View selectedView;
	private View tryAgainDialog;
	private LoadingDialog progressDialog;
	private BuildOptionGridAdapter optionAdapter;
	private ProductImageLoader imageLoader;
	private TextView step1Text;
	private TextView step2Text;
	/**
	 * Stays null when the intent has no variant array; message 2 is sent instead and no tiles are
	 * built.
	 */
	private ArrayList<ProductVariant> productVariants = null;
	private GridView gridView;
	/**
	 * Written on the tile-click worker thread and read by message 3 and by grid clicks, where the
	 * clicked position indexes its options list.
	 */
	private ProductBuildInfoResponse buildInfoResponse;
	/**
	 * Option name the tiles group by, set per product id in updateCountryInfo. For any other id it
	 * stays null, equalsIgnoreCase never matches, and no options or tiles result.
	 */
	private String variantOptionName;
	/**
	 * msg.what 5 comes only from sendEmptyMessage(5). Every other message is built with what 0 and
	 * is routed by arg1: 1 builds tiles, 2 shows the retry dialog, 3 fills the grid.
	 */
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// Results that worker threads post after the screen stops being visible are dropped
			// here, so they never touch its views.
			if (!visible) return;
			if (msg.what == 5)
			{
				updateCountryInfo();
			}
			else
			{
				// Every non-5 message ends a load, so the loading dialog opened in onCreate or on
				// a tile tap is closed first.
				progressDialog.dismiss();

				switch (msg.arg1)
				{
					case 1:
						ArrayList<Option> uniqueOptions = (ArrayList<Option>) msg.obj;
						LinearLayout photosLayout = (LinearLayout) findViewById(R.id.linearlayout_photos);
						// Blanket products centre the row of tiles horizontally.
						if (product.getId() == PublicConstants.ProductIds.FLEECE_BLANKETS || product.getId() == PublicConstants.ProductIds.WOVEN_BLANKETS)
						{
							FrameLayout.LayoutParams pl = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
							pl.gravity = Gravity.CENTER_HORIZONTAL;
							photosLayout.setLayoutParams(pl);
						}
						LayoutInflater li = LayoutInflater.from(ActivityPhoneCaseGrid.this);
						View phoneViewToSelect = null;
						int phoneViewToSelectCount = 0;
						// For each unique option, every variant holding an equal option under the
						// grouping name is checked, and only the first one gets a tile. Example:
						// variants A(X), B(X), C(Y) with sorted options [X, Y] give tiles X tagged
						// A and Y tagged C.
						for (int c = 0; c < uniqueOptions.size(); c++)
						{
							Option uniqueOption = uniqueOptions.get(c);
							if (productVariants != null)
							{
								for (ProductVariant pv : productVariants)
								{
									ArrayList<Option> options = pv.getOptions();
									for (Option nestedOption : options)
									{
										// The break further down stops scanning this variant's
										// options after its first match. The loop over variants
										// still goes on, and the text check rejects their
										// duplicates.
										if (!nestedOption.getName().equalsIgnoreCase(variantOptionName) || !nestedOption.equals(uniqueOption)) continue;
										boolean viewExists = false;
										// One tile per displayed value: if a tile already shows
										// this option's text, the variant is skipped. Blanket
										// tiles outside the US show the cm value, so the
										// comparison follows the same rule as the displayed text.
										for (int a = 0; a < photosLayout.getChildCount(); a++)
										{
											View view = photosLayout.getChildAt(a);
											TextView text = (TextView) view.findViewById(R.id.textview_phone_type);
											String optionValue = uniqueOption.getValue();
											if ((product.getId() == PublicConstants.ProductIds.FLEECE_BLANKETS || product.getId() == PublicConstants.ProductIds.WOVEN_BLANKETS) && !country.getCode().equalsIgnoreCase("us"))
											{
												optionValue = uniqueOption.getCmValue();
											}
											String textTxt = text.getText().toString();
											if (optionValue.equalsIgnoreCase(textTxt))
											{
												viewExists = true;
												break;
											}
										}
										if (!viewExists)
										{
											// Blanket tiles show a price label plus a size label.
											// Other products show only the option value.
											View phoneTypeItem = li.inflate(R.layout.item_phone_case, null);
											ImageView phoneImageView = (ImageView) phoneTypeItem.findViewById(R.id.imageview_phone_case);
											imageLoader.loadImage(uniqueOption.getImageUrl(), phoneImageView, R.drawable.icon_iphone, 400);
											if (product.getId() != PublicConstants.ProductIds.FLEECE_BLANKETS && product.getId() != PublicConstants.ProductIds.WOVEN_BLANKETS)
											{
												TextView textView = (TextView) phoneTypeItem.findViewById(R.id.textview_phone_type);
												textView.setText(uniqueOption.getValue());
											}
											else
											{
												TextView textView = (TextView) phoneTypeItem.findViewById(R.id.textview_canvas_wrape_price);
												textView.setVisibility(View.VISIBLE);
												// The price is formatted to two decimals before
												// currency formatting; for example, 49.5 becomes
												// "49.50" where the default locale uses a dot.
												textView.setText(currency.format(String.format("%.02f", pv.getPriceInfo().getPrice())));
												TextView productSizeTV = (TextView) phoneTypeItem.findViewById(R.id.textview_phone_type);
												// Blanket sizes use the plain value only for the
												// "us" country code and the cm value everywhere
												// else, as the check above compares.
												productSizeTV.setText(country.getCode().equalsIgnoreCase("us") ? uniqueOption.getValue() : uniqueOption.getCmValue());
											}
											// The tag carries the variant to productClickListener,
											// which reads it back with getTag.
											phoneTypeItem.setTag(pv);
											phoneTypeItem.setOnClickListener(productClickListener);
											photosLayout.addView(phoneTypeItem);
											// The default selection is the first tile added in
											// this pass.
											if (phoneViewToSelect == null && phoneViewToSelectCount < 2)
											{
												phoneViewToSelect = phoneTypeItem;
												phoneViewToSelectCount += 1;
											}
											// the variant requested by the host app wins over the default selection
											if (PIO.getProductSkuFromApp() != null && PIO.getProductSkuFromApp().equalsIgnoreCase(pv.getSku()))
											{
												phoneViewToSelect = phoneTypeItem;
											}
										}
										break;
									}
								}
							}
						}
						// When no tile was added, or in step-by-step mode, nothing is
						// auto-selected. Otherwise performClick runs productClickListener on the
						// chosen tile, which starts the build-info load.
						if (phoneViewToSelect == null || PIO.isStepByStep())
						{
							return;
						}
						phoneViewToSelect.performClick();
						break;

					case 2:
						// Shown when the intent carried no variant list or a load failed;
						// onClickOk hides it again.
						tryAgainDialog.setVisibility(View.VISIBLE);
						break;

					case 3:
						// Reveals step 2 and binds the grid to the options fetched for the
						// selected variant.
						findViewById(R.id.textview_step_2).setVisibility(View.VISIBLE);
						optionAdapter = new BuildOptionGridAdapter(ActivityPhoneCaseGrid.this, buildInfoResponse.getOptions());
						gridView.setAdapter(optionAdapter);
				}

			}
		}
	};
	/**
	 * Highlights the tapped tile and, when it carries a variant, shows the loading dialog and
	 * fetches that variant's build info off the UI thread.
	 */
	View.OnClickListener productClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			selectedProductVariant = (ProductVariant) v.getTag();
			if (selectedProductVariant != null)
			{
				progressDialog.show();
				new Thread()
				{
					@Override
					public void run()
					{
						try
						{
							// This runs on a worker thread. buildInfoResponse is written here and
							// read on the UI thread after message 3. On a network or JSON error
							// message 2 closes the loading dialog and shows the retry dialog.
							buildInfoResponse = RestClient.getProductBuildInfo(selectedProductVariant.getSku(), ActivityPhoneCaseGrid.this, getLanguageCode());
							Message message = new Message();
							message.arg1 = 3;
							handler.sendMessage(message);
						}
						catch (ClientProtocolException e)
						{
							e.printStackTrace();
							// obtainMessage(0, 2, 0) sets what to 0 and arg1 to 2, so the handler
							// shows the retry dialog.
							handler.sendMessage(handler.obtainMessage(0, 2, 0));
						}
						catch (IOException e)
						{
							e.printStackTrace();
							handler.sendMessage(handler.obtainMessage(0, 2, 0));
						}
						catch (JSONException e)
						{
							e.printStackTrace();
							handler.sendMessage(handler.obtainMessage(0, 2, 0));
						}
					}
				}.start();
			}
			// The highlight is applied even when the tag is null. Tapping the same tile again
			// leaves it highlighted.
			v.setBackgroundResource(R.drawable.bg_blue_phone_type);
			if (selectedView != null && selectedView != v)
			{
				selectedView.setBackgroundColor(Color.TRANSPARENT);
			}
			selectedView = v;
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// This request code matches the grid-click launch. On OK this screen passes OK to its
		// caller and closes. Other result codes keep it open, and other request codes go to the
		// parent.
		if (requestCode == 48059)
		{
			if (resultCode == RESULT_OK)
			{
				setResult(RESULT_OK);
				finish();
			}
		}
		else
		{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onBackPressed()
	{
		// Back first hides the coming-soon overlay if it is showing. Only otherwise does it leave,
		// with a slide-out animation.
		if (findViewById(R.id.item_coming_soon).getVisibility() == View.VISIBLE)
		{
			findViewById(R.id.item_coming_soon).setVisibility(View.GONE);
		}
		else
		{
			super.onBackPressed();
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
		}
	}

	public void onClickBack(View v)
	{
		onBackPressed();
	}

	public void onClickFeatureProducts(View v)
	{
		startActivity(new Intent(this, ActivityFeaturedProducts.class));
	}

	@Override
	public void onClickHelp(View v)
	{

		// Canvas text is the default, overridden by product id. Ids 57 and 58 are the same ids
		// that updateCountryInfo maps to phone and tablet models. When product is still null the
		// layout's text stays as it is, but the help panel is shown anyway.
		TextView helpTitleText = (TextView) findViewById(R.id.item_help).findViewById(R.id.textview_help);
		TextView helpTitleBoldText = (TextView) findViewById(R.id.item_help).findViewById(R.id.textview_help_bold);

		if (helpTitleText != null && product != null)
		{
			helpTitleText.setText(getString(R.string.help_text_canvas_select_photos));
			helpTitleBoldText.setText(getString(R.string.canvas_title));
			int productId = product.getId();

			if (productId == PublicConstants.ProductIds.WOVEN_BLANKETS)
			{
				helpTitleText.setText(getString(R.string.help_product_woven_blanket_1_2));
				helpTitleBoldText.setText(getString(R.string.woven_blanket_title));
			}
			else if (productId == 58)
			{
				helpTitleText.setText(getString(R.string.help_product_tablet_cases_1_2));
				helpTitleBoldText.setText(getString(R.string.tablet_case_title));
			}
			else if (productId == 57)
			{
				helpTitleText.setText(getString(R.string.help_product_phone_case_1_2));
				helpTitleBoldText.setText(getString(R.string.phone_case_title));
			}
			else if (productId == PublicConstants.ProductIds.FLEECE_BLANKETS)
			{
				helpTitleText.setText(getString(R.string.help_product_fleece_blanket_1_2));
				helpTitleBoldText.setText(getString(R.string.fleece_blanket_title));
			}

		}

		findViewById(R.id.item_help).setVisibility(View.VISIBLE);
	}

	@Override
	public void onClickOk(View v)
	{
		// Hides the retry dialog before the parent handles the OK tap.
		if (tryAgainDialog.isShown())
		{
			tryAgainDialog.setVisibility(View.GONE);
		}
		super.onClickOk(v);
	}

	@Override
	public void onClickShoppingCart(View v)
	{
		startActivity(new Intent(this, ActivityShoppingCart.class));
	}

	@Override
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		setContentView(R.layout.activity_phone_case_grid);
		tryAgainDialog = findViewById(R.id.dialog_please_try_again);
		progressDialog = new LoadingDialog(this);
		// The loading dialog shown here stays up until the first message other than 5 reaches the
		// handler.
		progressDialog.show();
		// priceView is the parent's field, which setPriceText later fills.
		priceView = (TextView) findViewById(R.id.textview_price);
		step1Text = (TextView) findViewById(R.id.textview_step_1);
		step2Text = (TextView) findViewById(R.id.textview_step_2);
		imageLoader = new ProductImageLoader(this);
		findViewById(R.id.layout_help).setVisibility(View.GONE);
		gridView = (GridView) findViewById(R.id.gridview_phone_case);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// DESIGN and IMAGE entries come from the first option's first space. If several
				// share a type, the last one wins. With no DESIGN entry the click does nothing.
				ArrayList<ProductBuildInfo> allBuildInfos = buildInfoResponse.getOptions().get(0).getProductBuildInfoSpaces().get(0).getProductBuildInfos();
				ProductBuildInfo backgroundImageBuildInfo = null;
				ProductBuildInfo backgroundBuildInfo = null;
				for (int a = 0; a < allBuildInfos.size(); a++)
				{
					if (allBuildInfos.get(a).getType() == ProductBuildInfoType.DESIGN)
					{
						backgroundBuildInfo = allBuildInfos.get(a);
					}
					else if (allBuildInfos.get(a).getType() == ProductBuildInfoType.IMAGE)
					{
						backgroundImageBuildInfo = allBuildInfos.get(a);
					}
				}
				if (backgroundBuildInfo != null)
				{
					CustomizeProduct customizeProduct = new CustomizeProduct("ID", backgroundBuildInfo.getWidth(), backgroundBuildInfo.getHeight(), backgroundBuildInfo.getBackgroundImageUrl(), backgroundImageBuildInfo, backgroundBuildInfo);
					ArrayList<CustomizeProductSubimage> subimages = customizeProduct.getSubimages();
					// Non-DESIGN entries of the clicked option's first space become subimage
					// rectangles built from their x1, y1, x2, y2 corners.
					ArrayList<ProductBuildInfo> buildInfos = buildInfoResponse.getOptions().get(position).getProductBuildInfoSpaces().get(0).getProductBuildInfos();
					for (int a = 0; a < buildInfos.size(); a++)
					{
						if (!buildInfos.get(a).getType().equals(ProductBuildInfoType.DESIGN))
						{
							subimages.add(new CustomizeProductSubimage(buildInfos.get(a).getX1(), buildInfos.get(a).getY1(), buildInfos.get(a).getX2(), buildInfos.get(a).getY2()));
						}
					}
					customizeProduct.getOverlays().add(new CustomizeProductOverlay(backgroundBuildInfo.getOverlayImageUrl()));
					Intent intent = new Intent(ActivityPhoneCaseGrid.this, ActivityCaseColorStyle.class);
					// The object is kept both in the static holder and as JSON in the intent.
					CustomizeProductHolder.product = customizeProduct;
					intent.putExtra("product", product.toString());
					intent.putExtra("product_variant", selectedProductVariant.toString());
					intent.putExtra("customize_product", customizeProduct.toJson().toString());
					android.util.Log.i("PhoneCaseGrid", "selectedProductVariant:"+selectedProductVariant.toString());
					if (product.getId() == PublicConstants.ProductIds.FLEECE_BLANKETS || product.getId() == PublicConstants.ProductIds.WOVEN_BLANKETS)
					{
						// Only blankets pass the chosen variant's price and the currency code on.
						intent.putExtra("selected_canvas_price", selectedProductVariant.getPriceInfo().getPrice());
						intent.putExtra("selected_canvas_price_currency_code", currency.getCode());
					}
					// onActivityResult matches this request code to finish the chain.
					startActivityForResult(intent, 48059);
					overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
				}
			}
		});
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// The image loader is cleared after the parent's teardown.
		imageLoader.clear();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// putProductFromApp runs off the UI thread. Its result is handed back through the handler,
		// so updateCountryInfo (or the retry dialog) runs on the UI thread.
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// This runs on every resume. When the same variants arrive again, the text check
				// in message 1 keeps tiles from being added twice.
				putProductFromApp(getIntent(), new ResultListener()
				{
					@Override
					public void onResult(boolean success)
					{
						if (success)
						{
							handler.sendEmptyMessage(5);
						}
						else
						{
							handler.sendMessage(handler.obtainMessage(0, 2, 0));
						}
					}
				});
			}
		}).start();
	}

	private void updateCountryInfo()
	{
		// Currency and country are reread from preferences each time, so tile labels and prices
		// follow the latest saved values.
		currency = Currency.fromJsonString(getAppPreferences().getString("currency", ""));
		country = Country.fromJsonString(getAppPreferences().getString("country", ""));
		String productString = getIntent().getStringExtra("product");
		try
		{
			product = new Product(new JSONObject(productString));
			// A matching entry in allProducts replaces the product parsed from the intent.
			if (allProducts != null)
			{
				for (int a = 0; a < allProducts.size(); a++)
				{
					if (allProducts.get(a).getId() == product.getId())
					{
						product = allProducts.get(a);
						break;
					}
				}
			}
			setPriceText(product.getPriceInfo().getFormatedPrice());
			// The product id picks the step text and the option name that variants are grouped by.
			// Blankets also hide the price and overlay buttons and show the info icon.
			if (product.getId() == 57)
			{
				step1Text.setText(getResources().getString(R.string.step_1_phone));
				variantOptionName = "Phone Model for Case";
			}
			else if (product.getId() == 58)
			{
				step1Text.setText(getResources().getString(R.string.step_1_tablet));
				variantOptionName = "Tablet Model for Case";
			}
			else if (product.getId() == PublicConstants.ProductIds.FLEECE_BLANKETS || product.getId() == PublicConstants.ProductIds.WOVEN_BLANKETS)
			{
				step1Text.setText(getResources().getString(R.string.step_1_flece_blanket));
				step2Text.setText(getResources().getString(R.string.step_2_flece_blanket));
				findViewById(R.id.textview_price).setVisibility(View.INVISIBLE);
				findViewById(R.id.overlay_buttons_id).setVisibility(View.GONE);
				findViewById(R.id.imageview_info).setVisibility(View.VISIBLE);
				variantOptionName = "Blanket Size";
			}
		}
		catch (JSONException e1)
		{
			e1.printStackTrace();
		}
		Message message = new Message();
		ArrayList<String> productVariantsStringArray = getIntent().getStringArrayListExtra("product_variants_string_array");
		ArrayList<Option> uniqueOptions = new ArrayList<>();
		if (productVariantsStringArray != null)
		{
			productVariants = new ArrayList<>();
			for (String pv : productVariantsStringArray)
			{
				try
				{
					ProductVariant newVariant = new ProductVariant(new JSONObject(pv));
					productVariants.add(newVariant);
					for (Option nestedOption : newVariant.getOptions())
					{
						// contains uses Option equality, so equal options from different variants
						// are kept once. Sorting then uses Option's natural order.
						if (!nestedOption.getName().equalsIgnoreCase(variantOptionName) || uniqueOptions.contains(nestedOption)) continue;
						uniqueOptions.add(nestedOption);
					}
				}
				catch (JSONException e)
				{
					// A variant string that fails to parse is skipped, and the remaining strings
					// are still read.
					e.printStackTrace();
				}
			}
			Collections.sort(uniqueOptions);
			message.obj = uniqueOptions;
			message.arg1 = 1;
		}
		else
		{
			// Without a variant array, arg1 2 closes the loading dialog and shows the retry
			// dialog.
			message.arg1 = 2;
		}
		handler.sendMessage(message);
	}
}
