/*
 * Base dialog fragment for side-menu screens that shows without a frame in the app's dialog theme
 * and lets subclasses show or hide the host activity's progress dialog.
 */
package unnamed;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import print.io.ActivitySideMenu;
import print.io.R;

public class SideMenuDialogFragment extends DialogFragment {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setStyle(DialogFragment.STYLE_NO_FRAME, R.style.ThemePrintIODialog);
		super.onCreate(savedInstanceState);
	}

	protected void showHostProgressDialog() {
		FragmentActivity activity = getActivity();
		// Does nothing when detached or hosted by any other activity.
		if(activity != null && activity instanceof ActivitySideMenu) {
			((ActivitySideMenu) activity).showProgressDialog();
		}
	}

	protected void dismissHostProgressDialog() {
		FragmentActivity activity = getActivity();
		if(activity != null && activity instanceof ActivitySideMenu) {
			((ActivitySideMenu) activity).dismissProgressDialog();
		}
	}
}
