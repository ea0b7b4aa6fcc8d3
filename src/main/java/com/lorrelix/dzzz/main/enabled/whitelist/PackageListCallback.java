/*
 * InstallListLoader delivers the loaded package list through this callback.
 */
package com.lorrelix.dzzz.main.enabled.whitelist;

import java.util.List;

public interface PackageListCallback {

    void onListLoaded(List packages);
}
