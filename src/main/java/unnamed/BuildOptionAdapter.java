/*
 * Builds each grid tile in code as a vertical layout with a fixed-size preview image above a count
 * label, and refills recycled tiles by child index. Preview images come from one static
 * ImageLoader shared by every grid, which is rebuilt only when the application context differs.
 * The count shown is the number of entries in the option's first build-info space, less one DESIGN
 * entry.
 */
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
import print.io.beans.productvariants.ProductBuildInfo;
import print.io.beans.productvariants.ProductBuildOption;

/**
 * Layout-template grid: per build option its preview image and its photo count. It also serves
 * as BuildOptionGridAdapter and ProductBuildOptionAdapter.
 */
public class BuildOptionAdapter extends BaseAdapter {
	/**
	 * Pixel size of the preview view, also passed to displayImage.
	 */
	private static final int IMAGE_SIZE = 200;
	private Context context;
	private ArrayList<ProductBuildOption> options;
	private ImageLoader imageLoader;

	private static ImageLoader previews;
	private static Context previewsContext;

	/** One loader for all template grids, which have no release point; renewed per application. */
	private static synchronized ImageLoader previewLoader(Context context) {
		Context app = context.getApplicationContext();
		// A different application context replaces the loader rather than reusing one built on the
		// old context.
		if (previews == null || previewsContext != app) {
			previews = new ImageLoader(app);
			previewsContext = app;
		}
		return previews;
	}

	public BuildOptionAdapter(Context context, ArrayList<ProductBuildOption> options) {
		this.context = context;
		this.options = options;
		// Every adapter takes the shared loader, so none creates its own.
		this.imageLoader = previewLoader(context);
	}

	@Override
	public int getCount() {
		return options.size();
	}

	@Override
	public Object getItem(int position) {
		return options.get(position);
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
			tile.setPadding(10, 5, 10, 5);
			tile.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
			ImageView image = new ImageView(context);
			image.setScaleType(ImageView.ScaleType.FIT_CENTER);
			tile.addView(image, new LinearLayout.LayoutParams(IMAGE_SIZE, IMAGE_SIZE));
			TextView count = new TextView(context);
			count.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
			count.setTextColor(0xff222222);
			count.setGravity(Gravity.CENTER_HORIZONTAL);
			tile.addView(count);
			convertView = tile;
		}
		ProductBuildOption option = options.get(position);
		ViewGroup tile = (ViewGroup) convertView;
		// Child 0 is the image and child 1 the label, in the order the tile was built; reordering
		// the tile breaks these casts.
		imageLoader.displayImage(option.getImageUrl(), (ImageView) tile.getChildAt(0), R.drawable.icon_iphone, IMAGE_SIZE);
		// Every build info but the (first) DESIGN entry is a photo slot.
		ArrayList<ProductBuildInfo> infos = option.getProductBuildInfoSpaces().get(0).getProductBuildInfos();
		// Each option needs at least one build-info space, or get(0) throws. For example, four
		// infos including one DESIGN give 3. The label takes the singular string for 0 or 1,
		// because only photos > 1 picks the plural.
		int photos = infos.size();
		for (ProductBuildInfo info : infos) {
			if (info.getType() == ProductBuildInfo.ProductBuildInfoType.DESIGN) {
				photos--;
				// Only one DESIGN entry is subtracted; any further one counts as a photo.
				break;
			}
		}
		((TextView) tile.getChildAt(1)).setText(photos + " " + context.getString(photos > 1 ? R.string.photos : R.string.photo));
		return convertView;
	}
}
