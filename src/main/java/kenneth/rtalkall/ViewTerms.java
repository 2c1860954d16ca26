/*
 * Shows a terms page in a WebView with agree and disagree buttons. Agreeing records TERMS as true
 * in the default shared preferences and returns RESULT_OK to the caller, while disagreeing only
 * closes the screen.
 */
package kenneth.rtalkall;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

public class ViewTerms extends Activity
{
	WebView webView;
	Button agreeButton;
	Button disagreeButton;
	SharedPreferences preferences;

	private void agree (View v)
	{
		preferences.edit().putBoolean("TERMS",true).apply();
		setResult(RESULT_OK);
		finish();
	}

	private void disagree (View v)
	{
		// No result is set here, so the caller receives RESULT_CANCELED.
		finish();
	}

	@Override
	public void onCreate (Bundle icicle)
	{
		super.onCreate(icicle);
		setContentView(R.layout.terms);
		preferences = PreferenceManager
			.getDefaultSharedPreferences(this);
		agreeButton = findViewById(R.id.agree);
		disagreeButton = findViewById(R.id.disagree);
		webView = findViewById(R.id.webview);
		webView.setWebViewClient(new TermsWebViewClient());
		// The first two characters of the locale string give the language code, so "en_US" sends
		// lc=en.
		webView.loadUrl("http://apps-host.example/apps/chatadult/terms.php?lc="+getResources().getConfiguration().locale.toString().substring(0,2));
		agreeButton.setOnClickListener(v -> agree(v));
		disagreeButton.setOnClickListener(v -> disagree(v));
	}
}
