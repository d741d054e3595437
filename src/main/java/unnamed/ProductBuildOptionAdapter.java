package unnamed;

import android.content.Context;

import java.util.ArrayList;

import print.io.beans.productvariants.ProductBuildOption;

/**
 * The layout-template grid of BuildOptionAdapter under the name its caller uses.
 */
public class ProductBuildOptionAdapter extends BuildOptionAdapter {
	/**
	 * Adds nothing: the options pass straight to BuildOptionAdapter.
	 */
	public ProductBuildOptionAdapter(Context context, ArrayList<ProductBuildOption> options) {
		super(context, options);
	}
}
