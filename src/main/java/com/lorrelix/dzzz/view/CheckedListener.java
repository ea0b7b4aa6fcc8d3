/*
 * Receives MyToggleButton's new checked state after each change.
 */
package com.lorrelix.dzzz.view;

public interface CheckedListener{
    void onCheckedChanged(boolean state);
}
