/*
 * Receives the SideBar letter that the touch moved onto.
 */
package com.lorrelix.dzzz.view;

public interface LetterListener{
    void onLetterChanged(String letter);
}
