package print.io;

import android.os.Bundle;
import android.widget.TextView;

/**
 * The side menu's how it works page: a title and a text under the screen's title bar.
 */
public class ActivityHowItWorks extends ActivitySideMenu {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This uses the same layout as the about page; only the title and text strings differ.
		setContentView(R.layout.activity_info_page);
		((TextView) findViewById(R.id.textview_info_title)).setText(R.string.info_how_it_works_title);
		((TextView) findViewById(R.id.textview_info_text)).setText(R.string.info_how_it_works_text);
	}
}
