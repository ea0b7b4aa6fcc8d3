/*
 * The activity hosting EnabledFragment must implement this. onAttach casts the activity to it, and
 * disable requests go through it.
 */
package com.lorrelix.dzzz.main.enabled;

public interface EnabledCallback {
    void onDisableDozeRequested();
}
