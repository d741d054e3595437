// Stand-in for the outside sliding-menu library (not served from a registry). SlidingMenu is
// the activity's root view: a FrameLayout holding the content, a shade over it and the menu
// (the "behind" view) on the left or right, as wide as the screen less the behind offset.
// toggle() shows or hides the menu; tapping the shade hides it. The other settings are kept.
package com.slidingmenu.lib;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

	public static final int LEFT = 0;
	public static final int RIGHT = 1;
	public static final int TOUCHMODE_MARGIN = 0;
	public static final int TOUCHMODE_NONE = 2;

	private final FrameLayout content;
	private final View shade;
	private final FrameLayout menu;
	private int mode = LEFT;
	private int behindOffset;
	private int touchModeAbove = TOUCHMODE_MARGIN;
	private int touchModeBehind = TOUCHMODE_MARGIN;
	private boolean slidingEnabled = true;

	public SlidingMenu(Context context) {
		super(context);
		content = new FrameLayout(context);
		addView(content, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		shade = new View(context);
		shade.setBackgroundColor(0x66000000);
		shade.setVisibility(View.GONE);
		shade.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showContent();
			}
		});
		addView(shade, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		menu = new FrameLayout(context);
		menu.setClickable(true);
		menu.setVisibility(View.GONE);
		addView(menu, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public FrameLayout getContentFrame() {
		return content;
	}

	public FrameLayout getMenuFrame() {
		return menu;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		LayoutParams params = (LayoutParams) menu.getLayoutParams();
		params.width = Math.max(0, MeasureSpec.getSize(widthMeasureSpec) - behindOffset);
		params.gravity = mode == RIGHT ? Gravity.RIGHT : Gravity.LEFT;
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	public boolean isMenuShowing() {
		return menu.getVisibility() == View.VISIBLE;
	}

	public void showMenu() {
		menu.setVisibility(View.VISIBLE);
		shade.setVisibility(View.VISIBLE);
	}

	public void showContent() {
		menu.setVisibility(View.GONE);
		shade.setVisibility(View.GONE);
	}

	public void toggle() {
		if(isMenuShowing())
			showContent();
		else
			showMenu();
	}

	public void setBehindOffset(int offset) {
		behindOffset = offset;
		requestLayout();
	}

	public void setMode(int mode) {
		this.mode = mode;
		requestLayout();
	}


	public void setTouchModeAbove(int touchMode) {
		touchModeAbove = touchMode;
	}


	public void setTouchModeBehind(int touchMode) {
		touchModeBehind = touchMode;
	}


	public void setSlidingEnabled(boolean enabled) {
		slidingEnabled = enabled;
	}

}
