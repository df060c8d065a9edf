package lorlerix.analysis.utils;

import org.lorlerix.utils.logger.LoggerFactory;

/**
 * The analysis' shared logger.
 */
public final class LoggerQueueSingleton {

    private static final LoggerQueueSingleton INSTANCE = new LoggerQueueSingleton();

    private LoggerQueueSingleton() {
    }

    public static LoggerQueueSingleton getInstance() {
        return INSTANCE;
    }

    /**
     * Logs the message at info level under the given class. Never throws.
     */
    public void safeLogInfo(String message, Class<?> clazz) {
        try {
            LoggerFactory.getLogger(clazz).info(message);
        } catch (RuntimeException e) {
            // Logging must not break the analysis.
        }
    }
}
