/*
 * Checks the chat room's photo path end to end: choosing camera or gallery, scaling and turning
 * the picture by its EXIF tag, sending it to the chat server, then showing it in the row and in
 * ViewImage. picture makes JPEGs on the fly, sentSize fetches the stored bytes and reads their
 * size, and Media maps a content URI to a file path. Native graphics mode makes encoding and
 * decoding give real sizes.
 */
package kenneth.rtalkall;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoTest extends Harness {
	/** A picker's media store: the path of a picture under its content URI. */
	public static class Media extends ContentProvider {
		/**
		 * Set by the test before the app queries; every query returns it as the one row, ignoring
		 * projection and selection.
		 */
		static String path;

		public boolean onCreate() { return true; }
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			cursor.addRow(new Object[] { path });
			return cursor;
		}
		public String getType(Uri uri) { return "image/jpeg"; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	/** A JPEG picture of the given size, with an EXIF orientation unless it is 0. */
	static File picture(File file, int width, int height, int orientation) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(0xff3366cc);
		try (OutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
		}
		// The tag is written into the saved JPEG, so compress must come first.
		if (orientation != 0) {
			ExifInterface exif = new ExifInterface(file.getPath());
			exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
			exif.saveAttributes();
		}
		return file;
	}

	/** Photo button, then the source at that place in the list; the intent that it starts. */
	static Intent choose(TalkActivity room, int source) {
		// Index 0 of the photo list led to the camera intent and 1 to the gallery intent.
		room.findViewById(R.id.Button02).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(source);
		return shadowOf(room).getNextStartedActivityForResult().intent;
	}

	/** The size of the photo that the chat server stored, once its line reached the partner. */
	String sentSize(Peer peer) throws Exception {
		// A photo line reads sender#2#2#2#peer1#4#5#6#name; 7 is the length of #4#5#6#, so the
		// substring is the stored name.
		String line = peer.expect("#2#2#2#");
		assertTrue(line, line.startsWith(session().chatId + "#2#2#2#peer1#4#5#6#"));
		BitmapFactory.Options options = new BitmapFactory.Options();
		// A bounds-only decode fills outWidth and outHeight without building a bitmap.
		options.inJustDecodeBounds = true;
		byte[] photo = servers.chat.photo(line.substring(line.indexOf("#4#5#6#") + 7));
		BitmapFactory.decodeByteArray(photo, 0, photo.length, options);
		return options.outWidth + "x" + options.outHeight;
	}

	@Test
	public void cameraPhotoIsScaledTurnedAndSentThenShownAndOpened() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Environment.getExternalStorageDirectory().mkdirs();
		TalkActivity room = enterRoom(launch());
		Peer peer = pair(room);
		Intent camera = choose(room, 0);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertEquals("kenneth.rtalkall.provider", output.getAuthority());
		// GetUri4Camera must map the file named by the URI's last segment back to the same URI.
		File shot = new File(Environment.getExternalStorageDirectory(), output.getLastPathSegment());
		assertEquals(output, GetUri4Camera.getUriForFile(room, shot));
		// 4100x1000 tagged ROTATE_90 must arrive as 250x1025: each side divided by four
		// (1025x250), then swapped by the turn.
		File taken = picture(File.createTempFile("shot", ".jpg"), 4100, 1000, ExifInterface.ORIENTATION_ROTATE_90);
		// Writing through the content resolver does what the camera would, before the result is
		// delivered.
		try (OutputStream out = room.getContentResolver().openOutputStream(output)) {
			out.write(Files.readAllBytes(taken.toPath()));
		}
		shadowOf(room).receiveResult(camera, Activity.RESULT_OK, null);
		assertEquals("250x1025", sentSize(peer));
		// The captured file is deleted once sent.
		assertFalse(shot.exists());

		await(() -> room.messages.get(room.messages.size() - 1).contains("#2#2#2#"));
		View row = row(room, room.messages.size() - 1);
		ImageView photo = row.findViewById(R.id.ID_PHOTO);
		await(() -> photo.getDrawable() != null && row.findViewById(R.id.ID_LOADING_IMG).getVisibility() == View.GONE);
		assertEquals(250, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());

		// Clicking the photo opens ViewImage, which downloads the stored picture again; height
		// 1025 shows it is the sent one.
		photo.performClick();
		Intent full = shadowOf(room).getNextStartedActivity();
		assertEquals(ViewImage.class.getName(), full.getComponent().getClassName());
		ViewImage screen = Robolectric.buildActivity(ViewImage.class, full).setup().get();
		await(() -> firstImage(screen).getDrawable() != null);
		assertEquals(1025, ((BitmapDrawable) firstImage(screen).getDrawable()).getBitmap().getHeight());
	}

	static ImageView firstImage(Activity activity) {
		// Content view, then ViewImage's FrameLayout, then its first child, the ImageView.
		return (ImageView) ((android.view.ViewGroup) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
	}

	@Test
	public void galleryPhotoFromAFileOrAContentUriIsSentAndAReusedRowShowsTheLastOne() throws Exception {
		TalkActivity room = enterRoom(launch());
		Peer peer = pair(room);
		Intent gallery = choose(room, 1);
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
		assertEquals("image/*", gallery.getType());
		// 2000x10 with no tag, from a file URI, arrives unchanged.
		File small = picture(File.createTempFile("small", ".jpg"), 2000, 10, 0);
		shadowOf(room).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(small)));
		assertEquals("2000x10", sentSize(peer));

		// Registers Media under authority media, so the content URI below is answered by its
		// query.
		Robolectric.setupContentProvider(Media.class, "media");
		// 2002x10 tagged ROTATE_180 arrives as 1001x5: halved on each side, and a half turn keeps
		// width and height.
		Media.path = picture(File.createTempFile("large", ".jpg"), 2002, 10, ExifInterface.ORIENTATION_ROTATE_180).getPath();
		gallery = choose(room, 1);
		shadowOf(room).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		assertEquals("1001x5", sentSize(peer));

		await(() -> room.messages.get(room.messages.size() - 1).contains("#2#2#2#"));
		int last = room.messages.size() - 1;
		// The previous photo's row is reused for the last one, so two loads target one ImageView;
		// it must end on the last photo, 1001 wide, not the earlier 2000-wide one.
		View reused = room.getListAdapter().getView(last - 1, null, room.getListView());
		room.getListAdapter().getView(last, reused, room.getListView());
		ImageView photo = reused.findViewById(R.id.ID_PHOTO);
		await(() -> reused.findViewById(R.id.ID_LOADING_IMG).getVisibility() == View.GONE);
		assertEquals(1001, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void photoProgressClosesWhenTheServerDropsBeforeItsOk() throws Exception {
		try (ServerSocket chat = new ServerSocket(0)) {
			chat.setSoTimeout(10000);
			servers.chatPort = String.valueOf(chat.getLocalPort());
			TalkActivity room = enterRoom(launch());
			Dialog progress;
			try (Socket app = chat.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(app.getInputStream(), StandardCharsets.UTF_8));
				PrintWriter out = new PrintWriter(app.getOutputStream(), true);
				// Drops the app's ADD line, then sends a DEVICE line and a START pairing the app,
				// called me, with peer1.
				in.readLine();
				out.println("DEVICE##0##me");
				out.println("START##0##me##1##peer1");
				await(() -> "peer1".equals(session().roomId));
				Intent gallery = choose(room, 1);
				shadowOf(room).receiveResult(gallery, Activity.RESULT_OK,
						new Intent().setData(Uri.fromFile(picture(File.createTempFile("drop", ".jpg"), 20, 10, 0))));
				progress = ShadowDialog.getLatestDialog();
				assertTrue(progress instanceof ProgressDialog && progress.isShowing());
				// After the photo line me#7#8#9#peer1#4#5#6#, closing the socket with no OK reply
				// must close the progress dialog.
				assertTrue(in.readLine().startsWith("me#7#8#9#peer1#4#5#6#"));
			}
			await(() -> !progress.isShowing());
		}
	}

	@Test
	public void exifOrientationGivesTheTurn() throws Exception {
		// Built but never set up, so only the two helpers run, with no layout or connection.
		TalkActivity room = Robolectric.buildActivity(TalkActivity.class).get();
		// Pairs of EXIF tag and expected turn in degrees; no tag and NORMAL both give 0, and
		// turning 20x10 by 90 gives 10x20.
		int[][] cases = { { 0, 0 }, { ExifInterface.ORIENTATION_NORMAL, 0 }, { ExifInterface.ORIENTATION_ROTATE_90, 90 },
				{ ExifInterface.ORIENTATION_ROTATE_180, 180 }, { ExifInterface.ORIENTATION_ROTATE_270, 270 } };
		for (int[] c : cases)
			assertEquals(c[1], room.getPhotoRotation(picture(File.createTempFile("exif", ".jpg"), 20, 10, c[0]).getPath()));
		Bitmap turned = room.rotateBitmap(Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888), 90);
		assertEquals(10, turned.getWidth());
		assertEquals(20, turned.getHeight());
	}
}
