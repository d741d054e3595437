/*
 * Binds each shopping cart item to a list row showing its name, variant SKU, line price, a
 * quantity spinner and a thumbnail decoded off the UI thread. Rows are recycled through a
 * ViewHolder kept in the view's tag, and the holder's listeners read its position field, which
 * getView refreshes on every bind. Picking a quantity writes it into the shared cart, clears the
 * discount, asks the activity to save, and refreshes the row price and the total view. Picking
 * index 0 asks the activity for a delete confirmation instead.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import print.io.ActivityShoppingCart;
import print.io.PublicConstants;
import print.io.R;
import print.io.beans.Currency;
import print.io.beans.cart.CartItem;
import print.io.beans.cart.ShoppingCart;
import print.io.beans.productvariants.ProductVariant;
import print.io.view.SpinnerQuantity;

public class ShoppingCartAdapter extends BaseAdapter {
	private ShoppingCart cart;
	private ActivityShoppingCart activity;
	private LayoutInflater inflater;
	private Currency currency;
	/**
	 * Stays -1 until a quantity spinner is opened, then holds that row's position.
	 */
	private int selectedPosition  = -1;
	/**
	 * Cart total label outside the list, rewritten whenever a quantity changes.
	 */
	private TextView totalView;
	private ActivityShoppingCart cartActivity;

	public ShoppingCartAdapter(ActivityShoppingCart activity, ShoppingCart cart, Currency currency, TextView totalView) {
		this.cart = cart;
		this.activity = activity;
		this.cartActivity = this.activity;
		this.currency = currency;
		this.inflater = LayoutInflater.from(activity);
		this.totalView = totalView;
	}

	@Override
	public int getCount() {
		return cart.getItems().size();
	}

	@Override
	public Object getItem(int position) {
		return cart.getItems().get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_item_shopping_cart, null);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
			
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// The holder's listeners read this field, so it must be set on every bind and not only
		// when the row is created, or a recycled row would edit its former item.
		holder.position = position;
		CartItem item = cart.getItems().get(position);

		// Quantity of metal magnets cannot be changed; a row recycled for another item can again
		if(item.getProductId() == PublicConstants.ProductIds.METAL_MAGNETS) {
			holder.quantitySpinner.setEnabled(false);
			holder.quantitySpinner.setClickable(false);
		} else {
			holder.quantitySpinner.setEnabled(true);
			holder.quantitySpinner.setClickable(true);
		}

		// If the stored variant JSON fails to parse, the variant stays null and the description
		// text is left as it was.
		ProductVariant productVariant = null;
		try {
			productVariant = new ProductVariant(new JSONObject(item.getProductVariantString()));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		holder.name.setText(item.getProductName());
		if(productVariant != null) {
			holder.description.setText(productVariant.getSku());		
		}
		// Unit price times quantity, formatted to two decimals before currency formatting, e.g.
		// 4.5 × 3 gives "13.50".
		holder.price.setText(currency.format(String.format("%.2f", item.getPrice()*item.getQuantity()) ));
		// Spinner index and quantity are the same number, with index 0 reserved for deletion.
		holder.quantitySpinner.setSelection(item.getQuantity());
		loadImage(item.getProductImage(), holder.image);

		View leftRelativeLayout = convertView.findViewById(R.id.swipe_layout_product);
		// A new listener is attached on each bind so it carries this row's current position.
		leftRelativeLayout.setOnTouchListener(new SwipeTouchListener(cartActivity, position));

		return convertView;
	}

	// Decodes the image on a background thread, scales it to a fixed height and shows it in the view
	public static void loadImage(final String imagePath, final ImageView imageView) {
		// Width keeps the aspect ratio, e.g. a 400×300 image becomes (int)(200/300f × 400) = 266
		// wide and 200 high.
		final int desiredHeight = 200;
		// A Handler built without a looper binds to the calling thread's looper, so loadImage must
		// run on a looper thread such as the UI thread, and the bitmap is set back on that thread.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				Bitmap bm = (Bitmap) msg.obj;
				// Only the view's current image is set: a recycled row may have started another
				// load since.
				if (bm != null && TextUtils.equals(imagePath, (CharSequence) imageView.getTag())) {
					imageView.setImageBitmap(bm);
				}
			}
		};
		// A row recycled for another item shows no image of its former item while this one loads.
		if (!TextUtils.equals(imagePath, (CharSequence) imageView.getTag()))
			imageView.setImageBitmap(null);
		// The tag records which path this view now expects, and both the check above and the
		// handler compare against it.
		imageView.setTag(imagePath);
		
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				Bitmap bm = null;
				BitmapFactory.Options bmOptions = new BitmapFactory.Options();

				bmOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
				// decodeFile returns null for a missing or undecodable file, and then nothing is
				// posted, so the view stays empty.
				bm = BitmapFactory.decodeFile(imagePath, bmOptions);
				if(bm != null) {
					int width = (int)((float) desiredHeight/bm.getHeight() * bm.getWidth());
					int height = desiredHeight;
					Bitmap resizedbitmap = Bitmap.createScaledBitmap(bm, width, height, false);
					// createScaledBitmap may return the source itself when the size already
					// matches, so the source is recycled only when a new bitmap was made.
					if(bm != resizedbitmap) {
						bm.recycle();
					}
					bm = resizedbitmap;

					if(bm != null) {
						handler.sendMessage(Message.obtain(handler, 0, bm));
					}
				}
			}
		});

		thread.start();
	}
	
	/**
	 * Built once per inflated row; its listeners stay attached while the row is recycled for other
	 * items.
	 */
	class ViewHolder {
		public ImageView image;
		public TextView name;
		public TextView description;
		public TextView price;
		public SpinnerQuantity quantitySpinner;
		public int position;

		public ViewHolder(View convertView) {
			image = (ImageView) convertView.findViewById(R.id.imageview_shopping_cart);
			name = (TextView) convertView.findViewById(R.id.textview_item_name);
			description = (TextView) convertView.findViewById(R.id.textview_item_description);
			price = (TextView) convertView.findViewById(R.id.textview_shopping_cart_price);
			quantitySpinner = (SpinnerQuantity) convertView.findViewById(R.id.spinner_shopping_cart_quantity);
			quantitySpinner.setSpinnerOpenListener(new SpinnerQuantity.OnSpinnerOpenListener() {
				
				@Override
				public void onSpinnerOpen(View v) {
					// Sets the flag that later allows a coupon to be reapplied, closes any open
					// swipe row, and marks this row as selected and swiped.
					cartActivity.setShowHelpDialog(true);
					if(activity.swipeOpen){
						activity.toggleSwipe(activity.swipedPosition);
					}
					selectedPosition = position;
					activity.swipedPosition = position;
				}
			});

			quantitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> pa, View v, int pos, long id) {
					if(position >= 0) {
						if(pos > 0) {
							if(pos == cart.getItems().get(position).getQuantity()) return; // laid out again, not changed
							// The discount is cleared because it was based on the old quantities;
							// it comes back only if a coupon is reapplied below.
							cart.setDiscountAmount(0.00);
							CartItem item = cart.getItems().get(position);
							item.setQuantity(pos);
							activity.saveCart();
							price.setText(new StringBuilder().append(currency.format(String.format("%.2f", item.getPrice()*item.getQuantity()) )).toString());
							totalView.setText(currency.format(String.format("%.2f", cart.getTotalPrice()) ));
							// Reapplied only when a non-empty code is stored and a spinner has
							// been opened.
							if(activity.couponCode != null && !activity.couponCode.equals("") && activity.getShowHelpDialog()){
								activity.applyCoupon();
							}
						} else if (pos == 0) {
							// Quantity is left unchanged here; removal is left to the activity's
							// confirmation.
							activity.showDeleteConfirmation();
						}
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
		}
	}
}
