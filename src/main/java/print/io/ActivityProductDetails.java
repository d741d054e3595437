/*
 * Shows one product's detail screen. In portrait it shows an image pager with page dots, prices,
 * description and detail rows, a shipping estimate and a buy bar. In landscape it shows only the
 * images, full screen. Background threads fetch the variants, the upload build info and the ship
 * estimate, then post to messageHandler, which updates the views on the main thread. The static
 * currentProduct and currentPage carry the product and page from one orientation's instance to the
 * other. Tapping Choose sends each product id to its grid screen or dialog, and an OK result from
 * any of them finishes this screen.
 */
package print.io;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import ch.boye.httpclientandroidlib.client.ClientProtocolException;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import print.io.beans.Country;
import print.io.beans.Currency;
import print.io.beans.CustomizeProduct;
import print.io.beans.CustomizeProductOverlay;
import print.io.beans.CustomizeProductSubimage;
import print.io.beans.Product;
import print.io.beans.ProductVariants;
import print.io.beans.productvariants.ProductBuildInfo;
import print.io.beans.productvariants.ProductBuildInfoSpace;
import print.io.beans.productvariants.ProductOption;
import print.io.beans.productvariants.ProductVariant;
import print.io.beans.productvariants.ShipPriceEstimate;
import print.io.network.RestClient;
import print.io.view.CustomScrollView;

import unnamed.DebugLog;
import unnamed.ProductImagePagerAdapter;

/**
 * Fields and helpers used here but not declared in this class (visible, currency, country,
 * allProducts, the progress dialog methods, getAppPreferences, getLanguageCode) come from
 * ActivitySideMenu or its ancestors.
 */
public class ActivityProductDetails extends ActivitySideMenu {

    /**
     * Static, so it outlives the activity instance; the landscape instance reads the product that
     * the portrait instance loaded.
     */
    private static Product currentProduct;
	
	private LayoutInflater inflater;
	private LinearLayout indicatorsLayout;

	private View comingSoonView;

    /**
     * Reused on every scroll event instead of allocating a new Rect each time.
     */
    private Rect visibleRect = new Rect();
    /**
     * Loaded in onCreate, started on both buy buttons by message 5, and stopped and rewound by
     * resetAnimations.
     */
    private Animation pulseAnimation;
    /**
     * The timer loop keeps running only while this field still points at it; the handler sets it
     * to null when the pulse message arrives.
     */
    private Thread timeoutThread;
    /**
     * Index of the image last selected in either pager. Each portrait onCreate resets it to 0, and
     * fullScreenLayout opens at it.
     */
    private static int currentPage;

	/**
	 * The buy bar below the images; buyItemHeaderView is a second copy that the scroll listener
	 * shows in its place once the pager scrolls out of view.
	 */
	private View buyItemView;
	private View buyItemHeaderView;
	/**
	 * Both buttons carry the id button_choose, so each is looked up inside its own bar.
	 */
	private View buyButton;
	private View buyButtonHeader;
	
	/**
	 * Built by onClickChoose. It is launched at once when the variants are already in; otherwise
	 * the handler launches it when arg1 241 arrives.
	 */
	private Intent gridIntent = null;
	/**
	 * Built only by prepareImageUpload, for ids 49, 50, 48, metal magnets and coasters. Its thread
	 * adds the variant and customize extras later.
	 */
	private Intent imageUploadIntent;
	private ViewPager productImagesPager;

    private ViewPager fullScreenPager;
	private View itemDetailsView;

	private CustomScrollView scrollView;
	
	/**
	 * Number of one-second polls before the buy buttons pulse. The count reaches 5 after four
	 * sleeps, so the pulse starts about 4 seconds after loadProduct.
	 */
	private final int pollLimit = 5;

	/**
	 * JSON strings of the fetched variants and options. The variants thread sets both together,
	 * and only when the fetch succeeds; while they are null, launchGridActivity waits.
	 */
	private ArrayList <String> productVariantStrings = null;
	private ArrayList <String> productOptionStrings = null;

    /**
     * Written by the fetch thread before it posts its message; it stays null when the fetch
     * throws.
     */
    private ShipPriceEstimate shipPriceEstimate = null;
	
	private View pleaseTryAgainView;
	private View shippingInfoView;
	private View coastersDialogView;
	private View helpView;
	private ImageView fullSizeImage;
	/**
	 * True after a tap sends the pager to landscape. onClickImgFullScreen hides the full-size
	 * image only while it is set.
	 */
	private boolean fullScreen = false;
    /**
     * Runs on the main thread. Messages are told apart as follows: what 245 loads the product,
     * what 5 starts the pulse, arg1 241 means variants arrived, arg1 242 means the variant fetch
     * failed, and any other message (including the empty one from fetchShipPriceEstimate) is the ship
     * estimate result.
     */
    private Handler messageHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            // Sent by onCreate's thread once putProductFromApp reports a product.
            if (msg.what == 245) {
                loadProduct();
                return;
            } else if (msg.what == 5) {

                // The timer thread returns right after sending this message; clearing the field
                // marks that no pulse timer is pending.
                timeoutThread = null;
                // onClickChoose sets visible to false, so the pulse does not start after the user
                // has already chosen.
                if (visible) {
                    buyButton.startAnimation(pulseAnimation);
                    buyButtonHeader.startAnimation(pulseAnimation);
                }

                return;
            }
        	
        	// The variants thread succeeded and both string lists are stored.
        	if(msg.arg1 == 241) {
        		
        		// A showing progress dialog means launchGridActivity was tapped before the
        		// variants arrived. In that case the pending gridIntent is completed and launched
        		// here; otherwise the strings wait in the fields for the next tap.
        		if(isProgressShowing()) {

                    // Same split as in launchGridActivity. These three ids get only the first
                    // variant and its price, while every other id gets the full variant and option
                    // lists.
                    if (currentProduct.getId() == PublicConstants.ProductIds.SHOWER_CURTAINS
							|| currentProduct.getId() == PublicConstants.ProductIds.BEACH_BAGS
							|| currentProduct.getId() == 62) {

                        gridIntent.putExtra("product_variant", productVariantStrings.get(0).toString());
                        try {
							ProductVariant productVariant = new ProductVariant(new JSONObject(productVariantStrings.get(0)));
							gridIntent.putExtra("selected_canvas_price", productVariant.getPriceInfo().getPrice());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
        	    		gridIntent.putStringArrayListExtra("product_variants_string_array", productVariantStrings);
        	    		gridIntent.putStringArrayListExtra("product_options_string_array", productOptionStrings);
                    }

        			dismissProgressDialog();
        			
        	    	// Request code 48059 is the one onActivityResult watches to finish this screen
        	    	// on RESULT_OK.
        	    	startActivityForResult(gridIntent, 48059);
        	    	overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        		}
        		
        		return;
        	}

            // The variants thread caught an exception and left the default 242.
            if (msg.arg1 == 242) {

                pleaseTryAgainView.setVisibility(View.VISIBLE);
                return;
            }

            // Reached by the empty message from fetchShipPriceEstimate (arg1 is 0). Example: 5
            // estimated days gives "5 " followed by the arrival text. The price is formatted to
            // two decimals (12.5 becomes 12.50) before currency formatting. Without a minimum
            // price, only the day and arrival texts change.
            if(shipPriceEstimate != null) {

                ((TextView)shippingInfoView.findViewById(R.id.textview_shipping_info_arrival_text_fill)).setText(shipPriceEstimate.getEstShipDays() + " " + getResources().getString(R.string.shipping_info_arrival_text));

                if(shipPriceEstimate.getMinPrice() != null) {

                    ((TextView)shippingInfoView.findViewById(R.id.textview_shipping_info_price_text_fill)).setText(shipPriceEstimate.getMinPrice().getFormattedPrice());
					((TextView)ActivityProductDetails.this.findViewById(R.id.textview_ship_cost)).setText(getResources().getString(R.string.est_ship_cost) + " " + currency.format(String.format("%.02f", shipPriceEstimate.getMinPrice().getPrice())));
                }

				((TextView)ActivityProductDetails.this.findViewById(R.id.textview_arrival)).setText(getResources().getString(R.string.est_arrival) + " " + PIO.formatDate(10) + " " + getResources().getString(R.string.est_arrival_days));

            } else  {

                // The estimate fetch failed and the field is still null.
                pleaseTryAgainView.setVisibility(View.VISIBLE);
            }
        }
    };

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

        // Only portrait binds the detail views and the scroll behaviour; loadProduct also returns
        // early when the orientation is not portrait.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {

			setContentView(R.layout.activity_product_details);
			
			pleaseTryAgainView = findViewById(R.id.dialog_please_try_again);
			helpView = findViewById(R.id.item_help);
			comingSoonView = findViewById(R.id.item_coming_soon);
			productImagesPager = (ViewPager)findViewById(R.id.productImagesPager);
            fullScreenPager = (ViewPager)findViewById(R.id.pager_fullScreen);
			// Every portrait instance starts on the first image.
			currentPage = 0;
			fullSizeImage = (ImageView)findViewById(R.id.imageview_full_size);

            scrollView = (CustomScrollView) findViewById(R.id.scroll_view_info);
        	
        	buyItemView = findViewById(R.id.item_buy_it);
        	buyItemHeaderView = findViewById(R.id.item_buy_it_header);

            shippingInfoView = findViewById(R.id.item_shipping_info);
			
			buyButton = buyItemView.findViewById(R.id.button_choose);
			buyButtonHeader = buyItemHeaderView.findViewById(R.id.button_choose);

            buyButtonHeader.setBackgroundResource(R.drawable.btn_blue_light);

            scrollView.setScrollViewChangedListener(new CustomScrollView.ScrollViewChangedListener() {

                @Override
                public void onScrollChanged(int x_new, int y_new, int x_old, int y_old) {

                    scrollView.getHitRect(visibleRect);

                    // getLocalVisibleRect fills the rect and returns whether any part of the pager
                    // is on screen. While it is visible the bottom buy bar shows; once it scrolls
                    // away, the header copy takes its place.
                    if(productImagesPager.getLocalVisibleRect(visibleRect)) {

                        buyItemHeaderView.setVisibility(View.GONE);
                        buyItemView.setVisibility(View.VISIBLE);
                    } else {

                        buyItemHeaderView.setVisibility(View.VISIBLE);
                        buyItemView.setVisibility(View.GONE);
                    }
                }
            });

		} else {

			// Landscape uses the same layout, but only the full-screen pager and the indicators
			// are set up.
			setContentView(R.layout.activity_product_details);
            // Opened straight in landscape, the static product is not this screen's (or null): it
            // is taken from the intent then, on the first page.
            try {
                Product given = getIntent().hasExtra("product") ? new Product(new JSONObject(getIntent().getStringExtra("product"))) : null;
                // When the intent's product has the same id as the static one, currentPage is left
                // as it was, so rotating keeps the page being viewed.
                if (given != null && (currentProduct == null || currentProduct.getId() != given.getId())) {
                    currentProduct = given;
                    currentPage = 0;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            fullScreenLayout();
		}

        // Loaded in both orientations because resetAnimations and the handler use it without a
        // null check.
        pulseAnimation = AnimationUtils.loadAnimation(this, R.anim.pulse_anim);
        
        // Dismissed by the listener below only when putProductFromApp reports a product.
        showProgressDialog();
        
        new Thread(new Runnable() {

			@Override
			public void run() {

                // putProductFromApp is inherited and runs on this worker thread. The dismissal is
                // posted to the UI thread, and the load goes through messageHandler, because views
                // must be touched on the main thread.
                putProductFromApp(getIntent(), new ActivitySideMenu.ResultListener() {

                    @Override
                    public void onResult(boolean givenProduct) {

                        if (givenProduct) {

                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {

                                    dismissProgressDialog();
                                }
                            });

                            // In landscape, loadProduct returns at once, so this only sets up the
                            // portrait screen.
                            messageHandler.sendEmptyMessage(245);
                        }
                    }
                });
			}
        }).start();
	}
	
	private void loadProduct() {

        // The portrait-only views it binds are looked up only in the portrait branch of onCreate.
        if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT)
            return;

		inflater = LayoutInflater.from(this);

		// Read again on each load; every REST call and price format after this uses them.
		currency = Currency.fromJsonString(getAppPreferences().getString("currency", ""));
		country = Country.fromJsonString(getAppPreferences().getString("country", ""));
		
		String productString = getIntent().getStringExtra("product");
        try {

            currentProduct = new Product(new JSONObject(productString));

            // The intent's copy is swapped for the entry in allProducts with the same id, so the
            // shared list's object is the one shown and passed on.
            if (allProducts != null) {
            	
	            for (int i = 0; i < allProducts.size(); i++) {

					if (allProducts.get(i).getId() == currentProduct.getId()) {

						currentProduct = allProducts.get(i);
						break;
					}
				}
            }

            TextView retailPriceText = (TextView) findViewById(R.id.textview_static_price);
            retailPriceText.setText(getString(R.string.retail_price, currentProduct.getRetailPrice().getFormatedPrice()));
            // The retail price is struck through to set it against the selling price shown
            // elsewhere.
            retailPriceText.setPaintFlags(retailPriceText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

            TextView retailPriceCopyText = (TextView) findViewById(R.id.textview_static_price_copy);
            retailPriceCopyText.setText(getString(R.string.retail_price, currentProduct.getRetailPrice().getFormatedPrice()));
            retailPriceCopyText.setPaintFlags(retailPriceText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

            indicatorsLayout = (LinearLayout) findViewById(R.id.layout_indicators);
            indicatorsLayout.removeAllViews();

            // Counts image types equal to AppDetails, ignoring case. An image that lists the type
            // twice counts twice.
            int indicatorsCount = 0;

            if (currentProduct != null) {

                for (Product.ProductImage image : currentProduct.getProductImage()) {

                    for(String type : image.getTypes()) {

                        if(type.equalsIgnoreCase("AppDetails")){

                            ++indicatorsCount;
                        }
                    }
                }
            }

        // A single image gets no dots. Example: 3 AppDetails images give 3 dots, with the first
        // green.
        if (indicatorsCount > 1) {

                for (int i = 0; i < indicatorsCount; i++) {

                    View indicatorView = inflater.inflate(R.layout.item_indicator, null);
                    ((ImageView) indicatorView.findViewById(R.id.imageview_indicator)).setBackgroundResource(R.drawable.icon_indicator_white);
                    indicatorsLayout.addView(indicatorView);
                }

                if (indicatorsLayout.getChildCount() > 0)
                ((ImageView) indicatorsLayout.getChildAt(0).findViewById(R.id.imageview_indicator)).setBackgroundResource(R.drawable.icon_indicator_green);
            }

            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int width = metrics.widthPixels;

            // Height is five sevenths of the screen width; a 1080 px wide screen gives 1080 / 7 *
            // 5 = 771 px.
            productImagesPager.setLayoutParams(new RelativeLayout.LayoutParams(width, (int) (width / 7.0f * 5)));

            ProductImagePagerAdapter imagePagerAdapter = new ProductImagePagerAdapter(this, currentProduct, ImageView.ScaleType.FIT_XY);
            productImagesPager.setAdapter(imagePagerAdapter);

            productImagesPager.setOnPageChangeListener(new OnPageChangeListener() {

                @Override
                public void onPageSelected(int arg0) {

                    // Stored in the static field so the landscape pager can open on the same
                    // image.
                    currentPage = arg0;

                    DebugLog.log("setting current" + arg0);
                    // Paints every dot white, then the selected one green.
                    if (indicatorsLayout.getChildCount() > 0) {
                        for (int i = 0; i < indicatorsLayout.getChildCount(); i++) {

                            ((ImageView) indicatorsLayout.getChildAt(i).findViewById(R.id.imageview_indicator)).setBackgroundResource(R.drawable.icon_indicator_white);
                        }

                        ((ImageView) indicatorsLayout.getChildAt(arg0).findViewById(R.id.imageview_indicator)).setBackgroundResource(R.drawable.icon_indicator_green);
                    }
                }

                @Override
                public void onPageScrolled(int arg0, float arg1, int arg2) {


                }

                @Override
                public void onPageScrollStateChanged(int arg0) {


                }
            });


			// A tap, meaning the finger moves less than 5 px horizontally between down and up,
			// requests landscape to show the images full screen. Returning true consumes that up
			// event, while swipes fall through to the pager.
			productImagesPager.setOnTouchListener(new View.OnTouchListener() {

               	// Kept per listener across events, since down and up arrive in separate calls.
               	float downX = 0, upX = 0;
    			float threshold = 5.0f;
    			
    			@Override
    			public boolean onTouch(View v, MotionEvent event) {
    				
    				switch (event.getAction()) {
    				case MotionEvent.ACTION_DOWN: {
    					
    					downX = event.getX();

    					break;
    				}
    				case MotionEvent.ACTION_UP: {
    					
    					upX = event.getX();
    					
    					if (Math.abs(downX - upX) < threshold) {

    						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    						fullScreen = true;
    						return true;
    					} else {
    						
    						downX = 0; 
    						upX = 0;
    					}
    				}
    				}
    				
    				return false;
    			}
    		});


			// These five products get no variants fetch here; prepareImageUpload serves them
			// instead. The id list must stay the same as the one in prepareImageUpload.
			if (currentProduct.getId() != 49
					&& currentProduct.getId() != 50
					&& currentProduct.getId() != 48
					&& currentProduct.getId() != PublicConstants.ProductIds.METAL_MAGNETS
					&& currentProduct.getId() != PublicConstants.ProductIds.COASTERS) {

				Thread getVariantsThread = new Thread(new Runnable() {

					@Override
					public void run() {

						// Skips the fetch once either list exists, so running loadProduct again
						// does not refetch.
						if (productVariantStrings == null && productOptionStrings == null) {

							// Starts as the failure code and becomes 241 only after both lists are
							// stored, so any caught exception reports failure.
							Message msg = new Message();
							msg.arg1 = 242;

							try {

								ProductVariants productVariants = RestClient.getProductVariants(currentProduct.getId(), country.getCode(), currency.getCode(), getLanguageCode(), ActivityProductDetails.this);

								ArrayList<ProductVariant> variants = productVariants.getProductVariants();
								ArrayList<ProductOption> options = productVariants.getProductOptions();

								ArrayList<String> stringsVariants = new ArrayList<String>();

								for (ProductVariant pv : variants) {

									stringsVariants.add(pv.toString());
								}

								ArrayList<String> stringsOptions = new ArrayList<String>();

								for (ProductOption po : options) {

									stringsOptions.add(po.toString());
								}

								// Assigned before the message is sent so the handler and
								// launchGridActivity see them.
								productVariantStrings = stringsVariants;
								productOptionStrings = stringsOptions;
								msg.arg1 = 241;
							} catch (ClientProtocolException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							} catch (JSONException e) {
								e.printStackTrace();
							}

							messageHandler.sendMessage(msg);
						}
					}
				});

				getVariantsThread.start();
			}

			//set up views
			populateDetails(currentProduct);

			//start fetch ship price estimate
			fetchShipPriceEstimate();

			//prepare data for upload, if needed
			prepareImageUpload();

		} catch (JSONException e) {
			e.printStackTrace();
		}

        startTimeoutThread();
	}

    /**
     * Starts the pulse timer.
     */
    private void startTimeoutThread() {

        timeoutThread = new Thread(new Runnable() {

            @Override
            public void run() {

                Thread currentThread = Thread.currentThread();
                int waitTimeout = 0;

                // The identity check lets a newer timer, or the handler clearing the field, stop
                // an older loop at its next check.
                while (waitTimeout < pollLimit && currentThread == timeoutThread) {

                    waitTimeout++;

                    if (waitTimeout == pollLimit) {

                        // Posts the pulse to the main thread and ends the loop.
                        messageHandler.sendEmptyMessage(5);
                        return;
                    }

                    try {

                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        timeoutThread.start();
    }

    /**
     * Stops the pulse on both buttons and rewinds it, so the next start plays from the beginning.
     */
    private void resetAnimations() {

        if(buyButton.getAnimation() != null) {

            buyButton.clearAnimation();
        }

        if(buyButtonHeader.getAnimation() != null) {

            buyButtonHeader.clearAnimation();
        }

        pulseAnimation.reset();
    }

    /**
     * Fills imageUploadIntent for the products that skip the variants fetch in loadProduct.
     */
    private void prepareImageUpload()  {

        if (currentProduct.getId() == 49
                || currentProduct.getId() == 50
                || currentProduct.getId() == 48
                || currentProduct.getId() == PublicConstants.ProductIds.METAL_MAGNETS
                || currentProduct.getId() == PublicConstants.ProductIds.COASTERS) {

            imageUploadIntent = new Intent(this, ActivityImageUpload.class);
            imageUploadIntent.putExtra("product", currentProduct.toString());

            Thread getProductVariantsThread = new Thread(new Runnable() {

                @Override
                public void run() {

                    try {

                        ArrayList<ProductVariant> productVariants = RestClient.getProductVariants(
                                currentProduct.getId(),
                                country.getCode(),
                                currency.getCode(),
                                getLanguageCode(), ActivityProductDetails.this).getProductVariants();

                        // Takes the first variant. Its sku then picks the build info, and the
                        // first option's first space supplies the design and image entries.
                        ProductVariant productVariant = productVariants.get(0); 

                  		ProductBuildInfoSpace productBuildInfoSpace = RestClient.getProductBuildInfo(productVariant.getSku(), ActivityProductDetails.this, getLanguageCode()).getOptions().get(0).getProductBuildInfoSpaces().get(0);
                  		
                  		ArrayList<ProductBuildInfo> productBuildInfos = productBuildInfoSpace.getProductBuildInfos();

                  		ProductBuildInfo designInfo = null;
                  		ProductBuildInfo imageInfo = null;
                  		
                  		// When several entries share a type, the later one wins.
                  		for (int i = 0; i < productBuildInfos.size(); i++) {
                  			
                  			if(productBuildInfos.get(i).getType() == ProductBuildInfo.ProductBuildInfoType.DESIGN) {
                  				
                  				designInfo = productBuildInfos.get(i);
                  			} else if(productBuildInfos.get(i).getType() == ProductBuildInfo.ProductBuildInfoType.IMAGE) {
                  				
                  				imageInfo = productBuildInfos.get(i);
                  			}
                  		}

						// If no DESIGN entry was found, this throws the caught
						// NullPointerException and the intent keeps only its product extra.
						CustomizeProduct customizeProduct = new CustomizeProduct("ID", designInfo.getWidth(), designInfo.getHeight(), designInfo.getOverlayImageUrl(), imageInfo, designInfo);

						// These extras are added only when every step succeeded; onClickDuplicate
						// checks for customize_product before using it.
						imageUploadIntent.putExtra("product_variant", productVariant.toString());
						imageUploadIntent.putExtra("customize_product", customizeProduct.toJson().toString());

                    } catch (ClientProtocolException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                }
            });

            getProductVariantsThread.start();
        }
    }

    /**
     * Fetches the ship estimate off the main thread.
     */
    public void fetchShipPriceEstimate() {

        Thread fetchEstimateShippinInfoThread = new Thread(new Runnable() {

            @Override
            public void run() {

                try {

                    shipPriceEstimate = RestClient.getShipPriceEstimate(currentProduct.getId(), country.getCode(), currency.getCode(), getLanguageCode(), ActivityProductDetails.this);

                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Sent even after an exception; the handler's null check on shipPriceEstimate
                // tells success from failure.
                messageHandler.sendMessage(new Message());
            }
        });

        fetchEstimateShippinInfoThread.start();
    }
	
	private void populateDetails(Product product) {

        ((TextView)findViewById(R.id.textview_product_details)).setText(product.getName());

        String priceText;

        // Metal magnets use their own price wording; every other product shows a "starting at"
        // price.
        if (product.getId() == PublicConstants.ProductIds.METAL_MAGNETS) {

            priceText = getString(R.string.metal_magnets_price, currency.format(String.format("%.02f", product.getPriceInfo().getPrice())));
        } else {

            priceText = getString(R.string.starting_at, currency.format(String.format("%.02f", product.getPriceInfo().getPrice())));
        }

        ((TextView) findViewById(R.id.textview_product_name)).setText(product.getName());
        ((TextView) buyItemView.findViewById(R.id.textview_product_name_bottom)).setText(product.getName());
        ((TextView) buyItemHeaderView.findViewById(R.id.textview_product_name_bottom)).setText(product.getName());

        ((TextView) findViewById(R.id.textview_starting_at)).setText(priceText);
        ((TextView) buyItemView.findViewById(R.id.textview_starting_at_bottom)).setText(priceText);
        ((TextView) buyItemHeaderView.findViewById(R.id.textview_starting_at_bottom)).setText(priceText);

        LinearLayout itemsLayout = (LinearLayout) findViewById(R.id.layout_items);

        // Builds the collapsible Description block from the Text entries of the product info.
        View descriptionItemView = inflater.inflate(R.layout.item_product_details_description, null);

        LinearLayout contentLayout = (LinearLayout) descriptionItemView.findViewById(R.id.layout_content_items);
        ((TextView) descriptionItemView.findViewById(R.id.textview_content_name)).setText("Description");

        // Counted first so the last Text entry can be left without a trailing newline. Example:
        // with 3 entries, the first two end with "\n".
        int textItemsCount = 0;

        for (Product.ProductInfo info : product.getInfo()) {

            if (info.getContentType().equalsIgnoreCase("Text")) {

                ++textItemsCount;
            }
        }

        int currentTextItem = 0;

        for (Product.ProductInfo info : product.getInfo()) {

            if (info.getContentType().equalsIgnoreCase("Text")) {

                // Only the first content string of each Text entry is shown.
                View textView = inflater.inflate(R.layout.item_product_details_introduction, null);

                if (textItemsCount - 1 == currentTextItem) {

                    ((TextView) textView.findViewById(R.id.textview_introduction)).setText(info.getContent()[0]);
                } else {

                    ((TextView) textView.findViewById(R.id.textview_introduction)).setText(info.getContent()[0] + "\n");
                }

                contentLayout.addView(textView);

                currentTextItem++;
            }
        }

        ((ImageView) descriptionItemView.findViewById(R.id.imageview_plus_minus)).setTag(contentLayout);
        ((ImageView) descriptionItemView.findViewById(R.id.imageview_plus_minus)).setId(1);

        itemsLayout.addView(descriptionItemView);

		itemDetailsView = findViewById(R.id.item_details);
		LinearLayout listItemsLayout = (LinearLayout) itemDetailsView.findViewById(R.id.layout_list_items);

		// Each List entry adds one row per content string, and its key, when present, is repeated
		// on every row.
		for (Product.ProductInfo info : product.getInfo()) {

			if (info.getContentType().equalsIgnoreCase("List")) {

				for (String content : info.getContent()) {

					View textView = inflater.inflate(R.layout.item_product_details_text, null);

					if (info.getKey() != null) {

						((TextView) textView.findViewById(R.id.textview_details_key)).setText(info.getKey());
					}

					((TextView) textView.findViewById(R.id.textview_details_content)).setText(content);

					listItemsLayout.addView(textView);
				}
			}	
		}
		
	}
	
	/**
	 * Click handler for the buy buttons; it routes by product id.
	 */
	public void onClickChoose(View view) {

		if (currentProduct == null) {

			return;
		}

        // Stays true for every handled branch, including those that only open a dialog; only the
        // unsupported branch clears it.
        boolean startedAppropriateActivity = true;

		if (currentProduct.isComingSoon()) {
			
			comingSoonView.setVisibility(View.VISIBLE);
			return;
		}
		
		// Each grid branch stores a new gridIntent, and launchGridActivity then launches it or
		// waits for the variants.
		if (currentProduct.getId() == 57
				|| currentProduct.getId() == 58
				|| currentProduct.getId() == PublicConstants.ProductIds.FLEECE_BLANKETS
				|| currentProduct.getId() == PublicConstants.ProductIds.WOVEN_BLANKETS) {
			
			gridIntent = new Intent(this, ActivityPhoneCaseGrid.class);
			gridIntent.putExtra("product", currentProduct.toString());

            launchGridActivity();
		} else if (currentProduct.getId() == PublicConstants.ProductIds.THICK_PRINTS
				|| currentProduct.getId() == PublicConstants.ProductIds.MAGNETGRAM) {
			
			gridIntent = new Intent(this, ActivityThickPrintGrid.class);	
			gridIntent.putExtra("product", currentProduct.toString());

            launchGridActivity();
		} else if (currentProduct.getId() == 49
				|| currentProduct.getId() == 50
				|| currentProduct.getId() == 48) {//books
			
			// Fills the help dialog only while it is hidden; its OK button then starts
			// imageUploadIntent through onClickOk.
			if (helpView != null && helpView.getVisibility() == View.GONE) {
				
				String content = "";
				
				if (currentProduct.getId() == 49) {
					
					content = getString(R.string.number_photo_info, "Stickerbooks", "252");
				} else if (currentProduct.getId() == 50) {
					
					content = getString(R.string.number_photo_info, "Minibooks", "100");
				} else {
					
					content = getString(R.string.number_photo_info, "Tinybooks", "72");
				}
				
				helpView.findViewById(R.id.textview_help_bold).setVisibility(View.VISIBLE);
				((TextView)helpView.findViewById(R.id.textview_help_bold)).setText(content);
				((TextView)helpView.findViewById(R.id.textview_help)).setText(R.string.number_photo_info_pt2);
				helpView.setVisibility(View.VISIBLE);
			}
		} else if (currentProduct.getId() == PublicConstants.ProductIds.ACRYLIC_PRINTS
				|| currentProduct.getId() == 42
				|| currentProduct.getId() == 43
				|| currentProduct.getId() == 41
				|| currentProduct.getId() == PublicConstants.ProductIds.WOOD_PRINTS) {
			
			gridIntent = new Intent(this, ActivityCanvasWrapsGrid.class);
			gridIntent.putExtra("product", currentProduct.toString());

            launchGridActivity();
		} else if (currentProduct.getId() == PublicConstants.ProductIds.SHOWER_CURTAINS
				|| currentProduct.getId() == 62
				|| currentProduct.getId() == PublicConstants.ProductIds.BEACH_BAGS) {
			
			gridIntent = new Intent(this, ActivityChooseGridLayout.class);
			gridIntent.putExtra("product", currentProduct.toString());
			gridIntent.putExtra("selected_canvas_price_currency_code", currency.getCode());

            launchGridActivity();
		} else if (currentProduct.getId() == PublicConstants.ProductIds.THROW_PILLOWS) {
			
			gridIntent = new Intent(this, ActivityThrowPillowGrid.class);
			gridIntent.putExtra("product", currentProduct.toString());

            launchGridActivity();
		} else if (currentProduct.getId() == 47) {
			
			gridIntent = new Intent(this, ActivityAcrylicBlocksGrid.class);
			gridIntent.putExtra("product", currentProduct.toString());

            launchGridActivity();
		} else if (currentProduct.getId() == PublicConstants.ProductIds.METAL_MAGNETS) {
			
			if (helpView != null && helpView.getVisibility() == View.GONE) {
				
				String content = getString(R.string.metal_magnets_popup);
				
				TextView contentTextView = (TextView) helpView.findViewById(R.id.textview_help);
				contentTextView.setText(content);
				
				helpView.setVisibility(View.VISIBLE);
			}
		} else if (currentProduct.getId() == 121) {
			
			gridIntent = new Intent(this, ActivityStepsListView.class);
			gridIntent.putExtra("product", currentProduct.toString());

            launchGridActivity();
		} else if (currentProduct.getId() == PublicConstants.ProductIds.COASTERS) {
			
			// Types 1 and 4 go straight to the matching upload; any other value shows the dialog
			// so the user picks.
			switch (PIO.getCoastersType()) {
			
			case 1: {
				
				onClickDuplicate(view);
				break;
			} 
			case 4: {
				
				onClickAddMoreImages(view);
				break;
			} default: {
				
				coastersDialogView = findViewById(R.id.dialog_coasters);
				
				String text = getString(R.string.coaster_text);
				
				((TextView)coastersDialogView.findViewById(R.id.textview_are_you_sure)).setText(text);

				((TextView) coastersDialogView.findViewById(R.id.textview_add_more_images)).setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_coaster_4_different, 0, 0);
				((TextView) coastersDialogView.findViewById(R.id.textview_duplicate)).setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_coaster_4_duplicated, 0, 0);
				
				((TextView)coastersDialogView.findViewById(R.id.textview_add_more_images)).setText(getString(R.string.coaster_4_different));
				((TextView)coastersDialogView.findViewById(R.id.textview_duplicate)).setText(getString(R.string.coaster_1_duplicated));
				
				coastersDialogView.setVisibility(View.VISIBLE);
			}}
		} else {

            // Unsupported ids only show a toast, and the pulse and visible flag stay as they are.
            startedAppropriateActivity = false;
            Toast.makeText(getApplicationContext(), R.string.product_not_supported, Toast.LENGTH_SHORT).show();
        }

        if (startedAppropriateActivity) {

            // Stops the handler from starting the pulse later.
            visible = false;

            resetAnimations();
        }
	}
	
	/**
	 * The view's id is used as an expanded flag: 1 collapses the tagged block and shows a plus, 0
	 * expands it and shows a minus.
	 */
	public void onClickPlusMinus(View view) {
		
		LinearLayout layout = (LinearLayout) view.getTag();
		
		if (view.getId() == 0) {
			
			((ImageView)view).setImageResource(R.drawable.btn_minus);
			view.setId(1);
			layout.setVisibility(View.VISIBLE);
		} else {
			
			((ImageView)view).setImageResource(R.drawable.btn_plus);
			view.setId(0);
			layout.setVisibility(View.GONE);
		}
	}
	
	public void onClickSend(View view) {
		
		EditText emailEditText = (EditText) comingSoonView.findViewById(R.id.edittext_enter_your_email);
		String email = emailEditText.getText().toString();
		
		// Accepts any text with an "@" that is longer than 3 characters; "a@b" is rejected.
		if (!email.contains("@") || email.length() <= 3) {
			
			Toast.makeText(getApplicationContext(), R.string.not_valid_mail, Toast.LENGTH_SHORT).show();
			return;
		}
		
		// Sent in the background; the dialog closes at once, without waiting for the result.
		Thread addMailThread = new Thread(new Runnable() {
			
			@Override
			public void run() {

                Log.d("THREAD", "RUN");
                try {

                    RestClient.productReadyMail(email, currentProduct, ActivityProductDetails.this);
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
			}
		});
		
		addMailThread.start();
		
		emailEditText.setText("");
		comingSoonView.setVisibility(View.GONE);
	}

    @Override
	public void onClickOk(View view) {

        // The help dialog is open only for books and metal magnets. Its text is put back to the
        // default before it closes, then the upload screen starts.
        if (helpView != null && helpView.isShown()) {

            ((TextView) helpView.findViewById(R.id.textview_help)).setText(R.string.help_text);

            helpView.setVisibility(View.GONE);

            startActivityForResult(imageUploadIntent, 48059);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }

        if(pleaseTryAgainView.isShown()) {

            pleaseTryAgainView.setVisibility(View.GONE);
        }

        // Run after the local handling, whatever that did.
        super.onClickOk(view);
    }

	public void onClickCloseComingSoon(View view) {
		
		comingSoonView.setVisibility(View.GONE);
	}
	
	public void onClickAddMoreImages(View view) {

        if(pleaseTryAgainView.isShown()) {

            pleaseTryAgainView.setVisibility(View.GONE);
        }

		if (coastersDialogView != null)
			coastersDialogView.setVisibility(View.GONE);
		// Coaster type 4 is stored on the shared upload intent before launch.
		imageUploadIntent.putExtra("product_coasters_type", 4);
		startActivityForResult(imageUploadIntent, 48059);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}
	
	public void onClickDuplicate(View view) {

        if(pleaseTryAgainView.isShown()) {

            pleaseTryAgainView.setVisibility(View.GONE);
        }
		
		if (coastersDialogView != null)
			coastersDialogView.setVisibility(View.GONE);
		// Type 1 is stored on the shared intent itself; the customize change below goes only to
		// the copy.
		imageUploadIntent.putExtra("product_coasters_type", 1);
		
		String productString = imageUploadIntent.getStringExtra("customize_product");
		
		// Null until prepareImageUpload's thread succeeds; until then, this tap starts nothing.
		if (productString != null) {
			
			CustomizeProduct product = null;
			
			try {
				
				product = new CustomizeProduct(new JSONObject(productString));
				// Adds one subimage and one overlay, taken from the image and design build info,
				// to a copy of the upload intent, so the stored product stays as prepareImageUpload
				// made it for a later tap.
				product.getSubimages().add(new CustomizeProductSubimage(product.getProductInfoImage().getX1(), product.getProductInfoImage().getY1(), product.getProductInfoImage().getX2(), product.getProductInfoImage().getY2()));
				product.getOverlays().add(new CustomizeProductOverlay(product.getProductInfoDesign().getOverlayImageUrl()));
				
				Intent duplicateIntent = new Intent(imageUploadIntent);
				duplicateIntent.removeExtra("customize_product");
				
				duplicateIntent.putExtra("customize_product", product.toJson().toString());
				
				startActivityForResult(duplicateIntent, 48059);
				overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			} catch (JSONException e) {
				
				e.printStackTrace();
			}
		}
	}
	
	public void onClickImgFullScreen(View view) {
		
		if(fullScreen){
			
			fullSizeImage.setVisibility(View.GONE);
			fullScreen = false;
		}
	}
	
	public void onClickSearch(View view) {
		
	}
	
	public void onClickFeatureProducts(View view) {
		
		startActivity(new Intent(this, ActivityFeaturedProducts.class));
	}

	@Override
	public void onClickShoppingCart(View view) {
		
		startActivity(new Intent(this, ActivityShoppingCart.class));
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Every screen started from here uses 48059. An OK result is passed on and this screen
        // closes; other results keep it open.
        if (requestCode == 48059) {

            if (resultCode == RESULT_OK) {

                setResult(RESULT_OK);
                finish();
            }

            return;
        }

        // Other request codes go to the inherited handling.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {

        // In landscape, back returns to portrait instead of leaving the screen.
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            fullScreen = false;
    		return;
        }
        // Back closes an open coming-soon dialog before it leaves.
        if (comingSoonView.getVisibility() == View.VISIBLE) {

            comingSoonView.setVisibility(View.GONE);
            return;
        }

        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Completes gridIntent with the fetched variants and starts it. Without them it shows the
     * progress dialog, which the handler reads as a pending launch when arg1 241 arrives.
     */
    public void launchGridActivity() {

        if (productVariantStrings != null) {

            if (currentProduct.getId() == PublicConstants.ProductIds.SHOWER_CURTAINS
					|| currentProduct.getId() == PublicConstants.ProductIds.BEACH_BAGS
					|| currentProduct.getId() == 62) {

                gridIntent.putExtra("product_variant", productVariantStrings.get(0).toString());
                try {
					ProductVariant productVariant = new ProductVariant(new JSONObject(productVariantStrings.get(0)));
					gridIntent.putExtra("selected_canvas_price", productVariant.getPriceInfo().getPrice());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {

                gridIntent.putStringArrayListExtra("product_variants_string_array", productVariantStrings);
                gridIntent.putStringArrayListExtra("product_options_string_array", productOptionStrings);
            }

            startActivityForResult(gridIntent, 48059);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        } else {

            showProgressDialog();
        }
    }


	/**
	 * Landscape setup. It relies on currentProduct and currentPage holding the values left by the
	 * portrait instance, or set from the intent by onCreate.
	 */
	private void fullScreenLayout(){

		
		DebugLog.log(" "+(currentProduct == null));
        productImagesPager = (ViewPager)findViewById(R.id.productImagesPager);
        fullScreenPager = (ViewPager)findViewById(R.id.pager_fullScreen);

		// FIT_CENTER keeps each whole image in view, unlike the stretched FIT_XY pager in
		// portrait.
		ProductImagePagerAdapter imagePagerAdapter = new ProductImagePagerAdapter(this, currentProduct, ScaleType.FIT_CENTER);
		fullScreenPager.setAdapter(imagePagerAdapter);
		
		DebugLog.log("Current "+currentPage);
		
		// Opens on the image last selected in portrait.
		fullScreenPager.setCurrentItem(currentPage);
		
		// A tap (under 5 px of horizontal movement) asks for portrait again, and returning true
		// consumes it; swipes still page.
		fullScreenPager.setOnTouchListener(new View.OnTouchListener() {

           	float downX = 0, upX = 0;
			float threshold = 5.0f;
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN: {
					
					downX = event.getX();

					break;
				}
				case MotionEvent.ACTION_UP: {
					
					upX = event.getX();
					
					if (Math.abs(downX - upX) < threshold) {

			    		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
						fullScreen = false;
						return true;
					} else {
						
						downX = 0; 
						upX = 0;
					}
				}
				}
				
				return false;
			}
		});

		inflater = LayoutInflater.from(this);

		indicatorsLayout = (LinearLayout) findViewById(R.id.layout_indicators);
		indicatorsLayout.removeAllViews();

		int indicatorsCount = 0;

		if (currentProduct != null) {

			for (Product.ProductImage image : currentProduct.getProductImage()) {

				for(String type : image.getTypes()) {

					if(type.equalsIgnoreCase("AppDetails")){

						++indicatorsCount;
					}
				}
			}
		}

        // Same dot rule as in loadProduct: none for a single image, first dot green.
        if (indicatorsCount > 1) {

            for (int i = 0; i < indicatorsCount; i++) {

                View indicatorView = inflater.inflate(R.layout.item_indicator, null);
                ((ImageView)indicatorView.findViewById(R.id.imageview_indicator)).setBackgroundResource(R.drawable.icon_indicator_white);
                indicatorsLayout.addView(indicatorView);
            }

            if(indicatorsLayout.getChildCount() > 0)
            ((ImageView)indicatorsLayout.getChildAt(0).findViewById(R.id.imageview_indicator)).setBackgroundResource(R.drawable.icon_indicator_green);
        }


        fullScreenPager.setOnPageChangeListener(new OnPageChangeListener() {

            @Override
            public void onPageSelected(int arg0) {

            	// Records the page in the shared static field.
            	currentPage = arg0;

            	DebugLog.log("setting current"+arg0);
                if (indicatorsLayout.getChildCount() > 0) {

                    for (int i = 0; i < indicatorsLayout.getChildCount(); i++) {

                        ((ImageView) indicatorsLayout.getChildAt(i).findViewById(R.id.imageview_indicator)).setBackgroundResource(R.drawable.icon_indicator_white);
                    }

                    ((ImageView) indicatorsLayout.getChildAt(arg0).findViewById(R.id.imageview_indicator)).setBackgroundResource(R.drawable.icon_indicator_green);
                }
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {


            }

            @Override
            public void onPageScrollStateChanged(int arg0) {


            }
        });
	}
}
