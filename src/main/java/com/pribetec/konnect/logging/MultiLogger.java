/*
 * Sends each debug and error message to every registered ILog in the order they were registered.
 * With no sinks registered, a message is dropped.
 */
package com.pribetec.konnect.logging;

import java.util.ArrayList;
import java.util.List;

public class MultiLogger implements ILog {

    private List<ILog> loggers = new ArrayList<ILog>();

    public MultiLogger() {
        super();
    }

    public MultiLogger(ILog logger) {
        super();
        register(logger);
    }

    /**
     * There is no duplicate check, so a logger registered twice receives each message twice.
     */
    public void register(ILog logger) {
        loggers.add(logger);
    }

    @Override
    public void debug(String tag, String text) {
        for (ILog logger : loggers) {
            logger.debug(tag, text);
        }
    }

    @Override
    public void error(String tag, String text) {
        for (ILog logger : loggers) {
            logger.error(tag, text);
        }
    }
}
