/*
 * Fetches a bitmap over HTTP on a two-thread pool shared by every loader, then posts the result to
 * the main looper to set it on the view and hide the progress bar. The view's tag records the URL
 * asked for last; in CORRECT mode a result whose URL no longer matches the tag is dropped, so a
 * recycled row keeps its newest picture.
 */
package kenneth.rtalkall;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads pictures from the network off the UI thread and shows them in image views
 */

public class ImageLoader {
	/**
	 * CORRECT: a view that was reused for another picture meanwhile keeps the picture it asks for now
	 */
	public enum DownloadMode { CORRECT }

	private static final ExecutorService executor = Executors.newFixedThreadPool(2);
	private final Handler handler = new Handler(Looper.getMainLooper());
	private DownloadMode mode = DownloadMode.CORRECT;

	public void setDownloadMode(DownloadMode mode) {
		this.mode = mode;
	}

	public void displayImage(final String url, final ImageView imageView, final ProgressBar progressBar) {
		// The tag is set before the task starts, so the later check compares against the newest
		// request; clearing the drawable keeps the old picture from showing meanwhile.
		imageView.setTag(url);
		imageView.setImageDrawable(null);
		if (progressBar != null)
			progressBar.setVisibility(View.VISIBLE);
		executor.execute(new Runnable() {
			public void run() {
				final Bitmap bitmap = download(url);
				handler.post(new Runnable() {
					public void run() {
						// Example: a row asks for A, then B; if A finishes last it finds tag B and
						// returns, leaving the view and the progress bar to B's callback.
						if (mode == DownloadMode.CORRECT && !url.equals(imageView.getTag()))
							return;
						if (bitmap != null)
							imageView.setImageBitmap(bitmap);
						if (progressBar != null)
							progressBar.setVisibility(View.GONE);
					}
				});
			}
		});
	}

	/**
	 * Returns null on any failure, including the 10 s connect and 15 s read timeouts; the callback
	 * then only hides the progress bar.
	 */
	private Bitmap download(String url) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(15000);
			try (InputStream in = connection.getInputStream()) {
				return BitmapFactory.decodeStream(in);
			} finally {
				connection.disconnect();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
