/*
 * Builds the tiles of a product grid: each tile stacks the product image, its name and its price,
 * with image loading and price text taken from ProductPriceAdapter. A tile is built only when the
 * list offers no recycled view. Every call then rebinds the three children by index, so a recycled
 * tile shows the product at its new position.
 */
package unnamed;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import print.io.beans.Currency;
import print.io.beans.Product;

/**
 * All products grid: a tile with the product image, its name and its price in the given currency.
 */
public class ProductGridAdapter extends ProductPriceAdapter {

	public ProductGridAdapter(Context context, ArrayList<Product> products, Currency currency) {
		// 120 dp for the image height; the base class turns it into pixels, e.g. 240 px at a
		// density of 2.
		super(context, products, currency, 120);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LinearLayout tile = new LinearLayout(context);
			tile.setOrientation(LinearLayout.VERTICAL);
			tile.setGravity(Gravity.CENTER_HORIZONTAL);
			tile.setPadding(10, 10, 10, 10);
			tile.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
			ImageView image = new ImageView(context);
			image.setScaleType(ImageView.ScaleType.FIT_CENTER);
			tile.addView(image, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, imageSize));
			TextView name = new TextView(context);
			name.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
			name.setTextColor(0xff222222);
			name.setGravity(Gravity.CENTER_HORIZONTAL);
			tile.addView(name);
			TextView price = new TextView(context);
			price.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
			price.setTextColor(0xff666666);
			price.setGravity(Gravity.CENTER_HORIZONTAL);
			tile.addView(price);
			convertView = tile;
		}
		Product product = product(position);
		ViewGroup tile = (ViewGroup) convertView;
		// Children are read by index, so image, name and price must stay added in that order.
		showImage(product, (ImageView) tile.getChildAt(0));
		((TextView) tile.getChildAt(1)).setText(product.getName());
		((TextView) tile.getChildAt(2)).setText(price(product));
		return convertView;
	}
}
