package print.io;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.VideoView;

/**
 * Plays the help video named by the extra "video_to_play". A video watched to its end returns
 * RESULT_OK, so that the caller stops playing it by itself; closing it early returns
 * RESULT_CANCELED.
 */
public class ActivityAnimatedHelp extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate so that it applies to the window created there.
		setTheme(R.style.ThemePrintIONoStatusBar);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_animated_help);
		VideoView videoView = (VideoView) findViewById(R.id.videoview_help);
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer player) {
				setResult(RESULT_OK);
				finish();
			}
		});
		videoView.setVideoURI(Uri.parse(getIntent().getStringExtra("video_to_play")));
		videoView.start();
	}

	public void onClickClose(View view) {
		finish();
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}
}
