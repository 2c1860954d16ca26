/*
 * Drives the profile screen and the chat room against StandInServers and against Peer sockets that
 * speak the chat line protocol, checking pairing, message traffic, ratings, the ways a room
 * closes, and the checks made before a room opens. Values put on servers before launch reach the
 * app through the configuration answer, and tests read them back from the shared session. Results
 * arrive on other threads, so tests wait with await instead of asserting at once.
 */
package kenneth.rtalkall;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;
import com.ads.banner.BannerAdManager;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ChatTest extends Harness {
	@Test
	public void confirmOpensTheRoomThatPairsWithASecondUser() throws Exception {
		// Every configuration value, plus a rating of 4 given to this device's DUID, is set before
		// launch so the session and the rating bar can be checked against them.
		servers.adloc = "l";
		servers.waitad = "50";
		servers.delayad = "70";
		servers.ad2 = "ch";
		servers.ad = "b1,b2";
		Talk talk = launch();
		String me = talk.preferences.getString("DUID", "");
		servers.report("someone", me, "4");
		TalkActivity room = enterRoom(talk);
		ServerConnection session = session();
		assertEquals("l", session.adLocation);
		assertEquals(50, session.waitAd);
		assertEquals(70, session.delayAd);
		assertEquals("ch", session.ad2);
		assertTrue(session.ratingEnabled);
		assertEquals(me, session.chatId);

		// Pausing first makes the pairing arrive while the room is in the background, where
		// exactly one notification is expected; resume then clears it.
		controller.pause();
		Peer peer = new Peer(servers.chat.port(), "peer1", "F", "A");
		// The peer's START line names this device's chat id in field 0 and peer1 in field 1; the
		// room's rating bar shows the 4 recorded before launch.
		assertEquals("START##0##" + me + "##1##peer1", peer.expect("START##0##"));
		RatingBar mine = room.findViewById(R.id.ID_RATING_ME);
		await(() -> room.messages.contains(text(R.string.str_connected)) && mine.getRating() == 4f);
		assertEquals("peer1", session.roomId);
		// Built from Peer's ADD fields: sex F, age 25, locale ko.
		await(() -> room.messages.contains("F, 25, ko"));
		NotificationManager notifications = (NotificationManager) room.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(notifications).size());

		controller.resume();
		assertEquals(0, shadowOf(notifications).size());
		assertEquals("l", BannerAdManager.adLocation);
		assertEquals("b1,b2", BannerAdManager.adSequence);
	}

	/** The address that a phone's geocoder gives for any place; Talk makes its own Geocoder. */
	@Implements(Geocoder.class)
	public static class CityGeocoder {
		/**
		 * Answers every lookup with one English address, ignoring the coordinates and maxResults;
		 * the test expects the app to send locality and country joined as the C field.
		 */
		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			Address address = new Address(Locale.ENGLISH);
			address.setLocality("Seoul");
			address.setCountryName("South Korea");
			return Collections.singletonList(address);
		}
	}

	@Test
	@Config(shadows = CityGeocoder.class)
	public void queueLineCarriesTheLocality() throws Exception {
		// A last known network location gives the app a position to look up; its coordinates are
		// 0,0, which the shadow ignores.
		LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, new Location(LocationManager.NETWORK_PROVIDER));
		// A bare ServerSocket takes the chat server's place so the test reads the first line the
		// app sends; the 10 s timeout makes accept fail instead of hanging.
		try (ServerSocket chat = new ServerSocket(0)) {
			chat.setSoTimeout(10000);
			servers.chatPort = String.valueOf(chat.getLocalPort());
			enterRoom(launch());
			try (Socket app = chat.accept()) {
				String add = new BufferedReader(new InputStreamReader(app.getInputStream(), StandardCharsets.UTF_8)).readLine();
				assertTrue(add, add.startsWith("ADD##0##") && add.contains("##C##Seoul, South Korea##D##"));
			}
		}
	}

	@Test
	public void textMessagesGoBothWays() throws Exception {
		TalkActivity room = enterRoom(launch());
		Peer peer = pair(room);
		String me = session().chatId;
		EditText input = room.findViewById(R.id.EditText01);
		// Spaces around the text and the # are dropped, so "  hi #there\n" goes out as "hi there"
		// in the line sender#1#2#3#partner#4#5#6#text.
		input.setText("  hi #there\n");
		room.findViewById(R.id.Button01).performClick();
		assertEquals(me + "#1#2#3#peer1#4#5#6#hi there", peer.expect("#1#2#3#"));
		await(() -> input.getText().length() == 0);
		// Text that is empty once stripped, like " # ", sends nothing: the next #1#2#3# line the
		// peer reads is "again", which Enter sent.
		input.setText(" # ");
		room.findViewById(R.id.Button01).performClick();
		input.setText("again");
		input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertEquals(me + "#1#2#3#peer1#4#5#6#again", peer.expect("#1#2#3#"));

		// An incoming line is kept in messages exactly as received; its row shows only the text
		// after #4#5#6#, and own rows use the _you_ bubble while the partner's use the _me_ one.
		peer.out.println("peer1#1#2#3#" + me + "#4#5#6#hello");
		String theirs = "peer1#1#2#3#" + me + "#4#5#6#hello";
		await(() -> room.messages.contains(theirs));
		TextView mineRow = row(room, room.messages.indexOf(me + "#1#2#3#peer1#4#5#6#hi there")).findViewById(R.id.ID_TEXT);
		TextView theirRow = row(room, room.messages.indexOf(theirs)).findViewById(R.id.ID_TEXT);
		assertEquals("hi there", mineRow.getText().toString());
		assertEquals("hello", theirRow.getText().toString());
		assertEquals(R.drawable.thm_chatroom_message_bubble_you_bg, shadowOf(mineRow.getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.thm_chatroom_message_bubble_me_bg, shadowOf(theirRow.getBackground()).getCreatedFromResId());
	}

	@Test
	public void partnerLeavingShowsTheRatingDialogAfterTheAd() throws Exception {
		// With adloc d and waitad 300 the rating dialog opens with its progress bar showing and
		// the stars hidden; the stars appear later.
		servers.adloc = "d";
		servers.waitad = "300";
		TalkActivity room = enterRoom(launch());
		Peer peer = pair(room);
		peer.socket.close();
		AlertDialog dialog = awaitRatingDialog();
		assertTrue(room.messages.contains(text(R.string.str_disconnected)));
		RatingBar stars = dialog.findViewById(R.id.ID_RATING);
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.ID_PRGS).getVisibility());
		assertEquals(View.GONE, stars.getVisibility());
		await(() -> stars.getVisibility() == View.VISIBLE);
		// OK with zero stars keeps the dialog open; after 4 stars it closes, and peer1's average
		// becomes 4.0 from that single report.
		press(dialog, AlertDialog.BUTTON_POSITIVE);
		assertTrue("no stars, no report", dialog.isShowing());
		stars.setRating(4);
		press(dialog, AlertDialog.BUTTON_POSITIVE);
		assertFalse(dialog.isShowing());
		await(() -> servers.hasReported(session().chatId, "peer1"));
		assertEquals("4.0", servers.averageRank("peer1"));
	}

	@Test
	public void noRatingDialogWhenRatingIsOffOrThePartnerWasRated() throws Exception {
		// Rating off (N), with this user's earlier report aimed at nobody; and rating on (Y), with
		// peer1 already reported by this user. Neither may bring up a dialog holding the rating
		// bar, and no dialog at all also passes.
		for (String rating : new String[] { "N", "Y" }) {
			servers.rating = rating;
			Talk talk = launch();
			servers.report(talk.preferences.getString("DUID", ""), rating.equals("Y") ? "peer1" : "nobody", "2");
			TalkActivity room = enterRoom(talk);
			pair(room).socket.close();
			await(() -> room.messages.contains(text(R.string.str_disconnected)));
			AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(latest == null || latest.findViewById(R.id.ID_RATING) == null);
		}
	}

	@Test
	public void actionButtonRatesAndReconnectsOrReports() throws Exception {
		TalkActivity room = enterRoom(launch());
		Peer peer = pair(room);
		String me = session().chatId;
		room.findViewById(R.id.Button03).performClick();
		// Menu item 0 opens the rating dialog; OK with 5 stars sends END, gives peer1 an average
		// of 5.0 and resets the room to the lone waiting message with an empty roomId.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		AlertDialog dialog = awaitRatingDialog();
		((RatingBar) dialog.findViewById(R.id.ID_RATING)).setRating(5);
		press(dialog, AlertDialog.BUTTON_POSITIVE);
		peer.expect("END##0##");
		await(() -> servers.averageRank("peer1").equals("5.0"));
		await(() -> room.messages.size() == 1 && room.messages.contains(text(R.string.str_waiting)) && session().roomId.isEmpty());

		room.findViewById(R.id.Button03).performClick();
		// Item 1 adds a second entry to servers.reports: this user, peer1 and 5.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		await(() -> servers.reports.size() == 2);
		assertArrayEquals(new String[] { me, "peer1", "5" }, servers.reports.get(1));

		// Resending the peer's ADD pairs them again; this time item 0 sends END without any dialog
		// being answered.
		peer.out.println(peer.add);
		await(() -> room.messages.contains(text(R.string.str_connected)));
		room.findViewById(R.id.Button03).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		peer.expect("END##0##");
	}

	@Test
	public void backInARoomAsksBeforeClosing() throws Exception {
		// With rating off, back only raises the close confirmation; OK finishes the room and sends
		// END to the partner.
		servers.rating = "N";
		TalkActivity room = enterRoom(launch());
		Peer peer = pair(room);
		room.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		press(awaitDialog(text(R.string.str_close_chat)), AlertDialog.BUTTON_POSITIVE);
		assertTrue(room.isFinishing());
		peer.expect("END##0##");
	}

	@Test
	public void backOutsideARoomClosesTheSocket() {
		TalkActivity room = enterRoom(launch());
		room.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(room.isFinishing());
		assertNull(session().socket);
	}

	@Test
	public void serverGoneEndsTheRoomAndTheProfileForgetsTheServerTime() {
		Talk talk = launch();
		TalkActivity room = enterRoom(talk);
		assertNotNull(talk.serverTime);
		// Stopping the chat server raises the server-gone dialog; its OK finishes the room with
		// SVR_RQST true, and handing that result back to Talk with the room's own request intent
		// clears serverTime.
		servers.chat.stop();
		press(awaitDialog(text(R.string.str_server_gone)), AlertDialog.BUTTON_POSITIVE);
		assertTrue(room.isFinishing());
		Intent result = shadowOf(room).getResultIntent();
		assertTrue(result.getBooleanExtra("SVR_RQST", false));
		shadowOf(talk).receiveResult(roomIntent, shadowOf(room).getResultCode(), result);
		assertNull(talk.serverTime);
	}

	@Test
	public void refusedChatServerShowsTheConnectError() throws Exception {
		// Opening and closing a ServerSocket yields a port with nothing listening, so the room's
		// connect is refused.
		try (ServerSocket closed = new ServerSocket(0)) {
			servers.chatPort = String.valueOf(closed.getLocalPort());
		}
		Talk talk = launch();
		talk.findViewById(R.id.Button01).performClick();
		await(() -> shadowOf(talk).peekNextStartedActivityForResult() != null);
		// The room is built straight from the started intent because enterRoom waits for the
		// waiting message, which never comes here.
		TalkActivity room = org.robolectric.Robolectric.buildActivity(TalkActivity.class,
				shadowOf(talk).getNextStartedActivityForResult().intent).setup().get();
		press(awaitDialog(text(R.string.str_connect_error)), AlertDialog.BUTTON_POSITIVE);
		assertTrue(room.isFinishing());
		assertTrue(shadowOf(room).getResultIntent().getBooleanExtra("SVR_RQST", false));
	}

	@Test
	public void confirmChecksTheAgesAndTheConfigurationAnswer() throws Exception {
		Talk talk = launch();
		EditText age = talk.findViewById(R.id.my_age);
		EditText min = talk.findViewById(R.id.age_min);
		EditText max = talk.findViewById(R.id.age_max);
		View confirm = talk.findViewById(R.id.Button01);
		// Each case is age,min,max, and split with -1 keeps the empty first field of ",18,99".
		// Empty ages, values below 18 or above 99, min above max (41 over 40) and an 11-digit age
		// must all toast str_invalid_age.
		for (String ages : new String[] { ",18,99", "17,18,99", "100,18,99", "30,17,99", "30,18,100", "30,41,40", "12345678901,18,99" }) {
			String[] a = ages.split(",", -1);
			age.setText(a[0]);
			min.setText(a[1]);
			max.setText(a[2]);
			confirm.performClick();
			assertEquals(ages, text(R.string.str_invalid_age), ShadowToast.getTextOfLatestToast());
			ShadowToast.reset();
		}
		age.setText("30");
		min.setText("20");
		max.setText("40");

		// A non-empty working text is shown as a dialog in place of the room; an empty chat host,
		// or a configuration request that fails on a closed proxy port, gives str_try_later.
		servers.working = "Back at noon";
		confirm.performClick();
		awaitDialog("Back at noon").dismiss();
		servers.working = "";
		servers.chatHost = "";
		confirm.performClick();
		awaitDialog(text(R.string.str_try_later)).dismiss();
		servers.chatHost = "127.0.0.1";
		try (ServerSocket closed = new ServerSocket(0)) {
			System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		}
		confirm.performClick();
		awaitDialog(text(R.string.str_try_later)).dismiss();
		System.setProperty("http.proxyPort", String.valueOf(servers.web.port()));
		ConnectivityManager connectivity = (ConnectivityManager) talk.getSystemService(Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
		// With no active network the check-internet dialog appears; none of these attempts may
		// have started a room.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		confirm.performClick();
		awaitDialog(text(R.string.str_check_internet)).dismiss();
		assertNull(shadowOf(talk).peekNextStartedActivityForResult());

		shadowOf(connectivity).setActiveNetworkInfo(network);
		// With latest 9 the first confirm still opens the room and saves the profile; the second
		// confirm toasts str_update instead.
		servers.latest = "9";
		servers.adloc = "i1";
		confirm.performClick();
		await(() -> shadowOf(talk).getNextStartedActivityForResult() != null);
		assertEquals("30", talk.preferences.getString("AGE", ""));
		assertEquals("40", talk.preferences.getString("PAGEMAX", ""));
		confirm.performClick();
		assertEquals(text(R.string.str_update), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void unpairedStartsAskAgainUpToTwentyFourTimes() throws Exception {
		Talk talk = launch();
		talk.findViewById(R.id.radio_partner_woman).performClick();
		TalkActivity room = enterRoom(talk);
		Peer first = new Peer(servers.chat.port(), "p1", "M", "A");
		Peer second = new Peer(servers.chat.port(), "p2", "M", "A");
		// After round 1 both men re-send ADD each round while the room asks only for a woman, and
		// the test waits for a START at the second peer. After round 24 the room must not yet show
		// str_count_exceed; after round 25 it does, and roomId stays empty.
		for (int round = 1; round <= 25; round++) {
			if (round > 1) {
				first.out.println(first.add);
				second.out.println(second.add);
			}
			second.expect("START##0##");
			if (round == 24) {
				// The sleep gives the app time to act on round 24; await(() -> true) only idles
				// the main looper once.
				Thread.sleep(300);
				await(() -> true);
				assertFalse(room.messages.contains(text(R.string.str_count_exceed)));
			}
		}
		await(() -> room.messages.contains(text(R.string.str_count_exceed)));
		assertEquals("", session().roomId);
	}
}
