package print.io;

import android.os.Bundle;
import android.widget.TextView;

/**
 * The wall preview: a wall mock-up under the screen's title bar. It is started with no extras.
 */
public class ActivityPreviewOnWall extends ActivitySideMenu {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_preview_on_wall);
		((TextView) findViewById(R.id.textview_info_title)).setText(R.string.preview_on_wall_title);
	}
}
