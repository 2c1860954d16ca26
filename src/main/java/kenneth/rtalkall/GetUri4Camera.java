package kenneth.rtalkall;

import android.content.Context;
import android.net.Uri;

import android.support.v4.content.FileProvider;

import java.io.File;

public class GetUri4Camera extends FileProvider
{
	// Content URI for a file, served through this app's "<package>.provider" authority
	public static Uri getUriForFile (Context context, File file)
	{
		// Built from the application context, so any Context passed in yields the same authority.
		String authority = context.getApplicationContext()
			.getPackageName() + ".provider";
		return FileProvider.getUriForFile(context,authority,file);
	}
}
