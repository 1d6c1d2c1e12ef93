/*
 * Measures wall-clock milliseconds elapsed since construction; elapsedTime can be called
 * repeatedly.
 */
package com.pribetec.konnect.utils;

public class Stopwatch {

    private final long start;

    public Stopwatch() {
        start = System.currentTimeMillis();
    }

    public long elapsedTime() {
        long now = System.currentTimeMillis();
        return now - start;
    }
}
