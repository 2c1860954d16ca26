/*
 * Collects the user's own and preferred partner profile (sex, age, age range and partner
 * languages) and saves each choice in the default SharedPreferences. On confirm, it posts device
 * and profile data to a chat directory server from a background thread. That worker thread fills
 * server, port, status and the ad settings by parsing the XML reply, then signals handler, which
 * runs on the main thread and either shows a notice or opens TalkActivity. The ServerConnection
 * obtained in onCreate carries the profile, location and ad configuration, and both the listeners
 * and the worker write into it. startLoading relies on onCreate having already set settings,
 * preferences and deviceId.
 */
package kenneth.rtalkall;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.ranking.RankingReporter;

import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import javax.crypto.Cipher;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class Talk extends Activity 
{
	/**
	 * Loaded once in onCreate and reloaded after each close in startChat, so an ad may be ready
	 * for the next chat.
	 */
	private InterstitialAd interstitialAd;
	/**
	 * Default shared preferences; this class uses the keys SEX, AGE, PSEX, PAGEMIN, PAGEMAX,
	 * PLOCALE, DUID and CONF_NEW.
	 */
	SharedPreferences preferences;

	/**
	 * Chat host and port as text from the server and port tags; startLoading clears both so only
	 * values from the current reply reach startChat.
	 */
	private String server = "";
	private String port = "";
	/**
	 * Text of the working tag, shown by the handler when status is 3.
	 */
	private String workingMessage = "";
	/**
	 * Hex of the encrypted stamp from createEncryptedStamp, computed on the main thread before
	 * each request and sent as the s field.
	 */
	private String timestamp = "";
	/**
	 * Device identifier kept under DUID; it is built once in onCreate and reused afterwards.
	 */
	private String deviceId;

	private boolean valid = true;
	/**
	 * Gates every Log call in this class; while false, nothing is logged.
	 */
	private boolean debug = false;
	private boolean showUpdateNotice = false;

	/**
	 * Both the UI listeners and the worker thread write into this object.
	 */
	private ServerConnection settings;	// Connection information
	/**
	 * Kept as a field so the ad listener in startChat can start the same intent once the
	 * interstitial closes.
	 */
	private Intent nextIntent;
	/**
	 * Non-null and showing only while a request is pending; the handler drops results when it is
	 * gone, and startLoading refuses a second request while it shows.
	 */
	private ProgressDialog progressDialog;

	/**
	 * Request outcome written by the worker thread and read by the handler: 0 success, 1 no
	 * network, 2 request failure, 3 server sent a working notice.
	 */
	private int status = 0;
	/**
	 * Newest version code reported by the last tag; it stays 0 until a reply arrives, so the first
	 * confirm always proceeds to loading.
	 */
	private int latestVersion = 0;

	private String adText = "";
	/**
	 * First two characters of the device locale, for example ko from ko_KR; that language is left
	 * out of the partner language list.
	 */
	private String language;
	private String partnerSex = "";
	private String city = "";

	/**
	 * Set when a reply arrives with HTTP 200 and cleared when the chat screen returns SVR_RQST.
	 */
	GregorianCalendar serverTime = null;


	/* ---------------------------------------------------------------------------------------------- */

	/**
	 * Handler to process the result of the background server request
	 */

	private Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// Runs on the main thread after requestFromServer returns. A missing dialog means
			// onStop already ended the request, so the result is dropped. The checks run in order:
			// no network, then empty server or port or a failure, then the working notice. A reply
			// with a working tag but no server therefore gets the try-later message. On success
			// the dialog stays up until onStop dismisses it when the chat screen covers this one.
			// An exception from startChat, such as an unparsable port, dismisses it here instead.
			if (progressDialog != null && progressDialog.isShowing()) {
				try {
					if (status == 1) {
						showNoInternetMessage();
						progressDialog.dismiss();
						progressDialog = null;
					} else if ((server.equals("") || port.equals("")) || (status == 2)) {
						showTryLaterMessage();
						progressDialog.dismiss();
						progressDialog = null;
					} else if (status == 3) {
						showWorkingMessage();
						progressDialog.dismiss();
						progressDialog = null;
					} else {
						startChat();
					}
				} catch (Exception e) {
					e.printStackTrace();
					progressDialog.dismiss();
					progressDialog = null;
				}
			}
			return true;
		}
	});


	/* ---------------------------------------------------------------------------------------------- */

	/**
	 * Display AlertDialog with a list of multiple locales
	 */

	private void showLocaleDialog() {
		AlertDialog.Builder builder;
		// The builder that takes a theme argument exists only from Honeycomb on, so older devices
		// use the default theme.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			builder = new AlertDialog.Builder(this);
		} else {
			builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
		}

		builder.setTitle(getResources().getString(R.string.str_select_locale));

		final ArrayList<String> list = new ArrayList<String>();
		final ArrayList<String> val_list = new ArrayList<String>();

		String[] localeNames = getResources().getStringArray(R.array.select_locale);
		String[] localeValues = getResources().getStringArray(R.array.locale_val);

		// Builds parallel label and value lists without the device's own language, so index i in
		// list, val_list and checked all refer to one locale; both resource arrays must share
		// order and length.
		for (int i = 0; i < localeValues.length; i++) {
			if (!language.equals(localeValues[i])) {
				list.add(localeNames[i]);
				val_list.add(localeValues[i]);
			}
		}

		// Pre-checks locales that are already saved; indexOf does a substring match on the
		// comma-joined partnerLocales text.
		final boolean checked[] = new boolean[list.size()];
		for (int i = 0; i < list.size(); i++) {
			if (settings.partnerLocales.indexOf(val_list.get(i)) >= 0) {
				checked[i] = true;
			} else {
				checked[i] = false;
			}
		}

		builder.setMultiChoiceItems(
			list.toArray(new CharSequence[list.size()]),
			checked,
			new DialogInterface.OnMultiChoiceClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which, boolean isChecked) {
					// Mirrors the user's ticks into checked, which the confirm handler reads;
					// settings change only on confirm.
					if (isChecked) {
						checked[which] = true;
					} else {
						checked[which] = false;
					}
				}
			}
		);

		builder.setPositiveButton(getResources().getString(R.string.str_confirm), new DialogInterface.OnClickListener() {
			// Left empty because the real handler is attached after show, once the button exists.
			public void onClick(DialogInterface dialog, int which) { }
		});

		builder.setNegativeButton(getResources().getString(R.string.str_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		final AlertDialog dialog = builder.create();
		dialog.show();

		// Added for override onClick event to avoid automatic AlertDialog dismiss
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// Counts the ticks first. More than five keeps the dialog open with a warning and
				// saves nothing. Five or fewer joins the ticked values with commas in list order,
				// so two ticked values x and y become x,y; the result is saved under PLOCALE and
				// the dialog closes.
				int sel = 0;
				for (int i = 0; i < val_list.size(); i++) {
					if (checked[i]) {
						sel++;
					}
				}

				if (sel <= 5) {
					settings.partnerLocales = "";
					for (int i = 0; i < val_list.size(); i++) {
						if (checked[i]) {
							if (settings.partnerLocales.length() > 0) {
								settings.partnerLocales += ",";
							}
							settings.partnerLocales += val_list.get(i);
						}
					}

					SharedPreferences.Editor editor = preferences.edit();
					editor.putString("PLOCALE", settings.partnerLocales);
					editor.commit();

					dialog.dismiss();
				} else {
					showTooManyLanguages();
				}
			}
		});
	}


	/* ---------------------------------------------------------------------------------------------- */

	/**
	 * Open AlertDialog with the list of selectable ages
	 */

	private void showAgeDialog() {
		// Labels and stored values are the same strings; values[position] is what onAgeChosen
		// saves.
		final CharSequence[] items = { "31", "32" };
		final CharSequence[] values = { "31", "32" };

		// Gives -1 when the saved age is not in the list, which leaves no row pre-selected.
		int selected_item = indexOfChoice(values, settings.age);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle("나이 선택");
		// Picking a row saves it and closes the dialog at once, so no confirm button is needed.
		builder.setSingleChoiceItems(items, selected_item, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				onAgeChosen(items, values, item);
				dialog.dismiss();
			}
		});

		builder.setNegativeButton("취소", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		builder.show();
	}

	/**
	 * Return "items" index of "choice"
	 *
	 * @return the index, or -1 if "choice" is not in "items"
	 */

	public int indexOfChoice(CharSequence[] items, String choice) {
		// Compares each item's contents with choice using equals and returns the first match.
		for (int i = 0; i < items.length; i++) {
			if (items[i].equals(choice)) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Open the chat screen, showing an interstitial ad first if enabled
	 */

	void startChat() {
		// Stored in the field so the ad listener below can reuse it.
		nextIntent = new Intent(this, TalkActivity.class);

		settings.serverHost = server;
		// The port arrives as text. The handler calls this only when port is non-empty, and a
		// non-number throws into the handler's catch.
		settings.serverPort = Integer.parseInt(port);

		// Shows the interstitial only when the server's adloc value contains i1 and an ad has
		// finished loading; otherwise the chat opens directly. Request code 0 routes the chat
		// screen's result to onActivityResult.
		if (settings.adLocation.indexOf("i1") >= 0 && interstitialAd.isLoaded()) {
			interstitialAd.show();
			interstitialAd.setAdListener(new AdListener() {
				// Starts loading the next ad before opening the chat, so one can be ready on a
				// later visit.
				public void onAdClosed() {
					AdRequest adRequest = new AdRequest.Builder().build();
					interstitialAd.loadAd(adRequest);

					Talk.this.startActivityForResult(nextIntent, 0);
				}
			});
		} else {
			startActivityForResult(nextIntent, 0);
		}
	}


	/* ---------------------------------------------------------------------------------------------- */

	/**
	 * Generic method to display a message using AlertDialog
	 */

	public void showMessage(String string) {
		// Every notice dialog goes through here; its single button only dismisses it.
		new AlertDialog.Builder(this)
			.setTitle(getResources().getString(R.string.msg_notice))
			.setMessage(string)
			.setNeutralButton(
				getResources().getString(R.string.str_confirm),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				}
			).show();
	}

	/**
	 * Parse XML response from server
	 */

	void parseResponse(XmlPullParser xmlParser) {
		// Walks the pull-parser events to the end of the document and acts only on start tags. The
		// text of each known tag is read with nextText and copied into fields or settings; unknown
		// tags are passed over. Any exception, such as a non-numeric last, waitad or delayad
		// value, ends parsing silently, keeping whatever was set so far and leaving status
		// unchanged.
		String sTag;
		int requestor = 0;
		int ranking = 0;
		int eventType = 0;

		preferences.edit();

		try {
			eventType = xmlParser.getEventType();
			requestor = 0;

			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
					case XmlPullParser.START_DOCUMENT:
						break;
					case XmlPullParser.START_TAG:
						sTag = xmlParser.getName();

						if (debug) {
							Log.w("Talk", "sTag = " + sTag);
						}

						if (sTag.equals("weather")) {
							// no value to read
						} else if (sTag.equals("forecast_information")) {
							requestor = 1;
						} else if (sTag.equals("last_update")) {
							// no value to read
						} else if (sTag.equals("last")) {
							// On the next confirm press this is compared with settings.versionCode
							// to decide whether to show the update toast.
							latestVersion = Integer.valueOf(xmlParser.nextText());
						} else if (sTag.equals("bad")) {
							valid = !xmlParser.nextText().equals("Y");
						} else if (sTag.equals("ad")) {
							adText = xmlParser.nextText();
							settings.adSequence = adText;
						} else if (sTag.equals("ad2")) {
							settings.ad2 = xmlParser.nextText();
						} else if (sTag.equals("adloc")) {
							settings.adLocation = xmlParser.nextText();
						} else if (sTag.equals("waitad")) {
							settings.waitAd = Integer.valueOf(xmlParser.nextText());
						} else if (sTag.equals("delayad")) {
							settings.delayAd = Integer.valueOf(xmlParser.nextText());
						} else if (sTag.equals("working")) {
							// Status 3 makes the handler show this text instead of opening the
							// chat, unless server or port is also missing.
							workingMessage = xmlParser.nextText();
							status = 3;
						} else if (sTag.equals("server")) {
							server = xmlParser.nextText();
						} else if (sTag.equals("port")) {
							port = xmlParser.nextText();
						} else if (sTag.equals("invalid")) {
							if (xmlParser.nextText().equals("Y")) {
								valid = false;
							} else {
								valid = true;
							}
						} else if (sTag.equals("rating")) {
							// Only the exact text Y enables rating; any other value disables it.
							if (xmlParser.nextText().equals("Y")) {
								settings.ratingEnabled = true;
							} else {
								settings.ratingEnabled = false;
							}
						} else if (sTag.equals("ranking")) {
							ranking = 1;
						}

						if (requestor == 1) {
							if (!sTag.equals("city")) {
								if (sTag.equals("last_update")) {
								}
							}
						}

						break;
					case XmlPullParser.END_TAG:
						sTag = xmlParser.getName();
						break;
				}
				eventType = xmlParser.next();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Handle selected option from the list of allowed ages
	 *
	 * @param items labels shown in the list
	 * @param values values stored for each label
	 * @param position selected index
	 */

	public void onAgeChosen(CharSequence[] items, CharSequence[] values, int position) {
		// The arrays built in showAgeDialog hold Strings, so the cast holds for them.
		settings.age = (String) values[position];

		((TextView) findViewById(R.id.ID_AGE)).setText(settings.age);

		// Saved at once, so the choice survives a restart even without pressing confirm.
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("AGE", settings.age);
		editor.commit();
	}


	/* ---------------------------------------------------------------------------------------------- */

	/**
	 * Show a progress dialog and request server information on a background thread
	 */

	void startLoading() {
		// Prevents a second tap from starting another request while one is pending.
		if (progressDialog == null || !progressDialog.isShowing()) {
			// Cleared so that a reply lacking server or port reads as a failure in the handler
			// instead of reusing earlier values.
			port = "";
			server = "";
			timestamp = createEncryptedStamp();

			progressDialog = ProgressDialog.show(this, "", "Loading", true);

			// The network call runs off the main thread; the empty message hands control back to
			// handler once requestFromServer has set status and the parsed fields.
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					requestFromServer();
					handler.sendEmptyMessage(0);
				}
			});

			thread.start();
		}
	}

	/**
	 * Shown when the entered ages are empty or out of the allowed range
	 */

	public void showInvalidAge() {
		Toast.makeText(this, getResources().getString(R.string.str_invalid_age), Toast.LENGTH_LONG).show();
	}

	/**
	 * Reminder that a newer version of the app is available
	 */

	public void showUpdateToast() {
		Toast.makeText(this, getResources().getString(R.string.str_update), Toast.LENGTH_LONG).show();
	}


	public void showNoInternetMessage() {
		showMessage(getResources().getString(R.string.str_check_internet));
	}

	public void showTryLaterMessage() {
		showMessage(getResources().getString(R.string.str_try_later));
	}

	public void showWorkingMessage() {
		showMessage(workingMessage);
	}

	public void showTooManyLanguages() {
		showMessage(getResources().getString(R.string.str_too_many_languages));
	}

	/* ---------------------------------------------------------------------------------------------- */

	/**
	 * Request all information from the server
	 */

	public void requestFromServer() {
		// Sends one form-encoded POST and parses the XML reply. Leaves status at 0 on success, 1
		// without a network and 2 on any connection, HTTP or setup failure.
		String address = "";

		StringBuffer buffer = new StringBuffer();

		try {
			// If the package lookup fails, versionCode keeps its earlier value.
			PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
			settings.versionCode = pi.versionCode;
		} catch (PackageManager.NameNotFoundException e1) { }

		// The body has the form me=id&v=code&lc=locale&plocale=list&s=stamp& with a trailing
		// ampersand; each value is appended as it is.
		buffer.append("me").append("=").append(deviceId).append("&");
		buffer.append("v").append("=").append(settings.versionCode).append("&");
		buffer.append("lc").append("=").append(getResources().getConfiguration().locale.toString()).append("&");
		buffer.append("plocale").append("=").append(preferences.getString("PLOCALE", "")).append("&");
		buffer.append("s").append("=").append(timestamp).append("&");
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);

			PrintWriter writer;

			URL request;
			HttpURLConnection connection;
			InputStream inputStream = null;

			XmlPullParser xmlParser = factory.newPullParser();

			// Reset first so that a success after an earlier failure is reported as 0.
			status = 0;

			if (isNetworkAvailable()) {
				address = "http://api.chatserver.example/rchat_ad_adult.php";

				request = new URL(address);

				if (debug) {
					Log.w("Talk", "URL : " + address);
				}

				try {
					// Follow up to 5 redirects manually
					for (int i = 0; i < 5; ++i) {
						// Each pass opens a new connection and posts the body again, because
						// automatic redirects are off. HTTP 200 keeps the stream and stops; 301 or
						// 302 moves on to the Location URL; any other code stops with no stream.
						connection = (HttpURLConnection) request.openConnection();

						connection.setDefaultUseCaches(false);
						connection.setDoInput(true);
						connection.setDoOutput(true);
						connection.setRequestMethod("POST");
						connection.setRequestProperty("content-type", "application/x-www-form-urlencoded");
						// Waits up to 10 s to connect and 15 s per read; a timeout throws into the
						// catch below, giving status 2.
						connection.setConnectTimeout(10000);
						connection.setReadTimeout(15000);
						connection.setInstanceFollowRedirects(false);

						// Writes the body as EUC-KR; closing the writer completes the body before
						// the response code is read.
						writer = new PrintWriter(new OutputStreamWriter(connection.getOutputStream(), "EUC-KR"));
						writer.write(buffer.toString());
						writer.close();

						if (debug) {
							Log.w("Talk", "POST : " + buffer.toString());
						}

						if (debug) {
							Log.w("Talk", "Response code... " + connection.getResponseCode());
						}

						if (debug) {
							Log.w("Talk", "Response URL... " + connection.getHeaderField("Location"));
						}

						if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
							inputStream = connection.getInputStream();
							// Records the arrival time in the Japan time zone.
							serverTime = new GregorianCalendar(TimeZone.getTimeZone("Japan"));

							break;
						}

						if (connection.getResponseCode() == HttpURLConnection.HTTP_MOVED_PERM || connection.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP) {
							request = new URL(connection.getHeaderField("Location"));
							connection.disconnect();
						} else {
							if (debug) {
								Log.e("Talk", "error code:" + connection.getResponseCode());
							}
							connection.disconnect();
							inputStream = null;
							break;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					status = 2;
					return; 
				}

				// Reached with no stream after a non-200 final code or after five redirects in a
				// row.
				if (inputStream == null) {
					status = 2;
					return;
				}

				// Parses the reply as UTF-8 whatever the response headers say.
				xmlParser.setInput(inputStream, "utf-8");
				parseResponse(xmlParser);
				inputStream.close();
			} else {
				status = 1;
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
			status = 2;
		}
	}

	/**
	 * Create device timestamp encrypted with AES
	 *
	 * @return the encrypted timestamp as hex, or "" if encryption failed
	 */

	public String createEncryptedStamp() {
		// Builds a 16-character plain text: the four-letter prefix, then year, month, day, hour
		// and minute in the Japan time zone, zero-padded to 4, 2, 2, 2 and 2 digits. MONTH is
		// zero-based, so March, value 2, becomes 03.
		GregorianCalendar gc = new GregorianCalendar(TimeZone.getTimeZone("Japan"));
		String stamp = 	"udhv" +
						String.format(Locale.US, "%04d", gc.get(GregorianCalendar.YEAR)) +
						String.format(Locale.US, "%02d", gc.get(GregorianCalendar.MONTH) + 1) +
						String.format(Locale.US, "%02d", gc.get(GregorianCalendar.DAY_OF_MONTH)) +
						String.format(Locale.US, "%02d", gc.get(GregorianCalendar.HOUR_OF_DAY)) +
						String.format(Locale.US, "%02d", gc.get(GregorianCalendar.MINUTE));

		// initCrypto prepares the key and iv fields that are read from reporter below.
		RankingReporter reporter = new RankingReporter();
		reporter.initCrypto();

		byte[] stampEncrypted;
		try {
        	// All characters are ASCII, so the 16 bytes fill exactly one AES block and PKCS5
        	// padding adds a second full block, giving 32 bytes of ciphertext before hex encoding.
        	// If the cipher fails, the caller still sends the request with nothing after s=.
        	Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, reporter.key, reporter.iv);
			stampEncrypted = cipher.doFinal(stamp.getBytes());
		} catch (Exception ignore) {
			ignore.printStackTrace();
			return "";
		}

		return RankingReporter.toHex(stampEncrypted);
	}

	/**
	 * Returns true only when an active network reports it is connected; a missing service or any
	 * exception counts as offline, which the worker reports as status 1.
	 */
	boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		if (connectivityManager != null) {
			try {
				NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
				if (networkInfo != null && networkInfo.isConnected()) {
					return true;
				} else {
					return false;
				}
			} catch (Exception e) {
				return false;
			}
		}

		return false;
	}

	/* ---------------------------------------------------------------------------------------------- */

	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		Bundle bundle;

		// Request code 0 is the chat screen started by startChat; when it returns OK with SVR_RQST
		// set, serverTime is cleared.
		switch (requestCode) {
			case 0:	// TalkActivity
				if (resultCode == Activity.RESULT_OK) {
					bundle = intent.getExtras();
					if (bundle.getBoolean("SVR_RQST")) {
						serverTime = null;
					}
				}
				break;
		}
	}

	/* =============================================================================================== */

	/**
	 * Perform all initial steps of processing...
	 */

	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		settings = AppState.getInstance().getConnection();

		if (debug) {
			Log.w("Talk", "onCreate");
		}

		preferences = PreferenceManager.getDefaultSharedPreferences(this);

		// Takes the language part of the locale string, for example ko from ko_KR, which
		// showLocaleDialog leaves out of the partner list.
		language = getResources().getConfiguration().locale.toString().substring(0, 2);

		// Reuses a saved id; otherwise it builds a new one below and saves it with apply.
		deviceId = preferences.getString("DUID", "");
		if (deviceId == "") {
			final TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

			try {
				final String deviceNumber = "" + tm.getDeviceId();
				final String simSerialNumber = "" + tm.getSimSerialNumber();
				final String id = "" + Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
				// The high half of the UUID is the ANDROID_ID hash; the low half puts the device
				// number hash in the top 32 bits and ORs in the SIM serial hash. The "" prefixes
				// turn a null result into the text null. Any exception, such as a
				// SecurityException, leaves deviceId unset.
				UUID deviceUuid = new UUID(id.hashCode(), ((long)deviceNumber.hashCode() << 32) | simSerialNumber.hashCode());

				deviceId = deviceUuid.toString();
				preferences.edit().putString("DUID", deviceId).apply();
			} catch(Exception e) {
				e.printStackTrace();
			}
		}

		LocationManager locationManager;
		Location location;
		List<Address> list = null;
		Geocoder geoCoder;

		locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		// Uses only the last cached network fix and makes no new location request, so the value
		// may be missing or old.
		location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

		// With a fix, locality becomes "city, country" from the first English geocoder match, or
		// empty if the lookup fails or finds nothing; without a fix, both coordinates are 0.0.
		if (location != null) {
			settings.latitude = location.getLatitude();
			settings.longitude = location.getLongitude();

			geoCoder = new Geocoder(this, Locale.ENGLISH);

			try {
				list = geoCoder.getFromLocation(settings.latitude, settings.longitude, 1);
			} catch (Exception e) {
			}

			if (list != null && list.size() > 0) {
				settings.locality = list.get(0).getLocality() + ", " + list.get(0).getCountryName();
			} else {
				settings.locality = "";
			}
		} else {
			settings.latitude = 0.0;
			settings.longitude = 0.0;
			settings.locality = "";
		}

		// Defaults on first run: male, age 31, any partner sex, a partner range of 18 to 99 and no
		// partner locales.
		settings.sex = preferences.getString("SEX", "M");
		settings.age = preferences.getString("AGE", "31");
		settings.partnerSex = preferences.getString("PSEX", "A");
		settings.partnerAgeMin = preferences.getString("PAGEMIN", "18");
		settings.partnerAgeMax = preferences.getString("PAGEMAX", "99");
		settings.partnerLocales = preferences.getString("PLOCALE", "");

		RadioButton maleButton = findViewById(R.id.radio_man);
		RadioButton femaleButton = findViewById(R.id.radio_woman);
		TextView tv_partnerage = findViewById(R.id.ID_AGE);
		RadioButton partnerMale = findViewById(R.id.radio_partner_man);
		RadioButton partnerFemale = findViewById(R.id.radio_partner_woman);
		RadioButton partnerBoth = findViewById(R.id.radio_partner_any);

		final EditText et_my_age = findViewById(R.id.my_age);
		final EditText et_partner_min = findViewById(R.id.age_min);
		final EditText et_partner_max = findViewById(R.id.age_max);
		ImageView ib_locale = findViewById(R.id.ID_LOCALE);
		ImageView ib_help = findViewById(R.id.ID_HELP);

		et_my_age.setText(settings.age);
		et_partner_min.setText(settings.partnerAgeMin);
		et_partner_max.setText(settings.partnerAgeMax);

		// Any value other than M checks female; a partner sex other than M or F checks both.
		if (settings.sex.equals("M")) {
			maleButton.setChecked(true);
		} else {
			femaleButton.setChecked(true);
		}

		if (settings.partnerSex.equals("M")) {
			partnerMale.setChecked(true);
		} else if (settings.partnerSex.equals("F")) {
			partnerFemale.setChecked(true);
		} else {
			partnerBoth.setChecked(true);
		}

		tv_partnerage.setText(settings.age);

		// Switches each age field to the numeric keyboard when it gains focus.
		et_my_age.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				et_my_age.setInputType(InputType.TYPE_CLASS_NUMBER);
			}
		});

		et_partner_min.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				et_partner_min.setInputType(InputType.TYPE_CLASS_NUMBER);
			}
		});

		et_partner_max.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				et_partner_max.setInputType(InputType.TYPE_CLASS_NUMBER);
			}
		});

		// Each radio click writes its choice to settings and preferences right away.
		maleButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				settings.sex = "M";

				Editor editor = preferences.edit();
				editor.putString("SEX", settings.sex);
				editor.commit();
			}
		});

		femaleButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				settings.sex = "F";

				Editor editor = preferences.edit();
				editor.putString("SEX", settings.sex);
				editor.commit();
			}
		});

		partnerMale.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				settings.partnerSex = "M";

				Editor editor = preferences.edit();
				editor.putString("PSEX", settings.partnerSex);
				editor.commit();
			}
		});

		partnerBoth.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				settings.partnerSex = "A";

				Editor editor = preferences.edit();
				editor.putString("PSEX", settings.partnerSex);
				editor.commit();
			}
		});

		partnerFemale.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				settings.partnerSex = "F";

				Editor editor = preferences.edit();
				editor.putString("PSEX", settings.partnerSex);
				editor.commit();
			}
		});

		// Tapping the age label opens the age list, whose choice also fills this label.
		tv_partnerage.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				showAgeDialog();
			}
		});

		ib_locale.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				showLocaleDialog();
			}
		});

		ib_help.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(Talk.this, ViewHelp.class);
				intent.putExtra("VERSION", settings.versionCode);
				startActivity(intent);
			}
		});

		// Loads the first interstitial now so startChat can show it if it is ready.
		interstitialAd = new InterstitialAd(this);
		interstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
		AdRequest adRequest = new AdRequest.Builder().build();
		interstitialAd.loadAd(adRequest);

		Button bt_confirm = findViewById(R.id.Button01);
		bt_confirm.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// A joined locale string longer than 15 characters counts as too many; with
				// two-letter codes, five make 14 characters and six make 17.
				if (settings.partnerLocales != null && settings.partnerLocales.length() > 15) {
					showTooManyLanguages();
					return;
				}

				// Reads the typed ages into settings before validating them. Rules: no field
				// empty, own age from 18 to 99, minimum at least 18, maximum at most 99 and
				// minimum not above maximum; for example, min 30 with max 25 fails.
				settings.age = et_my_age.getText().toString();
				settings.partnerAgeMin = et_partner_min.getText().toString();
				settings.partnerAgeMax = et_partner_max.getText().toString();
				if (settings.age.equals("") ||
						settings.partnerAgeMin.equals("") ||
						settings.partnerAgeMax.equals("") ||
						Integer.parseInt(settings.age) < 18 ||
						Integer.parseInt(settings.age) > 99 ||
						Integer.parseInt(settings.partnerAgeMin) < 18 ||
						Integer.parseInt(settings.partnerAgeMax) > 99 ||
						Integer.parseInt(settings.partnerAgeMin) > Integer.parseInt(settings.partnerAgeMax)) {
					showInvalidAge();
					return;
				}

				// latestVersion comes from an earlier reply, so once the server has reported a
				// newer version, confirm only shows the update toast.
				if (latestVersion > settings.versionCode) {
					showUpdateToast();
				} else {
					// The ages are saved only when they pass validation and no update is pending.
					Editor editor = preferences.edit();
					editor.putString("AGE", et_my_age.getText().toString());
					editor.putString("PAGEMIN", et_partner_min.getText().toString());
					editor.putString("PAGEMAX", et_partner_max.getText().toString());
					editor.commit();

					startLoading();
				}
			}
		});

		// With showUpdateNotice true, the notice appears only when a nonzero CONF_NEW is below
		// settings.versionCode, for example 5 stored and 7 current; confirming stores 7, so it is
		// not shown again.
		if (showUpdateNotice && preferences.getInt("CONF_NEW", 0) < settings.versionCode && preferences.getInt("CONF_NEW", 0) > 0) {
			View noticeView = View.inflate(getApplicationContext(), R.layout.notice, null);
			final AlertDialog dialog = new AlertDialog.Builder(this).setView(noticeView).create();
			TextView tv_notice = noticeView.findViewById(R.id.ID_TEXT);
			tv_notice.setText(R.string.msg_updatestr);
			dialog.setTitle(R.string.msg_update);
			dialog.setCancelable(false);
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.str_confirm), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Editor editor = preferences.edit();
					editor.putInt("CONF_NEW", settings.versionCode);
					editor.commit();

					dialog.dismiss();
				}
			});

			dialog.show();
		} else {
			// When nothing is stored yet, the current settings.versionCode becomes the baseline
			// for that comparison.
			if (preferences.getInt("CONF_NEW", 0) == 0) {
				Editor editor = preferences.edit();
				editor.putInt("CONF_NEW", settings.versionCode);
				editor.commit();
			}
		}
	}

	public void onResume() {
		super.onResume();
	}

	public void onStop() {
		super.onStop();

		// Dismissing here avoids leaking the dialog window and lets startLoading run again; the
		// handler then ignores a worker result that arrives late.
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
}
