package unnamed;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

import print.io.R;
import print.io.beans.Product;

/**
 * Search list of products: image and name, filtered by the search text.
 */
public class ProductListAdapter extends BaseAdapter implements Filterable {
	private Context context;
	private ArrayList<Product> allProducts;
	private ArrayList<Product> products;
	private int imageSize;
	private int textColor;
	private ProductImageLoader imageLoader;
	private Filter filter;

	private static ProductImageLoader productImages;
	private static Context productImagesContext;

	/** One loader serves the product adapters, which have no release point; renewed per application. */
	static synchronized ProductImageLoader productImageLoader(Context context) {
		Context app = context.getApplicationContext();
		if (productImages == null || productImagesContext != app) {
			productImages = new ProductImageLoader(app);
			productImagesContext = app;
		}
		return productImages;
	}

	public ProductListAdapter(Context context, ArrayList<Product> products, int imageSize, int textColor) {
		this.context = context;
		this.allProducts = products;
		this.products = products;
		this.imageSize = imageSize;
		this.textColor = textColor;
		this.imageLoader = productImageLoader(context);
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
			LinearLayout row = new LinearLayout(context);
			row.setOrientation(LinearLayout.HORIZONTAL);
			row.setGravity(Gravity.CENTER_VERTICAL);
			row.setPadding(10, 10, 10, 10);
			row.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
			ImageView image = new ImageView(context);
			image.setScaleType(ImageView.ScaleType.FIT_CENTER);
			row.addView(image, new LinearLayout.LayoutParams(imageSize, imageSize));
			TextView name = new TextView(context);
			name.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
			name.setTextColor(textColor);
			name.setPadding(10, 0, 0, 0);
			row.addView(name, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
			convertView = row;
		}
		Product product = products.get(position);
		ViewGroup row = (ViewGroup) convertView;
		imageLoader.loadImage(product.getImageUrl(), (ImageView) row.getChildAt(0), R.drawable.placeholder_image_upload, imageSize);
		((TextView) row.getChildAt(1)).setText(product.getName());
		return convertView;
	}

	@Override
	public Filter getFilter() {
		if (filter == null) {
			filter = new Filter() {
				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					String text = constraint == null ? "" : constraint.toString().trim().toLowerCase(Locale.getDefault());
					ArrayList<Product> found = new ArrayList<Product>();
					for (Product product : allProducts) {
						if (product.getName() != null && product.getName().toLowerCase(Locale.getDefault()).contains(text)) {
							found.add(product);
						}
					}
					FilterResults results = new FilterResults();
					results.values = found;
					results.count = found.size();
					return results;
				}

				@SuppressWarnings("unchecked")
				@Override
				protected void publishResults(CharSequence constraint, FilterResults results) {
					products = (ArrayList<Product>) results.values;
					notifyDataSetChanged();
				}
			};
		}
		return filter;
	}
}
