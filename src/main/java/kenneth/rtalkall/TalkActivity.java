/*
 * Runs one random-chat room screen over a line-based socket protocol. onCreate connects on a
 * background thread, then connectHandler starts readerThread and calls resetChat, which sends the
 * ADD registration line. readerThread turns each server line into list messages, ids, ratings,
 * room start and end, or photo acknowledgements. Outgoing text and raw commands go through
 * session.printWriter on short-lived threads; photos are downscaled, rotated by their EXIF tag,
 * compressed to JPEG and streamed after a header line once the server answers OK. The reader
 * thread and the UI thread share the session object from AppState and flags such as ackReceived,
 * ratingReady and partnerRated, and Handlers carry results back to the main thread for dialogs.
 */
package kenneth.rtalkall;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ads.banner.BannerAdManager;
import com.ranking.RankingReporter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;

public class TalkActivity extends ListActivity {
	/**
	 * Gates every Log call in this class; while false, nothing is logged.
	 */
	private boolean debug = false;
	private BannerAdManager adManager = new BannerAdManager();
	private String locale = "";
	/**
	 * Shared connection state taken from AppState in onCreate. It holds the socket, reader and
	 * writer, chatId, roomId and server settings, and it outlives this activity.
	 */
	private ServerConnection session;

	private boolean pickingPhoto = false;
	private boolean connected = true;
	/**
	 * Set by readerThread when a line is exactly "OK". sendPhoto polls it before streaming bytes
	 * and clears it on every exit. sendMessage refuses to send while it is true.
	 */
	private boolean ackReceived = false;
	/**
	 * Set once the user confirms exit, so closeHandler stops reporting the end of a socket this
	 * screen closed itself.
	 */
	private boolean closing = false;
	/**
	 * Keeps a second rating dialog from opening while one is up. It is set when the dialog opens
	 * and cleared only when stars are confirmed.
	 */
	private boolean ratingShowing = false;
	private String lastLine = "";
	/**
	 * Filled from the PARTNER line; sendReport does nothing while this is null or empty.
	 */
	private String partnerId;
	private String userId;
	public MessageAdapter adapter;
	private RatingBar myRating;
	private RatingBar partnerRating;
	private String photoName = "";
	/**
	 * True while the activity is in front. The reader thread posts a system notification on a new
	 * match only while this is false.
	 */
	private boolean resumed = false;
	/**
	 * The star count last confirmed in the rating dialog, kept as a whole-number string and posted
	 * by sendReport. It starts at "3".
	 */
	private String rank = "3";
	private String topic;

	/**
	 * ratingReady is set when a room starts and cleared after a report. partnerRated mirrors the Y
	 * flag of the RATING line. The rating dialog is offered only when session.ratingEnabled,
	 * ratingReady and partnerRated all hold.
	 */
	private boolean ratingReady = false;
	private boolean partnerRated = false;
	private boolean ready = true;

	/**
	 * Raw lines behind the list. Each entry is either a protocol line with markers or plain status
	 * text, and MessageAdapter decides how to draw it.
	 */
	public ArrayList<String> messages = new ArrayList<String>();
	ProgressBar dialogProgress;
	RatingBar dialogRating;
	private ProgressDialog loadingDialog;
	private ProgressDialog reportDialog;
	private NotificationManager notificationManager;
	private Context context;
	private AdView adView;
	SharedPreferences prefs;

	/**
	 * Runs on the main thread after the background connect finishes. The reader is started before
	 * resetChat sends ADD so that the server's replies are already being read.
	 */
	private Handler connectHandler = new Handler(
					new Handler.Callback() {
						@Override
						public boolean handleMessage(Message message) {
							if (loadingDialog.isShowing())
								try {
									loadingDialog.dismiss();
								} catch (Exception exception) {
								}
							// connect() sets socket to null on IOException, so null here means the
							// connect attempt failed.
							if (session.socket == null
											|| session.socket.isConnected() == false) {
								if (debug)
									Log.w("TalkActivity", "socket is Fail");
								showError(0, 3);
							} else {
								if (debug)
									Log.w("TalkActivity", "socket is OK");
								readerThread.start();
								resetChat();
							}
							return true;
						}
					});
	private Handler readyHandler = new Handler(
					new Handler.Callback() {
						public boolean handleMessage(Message message) {
							ready = true;
							return true;
						}
					});
	/**
	 * Blocks on readLine and tests each line against the markers in a fixed order; the first match
	 * handles the line and continues the loop. A null line means the peer closed, which posts
	 * closeHandler with what 0; a SocketException posts what 1.
	 */
	private Thread readerThread = new Thread() {
		@Override
		public void run() {
			try {
				while (true) {
					String line = session.reader.readLine();
					if (line == null)
						break;
					if (debug)
						Log.w("TalkActivity", getName() + ": Received : [" + line + "]");
					if (debug)
						Log.w("TalkActivity", getName() + ": Socket Status : [" +
										session.socket + "]");
					lastLine = line;
					// A chat line is sender id, "#1#2#3#", room id, "#4#5#6#", body. It is listed
					// only when the body is non-empty: "A#1#2#3#B#4#5#6#hi" is added, while
					// "A#1#2#3#B#4#5#6#" falls through to the later checks.
					if ((lastLine.indexOf("#1#2#3#") >= 0)
									&& (lastLine.indexOf("#4#5#6#") >= 0)
									&& !lastLine.substring(
									lastLine.indexOf("#4#5#6#") + 7).equals("")) {
						addMessage(lastLine);
						continue;
					}
					// A photo notice has the same layout with "#2#2#2#" in place of "#1#2#3#". Its
					// body is the file reference that the adapter turns into an image URL.
					if ((lastLine.indexOf("#2#2#2#") >= 0)
									&& (lastLine.indexOf("#4#5#6#") >= 0)) {
						addMessage(lastLine);
						continue;
					}
					// substring(7) drops the first seven characters, the length of "#9#9#9#", so
					// the marker is expected at the start of the line; the rest is shown as plain
					// status text.
					if (lastLine.indexOf("#9#9#9#") >= 0) {
						addMessage(lastLine.substring(7));
						continue;
					}
					// "DEVICE##0##" is 11 characters long, so substring(11) keeps what follows it
					// as this client's chatId.
					if (lastLine.indexOf("DEVICE##0##") >= 0) {
						session.chatId = lastLine.substring(11);
						continue;
					}
					// "PARTNER##0##" is 12 characters long, hence substring(12).
					if (lastLine.indexOf("PARTNER##0##") >= 0) {
						partnerId = lastLine.substring(12);
						continue;
					}
					if (lastLine.indexOf("RATING##0##") >= 0) {
						// The lazy groups split three fields. "RATING##0##4##1##2.5##2##Y" gives
						// mine 4, partner 2.5 and partnerRated true. A line that does not match
						// the full pattern is skipped.
						Pattern rating = Pattern.compile("^RATING##0##(.*?)##1##(.*?)##2##(.*?)$");
						Matcher matcher = rating.matcher(lastLine);
						if (matcher.matches()) {
							setRatings(matcher.group(1), matcher.group(2));
							if (matcher.group(3).equals("Y"))
								partnerRated = true;
							else
								partnerRated = false;
						}
						continue;
					}
					// Setting connected to false makes later START lines be ignored until
					// reconnect sets it back. The rating dialog is opened through ratingHandler
					// because this code runs off the main thread.
					if (lastLine.indexOf("END##0##") >= 0) {
						connected = false;
						if (!session.roomId.equals("")) {
							if (session.versionCode < 20)
								addMessage(getResources().getString(
												R.string.str_disconnected));
							session.roomId = "";
							if (debug)
								Log.w("TalkActivity", "ratingReady = " +
												ratingReady);
							if (session.ratingEnabled && ratingReady &&
											partnerRated)
								ratingHandler.sendEmptyMessage(0);
						}
						continue;
					}
					// Accepted only while connected and not yet in a room. Whichever side equals
					// this client's chatId, the other side becomes roomId: with chatId "X",
					// "START##0##X##1##Y" gives roomId "Y".
					if ((lastLine.indexOf("START##0##") >= 0) &&
									(lastLine.indexOf("##1##") >= 0)) {
						if (connected
										&& ((session.roomId == null) ||
										session.roomId.equals(""))) {
							int devicePos = lastLine.indexOf("##0##");
							int partnerPos = lastLine.indexOf("##1##");
							String device = lastLine.substring(
											devicePos + 5, partnerPos);
							String partner = lastLine.substring(partnerPos + 5);
							if (device.equals(session.chatId))
								session.roomId = partner;
							else if (partner.equals(session.chatId))
								session.roomId = device;
							if (!session.roomId.equals("")) {
								if (session.versionCode < 20)
									addMessage(getResources().getString(
													R.string.str_connected));
								ratingReady = true;
								if (debug)
									Log.w("TalkActivity", "ratingReady = " +
													ratingReady);
								// Reset on a match so that the next search counts its retries from
								// zero.
								retryCount = 0;
								if (!resumed)
									showNotification(context,
													R.drawable.icon, 2001,
													R.string.app_name,
													R.string.str_connected,
													false);
							} else if (session.versionCode < 20) {
								if (retryCount < 24) {
									session.printWriter.println("REQ##0##");
									retryCount++;
								} else {
									if (session.versionCode < 20)
										addMessage(getResources().getString(
														R.string.str_count_exceed));
									retryCount = 0;
								}
							} else {
								session.printWriter.println("REQ##0##");
								retryCount++;
							}
						}
						continue;
					}
					// The server's go-ahead that sendPhoto waits for before it writes the image
					// bytes.
					if (lastLine.equals("OK")) {
						ackReceived = true;
						continue;
					}
				}
				closeHandler.sendEmptyMessage(0);
			} catch (SocketException socketexception) {
				closeHandler.sendEmptyMessage(1);
			} catch (Exception exception) {
				// Any other failure is printed, and reading resumes by calling run() again on the
				// same thread.
				exception.printStackTrace();
				try {
					run();
				} catch (Exception ie) {
					ie.printStackTrace();
				}
			}
		}
	};
	/**
	 * what 0 means the stream ended and what 1 means a socket error. Both are ignored after the
	 * user chose to close. For 0, the error appears only if the socket is still set, since
	 * closeSocket and onPause null it on a deliberate close.
	 */
	private Handler closeHandler = new Handler(
					new Handler.Callback() {
						@Override
						public boolean handleMessage(Message message) {
							if (!closing)
								switch (message.what) {
									case 0:
										if (session.socket != null)
											showError(1, 3);
										break;
									case 1:
										showError(1, 3);
										break;
								}
							return true;
						}
					});
	/**
	 * Dismisses the report progress dialog; sendReport fires it right after starting its HTTP
	 * thread.
	 */
	final Handler reportHandler = new Handler(
					new Handler.Callback() {
						@Override
						public boolean handleMessage(Message message) {
							if (reportDialog.isShowing())
								try {
									reportDialog.dismiss();
								} catch (Exception exception) {
								}
							return true;
						}
					});
	/**
	 * Opens the rating dialog on the main thread when readerThread sees END, unless one is already
	 * showing.
	 */
	public Handler ratingHandler = new Handler(
					new Handler.Callback() {
						@Override
						public boolean handleMessage(Message message) {
							if (message.what == 0 && !ratingShowing)
								showRatingDialog(false, false);
							return true;
						}
					});
	/**
	 * Fired after session.waitAd milliseconds, swapping the spinner for the stars, so the rating
	 * can be given even if the ad never reports back.
	 */
	private Handler adHandler = new Handler(
					new Handler.Callback() {
						@Override
						public boolean handleMessage(Message message) {
							dialogProgress.setVisibility(View.GONE);
							dialogRating.setVisibility(View.VISIBLE);
							return true;
						}
					});
	private int screenWidth;
	private String photoDir;
	private int retryCount;

	/**
	 * errorType 0 shows the connect error, 4 the retry text, and any other value the server-gone
	 * text. Confirming finishes this screen with the extra SVR_RQST set to true. The dialog is
	 * skipped while the activity is finishing, because it would have no live window.
	 */
	private void showError(final int errorType, int j) {
		if (!isFinishing()) {
			AlertDialog.Builder alertdialog = null;
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
				alertdialog = new AlertDialog.Builder(this);
			else
				alertdialog = new AlertDialog.Builder(this,
								AlertDialog.THEME_HOLO_LIGHT);
			alertdialog.setTitle(getResources().getString(
							R.string.msg_notice));
			if (errorType == 0)
				alertdialog.setMessage(getResources().getString(
								R.string.str_connect_error));
			else if (errorType == 4)
				alertdialog.setMessage(getResources().getString(R.string.str_retry));
			else
				alertdialog.setMessage(getResources().getString(
								R.string.str_server_gone));
			alertdialog.setCancelable(false);
			alertdialog.setPositiveButton(getResources().getString(
							R.string.str_confirm), new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialoginterface, int which) {
					if (errorType == 1)
						runOnUiThread(new Runnable() {
							public void run() {
								dialoginterface.dismiss();
							}
						});
					else
						dialoginterface.dismiss();
					Intent intent = new Intent();
					intent.putExtra("SVR_RQST", true);
					setResult(RESULT_OK, intent);
					finish();
				}
			});
			if (alertdialog != null)
				alertdialog.show();
		}
	}

	/**
	 * Tapping the notification brings back the existing TalkActivity (CLEAR_TOP with SINGLE_TOP)
	 * instead of stacking a new one. silent drops the ticker text. cancelAll runs first so that
	 * only this notification remains, with default sound and vibration added.
	 */
	private void showNotification(Context context,
	                              int icon,
	                              int notid, int title, int text,
	                              boolean silent) {
		Intent notificationIntent = new Intent(context, TalkActivity.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
						Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent contentIntent = PendingIntent
						.getActivity(context, 0, notificationIntent,
										PendingIntent.FLAG_UPDATE_CURRENT);
		String contentTitle = context.getString(title);
		String contentText = context.getString(text);
		String tickerText = silent ? null : context.getString(title);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(
						context);
		builder.setContentIntent(contentIntent)
						.setSmallIcon(icon).setTicker(tickerText).setWhen(
						System.currentTimeMillis()).setAutoCancel(true)
						.setContentTitle(contentTitle).setContentText(contentText);
		Notification notification = builder.build();
		notification.defaults |= Notification.DEFAULT_SOUND;
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.defaults |= Notification.DEFAULT_VIBRATE;
		notificationManager = (NotificationManager)
						context.getSystemService(
										Context.NOTIFICATION_SERVICE);
		notificationManager.cancelAll();
		notificationManager.notify(notid, notification);
	}

	/**
	 * inJustDecodeBounds reads only the image header, so no pixel memory is allocated. For a
	 * missing or undecodable file BitmapFactory reports -1, and the size loops in onActivityResult
	 * then stop at once with inSampleSize 1.
	 */
	public static int getImageWidth(String filename) {
		int width = 0;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(filename, options);
			width = options.outWidth;
		} catch (Exception exception) {
		}
		return width;
	}

	public static int getImageHeight(String filename) {
		int height = 0;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(filename, options);
			height = options.outHeight;
		} catch (Exception exception) {
		}
		return height;
	}

	/**
	 * Posted to the UI thread because the reader and sender threads call it, and the list may only
	 * change on the main thread. Empty strings are not added, but the adapter is still notified.
	 */
	private void addMessage(final String message) {
		runOnUiThread(new Runnable() {
			public void run() {
				if (!message.equals(""))
					messages.add(message);
				adapter.notifyDataSetChanged();
			}
		});
	}

	private void showPhotoDialog() {
		final CharSequence[] items = {
						getResources().getString(R.string.str_camera),
						getResources().getString(R.string.str_gallery)};
		// Fixed keys that run parallel to the localized labels, so onPhotoSourceChosen compares
		// stable values rather than translated text.
		final CharSequence[] values = {"Camera", "Album"};
		AlertDialog.Builder alertDialog = null;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
			alertDialog = new AlertDialog.Builder(this);
		else
			alertDialog = new AlertDialog.Builder(this,
							AlertDialog.THEME_HOLO_LIGHT);
		alertDialog.setTitle(getResources().getString(R.string.str_select_image));
		// Item 0 is preselected, and tapping any item acts at once, without a confirm button.
		alertDialog.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				onPhotoSourceChosen(items, values, item);
				dialog.dismiss();
			}
		});
		alertDialog.setNegativeButton(
						getResources().getString(R.string.str_cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int item) {
								dialog.dismiss();
							}
						});
		alertDialog.show();
	}

	/**
	 * Offers a new partner or a report; unlike the photo dialog, no item is preselected (-1).
	 */
	private void showActionDialog() {
		final CharSequence[] items = {
						getResources().getString(R.string.str_new_connect),
						getResources().getString(R.string.str_report)};
		final CharSequence[] values = {"New", "Report"};
		AlertDialog.Builder alertDialog = null;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
			alertDialog = new AlertDialog.Builder(this);
		else
			alertDialog = new AlertDialog.Builder(this,
							AlertDialog.THEME_HOLO_LIGHT);
		alertDialog.setTitle(
						getResources().getString(R.string.str_select_action));
		alertDialog.setSingleChoiceItems(items, -1,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int item) {
								onActionChosen(items, values, item);
								dialog.dismiss();
							}
						});
		alertDialog.setNegativeButton(
						getResources().getString(R.string.str_cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int item) {
								dialog.dismiss();
							}
						});
		alertDialog.show();
	}

	/**
	 * Rotates about the centre with filtering into a new bitmap; the caller recycles the original.
	 * A 4000x3000 image at 90 degrees comes back 3000x4000. A null input or 0 degrees returns the
	 * input unchanged.
	 */
	public Bitmap rotateBitmap(Bitmap original, int degrees) {
		if (degrees != 0 && original != null) {
			Matrix m = new Matrix();
			m.setRotate(degrees,
							(float) original.getWidth() / 2,
							(float) original.getHeight() / 2);

			return Bitmap
							.createBitmap(original, 0, 0, original.getWidth(),
											original.getHeight(), m, true);
		}
		return original;
	}

	/**
	 * When a rating is due, the dialog opens with reconnectAfter set, so reconnect runs only after
	 * the stars are confirmed.
	 */
	public void startChat() {
		if (session.ratingEnabled && ratingReady && partnerRated &&
						!ratingShowing)
			showRatingDialog(false, true);
		else
			reconnect();
	}

	/**
	 * Sends only inside a room and while no photo acknowledgement is pending. Newlines become
	 * spaces and '#' is removed, so a body cannot forge markers: "a#b\nc" is sent as "ab c".
	 */
	public void sendMessage(final EditText input) {
		if (!session.roomId.equals("") && !ackReceived) {
			if ((input.getText() != null) &&
							!input.getText().toString().replace("\n", " ").trim().equals("")) {
				final String message = input.getText().toString().replace("\n", " ").replace("#", "").trim();
				if (!message.equals("")) {
					(new Thread(new Runnable() {
						public void run() {
							try {
								// Written on a worker thread, since network writes are not allowed
								// on the main thread. The same formatted line is then added
								// locally, so the adapter draws this client's own bubble.
								session.printWriter.println(session.chatId + "#1#2#3#"
												+ session.roomId + "#4#5#6#" + message);
								runOnUiThread(new Runnable() {
									public void run() {
										input.setText("");
										addMessage(session.chatId + "#1#2#3#"
														+ session.roomId + "#4#5#6#" + message);
									}
								});
							} catch (Exception exception) {
								runOnUiThread(new Runnable() {
									public void run() {
										showError(1, 2);
									}
								});
							}

						}
					})).start();
				}
			}
		}
	}

	/**
	 * Writes one protocol line on a worker thread. A failure shows the connect-error dialog on the
	 * UI thread.
	 */
	public void sendRaw(final String message) {
		(new Thread(new Runnable() {
			public void run() {
				try {
					session.printWriter.println(message);
					ready = false;
					readyHandler.sendEmptyMessage(0);
				} catch (Exception exception) {
					exception.printStackTrace();
					runOnUiThread(new Runnable() {
						public void run() {
							showError(0, 2);
						}
					});
				}
			}
		})).start();
	}

	/**
	 * Connects with a 30-second timeout and UTF-8 in both directions. The PrintWriter autoflushes,
	 * so each println leaves at once. Only IOException is caught, and it leaves socket null for
	 * callers to test.
	 */
	public void connect(String host, int port)  {
		try {
			if (debug)
				Log.e("TalkActivity", "try server connect.");
			InetSocketAddress socketaddress = new InetSocketAddress(host, port);
			session.socket = new Socket();
			session.socket.connect(socketaddress, 30000);
			session.writer = new BufferedWriter(new OutputStreamWriter(
							session.socket.getOutputStream(), "UTF-8"));
			session.reader = new BufferedReader(new InputStreamReader(
							session.socket.getInputStream(), "UTF-8"));
			session.printWriter = new PrintWriter(session.writer, true);
			if (debug)
				Log.e("TalkActivity", "Server connected.");
		} catch (IOException e) {
			session.socket = null;
			e.printStackTrace();
		}
	}

	/**
	 * Float.parseFloat throws NumberFormatException on text that is not a number.
	 */
	public void setRatings(String mine, String partner) {
		myRating.setRating(Float.parseFloat(mine));
		partnerRating.setRating(Float.parseFloat(partner));
	}

	/**
	 * finishAfter closes the screen and reconnectAfter starts a new search once stars are
	 * confirmed. When session.adLocation contains "d", an ad is loaded into the dialog and the
	 * stars stay hidden until the ad loads, fails, or waitAd elapses.
	 */
	public void showRatingDialog(final boolean finishAfter, final boolean reconnectAfter) {
		ratingShowing = true;
		final AlertDialog ratingDialog;
		View view = View.inflate(getApplicationContext(), R.layout.rating,
						null);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
			ratingDialog = (new AlertDialog.Builder(this)).
							setView(
											view).create();
		else
			ratingDialog = (new AlertDialog.Builder(this,
							AlertDialog.THEME_HOLO_LIGHT)).setView(
							view).create();
		dialogRating = view.findViewById(R.id.ID_RATING);
		dialogProgress = view.findViewById(R.id.ID_PRGS);
		ratingDialog.setTitle(getResources().getString(R.string.str_your_partner));
		ratingDialog.setCancelable(false);
		dialogRating.setRating(0);
		dialogRating.setBackgroundColor(Color.DKGRAY);
		// A failed load shows the stars at once. A loaded ad becomes visible and the stars appear
		// after session.delayAd milliseconds.
		adView.setAdListener(new AdListener() {

			@Override
			public void onAdClosed() {
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
				dialogProgress.setVisibility(View.GONE);
				dialogRating.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAdLeftApplication() {
			}

			@Override
			public void onAdLoaded() {
				adView.setVisibility(View.VISIBLE);
				new Handler()
								.postDelayed(new Runnable() {
									public void run() {
										dialogProgress.setVisibility(View.GONE);
										dialogRating.setVisibility(View.VISIBLE);
									}
								}, session.delayAd);
			}

			@Override
			public void onAdOpened() {
			}

		});
		if (session.adLocation.contains("d")) {
			dialogRating.setVisibility(View.GONE);
			dialogProgress.setVisibility(View.VISIBLE);
			RelativeLayout layout = view
							.findViewById(R.id.ad_layout);
			// A View can have only one parent, so the reused adView is detached from its previous
			// dialog before addView.
			if (adView.getParent() != null)
				((ViewGroup) adView.getParent()).removeView(adView);
			layout.addView(adView);
			adView.setVisibility(View.VISIBLE);
			AdRequest adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);
			// Kept hidden until onAdLoaded makes it visible.
			adView.setVisibility(View.GONE);
			(new Thread(new Runnable() {
				public void run() {
					try {
						Thread.sleep(session.waitAd);
					} catch (Exception exception) {
					}
					adHandler.sendEmptyMessage(0);
				}
			})).start();
		} else {
			dialogProgress.setVisibility(View.GONE);
		}
		// A placeholder listener, so the button exists. Its real handler is attached after show(),
		// which creates the buttons, and this keeps the dialog open when no stars are chosen.
		ratingDialog.setButton(AlertDialog.BUTTON_POSITIVE,
						getResources().getString(R.string.str_confirm), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int item) {
							}
						});
		ratingDialog.show();
		ratingDialog.getButton(AlertDialog.BUTTON_POSITIVE)
						.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View view) {
								if (dialogRating.getRating() > 0.0D) {
									// The cast truncates, so 3.5 stars is sent as "3".
									rank = String
													.valueOf((int) dialogRating
																	.getRating());
									sendReport();
									adView.pause();
									ratingDialog.dismiss();
									ratingShowing = false;
									if (finishAfter)
										finish();
									if (reconnectAfter)
										reconnect();
								}
							}
						});
	}

	/**
	 * Request code 0 means camera and 1 means gallery, matched in onActivityResult. The camera
	 * file is named after the current milliseconds and goes to the external storage root when it
	 * is mounted; otherwise the path is "unmounted/", which the exists check turns into "".
	 */
	public void onPhotoSourceChosen(CharSequence[] items, CharSequence[] values,
	                                int item) {
		pickingPhoto = true;
		if (values[item].equals("Camera")) {
			Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			photoName = String.valueOf(System.currentTimeMillis());
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
				photoDir = Environment.getExternalStorageDirectory()
								.getAbsolutePath() + "/";
			else
				photoDir = "unmounted/";
			if (!new File(photoDir).exists())
				photoDir = "";
			if (debug)
				Log.w("TalkActivity", "SD Path : " + photoDir);
			cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, GetUri4Camera.getUriForFile(this, new File(photoDir + "/"
							+ photoName + ".jpg")));
			cameraIntent.putExtra("return-data", true);
			startActivityForResult(cameraIntent, 0);
		} else {
			Intent intent = new Intent();
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_GET_CONTENT);
			startActivityForResult(intent, 1);
		}
	}

	/**
	 * Runs on the PhotoSendTask worker. It sends a header with the JPEG byte count, waits until
	 * readerThread reports OK, then writes the raw bytes on the same socket. It returns false when
	 * the socket is null or an exception is thrown, and true otherwise. img is recycled after
	 * compression, so callers must not reuse it.
	 */
	public boolean sendPhoto(Bitmap img) {
		boolean sent = false;
		if (session.socket == null) {
			if (debug)
				Log.e("TalkActivity", "socket is null at sendfile");
		} else {
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			try {
				img.compress(Bitmap.CompressFormat.JPEG, 30, output);
				byte[] buffer = output.toByteArray();
				img.recycle();
				session.printWriter.println(session.chatId
								+ "#7#8#9#" + session.roomId + "#4#5#6#"
								+ buffer.length);
				if (!session.printWriter
								.checkError()) {
					// Polls every 100 ms for up to 30 seconds and gives up early if the reader
					// thread has died, since nothing else could set the flag.
					long deadline = System.currentTimeMillis() + 30000L;
					while (!ackReceived) {
						if (!readerThread.isAlive() || System.currentTimeMillis() > deadline)
							throw new IOException("no OK for the photo");
						Thread.sleep(100L);
					}
					DataInputStream dis = new DataInputStream(
									new ByteArrayInputStream(buffer));
					DataOutputStream dos = new DataOutputStream(session.socket
									.getOutputStream());
					byte buf[] = new byte[1024];
					int count = 0;
					int len = 0;
					if (debug)
						Log.e("TalkActivity", "start Send.");
					// Copies in 1024-byte chunks with a flush after each; a 2500-byte photo goes
					// as 1024, 1024 and 452.
					while (((len = dis.read(buf)) >= 0)) {
						dos.write(buf, 0, len);
						dos.flush();
						count += len;
						if (debug)
							Log.e("TalkActivity", len + "bytes sent, total = "
											+ count);
					}
					dos.flush();
					if (debug)
						Log.e("TalkActivity", len + "bytes sent, total = "
										+ count);
				} else {
					if (debug)
						Log.e("TalkActivity", "out.checkError");
				}
			} catch (IOException e) {
				e.printStackTrace();
				ackReceived = false;
				return false;
			} catch (Exception e) {
				e.printStackTrace();
				ackReceived = false;
				return false;
			}
			ackReceived = false;
			sent = true;
		}
		return sent;
	}

	/**
	 * Maps the EXIF orientation tag to clockwise degrees. Missing tags, unreadable files, normal
	 * orientation and mirrored values all give 0.
	 */
	public int getPhotoRotation(String path) {
		int rotate = 0;
		if (path != null) {
			ExifInterface exif = null;
			try {
				exif = new ExifInterface(path);
			} catch (IOException e) {
				if (debug)
					Log.d("TalkActivity", "Error: " + e.getMessage());
			}
			if (exif != null) {
				int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
				if (orientation != -1) {
					switch (orientation) {
						case ExifInterface.ORIENTATION_ROTATE_90:
							rotate = 90;
							break;

						case ExifInterface.ORIENTATION_ROTATE_180:
							rotate = 180;
							break;

						case ExifInterface.ORIENTATION_ROTATE_270:
							rotate = 270;
							break;
					}
				}
			}
			if (debug)
				Log.d("TalkActivity", "Photo Degree: " + rotate);
		}
		return rotate;
	}

	/**
	 * Reopens the socket if it is absent or its input is shut down. The RESET line is built before
	 * resetChat clears roomId, so the server still receives the room being left.
	 */
	public void reconnect() {
		if (session.socket == null ||
						session.socket.isInputShutdown()) {
			if (debug)
				Log.w("TalkActivity", "socket is shutdowned");
			if (debug)
				Log.w("TalkActivity",
								readerThread.getState().toString());
			try {
				connect(session.serverHost, session.serverPort);
			} catch (Exception exception) {
				exception.printStackTrace();
			}
		}
		if (session.socket != null && !session.socket.isOutputShutdown()) {
			readerThread.interrupt();
			sendRaw("RESET##0##" + session.roomId);
			resetChat();
			connected = true;
		} else {
			showError(0, 3);
		}
	}

	/**
	 * Any choice other than "New" sends a report on the current partner.
	 */
	public void onActionChosen(CharSequence[] items, CharSequence[] values,
	                           int item) {
		if (values[item].equals("New")) {
			startChat();
		} else {
			sendReport();
		}
	}

	/**
	 * Builds a fresh adapter over the cleared list and sends the ADD registration, with fields
	 * separated by ##n## markers. locale.substring(0, 2) keeps the language code, so "ko_KR" gives
	 * "ko". roomId is cleared afterwards, so incoming START lines can place this client in a room.
	 */
	public void resetChat() {
		messages.clear();
		adapter = new MessageAdapter(this, (R.layout.row),
						messages);
		setListAdapter(adapter);
		((MessageAdapter) getListAdapter()).getImageLoader()
						.setDownloadMode(
										ImageLoader.DownloadMode.CORRECT);
		getListView().setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		sendRaw("ADD##0##" + userId + "##1##"
						+ session.sex + "##2##"
						+ session.age + "##3##"
						+ locale.substring(0, 2)
						+ "##4##" + session.partnerSex
						+ "##5##" + session.ad2
						+ "##6##" + session.partnerAgeMax
						+ "##7##" + buildTimestampToken()
						+ "##8##" + session.partnerLocales
						+ "##9##"
						+ session.latitude + "##B##"
						+ session.longitude
						+ "##C##" + session.locality
						+ "##D##" + session.versionCode);
		session.roomId = "";
		if (session.versionCode < 20)
			addMessage(getResources().getString(
							R.string.str_waiting));
		retryCount = 0;
		setRatings("0", "0");
	}

	/**
	 * Shutting input first ends readerThread's readLine. The socket is nulled so that closeHandler
	 * shows no error. A NullPointerException means the socket was already gone. adapter.clear()
	 * also empties messages, because the adapter wraps that list.
	 */
	public void closeSocket() {
		if (debug)
			Log.w("TalkActivity", "Close Socket");
		try {
			session.socket.shutdownInput();
			session.socket.shutdownOutput();
			session.socket.close();
			session.socket = null;
			adapter.clear();
		} catch (IOException ioexception) {
			ioexception.printStackTrace();
		} catch (NullPointerException nullpointerexception) {
			nullpointerexception.printStackTrace();
		}
	}

	/**
	 * closing is set before closeSocket, so the reader's end-of-stream report is ignored. When a
	 * rating is due, the dialog opens with finishAfter set; otherwise the screen finishes at once.
	 */
	public void confirmExit() {
		AlertDialog.Builder alertdialog;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
			alertdialog = new AlertDialog.Builder(this);
		else
			alertdialog = new AlertDialog.Builder(this,
							AlertDialog.THEME_HOLO_LIGHT);
		alertdialog.setTitle(getResources().getString(
						R.string.msg_notice))
						.setMessage(
										getResources().getString(
														R.string.str_close_chat)).setCancelable(false)
						.setPositiveButton(
										getResources().getString(
														R.string.str_confirm), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialoginterface, int i) {
								closing = true;
								closeSocket();
								if (session.ratingEnabled && partnerRated &&
												ratingReady && !ratingShowing)
									showRatingDialog(true, false);
								else
									finish();
							}
						}).setNegativeButton(
						getResources().getString(R.string.str_cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialoginterface,
							                    int i) {
								dialoginterface.dismiss();
							}
						}).show();
	}

	/**
	 * Posts from, partner, rank, lc and a fresh token as a form body encoded in EUC-KR. The
	 * response is read and then discarded, and failures are only printed. Afterwards ratingReady
	 * and partnerRated are cleared, so the same partner is not offered for rating again.
	 */
	public void sendReport() {
		if (partnerId != null && !partnerId.equals("")) {
			reportDialog = ProgressDialog.show(this,
							"Processing...",
							"Please hold on...", true);
			reportDialog.show();
			(new Thread(new Runnable() {
				public void run() {

					StringBuffer sb = new StringBuffer();
					sb.append("from").append("=").append(userId)
									.append("&");
					sb.append("partner").append("=").append(partnerId)
									.append("&");
					sb.append("rank").append("=").append(rank)
									.append("&");
					sb.append("lc").append("=").append(locale)
									.append("&");
					sb.append("s").append("=")
									.append(buildTimestampToken())
									.append("&");
					HttpURLConnection connection = null;
					try {
						URL url = new URL(
										"http://api.report.example/chatadult_report_bad.php");
						connection = (HttpURLConnection) url.openConnection();
						connection.setDefaultUseCaches(false);
						connection.setDoInput(true);
						connection.setDoOutput(true);
						connection.setRequestMethod("POST");
						connection.setRequestProperty("content-type",
										"application/x-www-form-urlencoded");
						connection.setConnectTimeout(10000);
						connection.setReadTimeout(10000);
						OutputStream os = connection.getOutputStream();
						PrintWriter writer = new PrintWriter(
										new OutputStreamWriter(os, "EUC-KR"));
						writer.write(sb.toString());
						writer.close();
						InputStream is = connection.getInputStream();
						InputStreamReader reader = new InputStreamReader(is,
										"EUC-KR");
						BufferedReader buffer = new BufferedReader(reader);
						String line = null;
						StringBuilder content = new StringBuilder();
						while ((line = buffer.readLine()) != null) {
							content.append(line + "\n");
						}
						buffer.close();
					} catch (UnknownHostException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						if (connection != null)
							connection.disconnect();
					}
					ratingReady = false;
					partnerRated = false;
				}
			})).start();
			// Sent right after the thread starts, so the progress dialog closes without waiting
			// for the HTTP call.
			reportHandler.sendEmptyMessage(0);
		}
	}

	/**
	 * Builds a four-character prefix plus the Japan-time yyyyMMddHHmm stamp (Calendar months are
	 * zero-based, hence +1). The 16 plaintext bytes are encrypted with AES/CBC/PKCS5 using
	 * RankingReporter's key and iv; padding adds a full block, so the output is 32 bytes before
	 * toHex. It returns "" on failure, and the value changes once a minute.
	 */
	public static String buildTimestampToken() {
		GregorianCalendar gc = new GregorianCalendar(TimeZone.getTimeZone("Japan"));
		String stamp = "udhv"
						+ String.format(Locale.US, "%04d", gc.get(Calendar.YEAR))
						+ String.format(Locale.US, "%02d", gc.get(Calendar.MONTH) + 1)
						+ String.format(Locale.US, "%02d", gc.get(Calendar.DAY_OF_MONTH))
						+ String.format(Locale.US, "%02d", gc.get(Calendar.HOUR_OF_DAY))
						+ String.format(Locale.US, "%02d", gc.get(Calendar.MINUTE));
		RankingReporter crypto = new RankingReporter();
		crypto.initCrypto();

		byte[] encrypted;
		try {
			Cipher cipher = Cipher
							.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, crypto.key, crypto.iv);
			encrypted = cipher.doFinal(stamp.getBytes());
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
		return RankingReporter.toHex(encrypted);
	}

	/**
	 * Each camera or gallery result is downscaled by doubling inSampleSize until half of each
	 * side, at that sample size, is below 1001. For 4000x3000: at 1, 2000 is too big; at 2, 1000
	 * and 750 pass, so the photo decodes at 2000x1500. RGB_565 halves the memory of ARGB_8888.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		pickingPhoto = false;
		if (resultCode == RESULT_OK) {
			if (debug)
				Log.e("TalkActivity", "Camera result OK");
			Bitmap bitmap = null;
			BitmapFactory.Options options = new BitmapFactory.Options();
			if (requestCode == 0) {
				// With no data, the camera wrote to the EXTRA_OUTPUT file; otherwise the "data"
				// extra bitmap is used.
				if (data == null) {
					if (debug)
						Log.e("TalkActivity", "Data is null");
					options.inSampleSize = 1;
					while ((getImageWidth(photoDir + "/" +
									photoName
									+ ".jpg")
									/ options.inSampleSize / 2)
									>= 1001
									|| (getImageHeight(photoDir + "/"
									+ photoName + ".jpg")
									/ options.inSampleSize / 2)
									>= 1001) {
						options.inSampleSize *= 2;
					}

					options.inPreferredConfig = Bitmap.Config.RGB_565;
					options.inDither = true;
					Bitmap temp = BitmapFactory
									.decodeFile(photoDir + "/" +
													photoName +
													".jpg", options);
					int degree = getPhotoRotation(photoDir + "/"
									+ photoName +
									".jpg");
					if (degree > 0) {
						bitmap = rotateBitmap(temp, degree);
						temp.recycle();
					} else
						bitmap = temp;
				} else {
					if (debug)
						Log.e("TalkActivity",
										"Camera data = " + data);
					Bundle extras = data.getExtras();
					if (extras != null)
						bitmap = extras.getParcelable("data");
				}

				if (bitmap != null) {
					if (debug)
						Log.e("TalkActivity",
										"File size = " + bitmap.getRowBytes()
														* bitmap.getHeight());
					PhotoSendTask task = new PhotoSendTask();
					task.execute(bitmap);
				}
				// The temporary camera file is deleted whichever path produced the bitmap.
				File file = new File(photoDir + "/" + photoName +
								".jpg");
				if (file.exists())
					file.delete();
			} else if (requestCode == 1) {
				if (data != null) {
					// The gallery result goes through UriPaths.getPath; a null or empty path means
					// nothing is sent.
					String path = UriPaths.getPath(this,
									data.getData());
					if (path != null && path.length() > 0) {
						options.inSampleSize = 1;
						while ((getImageWidth(path)
										/ options.inSampleSize / 2) >= 1001
										|| (getImageHeight(path)
										/ options.inSampleSize / 2) >= 1001) {
							options.inSampleSize *= 2;
						}
						options.inPreferredConfig = Bitmap.Config.RGB_565;
						options.inDither = true;
						Bitmap temp = BitmapFactory.decodeFile(path, options);
						int degree = getPhotoRotation(path);
						if (degree > 0) {
							bitmap = rotateBitmap(temp, degree);
							temp.recycle();
						} else
							bitmap = temp;
						if (bitmap == null)
							return;
						if (debug)
							Log.e("TalkActivity",
											"File size = " + bitmap.getRowBytes()
															* bitmap.getHeight());
						PhotoSendTask task = new PhotoSendTask();
						task.execute(bitmap);
					}
				}
			}
		}
	}

	/**
	 * Finishes at once when session.age is null, since the ad setup below parses it and the
	 * registration sends it. The socket is opened on a worker thread, and connectHandler continues
	 * on the main thread.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.room);
		myRating = findViewById(R.id.ID_RATING_ME);
		partnerRating = findViewById(R.id.ID_RATING_YOU);
		if (debug)
			Log.w("TalkActivity", "onCreate");
		locale = getResources().getConfiguration().locale.toString();
		session = AppState.getInstance().getConnection();
		session.roomId = "";
		resumed = true;
		if (session.age == null) {
			finish();
			return;
		}
		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;
		topic = getIntent().getStringExtra("TOPIC");
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// A stored DUID is reused. Otherwise a UUID is built from string hashes: the high 64 bits
		// from the Android id, and the low bits from the device id hash shifted left by 32 ORed
		// with the SIM serial hash. When a stored id exists, chatId comes from the server's DEVICE
		// line.
		userId = prefs.getString("DUID", "");
		if (userId == "") {
			final TelephonyManager tm = (TelephonyManager)
							getSystemService(Context.TELEPHONY_SERVICE);
			try {
				final String tmDevice, tmSerial, androidId;
				tmDevice = "" + tm.getDeviceId();
				tmSerial = "" + tm.getSimSerialNumber();
				androidId = ""
								+ android.provider.Settings.Secure.getString(
								getContentResolver(),
								android.provider.Settings.Secure.ANDROID_ID);
				UUID deviceUuid = new UUID(androidId.hashCode(),
								((long) tmDevice.hashCode() << 32)
												| tmSerial.hashCode());
				session.chatId = deviceUuid.toString();
				userId = session.chatId;
				prefs.edit().putString("DUID", userId).apply();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		final EditText input = findViewById(R.id.EditText01);
		Button button = findViewById(R.id.Button01);
		ImageView photoButton = findViewById(R.id.Button02);
		ImageView actionButton = findViewById(R.id.Button03);
		input.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if ((keyCode == KeyEvent.KEYCODE_ENTER)
								&& (event.getAction() == KeyEvent.ACTION_DOWN)) {
					sendMessage(input);
					return true;
				} else {
					return false;
				}
			}
		});
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				sendMessage(input);
			}
		});
		photoButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (!session.roomId.equals(""))
					showPhotoDialog();
			}
		});
		actionButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				showActionDialog();
			}
		});
		adManager.activity = this;
		BannerAdManager.adamClientId = "";
		BannerAdManager.appId = "";
		BannerAdManager.admobUnitId = "YOUR_ADMOB_AD_UNIT_ID";
		adManager.container = this.findViewById(R.id.ad_layout);
		BannerAdManager.gender = session.sex;
		int nowYear = Calendar.getInstance().get(Calendar.YEAR);
		// The birth year is approximated as the current year minus age, with "0301" appended; age
		// 30 gives the year 30 years back followed by 0301.
		int year = nowYear - Integer.parseInt(session.age);
		if (debug)
			Log.e("TalkActivity",
							"Year = " + year);
		BannerAdManager.startDate = String.valueOf(year) + "0301";
		adManager.init();
		adView = new AdView(this);
		adView.setAdUnitId(BannerAdManager.admobUnitId);
		adView.setAdSize(AdSize.MEDIUM_RECTANGLE);
		loadingDialog = ProgressDialog.show(this, "",
						"Loading", true);
		loadingDialog.show();
		(new Thread(new Runnable() {
			public void run() {
				try {
					session.socket = null;
					connect(session.serverHost, session.serverPort);
					connectHandler.sendEmptyMessage(0);
				} catch (Exception exception) {
					showError(0, 2);
				}
			}
		})).start();
	}

	protected void onDestroy() {
		super.onDestroy();
		adManager.destroy();
	}

	/**
	 * Back inside a room asks for confirmation; outside a room it closes the socket and leaves.
	 * Back keys with a repeat count above 1 are swallowed.
	 */
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (debug)
			Log.w("TalkActivity", "onKeyUp: ");
		if ((keyCode == KeyEvent.KEYCODE_BACK) &&
						(event.getRepeatCount() == 0)) {
			if (!session.roomId.equals(""))
				confirmExit();
			else {
				closeSocket();
				finish();
				return super.onKeyUp(keyCode, event);
			}
			return false;
		}
		if ((keyCode == KeyEvent.KEYCODE_BACK) &&
						(event.getRepeatCount() > 1))
			return false;
		else
			return super.onKeyUp(keyCode, event);
	}

	/**
	 * The socket is closed only when finishing, so moving to the background keeps the chat alive
	 * while notifications take over.
	 */
	protected void onPause() {
		resumed = false;
		adManager.stopAll();
		if (isFinishing() && (session.socket != null)) {
			try {
				session.socket.shutdownInput();
				session.socket.shutdownOutput();
				session.socket.close();
				session.socket = null;
			} catch (IOException ioexception) {
				ioexception.printStackTrace();
			} catch (NullPointerException nullpointerexception) {
				nullpointerexception.printStackTrace();
			}
		}
		super.onPause();
	}

	/**
	 * Clears notifications posted while away and passes the ad settings to BannerAdManager before
	 * showing the "l" location.
	 */
	public void onResume() {
		super.onResume();
		if (debug)
			Log.w("TalkActivity", "onResume");
		resumed = true;
		pickingPhoto = false;
		notificationManager = (NotificationManager)
						getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancelAll();
		if ((session.adSequence != null)
						&& !session.adSequence.equals(""))
			BannerAdManager.adSequence = session.adSequence;
		else
			BannerAdManager.adSequence = "";
		BannerAdManager.adLocation = session.adLocation;
		BannerAdManager.locale = locale;
		adManager.showForLocation("l");
	}

	protected void onStop() {
		super.onStop();
		resumed = false;
	}

	public void onUserLeaveHint() {
		super.onUserLeaveHint();
		if (debug)
			Log.w("TalkActivity", "onUserLeaveHint");
	}

	/**
	 * Draws each line as one of three row kinds: a chat bubble for "#1#2#3#", an image for
	 * "#2#2#2#", or centred white status text. One LayoutParams instance is shared by every row,
	 * and its margins are rewritten on each bind.
	 */
	private class MessageAdapter
					extends ArrayAdapter<String> {
		private final ImageLoader imageLoader =
						new ImageLoader();
		private ArrayList<String> messages;
		ViewHolder holder = null;
		LinearLayout.LayoutParams layoutParams;

		public MessageAdapter(Context context,
		                      int textViewResourceId,
		                      ArrayList<String> items) {
			super(context, textViewResourceId, items);
			messages = items;
			layoutParams = new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);
		}

		public ImageLoader getImageLoader() {
			return imageLoader;
		}

		public View getView(int position,
		                    View convertView,
		                    ViewGroup parent) {
			View view = convertView;
			// Rows are recycled; a ViewHolder is made only for newly inflated views.
			if (view == null) {
				LayoutInflater li = ((LayoutInflater) getSystemService(
								Context.LAYOUT_INFLATER_SERVICE));
				view = li.inflate(R.layout.row, parent, false);
				holder = new ViewHolder(view);
				view.setTag(holder);
			} else
				holder = (ViewHolder) view.getTag();
			String text = messages.get(position);

			if (text != null) {
				holder.getLoadingBar().setVisibility(
								View.GONE);
				if (holder.getTextView() != null) {
					int textPos = text.indexOf("#1#2#3#");
					int bodyPos = text.indexOf("#4#5#6#");
					int photoPos = text.indexOf("#2#2#2#");
					if (textPos >= 0) {
						holder.getPhotoView().setVisibility(View.GONE);
						// Lines from this client are pushed left by a right margin of 30% of the
						// screen width, such as 324 px on a 1080 px screen; partner lines get the
						// same margin on the left.
						if (text.substring(0, textPos).equals(
										session.chatId)) {
							layoutParams.rightMargin = (int)
											(screenWidth * 0.3);
							layoutParams.leftMargin = 0;
							holder.getTextView().setLayoutParams(
											layoutParams);
							holder.getTextView().setBackgroundResource(
											R.drawable.thm_chatroom_message_bubble_you_bg);
							holder.getBody().setGravity(Gravity.LEFT);
						} else {
							layoutParams.leftMargin = (int)
											(screenWidth * 0.3);
							layoutParams.rightMargin = 0;
							holder.getTextView().setLayoutParams(
											layoutParams);
							holder.getTextView().setBackgroundResource(
											R.drawable.thm_chatroom_message_bubble_me_bg);
							holder.getBody().setGravity(
											Gravity.RIGHT);
						}
						// bodyPos + 7 skips the seven characters of "#4#5#6#".
						holder.getTextView().setText(
										text.substring(bodyPos + 7));
						holder.getTextView().setTextColor(Color.BLACK);
						holder.getTextView().setVisibility(View.VISIBLE);
					} else if (photoPos >= 0) {
						holder.getTextView().setVisibility(View.GONE);
						String senderId = text.substring(0, photoPos);
						// Get File info
						final String file = text
										.substring(bodyPos + 7);
						try {
							if (senderId.equals(session.chatId)) {
								holder.getPhotoView().setBackgroundResource(
												R.drawable.thm_chatroom_message_bubble_you_bg);
								holder.getBody().setGravity(Gravity.LEFT);
							} else {
								holder.getPhotoView()
												.setBackgroundResource(
																R.drawable.thm_chatroom_message_bubble_me_bg);
								holder.getBody().setGravity(
												Gravity.RIGHT);
							}
							holder.getPhotoView().setVisibility(
											View.VISIBLE);
							try {
								// The image URL combines the server host, the file reference, the
								// port and a fresh token. Any failure is ignored, so the row still
								// shows its bubble.
								imageLoader.displayImage(
												"http://"
																+ session.serverHost
																+ "/chat-img/image.php?surl="
																+ text.substring(bodyPos + 7)
																+ "&port="
																+ String.valueOf(session.serverPort)
																+ "&s="
																+ buildTimestampToken(),
												holder.getPhotoView(),
												holder.getLoadingBar());
							} catch (Exception exception) {
							}
							// Opens ViewImage with the file, host and port. pickingPhoto is set
							// before leaving.
							holder.getPhotoView().setOnClickListener(
											new View.OnClickListener() {
												@Override
												public void onClick(View v) {
													pickingPhoto = true;
													Intent intent = new Intent(
																	TalkActivity.this,
																	ViewImage.class);
													intent.putExtra(
																	"FILE",
																	file);
													intent.putExtra(
																	"SERVER",
																	session.serverHost);
													intent.putExtra(
																	"PORT",
																	String.valueOf(session.serverPort));
													startActivity(intent);
												}

											});
						} catch (Exception exception) {
							exception.printStackTrace();
						}
					} else {
						// Lines with neither marker, such as status strings, are centred with no
						// bubble.
						holder.getPhotoView().setVisibility(View.GONE);
						layoutParams.rightMargin = 0;
						layoutParams.leftMargin = 0;
						holder.getTextView().setLayoutParams(
										layoutParams);
						holder.getBody().setGravity(Gravity.CENTER_HORIZONTAL);
						holder.getTextView().setBackgroundColor(
										Color.TRANSPARENT);
						holder.getTextView().setText(text);
						holder.getTextView().setTextColor(Color.WHITE);
						holder.getTextView().setVisibility(View.VISIBLE);
					}
				}
			}
			return view;
		}
	}

	/**
	 * Shows a blocking progress dialog on the UI thread, runs sendPhoto on a worker thread, and
	 * dismisses the dialog afterwards; the sendPhoto result is not checked.
	 */
	private class PhotoSendTask
					extends AsyncTask<Bitmap, Void, Void> {
		private ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = new ProgressDialog(TalkActivity.this);
			dialog.setCancelable(false);
			dialog.setMessage("Processing...");
			dialog.show();
		}

		@Override
		protected Void doInBackground(Bitmap... bitmaps) {
			sendPhoto(bitmaps[0]);
			return null;
		}

		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			dialog.dismiss();
		}
	}


	/**
	 * Finds each child view on first use and caches it for the life of the row view.
	 */
	private class ViewHolder {
		ImageView photoView = null;
		TextView textView = null;
		ProgressBar progressBar = null;
		ProgressBar loadingBar = null;
		LinearLayout body = null;
		View itemView;

		ViewHolder(View view) {
			itemView = view;
		}

		TextView getTextView() {
			if (textView == null)
				textView = itemView
								.findViewById(R.id.ID_TEXT);
			return textView;
		}

		ProgressBar getLoadingBar() {
			if (loadingBar == null)
				loadingBar = itemView
								.findViewById(
												R.id.ID_LOADING_IMG);
			return loadingBar;
		}

		ImageView getPhotoView() {
			if (photoView == null)
				photoView = itemView
								.findViewById(R.id.ID_PHOTO);
			return photoView;
		}

		LinearLayout getBody() {
			if (body == null)
				body = itemView.findViewById(R.id.ID_BODY);
			return body;
		}
	}
}
