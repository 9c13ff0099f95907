/*
 * Defines a one-way Binder callback that hands a single Result to another process. A receiver
 * subclasses Stub and implements done; a sender wraps the remote IBinder with Stub.asInterface and
 * calls done. Proxy writes the interface token, a presence flag and the parcelled Result, and
 * Stub.onTransact reads them back in that same order before calling done.
 */
package com.branoro.cloud.android;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ICallback extends IInterface {
    /**
     * Local-side IPC implementation stub class.
     */
    public static abstract class Stub extends Binder implements ICallback {
        private static final String DESCRIPTOR = "com.branoro.cloud.android.ICallback";

        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.branoro.cloud.android.ICallback interface,
         * generating a proxy if needed.
         */
        public static ICallback asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // If the binder lives in this process, queryLocalInterface returns the Stub itself, so
            // done is called directly with no parcelling.
            IInterface iin = (IInterface) obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof ICallback))) {
                return ((ICallback) iin);
            }
            // Otherwise the binder is remote, and each call is marshalled through a new Proxy.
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
                case TRANSACTION_done: {
                    // Rejects a parcel whose leading token is not DESCRIPTOR, so an unrelated
                    // transaction with the same code is not decoded as a Result.
                    data.enforceInterface(DESCRIPTOR);
                    Result _arg0;
                    // The int mirrors Proxy.done: 1 means a parcelled Result follows, 0 means the
                    // caller passed null.
                    if ((0 != data.readInt())) {
                        _arg0 = Result.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    this.done(_arg0);
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements ICallback {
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
            public void done(Result result) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if ((result != null)) {
                        _data.writeInt(1);
                        result.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // FLAG_ONEWAY with a null reply parcel makes transact return without waiting
                    // for the receiver, so nothing thrown by done on the other side reaches this
                    // caller.
                    mRemote.transact(Stub.TRANSACTION_done, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }
        }

        static final int TRANSACTION_done = (IBinder.FIRST_CALL_TRANSACTION + 0);
    }

    public void done(Result result) throws RemoteException;
}
