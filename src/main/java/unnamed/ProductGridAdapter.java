package unnamed;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import print.io.R;
import print.io.beans.Currency;
import print.io.beans.Product;

/**
 * All products grid: a tile with the product image, its name and its price in the given currency.
 */
public class ProductGridAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<Product> products;
	private Currency currency;
	private ProductImageLoader imageLoader;
	private int imageSize;

	public ProductGridAdapter(Context context, ArrayList<Product> products, Currency currency) {
		this.context = context;
		this.products = products;
		this.currency = currency;
		this.imageLoader = ProductListAdapter.productImageLoader(context);
		this.imageSize = (int) (120 * context.getResources().getDisplayMetrics().density);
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
		Product product = products.get(position);
		ViewGroup tile = (ViewGroup) convertView;
		imageLoader.loadImage(product.getImageUrl(), (ImageView) tile.getChildAt(0), R.drawable.placeholder_image_upload, imageSize);
		((TextView) tile.getChildAt(1)).setText(product.getName());
		((TextView) tile.getChildAt(2)).setText(currency.format(String.format("%.02f", product.getPriceInfo().getPrice())));
		return convertView;
	}
}
