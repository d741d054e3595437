/*
 * Lets the user pick a product variant from two grids, square and rectangular, and then opens
 * image upload for it. onResume shows a progress dialog and calls putProductFromApp on a worker
 * thread. On success it sends message 5 to gridHandler, which dismisses the dialog and runs
 * updateCountryInfo. That method loads the product and sorts the variant JSON strings from the
 * intent into the two lists, then sends message 0 so the handler inflates one tile per variant.
 * Tapping a tile fetches build info off the main thread and starts ActivityImageUpload with
 * request code 48059; an OK result finishes this screen with OK too.
 */
package print.io;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ch.boye.httpclientandroidlib.client.ClientProtocolException;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import print.io.PublicConstants.ProductIds;
import print.io.beans.Country;
import print.io.beans.Currency;
import print.io.beans.CustomizeProduct;
import print.io.beans.Product;
import print.io.beans.productvariants.Option;
import print.io.beans.productvariants.ProductBuildInfo;
import print.io.beans.productvariants.ProductBuildInfo.ProductBuildInfoType;
import print.io.beans.productvariants.ProductBuildInfoSpace;
import print.io.beans.productvariants.ProductBuildOption;
import print.io.beans.productvariants.ProductVariant;
import print.io.network.RestClient;

/**
 * currency, country, allProducts and priceView are not declared here and come from
 * ActivitySideMenu.
 */
public class ActivityThickPrintGrid extends ActivitySideMenu{
	
	private Product product = null;
	/**
	 * Both lists stay null until updateCountryInfo finds the variant extra, and the handler's
	 * build branch iterates them, so message 0 is sent only after they are filled.
	 */
	private ArrayList<ProductVariant> squareVariants = null, rectangularVariants = null;
	private View helpView;
	private ProductVariant selectedVariant;
	private Intent uploadIntent;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_thick_prints);
		
		helpView = findViewById(R.id.item_help);
		priceView = (TextView) findViewById(R.id.textview_price);
		
		findViewById(R.id.layout_help).setVisibility(View.GONE);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The dialog is dismissed only when message 5 reaches gridHandler.
		showProgressDialog();
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Results go through gridHandler, which was created with the activity on the main
				// thread, so the view work that follows runs there.
				putProductFromApp(getIntent(), new ResultListener() {
					@Override
					public void onResult(boolean success) {
						if(success)
							gridHandler.sendEmptyMessage(5);
					}
				});
			}
		}).start();
	}

	/**
	 * Message 5 means the product is ready; any other code rebuilds both grids from the variant
	 * lists.
	 */
	Handler gridHandler = new Handler(){
		public void handleMessage(Message msg) {
			if (msg.what != 5){
				LayoutInflater inflater = LayoutInflater.from(ActivityThickPrintGrid.this);
				LinearLayout squareLayout = (LinearLayout) findViewById(R.id.linearlayout_choose_size_set_squares);
				LinearLayout rectangularLayout = (LinearLayout) findViewById(R.id.linearlayout_choose_size_set_usuals);
				// Clearing first keeps tiles from doubling when the grids are rebuilt, which can
				// happen on every onResume.
				squareLayout.removeAllViews();
				rectangularLayout.removeAllViews();
				
				for(ProductVariant v : squareVariants){
					View childView = inflater.inflate(R.layout.item_thick_prints, null);
					ImageView sizeImageView = (ImageView) childView.findViewById(R.id.imageview_thick_print);
					TextView sizeLabel = (TextView) childView.findViewById(R.id.textview_size_inch);
					TextView setLabel = (TextView) childView.findViewById(R.id.textview_set);
					for(Option o : v.getOptions()){
						if(o.getName().equalsIgnoreCase("Size")){
							String size = "";
							// Outside the US a non-empty cm value is shown; the code is compared
							// ignoring case, so "US" also gets the inch value.
							if(!country.getCode().equalsIgnoreCase("us") && !o.getCmValue().equals(""))
								size = o.getCmValue();
							else
								size = o.getValue();
							// The picture is always chosen from the inch value, whatever unit the
							// label shows.
							setSizeImage(sizeImageView, o.getValue());
							sizeLabel.setText(size);
						} else if(o.getName().equalsIgnoreCase("Set Count") || o.getName().equalsIgnoreCase("Count")){
							setLabel.setText(getString(R.string.set_of, o.getValue()));
							// The count must be a plain integer, or parseInt throws on the main
							// thread.
							v.changeMaxImagesCountInJson(Integer.parseInt(o.getValue()));
						}
					}
					// The tag carries the variant to variantClickListener.
					childView.setTag(v);
					childView.setOnClickListener(variantClickListener);
					squareLayout.addView(childView);
				}
				// Same tile building as the square loop, but for rectangular variants.
				for(ProductVariant v : rectangularVariants){
					View childView = inflater.inflate(R.layout.item_thick_prints, null);
					ImageView sizeImageView = (ImageView) childView.findViewById(R.id.imageview_thick_print);
					TextView sizeLabel = (TextView) childView.findViewById(R.id.textview_size_inch);
					TextView setLabel = (TextView) childView.findViewById(R.id.textview_set);
					for(Option o : v.getOptions()){
						if(o.getName().equalsIgnoreCase("Size")){
							String size = "";
							if(!country.getCode().equalsIgnoreCase("us") && !o.getCmValue().equals(""))
								size = o.getCmValue();
							else
								size = o.getValue();
							setSizeImage(sizeImageView, o.getValue());
							sizeLabel.setText(size);
						} else if(o.getName().equalsIgnoreCase("Set Count") || o.getName().equalsIgnoreCase("Count")){
							setLabel.setText(getString(R.string.set_of, o.getValue()));
							v.changeMaxImagesCountInJson(Integer.parseInt(o.getValue()));
						}
					}
					childView.setTag(v);
					childView.setOnClickListener(variantClickListener);
					rectangularLayout.addView(childView);
				}
				return;
			}
			
			dismissProgressDialog();
			
			updateCountryInfo();
		};
	};
	
	protected void updateCountryInfo() {
		currency = Currency.fromJsonString(getAppPreferences().getString("currency", ""));
		country = Country.fromJsonString(getAppPreferences().getString("country", ""));
		String jsonProduct = getIntent().getStringExtra("product");
		try {
			// The product comes from the "product" extra; if parsing fails, product keeps its
			// earlier value and no price is set.
			product = new Product(new JSONObject(jsonProduct));
			/* prefer the already loaded product with the same id */
			if(allProducts != null){
				for(int i=0; i<allProducts.size(); i++){
					// The first loaded product with a matching id replaces the parsed one, so its
					// price info is used below.
					if(allProducts.get(i).getId() == product.getId()){
						product = allProducts.get(i);
						break;
					}
				}
			}
			setPriceText(product.getPriceInfo().getFormatedPrice());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		ArrayList<String> variantStrings = getIntent().getStringArrayListExtra("product_variants_string_array");
		// Without this extra the lists keep their old contents and the grids are not rebuilt.
		if(variantStrings != null){
			squareVariants = new ArrayList<ProductVariant>();
			rectangularVariants = new ArrayList<ProductVariant>();
			for(String s : variantStrings){
				try {
					ProductVariant v= new ProductVariant(new JSONObject(s));
					ArrayList<Option> options = v.getOptions();
					for(Option o : options){
						if(o.getName().equalsIgnoreCase("Size")){
							if(product.getId() == ProductIds.THICK_PRINTS){
								// Thick prints are sorted by number: "4x6 inch" becomes "4x6",
								// then ["4","6"]; 4 is not 6, so it is rectangular, while "3x3
								// inch" is square.
								String[] parts = o.getValue().split(" ")[0].split("x");
								if(Integer.parseInt(parts[0])== Integer.parseInt(parts[1])){
									squareVariants.add(v);
								} else {
									rectangularVariants .add(v);
								}
							} else {
								// For other products a Size value containing "Square" marks the
								// variant as square.
								if(o.getValue().contains("Square")){
									squareVariants.add(v);
								} else {
									rectangularVariants.add(v);
								}
							}
							// Only the first Size option decides, so each variant is added at most
							// once; a variant with no Size option goes in neither list.
							break;
						}
					}
					
				} catch (JSONException e) {
					// A malformed variant string is skipped and the rest are still sorted.
					e.printStackTrace();
				}
			}
			gridHandler.sendEmptyMessage(0);
		}
	}
	
	/**
	 * Matching ignores case; a label not listed here leaves the tile's layout image unchanged.
	 */
	private void setSizeImage(ImageView imageView, String sizeLabel) {
		if(sizeLabel.equalsIgnoreCase("2x2 inch") || sizeLabel.equalsIgnoreCase("2 inch Square")){
			imageView.setImageDrawable(getResources().getDrawable(R.drawable.img_2x2));
		} else if(sizeLabel.equalsIgnoreCase("2x3 inch")){
			imageView.setImageDrawable(getResources().getDrawable(R.drawable.img_2x3));
		} else if(sizeLabel.equalsIgnoreCase("3x3 inch") || sizeLabel.equalsIgnoreCase("3 inch Square")){
			imageView.setImageDrawable(getResources().getDrawable(R.drawable.img_3x3));
		} else if(sizeLabel.equalsIgnoreCase("4x6 inch")){
			imageView.setImageDrawable(getResources().getDrawable(R.drawable.img_4x6));
		}
	}
	
	
	OnClickListener variantClickListener = new OnClickListener() {
		@Override
		public void onClick(View variantView) {
			selectedVariant = (ProductVariant) variantView.getTag();
			// The tile turns blue before the null check, so a tile without a variant is
			// highlighted but opens nothing.
			variantView.setBackgroundResource(R.drawable.bg_blue);
			if(selectedVariant != null){
				openImageUpload();
			}
		}
	};

	public void onClickBack(View v) {
		onBackPressed();
	}
	

	public void openImageUpload(){
		uploadIntent = new Intent(this, ActivityImageUpload.class);
		// All of this screen's extras are passed on, and the variant and build data are added to
		// them below.
		uploadIntent.putExtras(getIntent().getExtras());
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// The network call runs on this worker thread; only the first option and,
					// below, its first space are used.
					ProductBuildOption productBuildOption =  RestClient.getProductBuildInfo(selectedVariant.getSku(), ActivityThickPrintGrid.this, getLanguageCode()).getOptions().get(0);
					ProductBuildInfo productBuildImageInfo = null, productBuildDesignInfo = null;

					ProductBuildInfoSpace space = productBuildOption.getProductBuildInfoSpaces().get(0);

					ArrayList<ProductBuildInfo> infoList = space.getProductBuildInfos();

					// If several entries share a type, the last DESIGN and the last IMAGE entry
					// are kept.
					for(int i=0; i< infoList.size(); i++){
						if(infoList.get(i).getType() == ProductBuildInfoType.DESIGN){
							productBuildDesignInfo = infoList.get(i);
						} else if(infoList.get(i).getType() == ProductBuildInfoType.IMAGE){
							productBuildImageInfo = infoList.get(i);
						}
					}

					// Width, height and overlay come from the design entry, and the image entry is
					// passed along as is.
					CustomizeProduct customizeProduct = new CustomizeProduct("ID", productBuildDesignInfo.getWidth(), productBuildDesignInfo.getHeight(), productBuildDesignInfo.getOverlayImageUrl(), productBuildImageInfo, productBuildDesignInfo);
					uploadIntent.putExtra("product_variant", selectedVariant.toString());
					uploadIntent.putExtra("customize_product", customizeProduct.toJson().toString());
					// 48059 is the request code that onActivityResult checks.
					startActivityForResult(uploadIntent, 48059);
					overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	@Override
	public void onActivityResult(int  requestCode, int resultCode, Intent data) {
		// Only an OK result closes this screen and passes OK upward; other results keep the grid
		// open.
		if(requestCode == 48059){
			if(resultCode == RESULT_OK){
				setResult(RESULT_OK);
				finish();
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	@Override
	public void onBackPressed() {
		// If the coming-soon overlay is showing, back closes it first.
		if(findViewById(R.id.item_coming_soon).getVisibility() == View.VISIBLE){
			findViewById(R.id.item_coming_soon).setVisibility(View.GONE);
		} else {
			super.onBackPressed();
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
		}
	}

	@Override
	public void onClickOk(View v) {
		// The help overlay is hidden before the parent handles the OK.
		if(helpView.isShown())
			helpView.setVisibility(View.GONE);
		super.onClickOk(v);
	}

	@Override
	public void onClickHelp(View v) {
		TextView helpTextView = (TextView) findViewById(R.id.item_help).findViewById(R.id.textview_help);
		TextView helpTitleTextView = (TextView) findViewById(R.id.item_help).findViewById(R.id.textview_help_bold);
		// The canvas text is set first as a default; only thick prints and magnetgram override it,
		// and the overlay is shown even when the text view is missing.
		if(helpTextView != null) {
			helpTextView.setText(getString(R.string.help_text_canvas_choose_options_2));
			helpTitleTextView.setText(getString(R.string.canvas_title));
			int id = product.getId();
			
			if(id == ProductIds.THICK_PRINTS){
				helpTextView.setText(getString(R.string.help_product_thick_print_1_2));
				helpTitleTextView.setText(getString(R.string.thick_prints_title));
			} else if(id == ProductIds.MAGNETGRAM){
				helpTextView.setText(getString(R.string.help_product_magnetgram_1_2));
				helpTitleTextView.setText(getString(R.string.magnetgram_title));
			}
		}
		findViewById(R.id.item_help).setVisibility(View.VISIBLE);
	}
}
