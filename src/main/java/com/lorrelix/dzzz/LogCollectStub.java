/*
 * Server-side Binder base for ILogCollect: a subclass supplies startCollect and stopCollect, and
 * onTransact turns incoming parcels into those calls. Each call checks the interface descriptor,
 * reads one string argument, runs the method and writes an empty no-exception reply.
 */
package com.lorrelix.dzzz;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class LogCollectStub extends Binder implements ILogCollect
{

    public LogCollectStub()
    {
        // Registering the descriptor lets queryLocalInterface on this binder return the object
        // itself within the same process.
        attachInterface(this, "com.lorrelix.dzzz.ILogCollect");
    }

    @Override
    public IBinder asBinder()
    {
        return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
    {
        // The calling side must send the same call codes.
        switch (code){
            // Answers the framework's descriptor query with the same string used in
            // attachInterface and enforceInterface.
            case INTERFACE_TRANSACTION:
                reply.writeString("com.lorrelix.dzzz.ILogCollect");
                return true;
            // FIRST_CALL_TRANSACTION maps to startCollect and the next code to stopCollect, both
            // with a single string read from the parcel.
            case FIRST_CALL_TRANSACTION:
                // Rejects the parcel unless the caller wrote the matching interface token first.
                data.enforceInterface("com.lorrelix.dzzz.ILogCollect");
                startCollect(data.readString());
                reply.writeNoException();
                return true;
            case FIRST_CALL_TRANSACTION + 1:
                data.enforceInterface("com.lorrelix.dzzz.ILogCollect");
                stopCollect(data.readString());
                reply.writeNoException();
                return true;
            default:
                // Any other code falls back to Binder's default handling.
                return super.onTransact(code, data, reply, flags);
        }
    }
}
