package print.io;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The wall preview: the design being viewed, hung on a wall mock-up under the screen's title bar.
 * It is started with no extras; the designer leaves its rendered design in {@link #design}.
 */
public class ActivityPreviewOnWall extends ActivitySideMenu {

	/** The design to show, as the designer last rendered it. */
	public static Bitmap design;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The design is read only at creation, so a later render does not update an open preview.
		// A null design leaves the image empty.
		setContentView(R.layout.activity_preview_on_wall);
		((TextView) findViewById(R.id.textview_info_title)).setText(R.string.preview_on_wall_title);
		((ImageView) findViewById(R.id.imageview_design)).setImageBitmap(design);
	}
}
