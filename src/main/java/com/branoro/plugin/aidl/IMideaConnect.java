/*
 * Written by hand in the form the aidl tool gives to this interface:
 *
 * package com.branoro.plugin.aidl;
 * import com.branoro.plugin.aidl.MessageInfo;
 * interface IMideaConnect {
 *     MessageInfo[] getUnreadMessage(String jid);
 *     MessageInfo[] getUnreadMessageForIdentifier(String identifier);
 *     void readMessage(String jid);
 *     void readMessageForIdentifier(String identifier);
 *     void readMessageForMsgId(long id);
 *     void chat(String jid, String content, String extra);
 *     String getJid();
 *     void getCallState(String state);
 *     String getNickName(String jid);
 *     String createDiscussion(String jidList, String params);
 * }
 */
package com.branoro.plugin.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * What a native plugin may ask of the app: unread messages of a jid or of a module's service
 * number, marking them read, sending a chat message, the user's jid, the call state, nicknames and
 * creating a discussion.
 */
public interface IMideaConnect extends IInterface {

    /**
     * Local-side IPC implementation stub class.
     */
    abstract class Stub extends Binder implements IMideaConnect {

        /**
         * This token is written first by each Proxy call and checked by enforceInterface in
         * onTransact. It is also the key that queryLocalInterface uses. Both sides must hold the
         * same string.
         */
        private static final String DESCRIPTOR = "com.branoro.plugin.aidl.IMideaConnect";

        /**
         * The codes are numbered in declaration order from FIRST_CALL_TRANSACTION, so chat is
         * FIRST_CALL_TRANSACTION + 5. A client and a service built with different orders would
         * call the wrong method.
         */
        static final int TRANSACTION_getUnreadMessage = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_getUnreadMessageForIdentifier = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_readMessage = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_readMessageForIdentifier = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_readMessageForMsgId = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_chat = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_getJid = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_getCallState = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_getNickName = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_createDiscussion = IBinder.FIRST_CALL_TRANSACTION + 9;

        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub() {
            // Registers this stub under DESCRIPTOR, so that queryLocalInterface in the same
            // process returns it directly.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an IMideaConnect interface, generating a proxy if needed.
         */
        public static IMideaConnect asInterface(IBinder obj) {
            // A null binder, for example from a service that gave none, yields null rather than a
            // proxy.
            if (obj == null) {
                return null;
            }
            // In the same process this finds the stub registered by the constructor, and calls
            // then skip parceling entirely.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IMideaConnect) {
                return (IMideaConnect) iin;
            }
            // For a binder from another process, the Proxy marshals each call into a transact.
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            // The stub is its own binder; Proxy instead returns the remote one.
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Each case reads arguments in the order the matching Proxy method wrote them, calls
            // the implementation, then writes the reply.
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    // Answers a descriptor query without checking a token, because such a query
                    // carries none.
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_getUnreadMessage: {
                    // This check must come first: the interface token precedes the arguments in
                    // the parcel, and a wrong token throws here.
                    data.enforceInterface(DESCRIPTOR);
                    String arg0 = data.readString();
                    MessageInfo[] result = this.getUnreadMessage(arg0);
                    // The no-exception header goes before any result. Proxy reads it with
                    // readException, then reads the result in the same order.
                    reply.writeNoException();
                    // writeTypedArray records a null array as length -1, which createTypedArray on
                    // the proxy side turns back into null.
                    reply.writeTypedArray(result, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
                case TRANSACTION_getUnreadMessageForIdentifier: {
                    data.enforceInterface(DESCRIPTOR);
                    String arg0 = data.readString();
                    MessageInfo[] result = this.getUnreadMessageForIdentifier(arg0);
                    reply.writeNoException();
                    reply.writeTypedArray(result, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
                case TRANSACTION_readMessage: {
                    data.enforceInterface(DESCRIPTOR);
                    String arg0 = data.readString();
                    this.readMessage(arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_readMessageForIdentifier: {
                    data.enforceInterface(DESCRIPTOR);
                    String arg0 = data.readString();
                    this.readMessageForIdentifier(arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_readMessageForMsgId: {
                    data.enforceInterface(DESCRIPTOR);
                    // The id travels as a long, matching writeLong in the Proxy.
                    long arg0 = data.readLong();
                    this.readMessageForMsgId(arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_chat: {
                    data.enforceInterface(DESCRIPTOR);
                    String arg0 = data.readString();
                    String arg1 = data.readString();
                    String arg2 = data.readString();
                    // The three strings arrive as jid, content, extra, in the order Proxy.chat
                    // writes them.
                    this.chat(arg0, arg1, arg2);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getJid: {
                    data.enforceInterface(DESCRIPTOR);
                    // No arguments follow the token, so nothing more is read before calling.
                    String result = this.getJid();
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
                case TRANSACTION_getCallState: {
                    data.enforceInterface(DESCRIPTOR);
                    String arg0 = data.readString();
                    // Nothing is returned; the reply holds only the exception header.
                    this.getCallState(arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getNickName: {
                    data.enforceInterface(DESCRIPTOR);
                    String arg0 = data.readString();
                    String result = this.getNickName(arg0);
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
                case TRANSACTION_createDiscussion: {
                    data.enforceInterface(DESCRIPTOR);
                    String arg0 = data.readString();
                    String arg1 = data.readString();
                    // The two strings arrive as jidList then params, and the result goes back as a
                    // single string.
                    String result = this.createDiscussion(arg0, arg1);
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
            }
            // Any other code goes to Binder's default handling, which returns false for codes it
            // does not know.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IMideaConnect {

            /**
             * The binder of the other side. Each call on the Proxy becomes one transact on it.
             */
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            /**
             * Gives the same token that each call writes, for code that asks which interface this
             * proxy speaks.
             */
            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public MessageInfo[] getUnreadMessage(String jid) throws RemoteException {
                // Both parcels come from the pool and go back in finally, even when transact or
                // readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                MessageInfo[] _result;
                try {
                    // The token is written before the arguments, because enforceInterface on the
                    // stub side reads it first.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(jid);
                    // Flag 0 makes this call synchronous. The caller's thread waits until the
                    // remote method returns.
                    mRemote.transact(Stub.TRANSACTION_getUnreadMessage, _data, _reply, 0);
                    // Rethrows any exception the remote side wrote into the reply. Otherwise it
                    // consumes the header that writeNoException left.
                    _reply.readException();
                    // Rebuilds the array with MessageInfo.CREATOR. It is null when the stub wrote
                    // a null array.
                    _result = _reply.createTypedArray(MessageInfo.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                // The array has already been read out of the reply, so returning it after
                // recycling is fine.
                return _result;
            }

            @Override
            public MessageInfo[] getUnreadMessageForIdentifier(String identifier) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                MessageInfo[] _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(identifier);
                    mRemote.transact(Stub.TRANSACTION_getUnreadMessageForIdentifier, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.createTypedArray(MessageInfo.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void readMessage(String jid) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(jid);
                    mRemote.transact(Stub.TRANSACTION_readMessage, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void readMessageForIdentifier(String identifier) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(identifier);
                    mRemote.transact(Stub.TRANSACTION_readMessageForIdentifier, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void readMessageForMsgId(long id) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The id is written as a long, to match readLong in onTransact.
                    _data.writeLong(id);
                    mRemote.transact(Stub.TRANSACTION_readMessageForMsgId, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void chat(String jid, String content, String extra) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(jid);
                    _data.writeString(content);
                    _data.writeString(extra);
                    mRemote.transact(Stub.TRANSACTION_chat, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public String getJid() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Only the token is sent, since getJid takes no arguments.
                    mRemote.transact(Stub.TRANSACTION_getJid, _data, _reply, 0);
                    _reply.readException();
                    // The string is read only after readException has consumed the header.
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void getCallState(String state) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(state);
                    mRemote.transact(Stub.TRANSACTION_getCallState, _data, _reply, 0);
                    // The reply carries no value here, only the header that readException checks.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public String getNickName(String jid) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(jid);
                    mRemote.transact(Stub.TRANSACTION_getNickName, _data, _reply, 0);
                    _reply.readException();
                    // Reads the single string that the stub wrote after the header.
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public String createDiscussion(String jidList, String params) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(jidList);
                    _data.writeString(params);
                    mRemote.transact(Stub.TRANSACTION_createDiscussion, _data, _reply, 0);
                    _reply.readException();
                    // Reads back the string result of creating the discussion.
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }
    }

    /**
     * Each method below throws RemoteException when called through a Proxy and the binder
     * transaction fails.
     */
    MessageInfo[] getUnreadMessage(String jid) throws RemoteException;

    MessageInfo[] getUnreadMessageForIdentifier(String identifier) throws RemoteException;

    void readMessage(String jid) throws RemoteException;

    void readMessageForIdentifier(String identifier) throws RemoteException;

    void readMessageForMsgId(long id) throws RemoteException;

    void chat(String jid, String content, String extra) throws RemoteException;

    String getJid() throws RemoteException;

    void getCallState(String state) throws RemoteException;

    String getNickName(String jid) throws RemoteException;

    String createDiscussion(String jidList, String params) throws RemoteException;
}
