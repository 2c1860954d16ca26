/*
 * Robolectric tests for the Talk profile screen and the ViewHelp and ViewTerms screens. Saved
 * preferences and a last known network location are put in place before launch(), and the tests
 * check that they show up in the widgets and in session(). Clicks on radio buttons and list
 * dialogs must write straight back to the SEX, PSEX, AGE and PLOCALE preferences. The static open
 * helper clicks a view and waits until Robolectric records an alert dialog before the test touches
 * it.
 */
package kenneth.rtalkall;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import java.util.Arrays;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class ProfileTest extends Harness {
	/**
	 * Clicks the view and polls until the shadow reports an alert dialog, then returns the latest
	 * one, so callers never read a dialog that has not been built yet.
	 */
	static AlertDialog open(Activity activity, int id) {
		activity.findViewById(id).performClick();
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void opensWithTheSavedProfileAndTheLastLocation() {
		Context app = RuntimeEnvironment.getApplication();
		// commit() writes synchronously, so the values are stored before launch() below and the
		// activity can read them when it starts.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("SEX", "F").putString("AGE", "40")
				.putString("PSEX", "M").putString("PAGEMIN", "30").putString("PAGEMAX", "50").putString("PLOCALE", "ko").commit();
		Location location = new Location(LocationManager.NETWORK_PROVIDER);
		location.setLatitude(37.5);
		location.setLongitude(127.0);
		// The location is set on the network provider before launch; the asserts below expect its
		// coordinates in session() but an empty locality.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
		Talk talk = launch();
		assertTrue(((RadioButton) talk.findViewById(R.id.radio_woman)).isChecked());
		assertTrue(((RadioButton) talk.findViewById(R.id.radio_partner_man)).isChecked());
		assertEquals("40", ((EditText) talk.findViewById(R.id.my_age)).getText().toString());
		// Both my_age and ID_AGE are expected to show the saved AGE of "40".
		assertEquals("40", ((TextView) talk.findViewById(R.id.ID_AGE)).getText().toString());
		assertEquals("30", ((EditText) talk.findViewById(R.id.age_min)).getText().toString());
		assertEquals("50", ((EditText) talk.findViewById(R.id.age_max)).getText().toString());
		assertEquals("ko", session().partnerLocales);
		assertEquals(37.5, session().latitude, 0);
		assertEquals(127.0, session().longitude, 0);
		assertEquals("", session().locality);
		// The DUID must be generated on the first launch and read back unchanged on a second
		// launch, so it is stored once and reused rather than made anew.
		String id = talk.preferences.getString("DUID", "");
		assertFalse(id.isEmpty());
		assertEquals(id, launch().preferences.getString("DUID", ""));
	}

	@Test
	public void radioButtonsStoreBothSexes() {
		Talk talk = launch();
		// No save step follows the clicks: each radio click must write its letter at once, "F" or
		// "M", and "A" for any partner.
		talk.findViewById(R.id.radio_woman).performClick();
		talk.findViewById(R.id.radio_partner_man).performClick();
		assertEquals("F", talk.preferences.getString("SEX", ""));
		assertEquals("M", talk.preferences.getString("PSEX", ""));
		talk.findViewById(R.id.radio_man).performClick();
		talk.findViewById(R.id.radio_partner_woman).performClick();
		assertEquals("M", talk.preferences.getString("SEX", ""));
		assertEquals("F", talk.preferences.getString("PSEX", ""));
		talk.findViewById(R.id.radio_partner_any).performClick();
		assertEquals("A", talk.preferences.getString("PSEX", ""));
	}

	@Test
	public void partnerAgeDialogShowsAndStoresTheChoice() {
		Talk talk = launch();
		AlertDialog dialog = open(talk, R.id.ID_AGE);
		// With no AGE saved, item 0 starts checked; clicking item 1 must store and show "32", and
		// reopening checks item 1 again, so the checked row comes from the stored AGE.
		assertEquals(0, dialog.getListView().getCheckedItemPosition());
		shadowOf(dialog).clickOnItem(1);
		assertEquals("32", ((TextView) talk.findViewById(R.id.ID_AGE)).getText().toString());
		assertEquals("32", talk.preferences.getString("AGE", ""));
		assertEquals(1, open(talk, R.id.ID_AGE).getListView().getCheckedItemPosition());
	}

	@Test
	public void languagesLeaveOutThePhonesOwnAndTakeAtMostFive() {
		Talk talk = launch();
		AlertDialog dialog = open(talk, R.id.ID_LOCALE);
		String[] names = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.select_locale);
		// The dialog must list every entry of select_locale except the first.
		assertEquals(Arrays.asList(names).subList(1, names.length), Arrays.asList(shadowOf(dialog).getItems()));
		// Picking the first five items and pressing OK stores them comma-joined in list order,
		// giving "ko,ja,zh,es,fr".
		for (int i = 0; i < 5; i++)
			shadowOf(dialog).clickOnItem(i);
		press(dialog, AlertDialog.BUTTON_POSITIVE);
		assertFalse(dialog.isShowing());
		assertEquals("ko,ja,zh,es,fr", talk.preferences.getString("PLOCALE", ""));

		dialog = open(talk, R.id.ID_LOCALE);
		// On reopening, the stored PLOCALE must check items 0 to 4 and leave item 5 unchecked.
		assertTrue(dialog.getListView().isItemChecked(4));
		assertFalse(dialog.getListView().isItemChecked(5));
		// A sixth pick followed by OK keeps the dialog open, shows str_too_many_languages and
		// leaves PLOCALE as it was, so five is the limit.
		shadowOf(dialog).clickOnItem(5);
		press(dialog, AlertDialog.BUTTON_POSITIVE);
		assertTrue(dialog.isShowing());
		awaitDialog(text(R.string.str_too_many_languages));
		assertEquals("ko,ja,zh,es,fr", talk.preferences.getString("PLOCALE", ""));
	}

	@Test
	public void helpShowsTheVersion() {
		Talk talk = launch();
		talk.findViewById(R.id.ID_HELP).performClick();
		Intent help = shadowOf(talk).getNextStartedActivity();
		assertEquals(ViewHelp.class.getName(), help.getComponent().getClassName());
		int version = session().versionCode;
		// The -1 default makes a missing VERSION extra fail the check rather than match by chance.
		assertEquals(version, help.getIntExtra("VERSION", -1));
		ViewHelp screen = Robolectric.buildActivity(ViewHelp.class, help).setup().get();
		TextView shown = (TextView) ((android.view.ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
		// Replacing "%1$d" by hand formats str_version for its single placeholder, as
		// String.format would.
		assertTrue(shown.getText().toString().contains(text(R.string.str_version).replace("%1$d", String.valueOf(version))));
	}

	@Test
	public void termsAgreeStoresAndDisagreeCancels() {
		ActivityController<ViewTerms> agreeing = Robolectric.buildActivity(ViewTerms.class).setup();
		ViewTerms terms = agreeing.get();
		android.webkit.WebView page = terms.findViewById(R.id.webview);
		assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("/terms.php?lc=en"));
		assertTrue(shadowOf(page).getWebViewClient() instanceof TermsWebViewClient);
		// Agreeing must finish the screen with RESULT_OK and store TERMS as true.
		terms.findViewById(R.id.agree).performClick();
		assertTrue(terms.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(terms).getResultCode());
		assertTrue(terms.preferences.getBoolean("TERMS", false));

		// A second activity is built so the refusal is checked on a screen that has not already
		// finished.
		ViewTerms refusing = Robolectric.buildActivity(ViewTerms.class).setup().get();
		refusing.findViewById(R.id.disagree).performClick();
		assertTrue(refusing.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(refusing).getResultCode());
	}
}
