/*
 * Orders app entries by label: a label of exactly "@" goes before every other label, "#" goes
 * after every other, and the rest follow String.compareTo.
 */
package com.lorrelix.dzzz.util;

import java.util.Comparator;

public class AppComparator implements Comparator
{
    public int compareApps(AppEntry firstApp, AppEntry secondApp ) {
        // Equal labels, "#" and "#" among them, compare equal, so the sort keeps their order.
        if(firstApp.getLabel().equals(secondApp.getLabel())) {
            return 0;
        }
        // Traced: "@" vs "Mail" gives -1, "Mail" vs "#" gives -1, "#" vs "Mail" gives 1, and "A"
        // vs "B" falls through to compareTo.
        if(!firstApp.getLabel().equals("@") && !secondApp.getLabel().equals("#")) {
            if(firstApp.getLabel().equals("#") || secondApp.getLabel().equals("@")) {
                return 1;
            }else {
                return firstApp.getLabel().compareTo(secondApp.getLabel());
            }
        }else {
            return -1;
        }
    }

    @Override
    public int compare(Object first, Object second) {
        // Raw comparator; arguments that are not AppEntry throw ClassCastException.
        return compareApps((AppEntry)first, (AppEntry)second);
    }
}
