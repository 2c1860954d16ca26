/*
 * Creates one instance when the class loads and hands every caller the same ServerConnection, so
 * what the profile screen writes is what the chat room reads.
 */
package kenneth.rtalkall;

/**
 * Holds the one connection that the profile screen fills and the chat room uses
 */

public class AppState {
	private static final AppState instance = new AppState();

	private final ServerConnection connection = new ServerConnection();

	public static AppState getInstance() {
		return instance;
	}

	public ServerConnection getConnection() {
		return connection;
	}
}
