/*
 * Runs the shopping cart screen: it lists the cart's items with a swipe that reveals edit and
 * delete actions, shows subtotal and total, applies coupon codes through a background price
 * estimate, and sends the user to product editors or the shipping address step. The swipe handlers
 * and the delete and edit actions share the open row through swipedPosition and swipeOpen. The
 * coupon thread writes priceResult and the cart's discount; onClickOk reads them and back
 * navigation clears them. onResume must load the currency before refreshCartList, and it cancels
 * the static estimateTask that goToShippingAddress starts.
 */
package print.io;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import ch.boye.httpclientandroidlib.client.ClientProtocolException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import print.io.beans.Currency;
import print.io.beans.GenericPhoto;
import print.io.beans.cart.CartItem;
import print.io.beans.productvariants.Address;
import print.io.beans.productvariants.Order;
import print.io.beans.productvariants.OrderItem;
import print.io.beans.productvariants.Payment;
import print.io.beans.productvariants.ProductVariant;
import print.io.network.RestClient;

import unnamed.ShoppingCartAdapter;
import unnamed.SwipeAnimator;
import unnamed.ShoppingCartTask;

public class ActivityShoppingCart extends ActivitySideMenu
{
	private ListView listView;
	private TextView totalPriceView;
	/**
	 * Rebuilt on every refreshCartList call, so any reference to an older adapter goes stale after
	 * a refresh.
	 */
	private ShoppingCartAdapter adapter;
	
	/**
	 * Static, so the estimate started before leaving for the shipping screen outlives this
	 * instance; onResume cancels it and goToShippingAddress replaces it.
	 */
	public static ShoppingCartTask estimateTask;
	
	/**
	 * Adapter position of the row whose edit and delete options are open, or -1 when none has been
	 * opened; the delete and edit handlers read it at click time.
	 */
	public int swipedPosition;
	public boolean swipeOpen;
	/**
	 * Read by onClickShippingMethod to decide whether the help dialog appears before going to the
	 * shipping address screen.
	 */
	private boolean showHelpDialog;
	/**
	 * Last code typed into the coupon field; onClickDeleteItem re-sends it so the savings are
	 * recomputed for the remaining items.
	 */
	public String couponCode;
	
	// hides or shows help dialog
	public void setShowHelpDialog(boolean show)
	{
		showHelpDialog = show;
	}
	public boolean getShowHelpDialog()
	{
		return showHelpDialog;
	}
	
	public void refreshCartList()
	{
		// Swipe state is reset because the list is about to be rebound to a new adapter, so no row
		// is treated as open afterwards.
		swipedPosition = -1;
		swipeOpen = false;
		
		adapter = new ShoppingCartAdapter(this, shoppingCart, currency, totalPriceView);
		listView.setAdapter(adapter);
		
		TextView priceView = (TextView)findViewById(R.id.textview_sub_total_price);
		// The total is first formatted to two decimals and then passed to currency.format, e.g.
		// 12.5 becomes "12.50" before the currency is applied.
		priceView.setText(currency.format(String.format("%.2f", shoppingCart.getTotalPrice())));
                
                // With no items the checkout and coupon controls are hidden and the discount is
                // zeroed, so savings from an earlier coupon cannot carry over to an empty cart.
                if (shoppingCart.getItems().size() == 0) {
                    findViewById(R.id.button_shipping_method).setVisibility(View.GONE);
                    findViewById(R.id.layout_promo_code).setVisibility(View.GONE);
                    findViewById(R.id.layout_coupon).setVisibility(View.GONE);
                    findViewById(R.id.layout_subtotal).setVisibility(View.VISIBLE);
                    shoppingCart.setDiscountAmount(0);
                    
                }
		
		// Written after the empty-cart branch, so the total is read after any discount reset made
		// there.
		totalPriceView.setText(currency.format(String.format("%.2f", shoppingCart.getTotalPrice())));
	}

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shopping_cart);

        // No row is open before the first swipe.
        swipedPosition = -1;

        listView = (ListView)findViewById(R.id.listview_shopping_cart);
        totalPriceView = (TextView)findViewById(R.id.textview_price);
        
        // setting up list view footer
		LayoutInflater inflate = (LayoutInflater)getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View footer = inflate.inflate(R.layout.item_add_more_products, null, false);
		footer.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) {
			    // The footer passes a null view, which onClickAddMoreProducts never reads.
			    onClickAddMoreProducts(null);
			}
		});

		// The footer sits after the cart rows, so it does not change the header count used in the
		// swipe index math.
		listView.addFooterView(footer);
		// Panning instead of resizing keeps the focused coupon field in view when the keyboard
		// opens.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }
    
    public void setInterceptTouchDisallowed(boolean disallowed)
    {
    	// Lets a horizontal swipe on a row stop the ListView from taking over the touch stream as
    	// a scroll.
    	listView.requestDisallowInterceptTouchEvent(disallowed);
    }
    
    public void swipeItem(float distance, int position)
    {
    	// ListView children exist only for visible rows, so the adapter position is turned into a
    	// child index; e.g. with first visible position 10 and no headers, position 12 maps to
    	// child 2.
    	position = position - (listView.getFirstVisiblePosition() - listView.getHeaderViewsCount());
		
		if ((position >= 0) && (position < listView.getChildCount()))
		{
			View selectedView = listView.getChildAt(position);	
			
			// get items to move
			RelativeLayout productSwipeLayout = (RelativeLayout)selectedView.findViewById(R.id.swipe_layout_product);
			LinearLayout deleteLayout = (LinearLayout)selectedView.findViewById(R.id.layout_delete);
			LinearLayout editLayout = (LinearLayout)selectedView.findViewById(R.id.layout_edit);
			
			// A positive distance drags the row to the left.
			float moved = productSwipeLayout.getX() - distance;
			
			// The row may travel from minus the combined edit and delete widths up to 1; e.g. with
			// both at 80 px, x stays within -160..1. A move that would leave that range is
			// dropped, not clamped.
			if ((moved >= -(editLayout.getWidth() + deleteLayout.getWidth())) && (moved <= 1))
				productSwipeLayout.setX(moved);
		}
    }
    
    public void toggleSwipe(int position)
    {
    	// Same position-to-child mapping as swipeItem, kept in visibleFirst so the previously
    	// opened row can be mapped too.
    	int visibleFirst = listView.getFirstVisiblePosition() - listView.getHeaderViewsCount();
    	int index = position - visibleFirst;
    	
		if ((index >= 0) && (index < listView.getChildCount()))
		{
			View selectedView = listView.getChildAt(index);
			
			// get items to move
			RelativeLayout productSwipeLayout = (RelativeLayout)selectedView.findViewById(R.id.swipe_layout_product);
			LinearLayout deleteLayout = (LinearLayout)selectedView.findViewById(R.id.layout_delete);
			LinearLayout editLayout = (LinearLayout)selectedView.findViewById(R.id.layout_edit);
			
			// hide options
			if (productSwipeLayout.getX() > -deleteLayout.getWidth())
			{
				productSwipeLayout.setX(0);
				
				// Only the open row clears swipeOpen; closing a different row leaves the record of
				// the open one intact.
				if (swipedPosition == position)
					swipeOpen = false;
				
				// Listeners are removed so a closed row's hidden buttons cannot fire.
				editLayout.setOnClickListener(null);
				deleteLayout.setOnClickListener(null);
				editLayout.setClickable(false);
				deleteLayout.setClickable(false);
			}
			// show options
			else if (productSwipeLayout.getX() <= -deleteLayout.getWidth())
			{
				// Only one row stays open at a time. If the earlier row has scrolled out of view
				// it is not animated, and its record is simply overwritten below.
				if ((swipeOpen) && (position != swipedPosition))
				{
			    	// The stored swipedPosition is mapped with the same offset as the current row.
			    	int openedIndex = swipedPosition - visibleFirst;
			    	
					if ((openedIndex >= 0) && (openedIndex < listView.getChildCount()))
					{
						View openedView = listView.getChildAt(openedIndex);
						
						// get items to move
						RelativeLayout openedSwipeLayout = (RelativeLayout)openedView.findViewById(R.id.swipe_layout_product);
						LinearLayout openedDeleteLayout = (LinearLayout)openedView.findViewById(R.id.layout_delete);
						LinearLayout openedEditLayout = (LinearLayout)openedView.findViewById(R.id.layout_edit);
						
						// hide options of the previously opened item
						SwipeAnimator.animateClose(openedSwipeLayout);
						openedEditLayout.setOnClickListener(null);
						openedDeleteLayout.setOnClickListener(null);
						openedEditLayout.setClickable(false);
						openedDeleteLayout.setClickable(false);	
					}
				}
						
				// Opening snaps to the full width of both buttons, whatever the drag distance was.
				productSwipeLayout.setX(-(editLayout.getWidth() + deleteLayout.getWidth()));
				swipedPosition = position;
				swipeOpen = true;
				
				editLayout.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Reads swipedPosition when clicked rather than capturing position, so it
						// uses the row recorded as open at that moment.
						onClickEditItem(swipedPosition, false);
					}
				});
				deleteLayout.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Deletion waits for the confirmation dialog; onClickYesDeleteConfirmation
						// performs it.
						showDeleteConfirmation();
					}
				});
			}			
		}
    }
	
	public void showDeleteConfirmation()
	{
		View dialog = findViewById(R.id.dialog_delete_confirmation);
		dialog.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Hides the keyboard and reads the code. An empty code only shows a prompt; otherwise a worker
	 * thread prices the cart with the coupon and posts the outcome to the UI thread.
	 */
	public void applyCoupon()
	{
	    final EditText couponView = (EditText)findViewById(R.id.edittext_coupon);
	    InputMethodManager ipMgr = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	    ipMgr.hideSoftInputFromWindow(couponView.getWindowToken(), 0);
	    
	    couponCode = couponView.getText().toString();
	    if (couponCode != null)
	    {
	        final View couponDialog = findViewById(R.id.dialog_coupon);
	        final TextView messageView = (TextView)couponDialog.findViewById(R.id.textview_message);
	        if (!couponCode.equals("")) 
	        {   
                // The price estimate is a network call, which Android does not allow on the main
                // thread, so it runs on a separate thread.
                new Thread(new Runnable()
                {
                    @Override
                    public void run() 
                    {
                        try
                        {   
                            // adding items
                            ArrayList<CartItem> cartItems = shoppingCart.getItems();
                            ArrayList<OrderItem> orderItems = new ArrayList<OrderItem>();
                            for (CartItem item : cartItems)
                            {
                                String productVariantString = item.getProductVariantString();
                                // Items without a stored variant JSON are skipped and so are left
                                // out of the coupon estimate.
                                if (productVariantString != null)
                                {
                                    ProductVariant productVariant = new ProductVariant(new JSONObject(productVariantString));
                                    String skuCode = productVariant.getSku();

                                    OrderItem orderItem = new OrderItem(item.getQuantity(), skuCode, 0, null);
                                    orderItems.add(orderItem);
                                }
                            }
                            
                            JSONArray itemsArray = new JSONArray(orderItems);
                            
                            // adding address
                            JSONObject addressJson = new JSONObject();
                            // The estimate address carries only the country code.
                            addressJson.put("CountryCode", country.getCode());
                            Address currentAddress = new Address(addressJson); 
                            
                            // adding currency
                            JSONObject currencyJson = new JSONObject();
                            currencyJson.put("CurrencyCode", currency.getCode());
                            Payment payment = new Payment(currencyJson);
                            
                            JSONObject devices = new JSONObject();
                            devices.put("Items", itemsArray);
                            
                            // The order carries the cart's SKUs and quantities, the payment
                            // currency and the coupon code.
                            Order order = new Order(currentAddress, null, orderItems, payment, "android", false, "", couponCode);

                            // Assigned on the worker thread and read in the UI runnable below; a
                            // back press in between sets it to null.
                            priceResult = RestClient.priceEstimate(order, ActivityShoppingCart.this);
                            runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run() 
                                {
                                    // Back pressed meanwhile dropped the result: the user left the cart.
                                    if (priceResult == null)
                                        return;
                                    // Three outcomes: an error shows the invalid message, no
                                    // coupon applied shows the not-applied message, and otherwise
                                    // the savings are shown and stored as the cart discount. The
                                    // dialog opens in every case.
                                    if (priceResult.isHadError())
                                        messageView.setText(R.string.invalid_coupon);
                                    else if (!priceResult.isHadCouponApply())
                                        messageView.setText(R.string.coupon_not_applied);
                                    else
                                    {
                                        messageView.setText(getResources().getString(R.string.coupon_applied) + " " + priceResult.getCouponSavings().getFormattedPrice());
                                        shoppingCart.setDiscountAmount(priceResult.getCouponSavings().getPrice());
                                    }
                                        
                                    couponDialog.setVisibility(View.VISIBLE);                                     
                                }
                            });
                        }
                        catch (JSONException e)
                        {
                            // On a parse or network failure the exception is only printed, and no
                            // dialog is shown.
                            e.printStackTrace();
                        }
                        catch (ClientProtocolException e)
                        {
                            e.printStackTrace();
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }).start();
	        }
	        else 
	        {
	            // An empty code sends no request.
	            messageView.setText(R.string.enter_promo_code);
                couponDialog.setVisibility(View.VISIBLE);
	        }
	    }
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	    // For this request code, RESULT_OK is passed on to this activity's caller and the cart
	    // closes; any other result only returns. Other request codes go to the superclass.
	    if (requestCode == 52428)
	    {
	        if (resultCode == Activity.RESULT_OK)
	        {
	            setResult(Activity.RESULT_OK);
	            finish();
	        }
	        return;
	    }
	    
	    super.onActivityResult(requestCode, resultCode, data);
	}
	
    @Override
    public void onBackPressed()
    {
            // The coming-soon overlay is dismissed first and consumes the back press.
            if (findViewById(R.id.item_coming_soon).getVisibility() == View.VISIBLE)
            {
                findViewById(R.id.item_coming_soon).setVisibility(View.GONE);
            }
            else if (PIO.getScreenIdFromApp() == 1)
            {
                // When PIO reports screen id 1, back goes to featured products instead and resets
                // the id. Both this branch and the default clear priceResult and the discount,
                // which makes a pending coupon result drop itself.
                onClickFeatureProducts();
                PIO.setScreenIdFromApp(-1);
                priceResult = null;
                shoppingCart.setDiscountAmount(0);
            }
            else
            {
                priceResult = null;
                shoppingCart.setDiscountAmount(0);
                super.onBackPressed();
                // animate transition
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            }
    }
	
	@Override
    protected void onResume() {
        super.onResume();
        // Currency is reloaded on every resume because it may have changed in another screen.
        // refreshCartList depends on it, so it must be loaded first.
        currency = Currency.fromJsonString(getAppPreferences().getString("currency", ""));
        refreshCartList();
        
        // cancel any pending estimate task
        if (estimateTask != null)
        {
            // Coming back from the shipping screen cancels the estimate that goToShippingAddress
            // started.
            estimateTask.cancel(true);
            estimateTask = null;
        }
    }
	
    // ---------------------
    // onClick methods

	@Override
	public void onClickShoppingCart(View v)
	{
		// do nothing
	}
	
	public void onClickAddMoreProducts(View v)
        {
                startActivity(new Intent(this, ActivityAllProducts.class));
                // finish removes the cart from the back stack.
                finish();
        }   
	
	/**
	 * Precondition: swipedPosition names an open row; at -1 the get call throws. The image file is
	 * deleted, the item removed and the cart saved. The refresh resets swipe state, and a
	 * non-empty coupon is re-sent so its savings match the remaining items.
	 */
	public void onClickDeleteItem(View v)
	{
		// get the selected swiped item
		int position = swipedPosition;
		
        // delete file holding the product image
        File productImageFile = new File(shoppingCart.getItems().get(position).getProductImage());
        if (productImageFile.exists())
        {
            productImageFile.delete();
        }
        
		// remove it from the data list
		shoppingCart.removeItem(position);
        // The adapter is notified before refreshCartList replaces it with a new one.
        adapter.notifyDataSetChanged();

		// save shopping cart status
		saveCart();
		refreshCartList();
		
		if (couponCode != null && !couponCode.equals(""))
		    applyCoupon();
	}
	
	public void onClickYesDeleteConfirmation(View v)
	{
		// The item is deleted before the dialog is hidden.
		onClickDeleteItem(v);
		findViewById(R.id.dialog_delete_confirmation).setVisibility(View.GONE);
	}
	
	public void onClickNoDeleteConfirmation(View v)
	{
		// notify adapter to un-swipe the selected item
		adapter.notifyDataSetChanged();
		findViewById(R.id.dialog_delete_confirmation).setVisibility(View.GONE);
	}
	
	public void onClickBack(View v)
	{
		onBackPressed();
	}
	
	/**
	 * Toggles between the subtotal and the coupon input, clearing the field each time; the label
	 * switches between cancel and promo code, and the keyboard is hidden when the input closes.
	 */
	public void onClickPromoCode(View v)
	{
	    // reset editText
	    EditText couponView = (EditText)findViewById(R.id.edittext_coupon);
	    couponView.setText("");
	    
	    TextView promoCodeView = (TextView)findViewById(R.id.textview_promo_code);
	    if (findViewById(R.id.layout_subtotal).getVisibility() == View.VISIBLE)
	    {
	        findViewById(R.id.layout_subtotal).setVisibility(View.GONE);
	        findViewById(R.id.layout_coupon).setVisibility(View.VISIBLE);
	        promoCodeView.setText(R.string.cancel);
	    }
	    else
	    {
	        findViewById(R.id.layout_subtotal).setVisibility(View.VISIBLE);
	        findViewById(R.id.layout_coupon).setVisibility(View.GONE);
	        promoCodeView.setText(R.string.promo_code);
	        
	        InputMethodManager ipMgr = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	        ipMgr.hideSoftInputFromWindow(couponView.getWindowToken(), 0);
	    }
	}
	
	public void onClickApplyCoupon(View v)
	{
	    applyCoupon();
	}

	@Override
	public void onClickOk(View v)
	{
	    // Only the coupon dialog is handled here; any other OK goes to the superclass.
	    if (findViewById(R.id.dialog_coupon).getVisibility() == View.VISIBLE)
	    {
	        findViewById(R.id.dialog_coupon).setVisibility(View.GONE);
	        if (priceResult != null)
	        {
	            // coupon rejected: show the coupon input again
	            if (priceResult.isHadError() || !priceResult.isHadCouponApply())
	            {
	                findViewById(R.id.layout_coupon).setVisibility(View.VISIBLE);
	                ((TextView)findViewById(R.id.textview_discount)).setText("");
	                findViewById(R.id.textview_discount).setVisibility(View.GONE);
	                findViewById(R.id.layout_subtotal).setVisibility(View.GONE);
	                // Cleared so the rejected result is not reused.
	                priceResult = null;
	                return;
	            }
	            
	            // coupon accepted: show the savings
	            if (shoppingCart.getDiscountAmount() > 0)
	            {
	                findViewById(R.id.layout_coupon).setVisibility(View.GONE);
	                ((TextView)findViewById(R.id.textview_promo_code)).setText(R.string.coupon_savings);
	                findViewById(R.id.layout_promo_code).setVisibility(View.VISIBLE);
	                // The promo row stops responding to clicks while savings are shown.
	                findViewById(R.id.layout_promo_code).setClickable(false);
	                ((TextView)findViewById(R.id.textview_discount)).setText("-" + priceResult.getCouponSavings().getFormattedPrice());
	                findViewById(R.id.textview_discount).setVisibility(View.VISIBLE);
	                // The total is rewritten now that the discount has been stored.
	                totalPriceView.setText(currency.format(String.format("%.2f", shoppingCart.getTotalPrice())));
	                findViewById(R.id.layout_subtotal).setVisibility(View.VISIBLE);
	                return;
	            }
	        }
	        return;
	    }
	    
	    super.onClickOk(v);
	}
	
	public void onClickYesDialogHelp(View v)
	{
		findViewById(R.id.layout_dialog_help).setVisibility(View.GONE);
		// The cart is saved before leaving for the shipping address screen.
		saveCart();
		goToShippingAddress();
	}
	
	/**
	 * Both branches start a new ShoppingCartTask for the current items; the second cancels the
	 * running one first. The cart is not finished, so it stays on the back stack.
	 */
	private void goToShippingAddress()
	{
		// start the price estimate thread if none is already running
		if (estimateTask == null)
		{
	        // do shipping estimate
	        estimateTask = new ShoppingCartTask(shoppingCart.getItems(), getApplicationContext());
	        estimateTask.execute();
		}
		else
		{
			// cancel the task and replace it
			estimateTask.cancel(true);
			estimateTask = null;
			
			// do shipping estimate
	        estimateTask = new ShoppingCartTask(shoppingCart.getItems(), getApplicationContext());
	        estimateTask.execute();
		}
		
        startActivity(new Intent(this, ActivityChooseShippingAddress.class));
	}
	
	public void onClickShippingMethod(View v)
	{
	    // An empty cart only shows a toast and does not navigate.
	    if (shoppingCart.getItems().size() > 0) {
	        if (showHelpDialog) findViewById(R.id.layout_dialog_help).setVisibility(View.VISIBLE);
	        else goToShippingAddress();
	    }
	    else Toast.makeText(getApplicationContext(), R.string.shopping_cart_empty, Toast.LENGTH_SHORT).show();
	}
        
        public void onClickNoDialogHelp(View v)
        {
            findViewById(R.id.layout_dialog_help).setVisibility(View.GONE);
        }

    /**
     * playAnimation true opens the editor in preview mode and marks the row pressed; false opens
     * it in edit mode. A missing row view only logs and does not stop navigation.
     */
    public void onClickEditItem(int position, boolean playAnimation)
    {
        if (playAnimation)
        {
            try {
                View layout = listView.getChildAt(position).findViewById(R.id.swipe_layout_product);
                layout.setPressed(true);
            } catch (NullPointerException e) { Log.d("cart_debug", "ActivityShoppingCart, onClickEditItem(int, boolean), " + e.getMessage()); }
        }
        
        Intent activityIntent = null;
        
        // The product id picks the editor. The first set opens ActivityCustomizeProduct and the
        // second opens ActivityStickerBook. Coasters choose by product type, where 1 means
        // customize. Any other id shows a toast and returns.
        CartItem selectedItem = shoppingCart.getItems().get(position);
        int productId = selectedItem.getProductId();
        if (productId == 57 || productId == 58 || productId == 43 || productId == 41
                || productId == PublicConstants.ProductIds.ACRYLIC_PRINTS || productId == 47 || productId == 42
                || productId == PublicConstants.ProductIds.FLEECE_BLANKETS
                || productId == PublicConstants.ProductIds.WOVEN_BLANKETS
                || productId == PublicConstants.ProductIds.SHOWER_CURTAINS
                || productId == PublicConstants.ProductIds.THROW_PILLOWS
                || productId == PublicConstants.ProductIds.WOOD_PRINTS
                || productId == PublicConstants.ProductIds.BEACH_BAGS || productId == 62)
        {
			activityIntent = new Intent(this, ActivityCustomizeProduct.class);
        }
        else if (productId == 49 || productId == PublicConstants.ProductIds.THICK_PRINTS || productId == 50
                || productId == 48 || productId == PublicConstants.ProductIds.METAL_MAGNETS
                || productId == PublicConstants.ProductIds.MAGNETGRAM || productId == 121)
        {
			activityIntent = new Intent(this, ActivityStickerBook.class);
        }
        else if (productId == PublicConstants.ProductIds.COASTERS)
        {
			if (selectedItem.getProductType() == 1)
				activityIntent = new Intent(this, ActivityCustomizeProduct.class);
			else
				activityIntent = new Intent(this, ActivityStickerBook.class);
        }
        else
        {
			Toast.makeText(getApplicationContext(), R.string.product_not_supported, Toast.LENGTH_SHORT).show();
        }
        
        if (activityIntent == null)
        	return;
        
        // cart item
        activityIntent.putExtra("cart_item", selectedItem);
        activityIntent.putExtra("cart_item_position", position);
        // The edit and preview flags are always opposite; auto-arrange is turned off only in edit
        // mode.
        activityIntent.putExtra("com.picture.app.edit", !playAnimation);
        activityIntent.putExtra("com.picture.app.preview", playAnimation);
        if (!playAnimation)
        	activityIntent.putExtra("com.picture.app.edit.auto_arrange", false);
        
        // photos
        Bundle photosBundle = new Bundle();
    	// Photo names and photo JSON are parallel lists indexed by the same i, keyed by name in
    	// the bundle; a photo whose JSON fails to parse is left out.
    	for (int i = 0; i < selectedItem.getSelectedPhotosNames().size(); i++)
    	{
    		try
    		{
    			photosBundle.putParcelable(selectedItem.getSelectedPhotosNames().get(i), 
                        new GenericPhoto(new JSONObject(selectedItem.getSelectedPhotosJson().get(i))));
    		}
    		catch (JSONException e) 
    		{
				e.printStackTrace();
			}
    	}
    	activityIntent.putExtra("photos", photosBundle);
    	
    	if (activityIntent != null)
    		startActivity(activityIntent);
    }
    
    public void onClickFeatureProducts()
    {
        startActivity(new Intent(this, ActivityFeaturedProducts.class));
        // finish drops the cart from the back stack after opening featured products.
        finish();
    }
}
