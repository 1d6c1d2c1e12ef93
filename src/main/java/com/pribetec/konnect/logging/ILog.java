/*
 * Contract for sinks that take tagged debug and error messages.
 */
package com.pribetec.konnect.logging;

public interface ILog {
    void debug(String tag, String text);

    void error(String tag, String text);
}
