package com.lorrelix.dzzz.service.mode;

import java.util.ArrayList;

/**
 * A doze mode that holds the vpn while started; stop undoes what start set up.
 */
public interface ModeStrategy
{
    // sets the list of allowed packages
    void setAppList(ArrayList<String> packages);
    // starts this mode
    void start();
    // stops this mode
    void stop();
}
