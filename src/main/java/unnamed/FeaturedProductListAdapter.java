/*
 * Shows featured products as list rows of image, name and a "starting at" price. Each row is built
 * in code once and refilled when it is reused. The image, the product at a position and the price
 * text come from ProductPriceAdapter, which this class gives the currency and the value 100.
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

import print.io.R;
import print.io.beans.Currency;
import print.io.beans.Product;

/**
 * Featured products list: image, name and starting price in the given currency.
 */
public class FeaturedProductListAdapter extends ProductPriceAdapter {

	public FeaturedProductListAdapter(Context context, ArrayList<Product> products, Currency currency) {
		super(context, products, currency, 100);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LinearLayout row = new LinearLayout(context);
			row.setOrientation(LinearLayout.HORIZONTAL);
			row.setGravity(Gravity.CENTER_VERTICAL);
			row.setPadding(10, 10, 10, 10);
			row.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
			ImageView image = new ImageView(context);
			image.setScaleType(ImageView.ScaleType.FIT_CENTER);
			// The image sits in a square box of imageSize on each side, and FIT_CENTER keeps its
			// aspect ratio inside that box.
			row.addView(image, new LinearLayout.LayoutParams(imageSize, imageSize));
			LinearLayout texts = new LinearLayout(context);
			texts.setOrientation(LinearLayout.VERTICAL);
			texts.setPadding(10, 0, 0, 0);
			TextView name = new TextView(context);
			name.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
			name.setTextColor(0xff222222);
			texts.addView(name);
			TextView price = new TextView(context);
			price.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
			price.setTextColor(0xff666666);
			texts.addView(price);
			// The text column gets width 0 and weight 1, so it fills the row width left beside the
			// image.
			row.addView(texts, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
			convertView = row;
		}
		Product product = product(position);
		ViewGroup row = (ViewGroup) convertView;
		// The indexes follow the build order: the row holds image then texts, and texts holds name
		// then price.
		ViewGroup texts = (ViewGroup) row.getChildAt(1);
		showImage(product, (ImageView) row.getChildAt(0));
		((TextView) texts.getChildAt(0)).setText(product.getName());
		((TextView) texts.getChildAt(1)).setText(context.getString(R.string.starting_at, price(product)));
		return convertView;
	}
}
