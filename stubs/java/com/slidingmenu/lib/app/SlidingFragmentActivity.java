// Stand-in for the outside sliding-menu library (not served from a registry): a support
// FragmentActivity whose root view is a SlidingMenu holding the content and the menu
// ("behind") view. findViewById looks in the content first and then in the menu; toggle()
// shows or hides the menu, and Back hides a showing menu.
package com.slidingmenu.lib.app;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.slidingmenu.lib.SlidingMenu;

public class SlidingFragmentActivity extends FragmentActivity {

	private SlidingMenu slidingMenu;
	private boolean slidingActionBarEnabled = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		slidingMenu = new SlidingMenu(this);
	}

	@Override
	public void setContentView(int layoutResID) {
		slidingMenu.getContentFrame().removeAllViews();
		getLayoutInflater().inflate(layoutResID, slidingMenu.getContentFrame(), true);
		if(slidingMenu.getParent() == null)
			super.setContentView(slidingMenu);
	}

	public void setBehindContentView(int layoutResID) {
		slidingMenu.getMenuFrame().removeAllViews();
		getLayoutInflater().inflate(layoutResID, slidingMenu.getMenuFrame(), true);
	}

	@Override
	public <T extends View> T findViewById(int id) {
		T view = super.findViewById(id);
		if(view == null)
			view = slidingMenu.findViewById(id);
		return view;
	}

	public SlidingMenu getSlidingMenu() {
		return slidingMenu;
	}

	public void toggle() {
		slidingMenu.toggle();
	}

	public void setSlidingActionBarEnabled(boolean enabled) {
		slidingActionBarEnabled = enabled;
	}


	@Override
	public void onBackPressed() {
		if(slidingMenu.isMenuShowing())
			slidingMenu.showContent();
		else
			super.onBackPressed();
	}
}
