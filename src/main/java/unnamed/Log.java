/*
 * Prints tagged messages to standard output, and logRemote sends a message over HTTP using the
 * shared model.
 */
package unnamed;

public class Log {
    /**
     * Must be set before logRemote, which reads its phone number and account id.
     */
    public static AppModel settings;
    /**
     * Empty body; callers only take and release the class lock.
     */
    public static synchronized void sync() {

    }

    public static synchronized void info(String tag, String message) {

        System.out.println( tag + " - " + message );
    }

	public static synchronized void warn(String tag, String message) {
        System.out.println("** Warning: " + tag + " - " + message);
	}

	public static synchronized void error(String tag, String message) {
        System.out.println("** Error: " + tag + " - " + message);
	}

    public static synchronized void logRemote(String tag, String message) {
        error(tag, message);
        String url = "http://www.logs.example/service/log?platform=j2me&ver=1.0&dev=" +
               settings.phoneNumber + "&account=" + settings.accountId +
               "&tag=" + tag + "&msg=" + DateUtil.urlEncode(message);
        settings.sendRequest(url, "", false, false, false);
    }
}
