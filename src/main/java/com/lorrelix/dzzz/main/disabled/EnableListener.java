/*
 * Implemented by the host activity; DisabledFragment calls onEnableClick when the enable button is
 * tapped.
 */
package com.lorrelix.dzzz.main.disabled;

public interface EnableListener {
    void onEnableClick();
}
