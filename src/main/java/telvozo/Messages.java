/*
 * Gives the text stored under a key in the telvozo.messages resource bundle, which loads once with
 * the class.
 */
package telvozo;

import java.util.ResourceBundle;

public final class Messages {
    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("telvozo.messages");

    private Messages() {
    }

    public static String get(final String key) {
        return BUNDLE.getString(key);
    }
}
