/*
 * Builds a full-screen image view with a centred spinner on top, then has a new ImageLoader fetch
 * the photo; the loader hides the spinner when the download ends.
 */
package kenneth.rtalkall;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

/**
 * Full view of a chat photo, named by FILE on the chat server SERVER:PORT
 */

public class ViewImage extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FrameLayout layout = new FrameLayout(this);
		ImageView image = new ImageView(this);
		image.setScaleType(ImageView.ScaleType.FIT_CENTER);
		ProgressBar progress = new ProgressBar(this);
		layout.addView(image, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		layout.addView(progress, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		setContentView(layout);
		// The URL joins the SERVER, FILE and PORT string extras with
		// TalkActivity.buildTimestampToken(); an absent extra appears as the text null.
		// PhotoTest's firstImage relies on the image being the layout's first child.
		new ImageLoader().displayImage("http://" + getIntent().getStringExtra("SERVER")
				+ "/chat-img/image.php?surl=" + getIntent().getStringExtra("FILE")
				+ "&port=" + getIntent().getStringExtra("PORT")
				+ "&s=" + TalkActivity.buildTimestampToken(), image, progress);
	}
}
