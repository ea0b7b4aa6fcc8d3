/*
 * Start/stop contract for a source that reports foreground-app changes to a callback.
 */
package com.lorrelix.dzzz.service.appdetect;

public interface AppDetector {

    void stop();

    void start(AppDetectorCallback configurator);
}
