/*
 * Server-side Binder base for IReportManager plus the static asInterface entry point that clients
 * use to get a callable object from an IBinder. Within one process asInterface hands back the stub
 * itself; across processes it wraps the binder in ReportManagerProxy. Incoming transactions are
 * dispatched by the three TRANSACTION_ codes to reportEvent, reportEventWithCount and
 * reportEventWithDetail, each after a descriptor check and followed by a no-exception reply.
 */
package com.lorrelix.dzzz;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class ReportManagerStub extends Binder implements IReportManager {
    /**
     * Cast an IBinder object into an com.lorrelix.dzzz.IReportManager
     * interface, generating a proxy if needed.
     */
    public static IReportManager asInterface(IBinder binder) {
        // A null binder yields null rather than a proxy.
        if (binder == null) {
            return null;
        }
        // When the binder is a local stub, calls go straight to it without parceling; otherwise a
        // proxy is built on each call.
        IInterface iInterface = binder.queryLocalInterface("com.lorrelix.dzzz.IReportManager");
        if (iInterface instanceof IReportManager) {
            return (IReportManager) iInterface;
        }
        return new ReportManagerProxy(binder);
    }

    public ReportManagerStub() {
        // Registers this object under the descriptor that asInterface looks up, so same-process
        // callers get it back directly.
        this.attachInterface(this, "com.lorrelix.dzzz.IReportManager");
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
            throws RemoteException {
        switch (code) {
            case INTERFACE_TRANSACTION: {
                reply.writeString("com.lorrelix.dzzz.IReportManager");
                return true;
            }

            case TRANSACTION_reportEvent: {
                data.enforceInterface("com.lorrelix.dzzz.IReportManager");
                this.reportEvent(data.readString());
                reply.writeNoException();
                return true;
            }

            case TRANSACTION_reportEventWithCount: {
                data.enforceInterface("com.lorrelix.dzzz.IReportManager");
                // Arguments are read in order, name string then int, so the sending side must
                // write them in that same order.
                this.reportEventWithCount(data.readString(), data.readInt());
                reply.writeNoException();
                return true;
            }

            case TRANSACTION_reportEventWithDetail: {
                data.enforceInterface("com.lorrelix.dzzz.IReportManager");
                this.reportEventWithDetail(data.readString(), data.readString());
                reply.writeNoException();
                return true;
            }

            default: {
                return super.onTransact(code, data, reply, flags);
            }
        }
    }

    /**
     * Codes run consecutively from FIRST_CALL_TRANSACTION (reportEvent, then count, then detail);
     * changing the order changes which method a given code reaches on both ends.
     */
    static final int TRANSACTION_reportEvent = IBinder.FIRST_CALL_TRANSACTION;
    static final int TRANSACTION_reportEventWithCount = (IBinder.FIRST_CALL_TRANSACTION + 1);
    static final int TRANSACTION_reportEventWithDetail = (IBinder.FIRST_CALL_TRANSACTION + 2);
}
