package org.lorlerix.utils.logger;

import org.slf4j.Logger;

/**
 * Gives the agent's loggers, handing on to slf4j.
 */
public final class LoggerFactory {

    private LoggerFactory() {
    }

    /**
     * @param clazz class the logger is named after.
     * @return the slf4j logger of that class.
     */
    public static Logger getLogger(Class<?> clazz) {
        return org.slf4j.LoggerFactory.getLogger(clazz);
    }
}
