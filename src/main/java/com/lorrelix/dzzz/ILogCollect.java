/*
 * Binder interface with two calls that start and stop log collection for a given package name.
 */
package com.lorrelix.dzzz;

import android.os.IInterface;

public interface ILogCollect extends IInterface
{
    void startCollect(String packageName);

    void stopCollect(String pkgName);
}
