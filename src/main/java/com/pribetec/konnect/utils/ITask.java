/*
 * Contract for running a task after a delay in milliseconds.
 */
package com.pribetec.konnect.utils;

public interface ITask {

    void scheduleTask(Runnable runnable, Integer millis);

}
