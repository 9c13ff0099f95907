/*
 * Cloud file actions (making folders, deleting, moving, renaming, and looking up groups, file
 * info, ancestors and listings) cross a process boundary through a Binder stub and proxy pair. A
 * client turns a service binder into an IFileActionService with Stub.asInterface; when the service
 * is in another process this yields a Proxy that writes the DESCRIPTOR token and then each
 * argument into a Parcel, and sends it under a fixed transaction code. The receiving
 * Stub.onTransact checks the token, reads the arguments back in the same order, calls the abstract
 * method a service subclass implements, and replies with an int, or for cancelAction a boolean
 * sent as 1 or 0. Both sides rely on the shared codes and the exact argument order, so changing
 * either on one side only corrupts every read that follows.
 */
package com.branoro.cloud.android.file;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import com.branoro.cloud.android.ICallback;

/**
 * Actions on cloud files. Each call queues the action and returns its id; the outcome comes
 * back through the callback.
 */
public interface IFileActionService extends IInterface {
    /**
     * Local-side IPC implementation stub class.
     */
    public static abstract class Stub extends Binder implements IFileActionService {
        /**
         * Interface token that each Proxy call writes first and each Stub case checks; the stub
         * also registers itself under it for same-process lookup, so both processes must use the
         * identical string.
         */
        private static final String DESCRIPTOR = "com.branoro.cloud.android.file.IFileActionService";

        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub() {
            // Registering this object under DESCRIPTOR is what lets queryLocalInterface in
            // asInterface find it when the caller lives in the same process, so those calls reach
            // the object directly and skip parceling.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.branoro.cloud.android.file.IFileActionService interface, generating a proxy if needed.
         */
        public static IFileActionService asInterface(IBinder obj) {
            // A null binder yields a null service rather than a proxy, so callers must check the
            // result before use.
            if (obj == null) {
                return null;
            }
            // A binder owned by this process answers with the registered stub, which is returned
            // as is; a binder from another process answers null and is wrapped in a new Proxy that
            // forwards every call through transact.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IFileActionService) {
                return (IFileActionService) iin;
            }
            return new Proxy(obj);
        }

        /**
         * The stub is itself the Binder object that remote proxies call into.
         */
        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Incoming calls arrive on the receiving process's binder threads, so the abstract methods
         * may run concurrently and off the main thread. Each case reads its arguments in exactly
         * the order the matching Proxy method writes them; one misplaced read shifts every value
         * after it.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Platform query for the interface name, answered with DESCRIPTOR without checking
                // any token.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_createDir: {
                    // enforceInterface rejects the parcel when its leading token is not
                    // DESCRIPTOR, before any argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    long _arg1 = data.readLong();
                    long _arg2 = data.readLong();
                    String _arg3 = data.readString();
                    // The callback arrives as a binder object and is rebuilt into an ICallback
                    // here, so the service can later call back into the client's process.
                    ICallback _arg4 = ICallback.Stub.asInterface(data.readStrongBinder());
                    int _result = this.createDir(_arg0, _arg1, _arg2, _arg3, _arg4);
                    // writeNoException must come before the result because the proxy's
                    // readException reads this header first; the int after it is the value the
                    // implementation returned.
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_delete: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    long _arg1 = data.readLong();
                    long _arg2 = data.readLong();
                    ICallback _arg3 = ICallback.Stub.asInterface(data.readStrongBinder());
                    // Same shape as createDir without the name string: account, two longs, then
                    // the callback.
                    int _result = this.delete(_arg0, _arg1, _arg2, _arg3);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_move: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    long _arg1 = data.readLong();
                    long _arg2 = data.readLong();
                    long _arg3 = data.readLong();
                    long _arg4 = data.readLong();
                    String _arg5 = data.readString();
                    // The boolean travels as an int: the proxy sends 1 or 0, and any nonzero value
                    // reads as true.
                    boolean _arg6 = data.readInt() != 0;
                    ICallback _arg7 = ICallback.Stub.asInterface(data.readStrongBinder());
                    // move carries eight arguments; the pairs gid, fid and destGid, destParent are
                    // told apart only by position, so their order here must match the proxy's.
                    int _result = this.move(_arg0, _arg1, _arg2, _arg3, _arg4, _arg5, _arg6, _arg7);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_rename: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    long _arg1 = data.readLong();
                    long _arg2 = data.readLong();
                    String _arg3 = data.readString();
                    ICallback _arg4 = ICallback.Stub.asInterface(data.readStrongBinder());
                    int _result = this.rename(_arg0, _arg1, _arg2, _arg3, _arg4);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getGroupByName: {
                    data.enforceInterface(DESCRIPTOR);
                    // The only file call that sends no long: just the account and a name string
                    // before the callback.
                    String _arg0 = data.readString();
                    String _arg1 = data.readString();
                    ICallback _arg2 = ICallback.Stub.asInterface(data.readStrongBinder());
                    int _result = this.getGroupByName(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getFileInfoByFid: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    long _arg1 = data.readLong();
                    long _arg2 = data.readLong();
                    ICallback _arg3 = ICallback.Stub.asInterface(data.readStrongBinder());
                    int _result = this.getFileInfoByFid(_arg0, _arg1, _arg2, _arg3);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getFileInfoByPath: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    long _arg1 = data.readLong();
                    // Unlike getFileInfoByFid, the value after gid is a path string rather than a
                    // long, so the two cases read different layouts despite similar names.
                    String _arg2 = data.readString();
                    ICallback _arg3 = ICallback.Stub.asInterface(data.readStrongBinder());
                    int _result = this.getFileInfoByPath(_arg0, _arg1, _arg2, _arg3);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getAncestor: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    long _arg1 = data.readLong();
                    long _arg2 = data.readLong();
                    long _arg3 = data.readLong();
                    ICallback _arg4 = ICallback.Stub.asInterface(data.readStrongBinder());
                    // getAncestor reads three longs, gid, fid and parent, in that order.
                    int _result = this.getAncestor(_arg0, _arg1, _arg2, _arg3, _arg4);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getFileList: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    long _arg1 = data.readLong();
                    long _arg2 = data.readLong();
                    ICallback _arg3 = ICallback.Stub.asInterface(data.readStrongBinder());
                    int _result = this.getFileList(_arg0, _arg1, _arg2, _arg3);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_cancelAction: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    // cancelAction carries no account and no callback; its boolean answer goes
                    // back in this reply as 1 or 0.
                    boolean _result = this.cancelAction(_arg0);
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
            }
            // Codes not handled above go to Binder.onTransact, which answers the platform's own
            // codes and reports the rest as not handled.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IFileActionService {
            /**
             * The remote binder every call is sent to; asBinder hands it out, so passing this
             * proxy into another call passes the original service binder.
             */
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            /**
             * Returns the same token that every call below writes first.
             */
            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            /**
             * Both parcels come from the platform pool and go back in finally, even when transact
             * or readException throws; flags 0 makes this a two-way call, so the reply is complete
             * when transact returns.
             */
            @Override
            public int createDir(String account, long gid, long parent, String name, ICallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(account);
                    _data.writeLong(gid);
                    _data.writeLong(parent);
                    _data.writeString(name);
                    // A null callback is sent as a null binder instead of failing here; otherwise
                    // the callback's own binder is sent so the service can reach the caller.
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_createDir, _data, _reply, 0);
                    // readException rethrows an exception the service wrote in place of a result,
                    // so _result is read only after a successful call.
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int delete(String account, long gid, long fid, ICallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(account);
                    _data.writeLong(gid);
                    _data.writeLong(fid);
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    // Sent with the delete code, so the stub reads four values: account, gid, fid,
                    // callback.
                    mRemote.transact(Stub.TRANSACTION_delete, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int move(String account, long gid, long fid, long destGid, long destParent, String name, boolean overwrite, ICallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(account);
                    _data.writeLong(gid);
                    _data.writeLong(fid);
                    _data.writeLong(destGid);
                    _data.writeLong(destParent);
                    _data.writeString(name);
                    // overwrite true goes out as 1, and the stub's readInt() != 0 turns it back
                    // into true.
                    _data.writeInt(overwrite ? 1 : 0);
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_move, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int rename(String account, long gid, long fid, String name, ICallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(account);
                    _data.writeLong(gid);
                    _data.writeLong(fid);
                    _data.writeString(name);
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_rename, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int getGroupByName(String account, String name, ICallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(account);
                    // The name string follows the account directly, matching the stub's two
                    // readString calls.
                    _data.writeString(name);
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_getGroupByName, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int getFileInfoByFid(String account, long gid, long fid, ICallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(account);
                    _data.writeLong(gid);
                    _data.writeLong(fid);
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_getFileInfoByFid, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int getFileInfoByPath(String account, long gid, String path, ICallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(account);
                    _data.writeLong(gid);
                    // The path string is written after gid, the order getFileInfoByPath's stub
                    // case reads it.
                    _data.writeString(path);
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_getFileInfoByPath, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int getAncestor(String account, long gid, long fid, long parent, ICallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(account);
                    _data.writeLong(gid);
                    _data.writeLong(fid);
                    // parent is the third long, after gid and fid, as the stub reads it.
                    _data.writeLong(parent);
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_getAncestor, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int getFileList(String account, long gid, long fid, ICallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(account);
                    _data.writeLong(gid);
                    _data.writeLong(fid);
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_getFileList, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            /**
             * No callback is sent; the reply int is turned back into a boolean by comparing it
             * with zero.
             */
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
                    _result = _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }

        /**
         * Codes count up from FIRST_CALL_TRANSACTION, which is 1, so createDir travels as 1 and
         * cancelAction as 10; the Stub and any Proxy in another process must agree on every
         * number, so inserting a method shifts all codes after it.
         */
        static final int TRANSACTION_createDir = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_delete = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_move = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_rename = (IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_getGroupByName = (IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_getFileInfoByFid = (IBinder.FIRST_CALL_TRANSACTION + 5);
        static final int TRANSACTION_getFileInfoByPath = (IBinder.FIRST_CALL_TRANSACTION + 6);
        static final int TRANSACTION_getAncestor = (IBinder.FIRST_CALL_TRANSACTION + 7);
        static final int TRANSACTION_getFileList = (IBinder.FIRST_CALL_TRANSACTION + 8);
        static final int TRANSACTION_cancelAction = (IBinder.FIRST_CALL_TRANSACTION + 9);
    }

    /**
     * Across processes the arguments travel in declaration order and a null callback is sent as a
     * null binder; the int returned is the queued action's id, the kind of value cancelAction
     * takes.
     */
    public int createDir(String account, long gid, long parent, String name, ICallback callback) throws RemoteException;

    /**
     * Takes fid where createDir takes parent, and no name.
     */
    public int delete(String account, long gid, long fid, ICallback callback) throws RemoteException;

    /**
     * destGid and destParent follow gid and fid; overwrite crosses the process boundary as 1 or 0.
     */
    public int move(String account, long gid, long fid, long destGid, long destParent, String name, boolean overwrite, ICallback callback) throws RemoteException;

    /**
     * Same arguments as delete plus the new name string before the callback.
     */
    public int rename(String account, long gid, long fid, String name, ICallback callback) throws RemoteException;

    public int getGroupByName(String account, String name, ICallback callback) throws RemoteException;

    public int getFileInfoByFid(String account, long gid, long fid, ICallback callback) throws RemoteException;

    /**
     * Addresses the file by a path string instead of by fid.
     */
    public int getFileInfoByPath(String account, long gid, String path, ICallback callback) throws RemoteException;

    public int getAncestor(String account, long gid, long fid, long parent, ICallback callback) throws RemoteException;

    public int getFileList(String account, long gid, long fid, ICallback callback) throws RemoteException;

    /**
     * The only call whose answer comes straight back in the reply rather than through a callback.
     */
    public boolean cancelAction(int id) throws RemoteException;
}
