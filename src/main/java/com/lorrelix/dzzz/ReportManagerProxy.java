/*
 * Sends each report to a binder in another process as one blocking transaction. Every call starts
 * with begin, which writes the interface token and then the event name, adds its one extra
 * argument after that, and hands the parcel to send. send runs the transaction, turns an exception
 * written into the reply back into a local one, and recycles both parcels. The token, the
 * transaction codes and the argument order must match what ReportManagerStub reads on the other
 * side.
 */
package com.lorrelix.dzzz;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Client side of IReportManager for a binder in another process: each call is parceled with the
 * stub's descriptor, transaction codes and argument order.
 */
class ReportManagerProxy implements IReportManager {
    private final IBinder remote;

    ReportManagerProxy(IBinder remote) {
        this.remote = remote;
    }

    @Override
    public IBinder asBinder() {
        return remote;
    }

    /**
     * The receiving stub checks the token first, so it must be exactly this descriptor. The name
     * always goes in second, so all three transaction codes share the same leading layout.
     */
    private Parcel begin(String name) {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken("com.lorrelix.dzzz.IReportManager");
        data.writeString(name);
        return data;
    }

    /**
     * Both parcels are recycled in finally even when transact throws, so a caller must not read or
     * reuse data after send returns. Flags 0 make the call synchronous: it waits for the reply.
     */
    private void send(int code, Parcel data) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            remote.transact(code, data, reply, 0);
            // If the remote side wrote an exception into the reply, it is thrown here in the
            // caller's thread; on success nothing is thrown.
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public void reportEvent(String event) throws RemoteException {
        send(ReportManagerStub.TRANSACTION_reportEvent, begin(event));
    }

    @Override
    public void reportEventWithCount(String name, int value) throws RemoteException {
        Parcel data = begin(name);
        data.writeInt(value);
        send(ReportManagerStub.TRANSACTION_reportEventWithCount, data);
    }

    @Override
    public void reportEventWithDetail(String name, String detail) throws RemoteException {
        Parcel data = begin(name);
        data.writeString(detail);
        send(ReportManagerStub.TRANSACTION_reportEventWithDetail, data);
    }
}
