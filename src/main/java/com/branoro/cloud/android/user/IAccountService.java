/*
 * Defines a binder interface for cloud account operations and carries each call between processes.
 * A caller gets an IAccountService from a binder through Stub.asInterface, receiving the local
 * object when the service lives in the same process and a Proxy otherwise. Each Proxy method
 * writes the interface token and its arguments into a Parcel, makes a blocking transact with a
 * fixed code, and then reads either an exception reported by the service or the result.
 * Stub.onTransact reads the same values in the same order and calls the concrete service.
 * ICallback, IAccountListener and IAuthExpiredListener objects travel as binders, so the service
 * can call back into the caller.
 */
package com.branoro.cloud.android.user;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.Bundle;
import com.branoro.cloud.android.ICallback;

/**
 * The cloud account service: sign-in with a password or an SSO token, the current account,
 * the user's info and quota, and listeners for account changes and expired tokens.
 */
public interface IAccountService extends IInterface {
    /**
     * Local-side IPC implementation stub class.
     */
    public static abstract class Stub extends Binder implements IAccountService {
        /**
         * Each Proxy call writes this token first, and every case in onTransact checks it with
         * enforceInterface, so the string must be identical on both sides.
         */
        private static final String DESCRIPTOR = "com.branoro.cloud.android.user.IAccountService";

        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.branoro.cloud.android.user.IAccountService interface, generating a proxy if needed.
         */
        public static IAccountService asInterface(IBinder obj) {
            // A null binder gives a null service, not a Proxy.
            if (obj == null) {
                return null;
            }
            // Returns the Stub itself when the service lives in the caller's process, so calls
            // skip parceling; any other binder is wrapped in a Proxy.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IAccountService) {
                return (IAccountService) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Every case checks the token, reads arguments in the order the matching Proxy method
            // wrote them, and calls the implementation. It then writes writeNoException before any
            // result, because Proxy calls readException before reading the result.
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_login: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    String _arg1 = data.readString();
                    String _arg2 = data.readString();
                    // Booleans travel as ints, and any nonzero value reads as true; the Proxy
                    // writes 1 or 0.
                    boolean _arg3 = data.readInt() != 0;
                    // The callback arrives as a strong binder and is turned back into an ICallback
                    // through ICallback.Stub.asInterface before login is called.
                    ICallback _arg4 = ICallback.Stub.asInterface(data.readStrongBinder());
                    this.login(_arg0, _arg1, _arg2, _arg3, _arg4);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_initLoginInfo: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    String _arg1 = data.readString();
                    String _arg2 = data.readString();
                    // Unlike login, initLoginInfo reads the callback before its boolean, because
                    // that is the order the Proxy writes them.
                    ICallback _arg3 = ICallback.Stub.asInterface(data.readStrongBinder());
                    boolean _arg4 = data.readInt() != 0;
                    this.initLoginInfo(_arg0, _arg1, _arg2, _arg3, _arg4);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_updateSsoToken: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    String _arg1 = data.readString();
                    ICallback _arg2 = ICallback.Stub.asInterface(data.readStrongBinder());
                    this.updateSsoToken(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_isLogined: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    boolean _result = this.isLogined(_arg0);
                    reply.writeNoException();
                    // The boolean result is written as 1 or 0 after the no-exception header.
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_getCurrentAccount: {
                    data.enforceInterface(DESCRIPTOR);
                    String _result = this.getCurrentAccount();
                    reply.writeNoException();
                    // The account string is written as-is, so a null current account reaches the
                    // caller as null.
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_logout: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    ICallback _arg1 = ICallback.Stub.asInterface(data.readStrongBinder());
                    this.logout(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getAccountList: {
                    data.enforceInterface(DESCRIPTOR);
                    Bundle _result = this.getAccountList();
                    reply.writeNoException();
                    // A leading 1 or 0 marks whether a Bundle follows, which lets a null result
                    // cross the call; Proxy.getAccountList reads this marker before parsing.
                    if (_result != null) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, 0);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_updateUserInfo: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    ICallback _arg1 = ICallback.Stub.asInterface(data.readStrongBinder());
                    this.updateUserInfo(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getUserInfo: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    UserInfo _result = this.getUserInfo(_arg0);
                    reply.writeNoException();
                    // Same null marker as for the account list, so the caller receives null rather
                    // than an empty UserInfo.
                    if (_result != null) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, 0);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_getUserDataSize: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    long _result = this.getUserDataSize(_arg0);
                    reply.writeNoException();
                    // The size crosses the call as a 64-bit long.
                    reply.writeLong(_result);
                    return true;
                }
                case TRANSACTION_registAccountListener: {
                    data.enforceInterface(DESCRIPTOR);
                    // The listener's binder is wrapped through IAccountListener.Stub.asInterface;
                    // when it comes from another process the result is that interface's Proxy,
                    // whose calls are one-way.
                    IAccountListener _arg0 = IAccountListener.Stub.asInterface(data.readStrongBinder());
                    this.registAccountListener(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_unregistAccountListener: {
                    data.enforceInterface(DESCRIPTOR);
                    IAccountListener _arg0 = IAccountListener.Stub.asInterface(data.readStrongBinder());
                    this.unregistAccountListener(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_registAuthExpiredListener: {
                    data.enforceInterface(DESCRIPTOR);
                    // Auth-expired listeners are registered the same way, through
                    // IAuthExpiredListener.Stub.asInterface.
                    IAuthExpiredListener _arg0 = IAuthExpiredListener.Stub.asInterface(data.readStrongBinder());
                    this.registAuthExpiredListener(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_unregistAuthExpiredListener: {
                    data.enforceInterface(DESCRIPTOR);
                    IAuthExpiredListener _arg0 = IAuthExpiredListener.Stub.asInterface(data.readStrongBinder());
                    this.unregistAuthExpiredListener(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_cleanUserData: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    // The onlyCache flag is read as an int, so nonzero means true.
                    boolean _arg1 = data.readInt() != 0;
                    this.cleanUserData(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
            }
            // Unknown transaction codes fall back to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IAccountService {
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
            public void login(String account, String password, String uri, boolean currentUser, ICallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(account);
                    _data.writeString(password);
                    _data.writeString(uri);
                    // currentUser is sent as 1 or 0 and is read back in the Stub with readInt() !=
                    // 0.
                    _data.writeInt(currentUser ? 1 : 0);
                    // A null callback is sent as a null binder, so callers may pass no callback.
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    // Flag 0 makes this call wait until the service's onTransact has returned and
                    // filled the reply.
                    mRemote.transact(Stub.TRANSACTION_login, _data, _reply, 0);
                    // Rethrows on the client an exception the service recorded in the reply; with
                    // no exception it only skips the header.
                    _reply.readException();
                } finally {
                    // Both parcels are recycled even when transact or readException throws,
                    // returning them to the pool.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void initLoginInfo(String account, String token, String uri, ICallback callback, boolean online) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(account);
                    _data.writeString(token);
                    _data.writeString(uri);
                    // The callback is written before the online flag here, matching the read order
                    // in the Stub's initLoginInfo case.
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    _data.writeInt(online ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_initLoginInfo, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void updateSsoToken(String account, String ssotoken, ICallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(account);
                    _data.writeString(ssotoken);
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_updateSsoToken, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean isLogined(String account) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(account);
                    mRemote.transact(Stub.TRANSACTION_isLogined, _data, _reply, 0);
                    _reply.readException();
                    // The int result is read only after readException has consumed the header;
                    // nonzero means logged in.
                    _result = _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public String getCurrentAccount() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getCurrentAccount, _data, _reply, 0);
                    _reply.readException();
                    // readString returns the string the service wrote, which may be null.
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void logout(String account, ICallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(account);
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_logout, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public Bundle getAccountList() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                Bundle _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getAccountList, _data, _reply, 0);
                    _reply.readException();
                    // Reads the 1 or 0 marker first and parses a Bundle only for 1, so a null
                    // result from the service becomes null here.
                    _result = (0 != _reply.readInt()) ? Bundle.CREATOR.createFromParcel(_reply) : null;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void updateUserInfo(String account, ICallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(account);
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_updateUserInfo, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public UserInfo getUserInfo(String account) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                UserInfo _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(account);
                    mRemote.transact(Stub.TRANSACTION_getUserInfo, _data, _reply, 0);
                    _reply.readException();
                    // Same marker scheme as getAccountList, so a missing user yields null rather
                    // than a parse error.
                    _result = (0 != _reply.readInt()) ? UserInfo.CREATOR.createFromParcel(_reply) : null;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public long getUserDataSize(String account) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                long _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(account);
                    mRemote.transact(Stub.TRANSACTION_getUserDataSize, _data, _reply, 0);
                    _reply.readException();
                    // Read after readException, matching the writeLong in the Stub.
                    _result = _reply.readLong();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void registAccountListener(IAccountListener listener) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Sends the listener's own binder, so registering and later unregistering the
                    // same listener object carry the same binder.
                    _data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_registAccountListener, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void unregistAccountListener(IAccountListener listener) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_unregistAccountListener, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void registAuthExpiredListener(IAuthExpiredListener listener) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_registAuthExpiredListener, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void unregistAuthExpiredListener(IAuthExpiredListener listener) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Unregistering passes the listener's binder the same way registration did.
                    _data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_unregistAuthExpiredListener, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void cleanUserData(String account, boolean onlyCache) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(account);
                    // onlyCache is sent as 1 or 0.
                    _data.writeInt(onlyCache ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_cleanUserData, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        /**
         * Codes are fixed by position from FIRST_CALL_TRANSACTION, and Stub and Proxy share these
         * constants. A client and service built with a different numbering would dispatch calls to
         * the wrong method.
         */
        static final int TRANSACTION_login = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_initLoginInfo = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_updateSsoToken = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_isLogined = (IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_getCurrentAccount = (IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_logout = (IBinder.FIRST_CALL_TRANSACTION + 5);
        static final int TRANSACTION_getAccountList = (IBinder.FIRST_CALL_TRANSACTION + 6);
        static final int TRANSACTION_updateUserInfo = (IBinder.FIRST_CALL_TRANSACTION + 7);
        static final int TRANSACTION_getUserInfo = (IBinder.FIRST_CALL_TRANSACTION + 8);
        static final int TRANSACTION_getUserDataSize = (IBinder.FIRST_CALL_TRANSACTION + 9);
        static final int TRANSACTION_registAccountListener = (IBinder.FIRST_CALL_TRANSACTION + 10);
        static final int TRANSACTION_unregistAccountListener = (IBinder.FIRST_CALL_TRANSACTION + 11);
        static final int TRANSACTION_registAuthExpiredListener = (IBinder.FIRST_CALL_TRANSACTION + 12);
        static final int TRANSACTION_unregistAuthExpiredListener = (IBinder.FIRST_CALL_TRANSACTION + 13);
        static final int TRANSACTION_cleanUserData = (IBinder.FIRST_CALL_TRANSACTION + 14);
    }

    /**
     * currentUser and callback travel as an int and a binder; the result reaches the caller
     * through the callback, since this call returns nothing.
     */
    public void login(String account, String password, String uri, boolean currentUser, ICallback callback) throws RemoteException;

    public void initLoginInfo(String account, String token, String uri, ICallback callback, boolean online) throws RemoteException;

    public void updateSsoToken(String account, String ssotoken, ICallback callback) throws RemoteException;

    public boolean isLogined(String account) throws RemoteException;

    public String getCurrentAccount() throws RemoteException;

    public void logout(String account, ICallback callback) throws RemoteException;

    /**
     * May return null, carried across the call by the marker written in onTransact.
     */
    public Bundle getAccountList() throws RemoteException;

    public void updateUserInfo(String account, ICallback callback) throws RemoteException;

    /**
     * May return null, carried by the same marker scheme as getAccountList.
     */
    public UserInfo getUserInfo(String account) throws RemoteException;

    public long getUserDataSize(String account) throws RemoteException;

    public void registAccountListener(IAccountListener listener) throws RemoteException;

    public void unregistAccountListener(IAccountListener listener) throws RemoteException;

    public void registAuthExpiredListener(IAuthExpiredListener listener) throws RemoteException;

    public void unregistAuthExpiredListener(IAuthExpiredListener listener) throws RemoteException;

    /**
     * onlyCache is the only flag passed; how it narrows the cleanup is left to the implementation.
     */
    public void cleanUserData(String account, boolean onlyCache) throws RemoteException;
}
