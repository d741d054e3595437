/*
 * Lists products by image and name for search, keeping those whose name contains the search text
 * as judged by the base class's contains. Every instance shares one image loader with the other
 * product adapters. That loader is held statically and replaced only when the application context
 * changes.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import print.io.R;
import print.io.beans.Product;

/**
 * Search list of products: image and name, filtered by the search text.
 */
public class ProductListAdapter extends NameFilterAdapter<Product> {
	private Context context;
	private int imageSize;
	private int textColor;
	private ProductImageLoader imageLoader;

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
		super(products);
		this.context = context;
		this.imageSize = imageSize;
		this.textColor = textColor;
		this.imageLoader = productImageLoader(context);
	}

	@Override
	protected boolean matches(Product product, String text) {
		return contains(product.getName(), text);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			ImageView image = new ImageView(context);
			image.setScaleType(ImageView.ScaleType.FIT_CENTER);
			convertView = iconNameRow(context, image, imageSize, textColor);
		}
		Product product = item(position);
		ViewGroup row = (ViewGroup) convertView;
		// The row's first child is the image view passed to iconNameRow, its second the name.
		imageLoader.loadImage(product.getImageUrl(), (ImageView) row.getChildAt(0), R.drawable.placeholder_image_upload, imageSize);
		((TextView) row.getChildAt(1)).setText(product.getName());
		return convertView;
	}
}
