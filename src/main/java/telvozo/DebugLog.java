package telvozo;

import java.util.logging.Logger;

/**
 * Debug lines through java.util.logging at level FINE: silent unless the
 * program turns that level on for the logger "telvozo.DebugLog".
 */
public final class DebugLog {
    private static final Logger LOGGER = Logger.getLogger(DebugLog.class.getName());

    private DebugLog() {
    }

    /**
     * Callers build the message string even when FINE is off; only the output is skipped.
     */
    public static void log(final String message) {
        LOGGER.fine(message);
    }
}
