/*
 * Base for the Robolectric tests: fresh StandInServers start before each test with HTTP routed to
 * them by proxy properties, and stop after it. Static helpers wait by idling the main looper and
 * polling, find dialogs and press buttons; enterRoom and pair move a test from the profile screen
 * into a connected room, and Peer plays the partner over a plain socket.
 */
package kenneth.rtalkall;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import standin.StandInServers;

/** Starts the stand-in servers, points the app's URLs at them and drives the screens. */
@RunWith(RobolectricTestRunner.class)
public abstract class Harness {
	StandInServers servers;

	@Before
	public void startServers() throws Exception {
		servers = new StandInServers(0, 0);
		// Empty nonProxyHosts keeps loopback requests on the proxy too; tests may repoint
		// proxyPort and must restore it.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(servers.web.port()));
		System.setProperty("http.nonProxyHosts", "");
	}

	@After
	public void stopServers() {
		servers.stop();
	}

	/**
	 * Polls for up to 10 s: each pass runs the main looper's queued tasks, checks, then sleeps 20
	 * ms so socket and executor threads move on; past the deadline it fails with "timed out".
	 */
	static void await(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	static String text(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/** The message of the newest dialog once it says the given text. */
	static AlertDialog awaitDialog(String message) {
		// Only the newest dialog counts, and it must still be showing.
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void press(AlertDialog dialog, int button) {
		// Idling runs whatever the button's handler posted.
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static Talk launch() {
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("kenneth.rtalkall");
		return Robolectric.buildActivity(Talk.class, launcher).setup().get();
	}

	/** Confirm on the profile screen, then the chat room that it starts, joined to the queue. */
	ActivityController<TalkActivity> controller;
	Intent roomIntent;

	static ServerConnection session() {
		return AppState.getInstance().getConnection();
	}

	/** The newest dialog once it is the rating dialog. */
	static AlertDialog awaitRatingDialog() {
		// The rating dialog is recognised by holding an ID_RATING view, not by its text.
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.ID_RATING) != null);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** A partner for the room, once the room shows that it is connected. */
	Peer pair(TalkActivity room) throws Exception {
		Peer peer = new Peer(servers.chat.port(), "peer1", "F", "A");
		await(() -> room.messages.contains(text(R.string.str_connected)));
		return peer;
	}

	TalkActivity enterRoom(Talk talk) {
		talk.findViewById(R.id.Button01).performClick();
		// getNextStartedActivityForResult removes the start from the queue, so later peeks see
		// only newer ones.
		await(() -> shadowOf(talk).peekNextStartedActivityForResult() != null);
		roomIntent = shadowOf(talk).getNextStartedActivityForResult().intent;
		assertEquals(TalkActivity.class.getName(), roomIntent.getComponent().getClassName());
		controller = Robolectric.buildActivity(TalkActivity.class, roomIntent).setup();
		TalkActivity activity = controller.get();
		// The waiting message shows the room has joined the chat server's queue.
		await(() -> activity.messages.contains(text(R.string.str_waiting)));
		return activity;
	}

	/** The row that the room's list shows for a message. */
	static android.view.View row(TalkActivity room, int position) {
		ListView list = room.getListView();
		return room.getListAdapter().getView(position, null, list);
	}

	/** A second user of the chat server, speaking its line protocol. */
	static class Peer {
		final Socket socket;
		final BufferedReader in;
		final PrintWriter out;

		/**
		 * Kept so a test can re-send it to put the peer back in the queue.
		 */
		final String add;

		Peer(int port, String id, String sex, String partnerSex) throws Exception {
			socket = new Socket("127.0.0.1", port);
			// The read timeout makes expect fail rather than block forever.
			socket.setSoTimeout(10000);
			in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			out = new PrintWriter(socket.getOutputStream(), true);
			// For id peer1, sex F and partnerSex A this reads
			// ADD##0##peer1##1##F##2##25##3##ko##4##A##5####6##99##7##s##8####9##0##B##0##C####D##1,
			// with fields 5, 8 and C empty.
			add = "ADD##0##" + id + "##1##" + sex + "##2##25##3##ko##4##" + partnerSex + "##5####6##99##7##s##8####9##0##B##0##C####D##1";
			out.println(add);
		}

		/** The next line that holds the given text. */
		String expect(String part) throws Exception {
			String line;
			// Drops lines until one contains part; end of stream yields null and the loop throws.
			while (!(line = in.readLine()).contains(part))
				;
			return line;
		}
	}
}
