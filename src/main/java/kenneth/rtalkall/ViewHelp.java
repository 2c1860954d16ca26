/*
 * Builds a padded TextView in code that shows the app name and the version text filled with the
 * int VERSION extra, or 0 when the extra is absent.
 */
package kenneth.rtalkall;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Help screen: shows the app's version that the profile screen hands over as VERSION
 */

public class ViewHelp extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		text.setPadding(32, 32, 32, 32);
		text.setText(getString(R.string.app_name) + "\n"
				+ getString(R.string.str_version, getIntent().getIntExtra("VERSION", 0)));
		setContentView(text);
	}
}
