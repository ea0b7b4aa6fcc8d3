/*
 * Counts taps on the title image and keeps the count and the last tap time in fields of the
 * DisabledFragment, so they persist across clicks.
 */
package com.lorrelix.dzzz.main.disabled;

import android.view.View;

import com.lorrelix.dzzz.R;
import com.lorrelix.dzzz.log.DozeLog;
import com.lorrelix.dzzz.main.DebugMode;

// Five quick taps on the title toggle debug mode.
class DebugToggleListener implements View.OnClickListener {

    final DisabledFragment fragment;

    DebugToggleListener(DisabledFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        long now = System.currentTimeMillis();
        long interval = now - fragment.lastClickTime;
        // The gap is measured between consecutive taps, not from the first one, so taps at 0, 1.5,
        // 3, 4.5 and 6 s all count and reach 5. The very first tap always resets the count,
        // because lastClickTime starts at 0.
        if(interval> 2000L){
          fragment.clickCount = 0;
        }
        DozeLog.debug("FragmentDisabled", "doze click, count: "+fragment.clickCount+" interval: "+interval);
        fragment.lastClickTime = now;
        fragment.clickCount++;
        // On the fifth tap the mode flips, the hint is shown or hidden and the new value is saved;
        // the count then restarts at 0.
        if(fragment.clickCount>4){
            if(!fragment.debugMode){
                fragment.debugMode =true;
                View view = fragment.getActivity().findViewById(R.id.debug_hint);
                view.setVisibility(View.VISIBLE);
            }else{
                fragment.debugMode = false;
                View view = fragment.getActivity().findViewById(R.id.debug_hint);
                view.setVisibility(View.INVISIBLE);
            }
            DebugMode.setDebugMode(fragment.getActivity(),fragment.debugMode);
            fragment.clickCount = 0;
        }
    }
}
