/*
 * Shared constants: GCM sender id, server registration URL, a log tag, and the broadcast action
 * and extra key for messages.
 */
package selvavo.com.massapp;

public interface Config {

	public static final String GOOGLE_SENDER_ID = "YOUR_GOOGLE_SENDER_ID"; 


	public static final String YOUR_SERVER_URL = "YOUR_SERVER_URL/gcm_server_files/register.php";


	public static final String TAG = "GCM Android Example";

	public static final String DISPLAY_MESSAGE_ACTION =
			"com.androidexample.gcm.DISPLAY_MESSAGE";

	public static final String EXTRA_MESSAGE = "message";

}
