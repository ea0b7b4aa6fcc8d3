/*
 * The single method AlarmTimer runs when its scheduled alarm fires.
 */
package com.lorrelix.dzzz.util.alarm;

public interface Callback{
    void onAlarm();
}
