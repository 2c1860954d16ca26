package kenneth.rtalkall;

import android.content.Context;
import android.net.Uri;

import b.e.d.b_2;

import java.io.File;

public class GetUri4Camera extends b_2
{
	// Content URI for a file, served through this app's "<package>.provider" authority
	public static Uri getUriForFile (Context context, File file)
	{
		// Built from the application context, so any Context passed in yields the same authority.
		String authority = context.getApplicationContext()
			.getPackageName() + ".provider";
		return b_2.e(context,authority,file);
	}
}
