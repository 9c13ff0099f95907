/*
 * Defines a one-way Binder listener for byte-count progress reports between processes. A receiver
 * subclasses Stub and implements processing; a sender wraps the remote IBinder with
 * Stub.asInterface and calls processing. Proxy writes the interface token and two longs, and
 * Stub.onTransact reads them back in the same order.
 */
package com.branoro.cloud.android;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IProgressListener extends IInterface {
    /**
     * Local-side IPC implementation stub class.
     */
    public static abstract class Stub extends Binder implements IProgressListener {
        private static final String DESCRIPTOR = "com.branoro.cloud.android.IProgressListener";

        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.branoro.cloud.android.IProgressListener interface,
         * generating a proxy if needed.
         */
        public static IProgressListener asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // A binder from this process resolves to the Stub itself, so calls skip parcelling; a
            // remote one is wrapped in a Proxy.
            IInterface iin = (IInterface) obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IProgressListener))) {
                return ((IProgressListener) iin);
            }
            return new Proxy(obj);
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
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_processing: {
                    // Checks that the parcel starts with this interface's token before any value
                    // is read.
                    data.enforceInterface(DESCRIPTOR);
                    long _arg0;
                    // Reads bytesReaded first and total second, the order in which
                    // Proxy.processing writes them; swapping either side would swap the two
                    // values.
                    _arg0 = data.readLong();
                    long _arg1;
                    _arg1 = data.readLong();
                    this.processing(_arg0, _arg1);
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IProgressListener {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void processing(long bytesReaded, long total) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(bytesReaded);
                    _data.writeLong(total);
                    // FLAG_ONEWAY with no reply parcel means the report is queued and this call
                    // does not wait for the listener to handle it.
                    mRemote.transact(Stub.TRANSACTION_processing, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }
        }

        static final int TRANSACTION_processing = (IBinder.FIRST_CALL_TRANSACTION + 0);
    }

    public void processing(long bytesReaded, long total) throws RemoteException;
}
