/*
 * Runs the app's launcher activity once under Robolectric with StandInServers answering its HTTP
 * requests, then draws the window into a bitmap and saves it as a PNG. The proxy properties must
 * be set before the activity starts, and the servers are stopped in finally even when launching or
 * drawing fails.
 */
package kenneth.rtalkall;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import java.io.FileOutputStream;
import java.io.OutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import standin.StandInServers;

/**
 * The start under Robolectric, the app's host here: the stand-in servers, then the launcher
 * activity from the manifest, pictured in target/start.png. Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		StandInServers servers = new StandInServers(0, 0);
		// Every HttpURLConnection goes through the proxy at the web server's port; an empty
		// nonProxyHosts keeps loopback hosts from bypassing it.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(servers.web.port()));
		System.setProperty("http.nonProxyHosts", "");
		try {
			Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
					.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
			// The class comes from the manifest's launcher entry, so the picture follows whichever
			// activity that entry names.
			Class<? extends Activity> launcherClass = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
			Activity activity = Robolectric.buildActivity(launcherClass, launcher).setup().get();
			View screen = activity.getWindow().getDecorView();
			// setup() has driven create, start and resume and laid out the window, so the decor
			// view has a size for the bitmap; native graphics mode makes draw produce real pixels.
			Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
			screen.draw(new Canvas(picture));
			try (OutputStream out = new FileOutputStream("target/start.png")) {
				picture.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Started " + activity.getClass().getName() + "; picture: target/start.png");
		} finally {
			servers.stop();
		}
	}
}
