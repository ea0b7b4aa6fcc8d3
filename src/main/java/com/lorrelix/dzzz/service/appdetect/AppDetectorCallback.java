/*
 * Receives the list of foreground package names whenever a detector sees a change.
 */
package com.lorrelix.dzzz.service.appdetect;

import java.util.ArrayList;

public interface AppDetectorCallback {

    public void onAppsChanged(ArrayList<String> apps);
}
