/*
 * Sends the app's debug lines to the Android log under the tag "xze".
 */
package logging.core.output;

import android.util.Log;

/**
 * Writes the app's debug lines to the Android log.
 */
public class Logger {
    public static void log(String message) {
        // String.valueOf turns a null message into the text "null", so logging null never throws.
        Log.d("xze", String.valueOf(message));
    }
}
