/*
 * Defines a Binder IPC contract for transfer operations: allowing uploads, queueing downloads and
 * uploads, and removing, pausing or resuming one task or all tasks of an account. Stub is the
 * service side. Its asInterface gives callers the local object when the binder lives in the same
 * process, and a Proxy otherwise. Proxy writes each call's arguments into a Parcel after the
 * interface token and sends it one-way; Stub.onTransact reads them back in the same order and
 * calls the matching method. No call returns a value, so any result has to come back through the
 * ICallback passed along.
 */
package com.branoro.cloud.android.trans;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.branoro.cloud.android.ICallback;

/**
 * This interface exposes IPC of trans manipulation methods.
 *
 */
public interface ITransService extends IInterface {
    /**
     * Abstract implementation of ITransService for use with IPC
     */
    static abstract class Stub extends Binder implements ITransService {
        /**
         * Every Proxy call writes this token first, and enforceInterface checks it before any
         * argument is read, so a parcel carrying another token is rejected.
         */
        private static final String DESCRIPTOR = "com.branoro.cloud.android.trans.ITransService";

        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub() {
            // Registering this object under DESCRIPTOR is what lets queryLocalInterface in
            // asInterface find it within the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder and the local ITransService when the binder belongs to
         * this process, so in-process calls skip parceling. Any other binder is wrapped in a new
         * Proxy.
         */
        @SuppressWarnings("unused")
        public static ITransService asInterface(android.os.IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = (IInterface) obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof ITransService) {
                return (ITransService) iin;
            }
            return new Proxy(obj);
        }

        /**
         * On the service side the Stub is its own binder, which is also what a Proxy's mRemote
         * points to in another process.
         */
        @SuppressWarnings("unused")
        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Each case reads fields in exactly the order the matching Proxy method wrote them.
         * Reading out of order would misplace values; for example, reading parent before gid would
         * swap the two longs. Only INTERFACE_TRANSACTION writes to reply, because every other call
         * arrives one-way with no reply parcel. Each case returns true once its method has been
         * called.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers with the descriptor so a client can check which interface this binder
                // implements.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_allowUpload: {
                    // The token is checked before any argument is read, so a mismatched parcel
                    // stops here.
                    data.enforceInterface(DESCRIPTOR);
                    long gid = data.readLong();
                    long parent = data.readLong();
                    // The callback arrives as a raw binder and is turned back into an ICallback
                    // before the call.
                    ICallback callback = ICallback.Stub.asInterface(data.readStrongBinder());
                    allowUpload(gid, parent, callback);
                    return true;
                }
                case TRANSACTION_addDownloadTask: {
                    data.enforceInterface(DESCRIPTOR);
                    String account = data.readString();
                    long gid = data.readLong();
                    long parent = data.readLong();
                    // The TransInfo array is rebuilt with TransInfo.CREATOR, matching
                    // writeTypedArray in the Proxy.
                    TransInfo[] infos = data.createTypedArray(TransInfo.CREATOR);
                    String target = data.readString();
                    boolean direct = false;
                    // Booleans travel as ints: the Proxy writes 1 or 0, and any nonzero value
                    // reads as true.
                    direct = data.readInt() != 0;
                    ICallback callback = ICallback.Stub.asInterface(data.readStrongBinder());
                    addDownloadTask(account, gid, parent, infos, target, direct, callback);
                    return true;
                }
                case TRANSACTION_addUploadTask: {
                    data.enforceInterface(DESCRIPTOR);
                    String account = data.readString();
                    long gid = data.readLong();
                    long parent = data.readLong();
                    String[] files = data.createStringArray();
                    boolean force_save = false;
                    force_save = data.readInt() != 0;
                    // The two flags follow the file list in the order force_save, then
                    // send_broadcast, the same order the Proxy writes them.
                    boolean send_broadcast = data.readInt() != 0;
                    ICallback callback = ICallback.Stub.asInterface(data.readStrongBinder());
                    addUploadTask(account, gid, parent, files, force_save, send_broadcast, callback);
                    return true;
                }
                case TRANSACTION_removeTask: {
                    data.enforceInterface(DESCRIPTOR);
                    String account = data.readString();
                    int id = data.readInt();
                    boolean delete_file = false;
                    // delete_file is read as an int before the callback, matching the order
                    // written by Proxy.removeTask.
                    delete_file = data.readInt() != 0;
                    ICallback callback = ICallback.Stub.asInterface(data.readStrongBinder());
                    removeTask(account, id, delete_file, callback);
                    return true;
                }
                case TRANSACTION_pauseTask: {
                    data.enforceInterface(DESCRIPTOR);
                    String account = data.readString();
                    int id = data.readInt();
                    ICallback callback = ICallback.Stub.asInterface(data.readStrongBinder());
                    pauseTask(account, id, callback);
                    return true;
                }
                case TRANSACTION_resumeTask: {
                    data.enforceInterface(DESCRIPTOR);
                    String account = data.readString();
                    int id = data.readInt();
                    ICallback callback = ICallback.Stub.asInterface(data.readStrongBinder());
                    resumeTask(account, id, callback);
                    return true;
                }
                case TRANSACTION_removeAllTask: {
                    data.enforceInterface(DESCRIPTOR);
                    String account = data.readString();
                    ICallback callback = ICallback.Stub.asInterface(data.readStrongBinder());
                    removeAllTask(account, callback);
                    return true;
                }
                case TRANSACTION_pauseAllTask: {
                    data.enforceInterface(DESCRIPTOR);
                    String account = data.readString();
                    ICallback callback = ICallback.Stub.asInterface(data.readStrongBinder());
                    pauseAllTask(account, callback);
                    return true;
                }
                case TRANSACTION_resumeAllTask: {
                    data.enforceInterface(DESCRIPTOR);
                    String account = data.readString();
                    ICallback callback = ICallback.Stub.asInterface(data.readStrongBinder());
                    resumeAllTask(account, callback);
                    return true;
                }
                case TRANSACTION_removeAllFinishedTask: {
                    data.enforceInterface(DESCRIPTOR);
                    String account = data.readString();
                    ICallback callback = ICallback.Stub.asInterface(data.readStrongBinder());
                    removeAllFinishedTask(account, callback);
                    return true;
                }
                case TRANSACTION_removeAllNotFinishedTask: {
                    data.enforceInterface(DESCRIPTOR);
                    String account = data.readString();
                    ICallback callback = ICallback.Stub.asInterface(data.readStrongBinder());
                    removeAllNotFinishedTask(account, callback);
                    return true;
                }
            }

            // Codes not handled above, including unknown ones, go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Client-side ITransService that forwards each call over mRemote. It holds no other state,
         * and every method follows the same steps: token, arguments, callback binder, one-way
         * transact, recycle.
         */
        private static class Proxy implements ITransService {
            private IBinder mRemote;

            Proxy(IBinder binder) {
                this.mRemote = binder;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            /**
             * Returns the same token that the Stub checks with enforceInterface.
             */
            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void allowUpload(long gid, long parent, ICallback callback) throws RemoteException {
                // Each call takes a Parcel from the pool and recycles it in finally, even when
                // transact throws. Any RemoteException still reaches the caller.
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeLong(gid);
                    data.writeLong(parent);
                    // A null callback is written as a null binder, so the service side sees no
                    // callback rather than a failed read.
                    data.writeStrongBinder((callback != null) ? callback.asBinder() : null);
                    // FLAG_ONEWAY makes transact return without waiting for the service, so the
                    // reply parcel is null and the method can return before allowUpload has run.
                    mRemote.transact(TRANSACTION_allowUpload, data, null , FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void addDownloadTask(String account, long gid, long parent, TransInfo[] infos, String target,
                    boolean direct, ICallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(account);
                    data.writeLong(gid);
                    data.writeLong(parent);
                    // The TransInfo array is written with flags 0 and read back on the service
                    // side with createTypedArray.
                    data.writeTypedArray(infos, 0);
                    data.writeString(target);
                    // direct is sent as 1 or 0 after target and before the callback, the order
                    // that onTransact reads.
                    data.writeInt((direct) ? 1 : 0 );
                    data.writeStrongBinder((callback != null) ? callback.asBinder() : null);
                    mRemote.transact(TRANSACTION_addDownloadTask, data, null , FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void addUploadTask(String account, long gid, long parent, String[] files, boolean force_save,
                    boolean send_broadcast, ICallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(account);
                    data.writeLong(gid);
                    data.writeLong(parent);
                    // File paths are sent as one string array and read back with
                    // createStringArray.
                    data.writeStringArray(files);
                    // force_save is written before send_broadcast; swapping these two writes would
                    // swap the flags on the service side.
                    data.writeInt(((force_save)?1:0));
                    data.writeInt((send_broadcast)? 1 : 0);
                    data.writeStrongBinder((callback != null) ? callback.asBinder() : null);
                    mRemote.transact(TRANSACTION_addUploadTask, data, null , FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void removeTask(String account, int taskId, boolean delte_file, ICallback callback)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(account);
                    data.writeInt(taskId);
                    // delte_file is sent as 1 or 0 between taskId and the callback.
                    data.writeInt((delte_file)? 1 : 0);
                    data.writeStrongBinder((callback != null) ? callback.asBinder() : null);
                    mRemote.transact(TRANSACTION_removeTask, data, null , FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void pauseTask(String account, int taskId, ICallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(account);
                    data.writeInt(taskId);
                    data .writeStrongBinder((callback != null) ? callback.asBinder() : null);
                    // pauseTask carries only account, taskId and the callback; it is one-way like
                    // every other call.
                    mRemote.transact(TRANSACTION_pauseTask, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void resumeTask(String account, int taskId, ICallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(account);
                    data.writeInt(taskId);
                    data .writeStrongBinder((callback != null) ? callback.asBinder() : null);
                    // Same layout as pauseTask, under the resumeTask code.
                    mRemote.transact(TRANSACTION_resumeTask, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void removeAllTask(String account, ICallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(account);
                    data .writeStrongBinder((callback != null) ? callback.asBinder() : null);
                    // The account-wide calls carry only the account and the callback.
                    mRemote.transact(TRANSACTION_removeAllTask, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void pauseAllTask(String account, ICallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(account);
                    data .writeStrongBinder((callback != null) ? callback.asBinder() : null);
                    // Same layout as removeAllTask, under the pauseAllTask code.
                    mRemote.transact(TRANSACTION_pauseAllTask, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void resumeAllTask(String account, ICallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(account);
                    data .writeStrongBinder((callback != null) ? callback.asBinder() : null);
                    // Same layout as removeAllTask, under the resumeAllTask code.
                    mRemote.transact(TRANSACTION_resumeAllTask, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void removeAllFinishedTask(String account, ICallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(account);
                    data .writeStrongBinder((callback != null) ? callback.asBinder() : null);
                    // Same layout as removeAllTask, under the removeAllFinishedTask code.
                    mRemote.transact(TRANSACTION_removeAllFinishedTask, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void removeAllNotFinishedTask(String account, ICallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(account);
                    data .writeStrongBinder((callback != null) ? callback.asBinder() : null);
                    // Same layout as removeAllTask, under the removeAllNotFinishedTask code.
                    mRemote.transact(TRANSACTION_removeAllNotFinishedTask, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }

        // Method id start from 1.
        static final int TRANSACTION_allowUpload = IBinder.FIRST_CALL_TRANSACTION + 0;
        /**
         * Each code is FIRST_CALL_TRANSACTION plus the method's position. Proxy and onTransact
         * share these constants, so renumbering one changes which case a call lands in, unless
         * both processes run the same numbering.
         */
        static final int TRANSACTION_addDownloadTask = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_addUploadTask = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_removeTask = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_pauseTask = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_resumeTask = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_removeAllTask = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_pauseAllTask = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_resumeAllTask = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_removeAllFinishedTask = IBinder.FIRST_CALL_TRANSACTION + 9;
        static final int TRANSACTION_removeAllNotFinishedTask = IBinder.FIRST_CALL_TRANSACTION + 10;
    }

    /**
     * Sends gid, parent and callback. Being one-way, it returns before the service acts, and any
     * outcome can only come back through callback.
     */
    void allowUpload(long gid, long parent, ICallback callback) throws RemoteException;

    /**
     * Sends account, gid, parent, the TransInfo array, target, direct and callback, in that order.
     */
    void addDownloadTask(String account, long gid, long parent, TransInfo[] infos, String target, boolean direct,
            ICallback callback) throws RemoteException;

    /**
     * Sends account, gid, parent, the file paths, force_save, send_broadcast and callback, in that
     * order.
     */
    void addUploadTask(String account, long gid, long parent, String[] files, boolean force_save,
            boolean send_broadcast, ICallback callback) throws RemoteException;

    /**
     * taskId and delte_file travel as ints after the account, followed by the callback binder.
     */
    void removeTask(String account, int taskId, boolean delte_file, ICallback callback) throws RemoteException;

    /**
     * Sends account, taskId and callback; the call returns without waiting for the pause.
     */
    void pauseTask(String account, int taskId, ICallback callback) throws RemoteException;

    /**
     * Sends account, taskId and callback; the call returns without waiting for the resume.
     */
    void resumeTask(String account, int taskId, ICallback callback) throws RemoteException;

    /**
     * Sends only the account and the callback.
     */
    void removeAllTask(String account, ICallback callback) throws RemoteException;

    /**
     * Sends only the account and the callback, one-way.
     */
    void pauseAllTask(String account, ICallback callback) throws RemoteException;

    /**
     * Sends only the account and the callback, one-way.
     */
    void resumeAllTask(String account, ICallback callback) throws RemoteException;

    /**
     * Sends only the account and the callback, one-way.
     */
    void removeAllFinishedTask(String account, ICallback callback) throws RemoteException;

    /**
     * Sends only the account and the callback, one-way.
     */
    void removeAllNotFinishedTask(String account, ICallback callback) throws RemoteException;
}
