package com.lorrelix.dzzz.util.alarm;

/**
 * Delay-based alarm scheduler; cancel() drops whatever alarm is pending.
 */
public interface Timer{

    /**
     * Schedules to call onAlarm after delay milli seconds
     *
     * @param delay    to wake the device in milliseconds
     * @param callback that gets called when alarm fires
     */
    void schedule(long delay, Callback callback);

    /**
     * Cancels any alarm
     */
    void cancel();
}
