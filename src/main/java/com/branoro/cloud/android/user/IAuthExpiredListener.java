/*
 * Binder plumbing for a one-way callback that tells a listener, by account name, that its token
 * was rejected. A caller turns a received IBinder into this interface with Stub.asInterface. In
 * the same process it gets the local Stub itself; in another process it gets a Proxy that writes
 * the interface token and the account string into a Parcel and sends it as a one-way transaction.
 * On the receiving side, Stub.onTransact checks the token, reads the string back in the same order
 * and calls onAuthExpired on the implementation.
 */
package com.branoro.cloud.android.user;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Told when the server no longer accepts an account's token.
 */
public interface IAuthExpiredListener extends IInterface {
    /**
     * Local-side IPC implementation stub class.
     */
    public static abstract class Stub extends Binder implements IAuthExpiredListener {
        /**
         * The Proxy writes this string first and onTransact checks it with enforceInterface; both
         * ends must use the same string or the call is rejected with a SecurityException.
         */
        private static final String DESCRIPTOR = "com.branoro.cloud.android.user.IAuthExpiredListener";

        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.branoro.cloud.android.user.IAuthExpiredListener interface, generating a proxy if needed.
         */
        public static IAuthExpiredListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // queryLocalInterface returns the attached stub only when obj lives in this process,
            // so local calls skip parceling entirely.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IAuthExpiredListener) {
                return (IAuthExpiredListener) iin;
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
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                // No reply is written here, because the proxy sends this call with FLAG_ONEWAY and
                // a null reply Parcel.
                case TRANSACTION_onAuthExpired: {
                    data.enforceInterface(DESCRIPTOR);
                    // Reads the account in the order the proxy wrote it, right after the interface
                    // token.
                    String _arg0 = data.readString();
                    this.onAuthExpired(_arg0);
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IAuthExpiredListener {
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
            public void onAuthExpired(String account) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(account);
                    // FLAG_ONEWAY makes transact return without waiting for the listener to run,
                    // which is why no reply Parcel is obtained.
                    mRemote.transact(Stub.TRANSACTION_onAuthExpired, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    // Recycling in finally returns the Parcel to the pool even when transact
                    // throws.
                    _data.recycle();
                }
            }
        }

        /**
         * Both the proxy and the onTransact switch use this code, so the two sides must agree on
         * it.
         */
        static final int TRANSACTION_onAuthExpired = (IBinder.FIRST_CALL_TRANSACTION + 0);
    }

    public void onAuthExpired(String account) throws RemoteException;
}
