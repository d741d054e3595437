/*
 * Lets the user pick a shape and then a size for one of several print products (ids 41, 42, 43,
 * acrylic, wood), then opens the next screen for the chosen pair. onResume loads the product on a
 * worker thread, and the handler, running on the main looper, calls loadProductData, which reads
 * the variants from the intent and posts arg1 1. Case 1 builds the shape list, and a shape click
 * gathers matching sizes on a worker thread and posts arg1 3 (sizes) or 4 (failure) back. A size
 * click opens the next screen for result code 48059, and a successful result closes this screen as
 * well.
 */
package print.io;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

import print.io.beans.Country;
import print.io.beans.Currency;
import print.io.beans.Product;
import print.io.beans.productvariants.Option;
import print.io.beans.productvariants.ProductOption;
import print.io.beans.productvariants.ProductVariant;

import unnamed.ImageLoader;
import unnamed.LoadingDialog;

public class ActivityCanvasWrapsGrid extends ActivitySideMenu {

	
	/**
	 * Views currently highlighted in each list, so a new click can clear the old highlight; null
	 * until the first click.
	 */
	private View selectedSizeView;
	private View selectedShapeView;
	private View tryAgainView;
	private ProductVariant selectedVariant;
	private Option selectedSize;
	private Option selectedShape;
	/**
	 * Parsed from the intent in loadProductData and rebuilt on each resume; stays null if the
	 * extra is absent, which makes a shape click post arg1 4.
	 */
	private ArrayList<ProductVariant> variants = null;
	private ArrayList<Option> sizeOptions;
	/**
	 * Option names that identify the shape and size entries inside each variant; chosen per
	 * product id in loadProductData before any list is built.
	 */
	private String shapeOptionName;
	private String sizeOptionName;
	private Product product = null;
	private LoadingDialog optionsLoadingDialog;
	private ImageLoader imageLoader;
	private TextView stepOneText;

	
	/**
	 * Created by the no-argument constructor during field initialization on the main thread, so
	 * messages sent from worker threads are handled on the UI thread.
	 */
	@SuppressWarnings("deprecation")
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) {
			// Messages arriving while the screen is not visible are dropped, so neither list is
			// rebuilt and the options dialog stays as it was.
			if(!visible)
			{
				return;
			}
			// Message 5 comes from onResume once the product is in place (arg1 2 if it failed,
			// which also closes the progress dialog). Product data loads on the UI thread, and
			// that load then posts the shape message (arg1 1) or the failure message (arg1 2).
			if(msg.what == 5)
			{
				dismissProgressDialog();
				loadProductData();
				return;
			}
			LayoutInflater inflater = LayoutInflater.from(ActivityCanvasWrapsGrid.this);
			int count = 0;
			LinearLayout linearLayout;
			// arg1 selects the step: 1 builds shapes, 2 reports a load failure, 3 builds sizes for
			// the selected shape, 4 reports that no sizes could be gathered.
			switch (msg.arg1) {
			case 1: //shape options set
				View viewToClick = null;
				linearLayout = (LinearLayout) findViewById(R.id.linearlayout_choose_shape);
				linearLayout.removeAllViews();
				// Shape views come from the raw option JSON in the intent, not from the variants,
				// so a shape is shown even if no variant uses it.
				ArrayList<String> productOptions = getIntent().getStringArrayListExtra("product_options_string_array");
				if(productOptions != null)
				for(String po : productOptions)
				{
					try {
						ProductOption option = new ProductOption(new JSONObject(po));
						if(option.getName().equalsIgnoreCase(shapeOptionName))
						{
							ArrayList<Option> shapeOptions = option.getValues();
							if(shapeOptions == null)
							{
								break;
							}
							for(Option optionShape : shapeOptions)
							{
								View viewIn = inflater.inflate(R.layout.item_canvas_wrape_shape, null);
								ImageView imageViewShape = ((ImageView)viewIn.findViewById(R.id.imageview_shape));
								imageLoader.displayImage(optionShape.getImageUrl(), imageViewShape, R.drawable.placeholder_flag_new, 400);
								((TextView)viewIn.findViewById(R.id.textview_shape)).setText(optionShape.getValue());
								viewIn.setTag(optionShape);
								viewIn.setOnClickListener(shapeClickListener);
								// Only the first two shapes advance count, so viewToClick ends on
								// the second shape when there are two or more, and on the first
								// when there is one.
								if(count < 2)
								{
									count++;
									viewToClick = viewIn;
								}
								linearLayout.addView(viewIn);
							}
							// only the first matching option group is shown
							break;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				// Outside step-by-step mode the chosen shape is auto-clicked, which starts size
				// loading without user input.
				if(viewToClick != null && !PIO.isStepByStep())
				{
					viewToClick.performClick();
				}
				
				break;
			// Posted by onResume or loadProductData; it closes the progress dialog as well,
			// because the options dialog alone is closed at the end.
			case 2: 
				dismissProgressDialog();
				tryAgainView.setVisibility(View.VISIBLE);
				break;
			// For each size, in sorted order, the outer loops find a variant that has the selected
			// shape and this size; the first such variant in list order supplies the price shown.
			case 3:
				findViewById(R.id.textview_step_2).setVisibility(View.VISIBLE);
				linearLayout = (LinearLayout) findViewById(R.id.linearlayout_choose_size);
				linearLayout.removeAllViews();
				for(int i = 0; i < sizeOptions.size(); i++)
				{
					Option sizeOption = sizeOptions.get(i);
					for(ProductVariant variant : variants)
					{
						for(Option shapeOption : variant.getOptions())
						{
							// Once the shape option of a variant matches, the break after the
							// inner search stops scanning that variant and moves on to the next
							// one.
							if(shapeOption.getName().equalsIgnoreCase(shapeOptionName) && shapeOption.getValue().equalsIgnoreCase(selectedShape.getValue()))
							{
								for(Option option : variant.getOptions())
								{
									if(option.equals(sizeOption) )
									{
										boolean exist = false;
										// Sizes already in the layout are skipped by a
										// case-insensitive value match, so a size shared by
										// several variants appears once.
										for(int j = 0; j < linearLayout.getChildCount(); j++)
										{
											if(option.getValue().equalsIgnoreCase(((Option)linearLayout.getChildAt(j).getTag()).getValue()))
											{
												exist = true;
												break;
											}
										}
										if(!exist)
										{
											View view = inflater.inflate(R.layout.item_canvas_wrape_size, null);
											ImageView imageView = (ImageView) view.findViewById(R.id.imageview_canvas_wrape_size);
											
											imageLoader.displayImage(option.getImageUrl(), imageView, R.drawable.placeholder_canvas_wraps, 600);
											// centimetre sizes are used outside the US when the option has them
											boolean cm = false;
											if(!country.getCode().equalsIgnoreCase("us") && !option.getCmValue().equals(""))
											{
												cm = true;
											}
											if(product.getId() == 41)
											{
												String[] size = null;
												if(cm)
												{
													size = option.getCmValue().split(" ");
												}
												else
												{
													size = option.getValue().split(" ");
												}
												// The first word is split on "x": a value of "8x10
												// in" gives w 8 and h 10, so the frame line reads
												// "14x16 in" plus the frame string (6 is added each
												// way), and a cm value of "20x25 cm" gives "35x40
												// cm" (15 is added).
												String[] splitedSizes = size[0].split("x");
												int w = Integer.valueOf(splitedSizes[0]);
												int h = Integer.valueOf(splitedSizes[1]);
												
												TextView textViewSize = (TextView) view.findViewById(R.id.textview_canvas_wrape_size_1);
												textViewSize.setVisibility(View.VISIBLE);
												textViewSize.setText(w + (cm ? 15 : 6) + "x" + (h + (cm ? 15 : 6)) + " " + (size.length > 1 ? size[1] + " " : "") + getString(R.string.frame));
												
												((TextView)view.findViewById(R.id.textview_canvas_wrape_size)).setText((cm ?  option.getCmValue() : option.getValue()) + " " + getString(R.string.print));
											}
											else
											{
												((TextView)view.findViewById(R.id.textview_canvas_wrape_size)).setText(cm ?  option.getCmValue() : option.getValue());
											}
											
											((TextView)view.findViewById(R.id.textview_canvas_wrape_price)).setText(currency.format(String.format("%.02f", Double.valueOf( variant.getPriceInfo().getPrice()))));
											// The Option tag is read back by the duplicate check
											// above and by sizeClickListener.
											view.setTag(option);
											view.setOnClickListener(sizeClickListener);
											linearLayout.addView(view);
											break;
										}
									}
								}
								break;
							}
						}
					}
				}
				break;
			// Posted by the shape thread when no shape is selected or variants is null.
			case 4: 
				tryAgainView.setVisibility(View.VISIBLE);
				break;

			default:
				break;
			}
			// Every handled arg1 ends here, so the options dialog shown in onCreate or by a shape
			// click is closed after each step.
			optionsLoadingDialog.dismiss();
		}
	};

	/**
	 * Stores the clicked size, moves the highlight, recovers the numeric price from the displayed
	 * text and opens the next screen chosen by product id.
	 */
	View.OnClickListener sizeClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			selectedSize = (Option)v.getTag();
			
			v.setBackgroundResource(R.drawable.bg_blue_phone_type);
			if(selectedSizeView != null && selectedSizeView != v)
			{
				selectedSizeView.setBackgroundColor(Color.TRANSPARENT);
			}
			selectedSizeView = v;
			// The currency format is a template with a "{1}" placeholder; removing that
			// placeholder leaves the symbol text, which is then removed from the price. For a
			// format "${1}", the text "$12.50" parses as 12.50.
			String priceFormat = currency.getFormat().replace("{1}", "");
			String priceString = ((TextView)v.findViewById(R.id.textview_canvas_wrape_price)).getText().toString();
			double price = 0.0d;
			try {
				price = Double.parseDouble(priceString.replace(priceFormat, ""));
			} catch (NumberFormatException e) {
				// The displayed price came from String.format with the default locale, which can
				// write a decimal comma; "12,50" is retried as "12.50".
				price = Double.parseDouble(priceString.replace(priceFormat, "").replace(",", "."));
			}
			Intent intent = null;
			if(product.getId() == 43)
			{
				intent = new Intent(ActivityCanvasWrapsGrid.this, ActivityCanvasWrapsNext.class);
				intent.putStringArrayListExtra("product_variants_string_array", getIntent().getStringArrayListExtra("product_variants_string_array"));
			}
			else if(product.getId() == PublicConstants.ProductIds.ACRYLIC_PRINTS || product.getId() == 42 || product.getId() == PublicConstants.ProductIds.WOOD_PRINTS)
			{
				// Finds the variant whose options include both the selected size and the selected
				// shape, comparing name and value case-insensitively; the flags are reset for each
				// variant.
				boolean sizeMatches = false;
				boolean shapeMatches = false;
				if(variants != null)
				for(ProductVariant pv : variants)
				{
					sizeMatches = false;
					shapeMatches = false;
					for(Option option : pv.getOptions())
					{
						if(option.getName().equalsIgnoreCase(selectedSize.getName()) && option.getValue().equalsIgnoreCase(selectedSize.getValue()))
						{
							sizeMatches = true;
							// An option that matched as the size is not also tested as the shape.
							continue;
						}
						if(option.getName().equalsIgnoreCase(selectedShape.getName()) && option.getValue().equalsIgnoreCase(selectedShape.getValue()))
						{
							shapeMatches = true;
						}
					}
					if(sizeMatches && shapeMatches)
					{
						selectedVariant = pv;
						break;
					}
				}
				intent = new Intent(ActivityCanvasWrapsGrid.this, ActivityChooseGridLayout.class);
				intent.putExtra("product_variant", selectedVariant.toString());
			}
			else if(product.getId() == 41)
			{
				intent = new Intent(ActivityCanvasWrapsGrid.this, ActivityCanvasWrapsNext.class);
				intent.putStringArrayListExtra("product_variants_string_array", getIntent().getStringArrayListExtra("product_variants_string_array"));
			}
			intent.putExtra("selected_canvas_price", price);
			intent.putExtra("selected_canvas_price_currency_code", currency.getCode());
			intent.putExtra("product", product.toString());
			intent.putExtra("selected_canvas_shape", selectedShape.toString());
			intent.putExtra("selected_canvas_size", selectedSize.toString());
			// 48059 is checked in onActivityResult to close this screen when the next one finishes
			// with RESULT_OK.
			startActivityForResult(intent, 48059);
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		}
		
	};
	
	/**
	 * Highlights the clicked shape on the UI thread at once while a worker thread gathers its
	 * sizes; the options dialog stays up until the handler processes arg1 3 or 4.
	 */
	View.OnClickListener shapeClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			optionsLoadingDialog.show();
			selectedShape = (Option) v.getTag();
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					boolean shapeAlreadySelected = false;
					Message message = new Message();
					message.arg1 = 4;
					// arg1 starts at 4 and becomes 3 only after the variants have been scanned, so
					// a missing shape or missing variants report failure.
					sizeOptions = new ArrayList<Option>();
					
					if(selectedShape != null)
					{
						if(variants != null)
						{
							for(ProductVariant pv : variants)
							{
								shapeAlreadySelected = false;
								for(Option option : pv.getOptions())
								{
									if(option.getName().equalsIgnoreCase(shapeOptionName) && option.getValue().equalsIgnoreCase(selectedShape.getValue()))
									{
										shapeAlreadySelected = true;
										break;
									}
								}
								if(shapeAlreadySelected)
								{
									for(Option option : pv.getOptions())
									{
										if(option.getName().equalsIgnoreCase(sizeOptionName))
										{
											// Uses Option.equals to keep one entry per size, and
											// only the first size-named option of each variant
											// counts.
											if(!sizeOptions.contains(option))
											{
												sizeOptions.add(option);
											}
											break;
										}
									}
								}
								
							}
							// Relies on Option's natural ordering, so the size list order does not
							// depend on variant order.
							Collections.sort(sizeOptions);
							message.arg1 = 3;
						}
					}
					
					handler.sendMessage(message);
				}
			}).start();
			
			v.setBackgroundResource(R.drawable.bg_blue_phone_type);
			if(selectedShapeView != null && selectedShapeView != v)
			{
				selectedShapeView.setBackgroundColor(Color.TRANSPARENT);
			}
			selectedShapeView = v;
		}
	};
	
	/**
	 * The options dialog is shown here and is closed only by the handler, after the product data
	 * has been processed.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_canvas_wraps);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		tryAgainView = findViewById(R.id.dialog_please_try_again);
		optionsLoadingDialog = new LoadingDialog(this);
		optionsLoadingDialog.show();
		imageLoader = new ImageLoader(this);
		stepOneText = (TextView) findViewById(R.id.textview_step_1);
	}
	
	/**
	 * Frees the image loader that the shape and size rows use for their pictures.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		imageLoader.release();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// Reloads the product on every resume. On failure, arg1 2 closes the dialogs and shows the
		// try-again view.
		showProgressDialog();
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				// The listener may be called off the main thread, so it only posts messages and
				// leaves all view work to the handler.
				putProductFromApp(getIntent(), new ResultListener() {
					
					@Override
					public void onResult(boolean result) {
						if(result)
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
	
	/**
	 * Runs on the UI thread from handler message 5, and must run before any shape or size message
	 * because it sets product, currency, country, the option names and variants.
	 */
	protected void loadProductData()
	{
		currency = Currency.fromJsonString(getAppPreferences().getString("currency", ""));
		country = Country.fromJsonString(getAppPreferences().getString("country", ""));
		String productJSON = getIntent().getStringExtra("product");
		try {
			// The product from the intent is swapped for the entry with the same id in allProducts
			// when one exists; if the JSON fails to parse, product keeps its earlier value.
			product = new Product(new JSONObject(productJSON));
			if(allProducts != null)
			for(int i = 0; i < allProducts.size(); i++)
			{
				if(allProducts.get(i).getId() == product.getId())
				{
					product = allProducts.get(i);
					break;
				}
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		// Product ids pick the step-one prompt; any other id leaves the text from the layout.
		if(product.getId() == 43)
		{
			stepOneText.setText(getResources().getString(R.string.step_1_canvas_wraps));
		}
		else if(product.getId() == PublicConstants.ProductIds.ACRYLIC_PRINTS || product.getId() == 42 || product.getId() == PublicConstants.ProductIds.WOOD_PRINTS)
		{
			stepOneText.setText(getResources().getString(R.string.step_1_acrylic_metal));
		}
		else if(product.getId() == 41)
		{
			stepOneText.setText(getResources().getString(R.string.step_1_framed_prints));
		}
		
		// Defaults apply to product 43 and to any other id; 41 renames both options, and acrylic,
		// 42 and wood rename only the size option.
		shapeOptionName = "Shape";
		
		sizeOptionName = "Canvas Size";
		if(product.getId() == 41)
		{
			shapeOptionName = "Print Type";
			sizeOptionName = "Print Size";
			
		}
		else if(product.getId() == PublicConstants.ProductIds.ACRYLIC_PRINTS)
		{
			sizeOptionName = "Print Size";
		}
		else if(product.getId() == 42)
		{
			sizeOptionName = "Metal Print Size";
		}
		else if(product.getId() == PublicConstants.ProductIds.WOOD_PRINTS)
		{
			sizeOptionName = "Wood Size";
		}
		// Sent rather than handled directly, so the shape list is built in a later handler pass
		// after this method returns.
		Message message = new Message();
		ArrayList<String> variantsString = getIntent().getStringArrayListExtra("product_variants_string_array");
		if(variantsString != null)
		{			
			variants = new ArrayList<ProductVariant>();
			for(String s : variantsString)
			{
				try {
					ProductVariant variant = new ProductVariant(new JSONObject(s));
					
					variants.add(variant);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			message.arg1 = 1;
		}
		else
		{
			message.arg1 = 2;
		}
		handler.sendMessage(message);
	}
	
	/**
	 * A successful result from the next screen is passed up and this screen finishes, so the whole
	 * choice flow closes together; other results leave it open.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		if(requestCode == 48059)
		{
			if(resultCode == RESULT_OK)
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
	
	/**
	 * An open coming-soon overlay is closed first and uses up the back press.
	 */
	@Override
	public void onBackPressed() {
		if(findViewById(R.id.item_coming_soon).getVisibility() == View.VISIBLE)
		{
			findViewById(R.id.item_coming_soon).setVisibility(View.GONE);
			return;
		}
		super.onBackPressed();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}
	
	/**
	 * Hides the try-again view before the shared OK handling, so a dismissed failure prompt does
	 * not stay visible.
	 */
	@Override
	public void onClickOk(View v) {
		if(tryAgainView.isShown())
		{
			tryAgainView.setVisibility(View.GONE);
		}
		super.onClickOk(v);
	}
	
	public void onClickBack(View v)
	{
		onBackPressed();
	}
	
	public void onClickFeatureProducts(View v) {
		startActivity(new Intent(this, ActivityFeaturedProducts.class));
	}
	
	@Override
	public void onClickShoppingCart(View v) {
		startActivity(new Intent(this, ActivityShoppingCart.class));
	}
	
	/**
	 * Canvas help text is the default; wood, 42, acrylic and 41 replace it. The help overlay is
	 * shown even when its text view is missing.
	 */
	@Override
	public void onClickHelp(View v) {
		TextView textViewHelp = (TextView) findViewById(R.id.item_help).findViewById(R.id.textview_help);
		TextView textViewHelpTitle = (TextView) findViewById(R.id.item_help).findViewById(R.id.textview_help_bold);
		if(textViewHelp != null)
		{
			textViewHelp.setText(getString(R.string.help_text_canvas_choose_options_1));
			textViewHelpTitle.setText(getString(R.string.canvas_title));
			if(product.getId() == PublicConstants.ProductIds.WOOD_PRINTS)
			{
				textViewHelp.setText(getString(R.string.help_product_wood_prints_step_1_2));
				textViewHelpTitle.setText(getString(R.string.wood_prints_title));
			}
			else if(product.getId() == 42)
			{
				textViewHelp.setText(getString(R.string.help_product_metal_prints_step_1_2));
				textViewHelpTitle.setText(getString(R.string.metal_prints_title));
			}
			else if(product.getId() == PublicConstants.ProductIds.ACRYLIC_PRINTS)
			{
				textViewHelp.setText(getString(R.string.help_product_acrylic_print_1_2));
				textViewHelpTitle.setText(getString(R.string.acrylic_prints_title));
			}
			else if(product.getId() == 41)
			{
				textViewHelp.setText(getString(R.string.help_product_frame_print_1_2));
				textViewHelpTitle.setText(getString(R.string.framed_prints_title));
			}
		}
		findViewById(R.id.item_help).setVisibility(View.VISIBLE);
	}

}
