/*
 * Share-link actions (create, update, delete, look up, save, list) cross a process boundary
 * through a Binder stub and proxy pair: Stub.asInterface gives same-process callers the stub
 * itself and other callers a Proxy. Each Proxy method writes the DESCRIPTOR token and its
 * arguments into a Parcel and sends them under its own transaction code; Stub.onTransact checks
 * the token, reads them back in the same order, calls the service's implementation and replies
 * with an int, or a 1/0 boolean for cancelAction. An optional ShareAuth is sent as a presence flag
 * followed, only when present, by its own parcel fields, and the callback binder always comes
 * last.
 */
package com.branoro.cloud.android.share;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import com.branoro.cloud.android.ICallback;

/**
 * Share links of cloud files. Each call queues the action and returns its id; the outcome
 * comes back through the callback.
 */
public interface IShareService extends IInterface {
    /**
     * Local-side IPC implementation stub class.
     */
    public static abstract class Stub extends Binder implements IShareService {
        /**
         * Token written first in every call and checked by every stub case; also the name the stub
         * registers under, so both processes must use the identical string.
         */
        private static final String DESCRIPTOR = "com.branoro.cloud.android.share.IShareService";

        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub() {
            // Registering under DESCRIPTOR lets queryLocalInterface in asInterface return this
            // object to callers in the same process, which then skip parceling.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.branoro.cloud.android.share.IShareService interface, generating a proxy if needed.
         */
        public static IShareService asInterface(IBinder obj) {
            // A null binder yields a null service, not a proxy.
            if (obj == null) {
                return null;
            }
            // A local binder answers with the registered stub, returned directly; a remote one
            // answers null and is wrapped in a Proxy.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IShareService) {
                return (IShareService) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Calls arrive on the receiving process's binder threads, so implementations may run
         * concurrently and off the main thread; each case reads in exactly the order its Proxy
         * method writes.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_createShare: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    long _arg1 = data.readLong();
                    long _arg2 = data.readLong();
                    // A zero flag means no ShareAuth and nothing more is read for it; otherwise
                    // CREATOR must consume exactly the fields writeToParcel wrote, or the callback
                    // binder after it is read from the wrong place.
                    ShareAuth _arg3 = (0 != data.readInt()) ? ShareAuth.CREATOR.createFromParcel(data) : null;
                    ICallback _arg4 = ICallback.Stub.asInterface(data.readStrongBinder());
                    int _result = this.createShare(_arg0, _arg1, _arg2, _arg3, _arg4);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_updateShare: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    String _arg1 = data.readString();
                    // updateShare names the share by a shareId string instead of the gid and fid
                    // longs createShare takes.
                    ShareAuth _arg2 = (0 != data.readInt()) ? ShareAuth.CREATOR.createFromParcel(data) : null;
                    ICallback _arg3 = ICallback.Stub.asInterface(data.readStrongBinder());
                    int _result = this.updateShare(_arg0, _arg1, _arg2, _arg3);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_deleteShare: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    String _arg1 = data.readString();
                    ICallback _arg2 = ICallback.Stub.asInterface(data.readStrongBinder());
                    // deleteShare and getShareInfo share one layout: account, shareId, callback.
                    int _result = this.deleteShare(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getShareInfo: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    String _arg1 = data.readString();
                    ICallback _arg2 = ICallback.Stub.asInterface(data.readStrongBinder());
                    int _result = this.getShareInfo(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_shareSave: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    String _arg1 = data.readString();
                    long _arg2 = data.readLong();
                    // overWrite arrives as an int; any nonzero value reads as true.
                    boolean _arg3 = data.readInt() != 0;
                    ICallback _arg4 = ICallback.Stub.asInterface(data.readStrongBinder());
                    int _result = this.shareSave(_arg0, _arg1, _arg2, _arg3, _arg4);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getShareList: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    long _arg1 = data.readLong();
                    long _arg2 = data.readLong();
                    // pageIndex and pageSize are two ints after the two longs, passed on
                    // unchecked; range rules belong to the implementation.
                    int _arg3 = data.readInt();
                    int _arg4 = data.readInt();
                    ICallback _arg5 = ICallback.Stub.asInterface(data.readStrongBinder());
                    int _result = this.getShareList(_arg0, _arg1, _arg2, _arg3, _arg4, _arg5);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_cancelAction: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    // cancelAction takes only the id and answers in the reply as 1 or 0, with no
                    // callback.
                    boolean _result = this.cancelAction(_arg0);
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
            }
            // Other codes go to Binder.onTransact, which answers the platform's own codes and
            // reports the rest as not handled.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IShareService {
            /**
             * Remote binder every call is sent to, and what asBinder hands out.
             */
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
            public int createShare(String account, long gid, long fid, ShareAuth auth, ICallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(account);
                    _data.writeLong(gid);
                    _data.writeLong(fid);
                    // A null auth writes only the 0 flag, so the stub passes null on; a present
                    // one writes 1 and then its fields, with flags 0 for its own writeToParcel.
                    if (auth != null) {
                        _data.writeInt(1);
                        auth.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // A null callback is sent as a null binder rather than failing here.
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_createShare, _data, _reply, 0);
                    // readException rethrows an exception the service wrote in place of a result,
                    // so _result is read only on success.
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    // Parcels go back to the pool even when transact or readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int updateShare(String account, String shareId, ShareAuth auth, ICallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(account);
                    _data.writeString(shareId);
                    if (auth != null) {
                        _data.writeInt(1);
                        auth.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // The callback follows the optional auth block, matching the stub's read order
                    // for updateShare.
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_updateShare, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int deleteShare(String account, String shareId, ICallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(account);
                    _data.writeString(shareId);
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_deleteShare, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int getShareInfo(String account, String shareId, ICallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(account);
                    _data.writeString(shareId);
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_getShareInfo, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int shareSave(String account, String shareId, long destParent, boolean overWrite, ICallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(account);
                    _data.writeString(shareId);
                    _data.writeLong(destParent);
                    // overWrite true goes out as 1 and the stub's readInt() != 0 yields true
                    // again.
                    _data.writeInt(overWrite ? 1 : 0);
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_shareSave, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int getShareList(String account, long gid, long fid, int pageIndex, int pageSize, ICallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(account);
                    _data.writeLong(gid);
                    _data.writeLong(fid);
                    // pageIndex then pageSize, the order the stub reads its two ints.
                    _data.writeInt(pageIndex);
                    _data.writeInt(pageSize);
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_getShareList, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public boolean cancelAction(int id) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(id);
                    mRemote.transact(Stub.TRANSACTION_cancelAction, _data, _reply, 0);
                    _reply.readException();
                    // The reply int becomes a boolean by comparing it with zero.
                    _result = _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }

        /**
         * Codes count up from FIRST_CALL_TRANSACTION (1), so createShare is 1 and cancelAction 7
         * here, while cancelAction in IFileActionService is 10; each interface numbers its own
         * calls, and both sides of one interface must agree.
         */
        static final int TRANSACTION_createShare = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_updateShare = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_deleteShare = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_getShareInfo = (IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_shareSave = (IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_getShareList = (IBinder.FIRST_CALL_TRANSACTION + 5);
        static final int TRANSACTION_cancelAction = (IBinder.FIRST_CALL_TRANSACTION + 6);
    }

    /**
     * auth may be null and then reaches the service as null; the returned int is the queued
     * action's id.
     */
    public int createShare(String account, long gid, long fid, ShareAuth auth, ICallback callback) throws RemoteException;

    /**
     * Replaces the settings of an existing share named by shareId; auth may be null as in
     * createShare.
     */
    public int updateShare(String account, String shareId, ShareAuth auth, ICallback callback) throws RemoteException;

    public int deleteShare(String account, String shareId, ICallback callback) throws RemoteException;

    public int getShareInfo(String account, String shareId, ICallback callback) throws RemoteException;

    /**
     * overWrite crosses the process boundary as 1 or 0; destParent is sent as a long.
     */
    public int shareSave(String account, String shareId, long destParent, boolean overWrite, ICallback callback) throws RemoteException;

    /**
     * pageIndex and pageSize are sent as given, with no checks on this side.
     */
    public int getShareList(String account, long gid, long fid, int pageIndex, int pageSize, ICallback callback) throws RemoteException;

    /**
     * Answers directly in the reply rather than through a callback.
     */
    public boolean cancelAction(int id) throws RemoteException;
}
