/*
 * Plain holder of public fields that screens write and read directly, with no locking; strings
 * start empty and numbers at zero, so reads made before the configuration answer arrives give
 * blanks rather than null.
 */
package kenneth.rtalkall;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.PrintWriter;
import java.net.Socket;

/**
 * Connection information shared by the profile screen (as "settings") and the chat room (as "session")
 */

public class ServerConnection {
	// Profile: my sex (M/F), my age, partner's sex (M/F/A), partner's age range, partner languages
	public String sex = "";
	public String age = "";
	public String partnerSex = "";
	public String partnerAgeMin = "";
	public String partnerAgeMax = "";
	public String partnerLocales = "";

	// From the configuration server
	public String serverHost = "";
	public int serverPort = 0;
	public String adLocation = "";
	public String adSequence = "";
	public String ad2 = "";
	public int waitAd = 0;
	public int delayAd = 0;
	public boolean ratingEnabled = false;

	// The app's own version code
	public int versionCode = 0;

	// Where the user is
	public double latitude = 0.0;
	public double longitude = 0.0;
	public String locality = "";

	// The chat socket and the ids that the chat server handed out
	public Socket socket;
	/**
	 * The socket and its streams are null until a chat connection is made; ChatTest expects socket
	 * to be null again once a room closes outside a pairing.
	 */
	public BufferedReader reader;
	public BufferedWriter writer;
	public PrintWriter printWriter;
	public String chatId = "";
	public String roomId = "";
}
