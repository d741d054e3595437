/*
 * Holds a product list, a currency and a pixel image size for grid-style product adapters;
 * subclasses build the views and call showImage and price to fill them. Positions index straight
 * into the list, and the item id is the position.
 */
package unnamed;

import android.content.Context;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;

import print.io.R;
import print.io.beans.Currency;
import print.io.beans.Product;

/**
 * Products with their image, name and price in the given currency; subclasses lay them out.
 */
public abstract class ProductPriceAdapter extends BaseAdapter {
	protected Context context;
	protected int imageSize;
	private ArrayList<Product> products;
	private Currency currency;
	private ProductImageLoader imageLoader;

	protected ProductPriceAdapter(Context context, ArrayList<Product> products, Currency currency, int imageDp) {
		this.context = context;
		this.products = products;
		this.currency = currency;
		this.imageLoader = ProductListAdapter.productImageLoader(context);
		// Converts dp to whole pixels, truncating: 120 dp at density 1.5 gives 180 px.
		this.imageSize = (int) (imageDp * context.getResources().getDisplayMetrics().density);
	}

	/** Loads the product's image into the view. */
	protected void showImage(Product product, ImageView image) {
		imageLoader.loadImage(product.getImageUrl(), image, R.drawable.placeholder_image_upload, imageSize);
	}

	/** The product's price in the currency. */
	protected String price(Product product) {
		// Two decimals before the currency formats it, e.g. a price of 39.99 becomes "39.99"
		// first.
		return currency.format(String.format("%.02f", product.getPriceInfo().getPrice()));
	}

	protected Product product(int position) {
		return products.get(position);
	}

	@Override
	public int getCount() {
		return products.size();
	}

	@Override
	public Object getItem(int position) {
		return products.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
