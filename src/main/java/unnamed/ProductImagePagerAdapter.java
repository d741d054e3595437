/*
 * Pages a product's images for its details screen. The constructor keeps the URL of each image
 * listing the type AppDetails, in any letter case. Each page is a fresh ImageView filled through
 * the shared product image loader. Pages are added to the container when the pager asks for them
 * and removed when it drops them.
 */
package unnamed;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;

import print.io.R;
import print.io.beans.Product;

/**
 * Product details pager: one page per product image typed "AppDetails", counted the same way as
 * the page indicators of ActivityProductDetails.
 */
public class ProductImagePagerAdapter extends PagerAdapter {
	private Context context;
	private ArrayList<String> urls = new ArrayList<String>();
	private ImageView.ScaleType scaleType;
	private ProductImageLoader imageLoader;

	public ProductImagePagerAdapter(Context context, Product product, ImageView.ScaleType scaleType) {
		this.context = context;
		this.scaleType = scaleType;
		this.imageLoader = ProductListAdapter.productImageLoader(context);
		// A null product leaves the list empty, giving zero pages; an image listing the type twice
		// is added twice.
		if (product != null) {
			for (Product.ProductImage image : product.getProductImage()) {
				for (String type : image.getTypes()) {
					if (type.equalsIgnoreCase("AppDetails")) {
						urls.add(image.getUrl());
					}
				}
			}
		}
	}

	@Override
	public int getCount() {
		return urls.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		ImageView image = new ImageView(context);
		image.setScaleType(scaleType);
		container.addView(image, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// Loaded at the full screen width in pixels.
		imageLoader.loadImage(urls.get(position), image, R.drawable.placeholder_image_upload, context.getResources().getDisplayMetrics().widthPixels);
		return image;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
}
