/*
 * Defines a binder callback interface with three account events and carries each event between
 * processes. Stub.asInterface turns a binder into a listener: it returns the local object when the
 * binder lives in the same process and wraps it in a Proxy otherwise. Each Proxy method writes the
 * interface token and its strings into a Parcel and sends a one-way transaction; Stub.onTransact
 * checks the token, reads the strings in the same order and calls the implementation. No reply is
 * sent back for any event.
 */
package com.branoro.cloud.android.user;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Told when a cloud account signs in or out, or the current account changes.
 */
public interface IAccountListener extends IInterface {
    /**
     * Local-side IPC implementation stub class.
     */
    public static abstract class Stub extends Binder implements IAccountListener {
        /**
         * Written as the interface token by every Proxy call and checked by enforceInterface in
         * onTransact, so both sides must use the same string.
         */
        private static final String DESCRIPTOR = "com.branoro.cloud.android.user.IAccountListener";

        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.branoro.cloud.android.user.IAccountListener interface, generating a proxy if needed.
         */
        public static IAccountListener asInterface(IBinder obj) {
            // A null binder yields a null listener rather than a Proxy around nothing.
            if (obj == null) {
                return null;
            }
            // Finds the Stub when caller and listener share a process, so calls go straight to the
            // object without parceling.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IAccountListener) {
                return (IAccountListener) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers the framework's descriptor query with the same token the proxy writes.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onLogined: {
                    // Throws if the incoming token differs, which stops a parcel meant for another
                    // interface being read as this one.
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    // No reply is written here or in the other cases, because the proxy sends
                    // these calls one-way and passes no reply parcel.
                    this.onLogined(_arg0);
                    return true;
                }
                case TRANSACTION_onLogout: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    this.onLogout(_arg0);
                    return true;
                }
                case TRANSACTION_onCurrentAccountChanged: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    String _arg1 = data.readString();
                    // Arguments are read old then new, the order onCurrentAccountChanged in the
                    // Proxy writes them.
                    this.onCurrentAccountChanged(_arg0, _arg1);
                    return true;
                }
            }
            // Codes not handled above fall back to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IAccountListener {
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
            public void onLogined(String account) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(account);
                    // FLAG_ONEWAY makes transact return without waiting for the listener to run,
                    // so the reply is null and an exception thrown by the listener is not
                    // delivered to this caller.
                    mRemote.transact(Stub.TRANSACTION_onLogined, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    // Recycled in finally so the pooled parcel is returned even when transact
                    // throws.
                    _data.recycle();
                }
            }

            @Override
            public void onLogout(String account) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(account);
                    mRemote.transact(Stub.TRANSACTION_onLogout, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onCurrentAccountChanged(String oldAccount, String newAccount) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(oldAccount);
                    _data.writeString(newAccount);
                    mRemote.transact(Stub.TRANSACTION_onCurrentAccountChanged, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }
        }

        /**
         * Codes are fixed by position from FIRST_CALL_TRANSACTION; both sides must number the
         * methods the same way, or a call runs the wrong handler.
         */
        static final int TRANSACTION_onLogined = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_onLogout = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_onCurrentAccountChanged = (IBinder.FIRST_CALL_TRANSACTION + 2);
    }

    public void onLogined(String account) throws RemoteException;

    public void onLogout(String account) throws RemoteException;

    public void onCurrentAccountChanged(String oldAccount, String newAccount) throws RemoteException;
}
