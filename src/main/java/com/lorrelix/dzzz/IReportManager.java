/*
 * Binder interface for reporting named events, either alone, with an integer count, or with a text
 * detail; each call may throw RemoteException.
 */
package com.lorrelix.dzzz;

import android.os.IInterface;
import android.os.RemoteException;

public interface IReportManager extends IInterface {
    void reportEvent(String event) throws RemoteException;
    void reportEventWithCount(String name, int value) throws RemoteException;
    void reportEventWithDetail(String name, String detail) throws RemoteException;
}
