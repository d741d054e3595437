/*
 * Lets the user pick a color, and for some products a matte or glossy style, then passes the
 * choice on. onResume parses the product and variant from intent extras and starts a background
 * thread. For four product ids that thread converts or formats a price passed in the intent; for
 * all other products it fetches the product's variants. priceHandler then applies the outcome on
 * the main thread. The swatch handlers, the style handlers and the color picker callback each end
 * in finishWithSelection, which either reveals the style step, starts ActivityImageUpload, or
 * returns the choice to the caller when requestCode is 1.
 */
package print.io;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.TextView;

import ch.boye.httpclientandroidlib.client.ClientProtocolException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import print.io.PublicConstants.ProductIds;
import print.io.beans.ConvertedCurrency;
import print.io.beans.Country;
import print.io.beans.Currency;
import print.io.beans.Product;
import print.io.beans.ProductVariants;
import print.io.beans.productvariants.Option;
import print.io.beans.productvariants.ProductVariant;
import print.io.network.RestClient;

import unnamed.LoadingDialog;
import unnamed.ColorPickerDialog;

/**
 * Uses priceView, currency, country, visible, setPriceText and getLanguageCode, which are not
 * declared here and so come from ActivitySideMenu or above.
 */
public class ActivityCaseColorStyle extends ActivitySideMenu {

	private Resources resources;
	
	// -2 means no color chosen yet (-1 is white)
	private int selectedColor = -2;
	// 0 is matte, 1 is glossy, -1 means not chosen yet
	private int selectedColorType = -1;
	
	/**
	 * One view per fixed swatch plus the custom-color entry; resetColorIcons and the restore
	 * switch in onResume must cover the same set, or a stale border can stay visible.
	 */
	private ImageView whiteIcon;
	private ImageView grayIcon;
	private ImageView blackIcon;
	private ImageView purpleIcon;
	private ImageView greenLightIcon;
	private ImageView blueLightIcon;
	private ImageView yellowLightIcon;
	private ImageView orangeIcon;
	private ImageView blueIcon;
	private ImageView redLightIcon;
	private ImageView yellowIcon;
	private ImageView redDarkIcon;
	private ImageView greenIcon;
	private ImageView blueDarkIcon;
	private ImageView plusDummyIcon;
	
	/**
	 * priceHandler shows this on message 1 and onClickOk hides it.
	 */
	private View tryAgainDialogView;
	/**
	 * onClickPlus shows this, and onClickOk opens the color picker only while it is shown.
	 */
	private View caseColorDialogView;
	/**
	 * Kept in a field so the picker's own listener can dismiss it.
	 */
	private ColorPickerDialog colorPickerDialog;
	
	private LoadingDialog progressDialog;

	/**
	 * Read from extras in onResume. A value of 1 makes onResume restore the earlier color and
	 * style, and makes finishWithSelection return the choice with setResult instead of starting
	 * ActivityImageUpload.
	 */
	private int requestCode;
	/**
	 * Written by the background thread and read by priceHandler after message 0, for the four
	 * products whose price comes from the intent.
	 */
	private String formattedPrice;
	private Product product = null;
	private ProductVariant selectedVariant = null;
	/**
	 * Filled only by the thread's variant fetch, so it stays null for the four intent-priced
	 * products; chooseVariantByCaseStyle then changes nothing.
	 */
	ProductVariants variants = null;
	
	@Override
	public void onCreate(Bundle savedValues) {
		super.onCreate(savedValues);
		
		// The layout must be set before any findViewById call below, or they all return null.
		setContentView(R.layout.activity_case_color_style);
		
		resources = getResources();
		
		tryAgainDialogView = findViewById(R.id.dialog_please_try_again);
		caseColorDialogView = findViewById(R.id.dialog_case_color);
		
		priceView = (TextView)findViewById(R.id.textview_price);
		
		whiteIcon = ((ImageView)findViewById(R.id.image_view_icon_case_white));
		grayIcon = ((ImageView)findViewById(R.id.image_view_icon_case_gray));
		blackIcon = ((ImageView)findViewById(R.id.image_view_icon_case_black));
		purpleIcon = ((ImageView)findViewById(R.id.image_view_icon_case_purple));
		greenLightIcon = ((ImageView)findViewById(R.id.image_view_icon_case_green_light));
		blueLightIcon = ((ImageView)findViewById(R.id.image_view_icon_case_blue_light));
		yellowLightIcon = ((ImageView)findViewById(R.id.image_view_icon_case_yellow_light));
		orangeIcon = ((ImageView)findViewById(R.id.image_view_icon_case_orange));
		blueIcon = ((ImageView)findViewById(R.id.image_view_icon_case_blue));
		redLightIcon = ((ImageView)findViewById(R.id.image_view_icon_case_red_light));
		yellowIcon =  ((ImageView)findViewById(R.id.image_view_icon_case_yellow));
		redDarkIcon =  ((ImageView)findViewById(R.id.image_view_icon_case_red_dark));
		greenIcon =  ((ImageView)findViewById(R.id.image_view_icon_case_green));
		blueDarkIcon =  ((ImageView)findViewById(R.id.image_view_icon_case_blue_dark));
		plusDummyIcon =  ((ImageView)findViewById(R.id.image_view_plus_dummy));

		// In step-by-step mode the style step starts hidden; finishWithSelection shows it once a
		// color is picked.
		if(PIO.isStepByStep())
		{
			hideStepFourViews();
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		
		// Re-read on every resume from preferences stored as JSON strings, so a change made on
		// another screen is picked up here.
		currency = Currency.fromJsonString(getAppPreferences().getString("currency", ""));
		country = Country.fromJsonString(getAppPreferences().getString("country", ""));
		
		String productInfoJsonString = getIntent().getStringExtra("product");
		try
		{
			// For the blanket, curtain and pillow ids the style step is hidden and
			// selectedColorType is preset to 0, so one color tap is enough to finish the
			// selection.
			product = new Product(new JSONObject(productInfoJsonString));
			final int productId = product.getId();
			if(productId == ProductIds.WOVEN_BLANKETS)
			{
				hideStepFourViews();
				TextView step3=(TextView)findViewById(R.id.textview_step_3);
				step3.setText(R.string.step_3_choose_background_border);
				selectedColorType = 0;
				
			}
			else if(productId == ProductIds.FLEECE_BLANKETS)
			{
				hideStepFourViews();
				TextView step3=(TextView)findViewById(R.id.textview_step_3);
				step3.setText(R.string.step_3_choose_background_border);
				selectedColorType = 0;
				
			}
			else if(productId == ProductIds.SHOWER_CURTAINS || productId==ProductIds.THROW_PILLOWS)
			{
				hideStepFourViews();
				if(product.getId()==ProductIds.SHOWER_CURTAINS)
				{
				TextView step3=(TextView)findViewById(R.id.textview_step_3);
				step3.setText(R.string.step_2_choose_background_border);
				}else
				{
					TextView step3=(TextView)findViewById(R.id.textview_step_3);
					step3.setText(R.string.step_4_throw_pillow);
				}
				selectedColorType = 0;
			}
			else
			{
			// Every other product shows its price at once from the product's own price info; the
			// four ids above wait for priceHandler instead.
			setPriceText(product.getPriceInfo().getFormatedPrice());
		}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		final String productVariantInfoJsonString = getIntent().getStringExtra("product_variant");
		try
		{
			// The parsed variant is what the style handlers may swap and what finishWithSelection
			// passes on.
			selectedVariant = new ProductVariant(new JSONObject(productVariantInfoJsonString));
		} 
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		// One dialog serves every resume, so one left showing by a load that ended while the
		// screen was away is closed by the next load's message.
		if (progressDialog == null)
			progressDialog = new LoadingDialog(ActivityCaseColorStyle.this);
		progressDialog.show();
		
		// Network work runs off the main thread. priceHandler gets message 0 when the load ends
		// and message 1 when a variant or price fetch fails.
		new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					
					// These four ids take their price from the selected_canvas_price extra, in the
					// currency named by selected_canvas_price_currency_code, rather than from
					// product variants.
					if(product.getId() == ProductIds.FLEECE_BLANKETS || product.getId() == ProductIds.WOVEN_BLANKETS
							|| product.getId() == ProductIds.SHOWER_CURTAINS|| product.getId()==ProductIds.THROW_PILLOWS)
					{
						String price_country_currency=getIntent().getStringExtra("selected_canvas_price_currency_code");
						
						// Conversion runs only when a source code is given and differs from
						// currency.getCode() ignoring case. A missing code, or one equal to the
						// current code, leads to plain two-place formatting in the else branch.
						if(price_country_currency!=null&&!price_country_currency.equalsIgnoreCase(currency.getCode()))
						{
							// A failed conversion is rethrown, so the load fails as a whole
							try
							{
								// Two-place formatting keeps the amount to cents before it is sent
								// for conversion, e.g. 12.5 becomes "12.50", with a decimal point
								// whatever the default locale.
								formattedPrice = String.format(Locale.US, "%.02f", getIntent().getDoubleExtra("selected_canvas_price", 0.0));
								ConvertedCurrency convertedCurrency = RestClient.convertCurrency(price_country_currency,
										currency.getCode(), formattedPrice, 
										ActivityCaseColorStyle.this);
								// The converted amount is formatted with the default locale, as in
								// the else branch, so the shown string uses the device's decimal
								// separator.
								formattedPrice = String.format("%.02f", convertedCurrency.getPrice());
							}
							catch (ClientProtocolException e)
							{
								e.printStackTrace();
								throw e;
							}
							catch (IOException e)
							{
								e.printStackTrace();
								throw e;
							}
							catch (JSONException e)
							{
								e.printStackTrace();
								throw e;
							}
							
						}else
						{
							formattedPrice = String.format("%.02f", getIntent().getDoubleExtra("selected_canvas_price", 0.0));
						}
					} 
					else
					{
						// Fetches all variants for this product, country, currency and language;
						// chooseVariantByCaseStyle later searches them.
						variants = RestClient.getProductVariants(product.getId(), country.getCode(), currency.getCode(),
								getLanguageCode(), ActivityCaseColorStyle.this);
					}
					// Reached only when every step above completed without an exception.
					priceHandler.sendEmptyMessage(0);
				}
				catch (ClientProtocolException e)
				{
					e.printStackTrace();
					priceHandler.sendEmptyMessage(1);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					priceHandler.sendEmptyMessage(1);
				}
				catch (JSONException e)
				{
					e.printStackTrace();
					priceHandler.sendEmptyMessage(1);
				}
			}
		}.start();

		// Runs right after the thread starts and does not wait for it, so the restored selection
		// appears while the load is still going.
		requestCode = getIntent().getExtras().getInt("requestCode");
		if (requestCode == 1){
			selectedColor = getIntent().getExtras().getInt("selected_color");
			selectedColorType = getIntent().getExtras().getInt("selected_color_type");
			
			// The case constants match the values the onClick handlers assign, so a color saved by
			// a swatch tap gets that swatch's bordered drawable. Any other value, such as a picker
			// color or 0 when the extra is absent, borders the plus entry.
			switch (selectedColor)
			{
				case Color.WHITE:
					whiteIcon.setImageDrawable(resources.getDrawable(R.drawable.icon_case_white_border));
					break;
					
				case -10920602:
					grayIcon.setImageDrawable(resources.getDrawable(R.drawable.icon_case_gray_border));
					break;
					
				case Color.BLACK:
					blackIcon.setImageDrawable(resources.getDrawable(R.drawable.icon_case_black_border));
					break;
					
				case -10261850:
					purpleIcon.setImageDrawable(resources.getDrawable(R.drawable.icon_case_purple_border));
					break;
					
				case -15024996:
					greenLightIcon.setImageDrawable(resources.getDrawable(R.drawable.icon_case_green_light_border));
					break;
					
				case -14507811:
					blueLightIcon.setImageDrawable(resources.getDrawable(R.drawable.icon_case_blue_light_border));
					break;
					
				case -75470:
					yellowLightIcon.setImageDrawable(resources.getDrawable(R.drawable.icon_case_yellow_light_border));
					break;
					
				case -224206:
					orangeIcon.setImageDrawable(resources.getDrawable(R.drawable.icon_case_orange_border));
					break;
					
				case -15030339:
					blueIcon.setImageDrawable(resources.getDrawable(R.drawable.icon_case_blue_border));
					break;
					
				case -2521980:
					redLightIcon.setImageDrawable(resources.getDrawable(R.drawable.icon_case_red_light_border));
					break;
					
				case -2504849:
					yellowIcon.setImageDrawable(resources.getDrawable(R.drawable.icon_case_yellow_border));
					break;
					
				case -4374460:
					redDarkIcon.setImageDrawable(resources.getDrawable(R.drawable.icon_case_red_dark_border));
					break;
					
				case -15024848:
					greenIcon.setImageDrawable(resources.getDrawable(R.drawable.icon_case_green_border));
					break;
					
				case -16744003:
					blueDarkIcon.setImageDrawable(resources.getDrawable(R.drawable.icon_case_blue_dark_border));
					break;
					
				default:
					plusDummyIcon.setImageDrawable(resources.getDrawable(R.drawable.icon_case_add_border));
					break;
			}
			
			// A restored style of 1 borders glossy and 0 borders matte; any other value leaves
			// both drawables as laid out.
			switch (selectedColorType)
			{
				case 1:
					((TextView)findViewById(R.id.textview_glossy)).setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.bg_glossy_border,0,0);
					((TextView)findViewById(R.id.textview_matte)).setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.bg_matte,0,0);
					break;
					
				case 0:
					((TextView)findViewById(R.id.textview_matte)).setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.bg_matte_border,0,0);
					((TextView)findViewById(R.id.textview_glossy)).setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.bg_glossy,0,0);
					break;
					
				default:
					break;
			}
			
		}
	}
	
	
	
	/**
	 * Created with the no-argument constructor while the activity is built, so its messages are
	 * handled on the main thread, where the views may be touched.
	 */
	private Handler priceHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) 
		{
			// While visible is false the message is dropped as a whole, dismiss included.
			if(visible)
			{
				// Message 1: the load failed, so the try-again dialog is shown instead of a price.
				if(msg.what == 1)
				{
					tryAgainDialogView.setVisibility(View.VISIBLE);
				}
				else if(product.getId() == ProductIds.FLEECE_BLANKETS || product.getId() == ProductIds.WOVEN_BLANKETS
						|| product.getId() == ProductIds.SHOWER_CURTAINS|| product.getId()==ProductIds.THROW_PILLOWS)
				{
					setPriceText(currency.format(formattedPrice));
				}
				// Runs for both message 0 and message 1.
				progressDialog.dismiss();
			}
			
		}
	};

	
	public void onClickBack(View view)
	{
		onBackPressed();
	}
	
	/**
	 * Every swatch handler follows the same order: clear all borders, border the tapped view,
	 * store the swatch's color int, then try to finish. The cast requires the clicked view to be
	 * an ImageView.
	 */
	public void onClickOrange(View view)
	{
		resetColorIcons();
		
		((ImageView)view).setImageDrawable(resources.getDrawable(R.drawable.icon_case_orange_border));
		selectedColor = -224206;
		finishWithSelection();
	}
	
	public void onClickYellow(View view)
	{
		resetColorIcons();
		
		((ImageView)view).setImageDrawable(resources.getDrawable(R.drawable.icon_case_yellow_border));
		selectedColor = -2504849;
		finishWithSelection();
	}
	
	public void onClickYellowLight(View view)
	{
		resetColorIcons();
		
		((ImageView)view).setImageDrawable(resources.getDrawable(R.drawable.icon_case_yellow_light_border));
		selectedColor = -75470;
		finishWithSelection();
	}
	
	public void onClickBlack(View view)
	{
		resetColorIcons();
		
		((ImageView)view).setImageDrawable(resources.getDrawable(R.drawable.icon_case_black_border));
		selectedColor = Color.BLACK;
		finishWithSelection();
	}
	
	public void onClickBlue(View view)
	{
		resetColorIcons();
		
		((ImageView)view).setImageDrawable(resources.getDrawable(R.drawable.icon_case_blue_border));
		selectedColor = -15030339;
		finishWithSelection();
	}
	
	public void onClickBlueDark(View view)
	{
		resetColorIcons();
		
		((ImageView)view).setImageDrawable(resources.getDrawable(R.drawable.icon_case_blue_dark_border));
		selectedColor = -16744003;
		finishWithSelection();
	}
	
	public void onClickBlueLight(View view)
	{
		resetColorIcons();
		
		((ImageView)view).setImageDrawable(resources.getDrawable(R.drawable.icon_case_blue_light_border));
		selectedColor = -14507811;
		finishWithSelection();
	}
	
	public void onClickGray(View view)
	{
		resetColorIcons();
		
		((ImageView)view).setImageDrawable(resources.getDrawable(R.drawable.icon_case_gray_border));
		selectedColor = -10920602;
		finishWithSelection();
	}
	
	public void onClickGreen(View view)
	{
		resetColorIcons();
		
		((ImageView)view).setImageDrawable(resources.getDrawable(R.drawable.icon_case_green_border));
		selectedColor = -15024848;
		finishWithSelection();
	}
	
	public void onClickGreenLight(View view)
	{
		resetColorIcons();

		((ImageView)view).setImageDrawable(resources.getDrawable(R.drawable.icon_case_green_light_border));
		selectedColor = -15024996;
		finishWithSelection();
	}
	
	public void onClickPurple(View view)
	{
		resetColorIcons();
		
		((ImageView)view).setImageDrawable(resources.getDrawable(R.drawable.icon_case_purple_border));
		selectedColor = -10261850;
		finishWithSelection();
	}
	
	public void onClickRedDark(View view)
	{
		resetColorIcons();
		
		((ImageView)view).setImageDrawable(resources.getDrawable(R.drawable.icon_case_red_dark_border));
		selectedColor = -4374460;
		finishWithSelection();
	}
	
	public void onClickRedLight(View view)
	{
		resetColorIcons();
		
		((ImageView)view).setImageDrawable(resources.getDrawable(R.drawable.icon_case_red_light_border));
		selectedColor = -2521980;
		finishWithSelection();
	}
	
	public void onClickWhite(View view)
	{
		resetColorIcons();
		
		((ImageView)view).setImageDrawable(resources.getDrawable(R.drawable.icon_case_white_border));
		selectedColor = Color.WHITE;
		finishWithSelection();
	}
	
	/**
	 * Starts from the canvas help text and title, then replaces both for the product ids listed
	 * below; any other id keeps the canvas text.
	 */
	@Override
	public void onClickHelp(View view)
	{
		final TextView helpTextView = (TextView)findViewById(R.id.item_help).findViewById(R.id.textview_help);
		final TextView helpTextViewTitle = (TextView)findViewById(R.id.item_help).findViewById(R.id.textview_help_bold);
	
		if (helpTextView != null)
		{
			
			helpTextView.setText(getString(R.string.help_text_canvas_select_photos));
			helpTextViewTitle.setText(getString(R.string.canvas_title));
			
			
		
			final int productId = product.getId();
			
			if (productId == 58)
			{
				helpTextView.setText(getString(R.string.help_product_tablet_cases_3_4));
				helpTextViewTitle.setText(getString(R.string.select_color_title));
			}
			else if (productId == 57)
			{
				helpTextView.setText(getString(R.string.help_product_phone_case_3_4));
				helpTextViewTitle.setText(getString(R.string.select_color_title));
			}
			else if (productId == ProductIds.WOVEN_BLANKETS)
			{
				helpTextView.setText(getString(R.string.help_product_woven_blanket_3_4));
				helpTextViewTitle.setText(getString(R.string.select_color_title));
			}
			else if (productId == ProductIds.SHOWER_CURTAINS)
			{
				helpTextView.setText(getString(R.string.help_product_shower_curtain_3_4));
				helpTextViewTitle.setText(getString(R.string.select_color_title));
			}
			else if (productId == 47)
			{
				helpTextView.setText(getString(R.string.help_product_acrilic_block_3_4));
				helpTextViewTitle.setText(getString(R.string.select_color_title));
			}
			else if (productId == ProductIds.FLEECE_BLANKETS)
			{
				helpTextView.setText(getString(R.string.help_product_fleece_blanket_1_2));
				helpTextViewTitle.setText(getString(R.string.select_color_title));
			}else if(productId==ProductIds.THROW_PILLOWS)
			{
				helpTextView.setText(getString(R.string.help_select_color_throw_pillow));
				helpTextViewTitle.setText(getString(R.string.select_color_title));
			}

		}
		// The help panel is shown even when the help text view was not found.
		findViewById(R.id.item_help).setVisibility(View.VISIBLE);
	}
		
	@Override
	public void onClickOk(View view)
	{
		// When the custom-color dialog is up, OK opens the full-screen picker with black
		// preselected. Picking a color stores it, paints image_view_plus and tries to finish.
		if(caseColorDialogView.isShown())
		{
			colorPickerDialog = new ColorPickerDialog(this, new ColorPickerDialog.OnColorSelectedListener() 
			{
		
				@Override
				public void onColorSelected(int color) 
				{
					selectedColor = color;
					if(colorPickerDialog!=null)
					colorPickerDialog.dismiss();
					findViewById(R.id.image_view_plus).setBackgroundColor(color);
					finishWithSelection();
				}
			},Color.BLACK);
			
			
			// The window size is set before show so the picker opens at full width and height.
			colorPickerDialog.getWindow().getAttributes().width = LayoutParams.MATCH_PARENT;
			colorPickerDialog.getWindow().getAttributes().height = LayoutParams.MATCH_PARENT;
			colorPickerDialog.show();
			
			// The custom-color dialog is hidden once the picker has taken over.
			caseColorDialogView.setVisibility(View.GONE);
			
		}
		if(tryAgainDialogView.isShown())
		{
			tryAgainDialogView.setVisibility(View.GONE);
		}
			
		// Runs after both dialogs here have been dealt with.
		super.onClickOk(view);
	}
	
	/**
	 * Leaves selectedColor unchanged and only opens the custom-color dialog; the color is set
	 * later by the picker callback in onClickOk.
	 */
	public void onClickPlus(View view)
	{
		resetColorIcons();
		
		((ImageView)view).setImageDrawable(resources.getDrawable(R.drawable.icon_case_add_border));
		
		caseColorDialogView.setVisibility(View.VISIBLE);
	}
	
	public void onClickMatte(View view)
	{
		((TextView)view).setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.bg_matte_border,0,0);
		((TextView)findViewById(R.id.textview_glossy)).setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.bg_glossy,0,0);
		
		selectedColorType = 0;
		// Only the first option named Case Style is checked. If the variant is not already Matte,
		// it is swapped for the matching Matte one. A variant with no Case Style option is kept as
		// it is.
		for (final Option option : selectedVariant.getOptions()) {
			if (option.getName().equalsIgnoreCase("Case Style")) {
				if (option.getValue().equalsIgnoreCase("Matte")) {
					Log.i("ActivityCaseColorStyle", "Selected product variant is already Matte");
				} else {
					chooseVariantByCaseStyle("Matte");
				}
				break;
			}
		}

		finishWithSelection();
	}
	
	public void onClickGlossu(View view)
	{
		((TextView)view).setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.bg_glossy_border,0,0);
		((TextView)findViewById(R.id.textview_matte)).setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.bg_matte,0,0);
		
		selectedColorType = 1;
		// Same as onClickMatte, with style 1 and a Glossy variant.
		for (final Option option : selectedVariant.getOptions()) {
			if (option.getName().equalsIgnoreCase("Case Style")) {
				if (option.getValue().equalsIgnoreCase("Glossy")) {
					Log.i("ActivityCaseColorStyle", "Selected product variant is already Glossy");
				} else {
					chooseVariantByCaseStyle("Glossy");
				}
				break;
			}
		}

		finishWithSelection();
	}
	
	// Moves on once color and style are chosen; in step-by-step mode a chosen color alone reveals the style step
	public void finishWithSelection()
	{
		// The outer test passes when both a color and a style are set, or in step-by-step mode
		// when only a color is set. The inner test singles out that second case. For example, in
		// step-by-step mode a gray tap leaves the style at -1, so the style step appears; a later
		// matte tap sets it to 0, and the screen moves on. Outside step-by-step mode, a color
		// alone does nothing.
		if (!(selectedColor == -2 || selectedColorType == -1) || (PIO.isStepByStep() && selectedColor != -2 && selectedColorType == -1))
		{
			if ((selectedColor == -2 || selectedColorType == -1) && (PIO.isStepByStep() && selectedColor != -2 && selectedColorType == -1))
			{
				showStepFourViews();
			}
			else
			{
				
				if(requestCode!=1)
				{
					final Intent intent = new Intent(ActivityCaseColorStyle.this, ActivityImageUpload.class);
					
					// The received variant extra is replaced so that putExtras below copies the
					// variant after any style swap, not the one this screen received.
					getIntent().removeExtra("product_variant");
					getIntent().putExtra("product_variant", selectedVariant.toString());
					
					intent.putExtra("selected_color", selectedColor);
					intent.putExtra("selected_color_type", selectedColorType);
					
					Log.i("ActivityCaseColorStyle", "Productvariant for next activity is:    "+getIntent().getStringExtra("product_variant"));
					
					// All current extras are copied after the color extras are put, so the
					// product, price and request data also reach the next screen.
					intent.putExtras(getIntent().getExtras());
					
					// 48059 is the code onActivityResult checks to close this screen as well.
					startActivityForResult(intent, 48059);
				}
				else
				{
					// Returns the choice to the screen that asked for it, with no
					// ActivityImageUpload step.
					final Intent intent = new Intent();
					
					intent.putExtra("selected_color", selectedColor);
					intent.putExtra("selected_color_type", selectedColorType);
					intent.putExtra("product_variant", selectedVariant.toString());
					
					setResult(Activity.RESULT_OK, intent);
					finish();
				}
			}
		}
	}
	

	// Switches to the variant with the same device model and the given case style
	private void chooseVariantByCaseStyle(final String name) {
		final String modelOptionName;
		// Product id 58 reads the tablet model option; every other id reads the phone model
		// option.
		if (product.getId() == 58) {
			modelOptionName = "Tablet Model for Case";
		} else {
			modelOptionName = "Phone Model for Case";
		}

		Log.i("chooseMatteOrGlossyProductVariant", "Case Style: " + name);
		String selectedModelName = null;

		// The current variant's model value is kept so the swap changes only the style.
		for (final Option option : selectedVariant.getOptions()) {
			if (option.getName().equalsIgnoreCase(modelOptionName)) {
				selectedModelName = option.getValue();
				break;
			}
		}
		Log.i("chooseMatteOrGlossyProductVariant", modelOptionName + ": " + selectedModelName);

		boolean variantMatches = false;

		// Nothing changes when the variants are not loaded yet or the current variant has no model
		// option.
		if (variants != null && selectedModelName != null) {
			final ArrayList<ProductVariant> productVariants = variants.getProductVariants();
			if (productVariants != null) {
				for (final ProductVariant variant : productVariants) {
					Log.i("chooseMatteOrGlossyProductVariant", "Variant SKU:" + variant.getSku());

					// A variant matches when its model option equals the current model and its
					// Case Style equals name, both ignoring case. Other options are ignored, and a
					// variant with neither option also counts as a match. The first match in list
					// order wins.
					variantMatches = true;
					for (final Option option : variant.getOptions()) {
						if (option.getName().equalsIgnoreCase(modelOptionName)) {
							variantMatches = option.getValue().equalsIgnoreCase(selectedModelName);
						} else if (option.getName().equalsIgnoreCase("Case Style")){
							variantMatches = option.getValue().equalsIgnoreCase(name);
						}

						if (!variantMatches) {
							break;
						}
					}

					if (variantMatches) {
						selectedVariant = variant;
						Log.i("ActivityCaseColorStyle", "Selected sku is " + selectedVariant.getSku());

						break;
					}
				}
			}
		}
	}
	
	// Resets all color icons to their unselected look
	public void resetColorIcons()
	{
		whiteIcon.setImageDrawable(resources.getDrawable(R.drawable.icon_case_white));
		grayIcon.setImageDrawable(resources.getDrawable(R.drawable.icon_case_gray));
		blackIcon.setImageDrawable(resources.getDrawable(R.drawable.icon_case_black));
		purpleIcon.setImageDrawable(resources.getDrawable(R.drawable.icon_case_purple));
		greenLightIcon.setImageDrawable(resources.getDrawable(R.drawable.icon_case_green_light));
		blueLightIcon.setImageDrawable(resources.getDrawable(R.drawable.icon_case_blue_light));
		yellowLightIcon.setImageDrawable(resources.getDrawable(R.drawable.icon_case_yellow_light));
		orangeIcon.setImageDrawable(resources.getDrawable(R.drawable.icon_case_orange));
		blueIcon.setImageDrawable(resources.getDrawable(R.drawable.icon_case_blue));
		redLightIcon.setImageDrawable(resources.getDrawable(R.drawable.icon_case_red_light));
		yellowIcon.setImageDrawable(resources.getDrawable(R.drawable.icon_case_yellow));
		redDarkIcon.setImageDrawable(resources.getDrawable(R.drawable.icon_case_red_dark));
		greenIcon.setImageDrawable(resources.getDrawable(R.drawable.icon_case_green));
		blueDarkIcon.setImageDrawable(resources.getDrawable(R.drawable.icon_case_blue_dark));
		// The plus entry is reset too, so a custom color loses its border when a swatch is tapped.
		plusDummyIcon.setImageDrawable(resources.getDrawable(R.drawable.icon_case_add));
	}
	
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) 
	{
		// An OK result from the next screen is passed back and this screen finishes too, so both
		// close together. Any other result for 48059 leaves this screen open.
		if (requestCode == 48059){
			if (resultCode == Activity.RESULT_OK){
				setResult(Activity.RESULT_OK);
				finish();
			}
		}
		else{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	@Override
	public void onBackPressed() 
	{
		// An open coming-soon panel is closed first; only a back press with no panel open leaves
		// the screen.
		if(findViewById(R.id.item_coming_soon).getVisibility() == View.VISIBLE)
		{
			findViewById(R.id.item_coming_soon).setVisibility(View.GONE);
		}
		else
		{
			super.onBackPressed();
			
			// The slide animation is set after super.onBackPressed, because it applies to the
			// transition that call starts.
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
		}
	}
	
	/**
	 * Hides the style step's label, its options row and the spacer below it, as one group.
	 */
	private void hideStepFourViews()
	{
		findViewById(R.id.textview_step_4).setVisibility(View.GONE);
		findViewById(R.id.linearLayoutForCaseStyle).setVisibility(View.GONE);
		findViewById(R.id.view_dummy_3).setVisibility(View.GONE);
	}
	
	/**
	 * Reverses hideStepFourViews; finishWithSelection calls it in step-by-step mode once a color
	 * is picked.
	 */
	private void showStepFourViews()
	{
		findViewById(R.id.textview_step_4).setVisibility(View.VISIBLE);
		findViewById(R.id.linearLayoutForCaseStyle).setVisibility(View.VISIBLE);
		findViewById(R.id.view_dummy_3).setVisibility(View.VISIBLE);
	}
}
