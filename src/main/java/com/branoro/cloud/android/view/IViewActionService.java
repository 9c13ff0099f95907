/*
 * Defines a Binder IPC interface with three calls: requesting a web document URL, requesting a
 * fixed-size thumbnail, and cancelling an action by int id. Both requests also return an int id.
 * Stub receives transactions, checks the interface token, reads the arguments and calls the
 * implementation. Proxy writes the same arguments in the same order and reads the reply.
 * asInterface picks between the two, so in-process callers skip parceling. The transaction codes
 * and the argument order must match on both sides.
 */
package com.branoro.cloud.android.view;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.branoro.cloud.android.ICallback;
import com.branoro.cloud.android.IProgressListener;

public interface IViewActionService extends IInterface {
	int getWebDocUrl(String account, long gid, long fid, String type, String view, ICallback callback,
	    IProgressListener listener) throws RemoteException;

	int getFixedThumbnail(String account, long gid, long fid, int width, int height, String source,
			String localPath, ICallback callback) throws RemoteException;

	boolean cancelAction(int id) throws RemoteException;

	public static abstract class Stub extends Binder implements IViewActionService {
		private static final String DESCRIPTOR = "com.branoro.cloud.android.view.IViewActionService";
		/**
		 * onTransact switches on these codes and the proxy sends them, so changing one breaks
		 * callers built with the other.
		 */
		static final int TRANSACTION_getWebDocUrl = 0x0002;
		static final int TRANSACTION_getFixedThumbnail = 0x0003;
		static final int TRANSACTION_cancelAction = 0x0001;

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static IViewActionService asInterface(IBinder binder) {
			if (binder == null) {
				return null;
			}
			// Finds this Stub when the binder lives in the caller's process, since the constructor
			// registered it under DESCRIPTOR.
			IInterface iface = binder.queryLocalInterface(DESCRIPTOR);
			if ((iface != null) && (iface instanceof IViewActionService)) {
				return (IViewActionService) iface;
			}
			return new Proxy(binder);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
				case TRANSACTION_getWebDocUrl: {
					// Throws SecurityException unless the parcel starts with the token the proxy
					// wrote.
					data.enforceInterface(DESCRIPTOR);
					String account = data.readString();
					long gid = data.readLong();
					long fid = data.readLong();
					// These two strings arrive as uiTitleName and urlSuffix and are passed as the
					// type and view parameters.
					String uiTitleName = data.readString();
					String urlSuffix = data.readString();
					ICallback callback = ICallback.Stub.asInterface(data.readStrongBinder());
					IProgressListener listener = IProgressListener.Stub.asInterface(data.readStrongBinder());
					int id = getWebDocUrl(account, gid, fid, uiTitleName, urlSuffix, callback, listener);
					// Written before the result because the proxy's readException consumes this
					// header first.
					reply.writeNoException();
					reply.writeInt(id);
					return true;
				}
				case TRANSACTION_getFixedThumbnail: {
					data.enforceInterface(DESCRIPTOR);
					String account = data.readString();
					long gid = data.readLong();
					long fid = data.readLong();
					int width = data.readInt();
					int height = data.readInt();
					String source = data.readString();
					String localPath = data.readString();
					ICallback callback = ICallback.Stub.asInterface(data.readStrongBinder());
					int id = getFixedThumbnail(account, gid, fid, width, height, source, localPath, callback);
					reply.writeNoException();
					reply.writeInt(id);
					return true;
				}
				case TRANSACTION_cancelAction: {
					data.enforceInterface(DESCRIPTOR);
					int id = data.readInt();
					boolean result = cancelAction(id);
					reply.writeNoException();
					// Booleans travel as 1 or 0; the proxy treats any nonzero value as true.
					reply.writeInt(result ? 1 : 0);
					return true;
				}
				// Answers the descriptor query without an interface token check.
				case IBinder.INTERFACE_TRANSACTION: {
					reply.writeString(DESCRIPTOR);
					return true;
				}
				default:
					break;
			}
			// Unhandled codes go to Binder's own handling.
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements IViewActionService {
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
			public int getWebDocUrl(String account, long gid, long fid, String uiTitleName,
			    String urlSuffix, ICallback callback, IProgressListener listener) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(account);
					data.writeLong(gid);
					data.writeLong(fid);
					data.writeString(uiTitleName);
					data.writeString(urlSuffix);
					// A null callback or listener is sent as a null binder.
					data.writeStrongBinder(callback != null ? callback.asBinder() : null);
					data.writeStrongBinder(listener != null ? listener.asBinder() : null);
					// Flags 0 make this a blocking two-way call that waits for the remote
					// onTransact to return.
					mRemote.transact(Stub.TRANSACTION_getWebDocUrl, data, reply, 0);
					// Rethrows an exception the remote side wrote in place of the no-exception
					// header.
					reply.readException();
					int id = reply.readInt();
					return id;
				} finally {
					// Both parcels go back to the pool even when transact throws.
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public int getFixedThumbnail(String account, long gid, long fid,
			    int width, int height, String source, String localPath, ICallback callback)
			    throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(account);
					data.writeLong(gid);
					data.writeLong(fid);
					data.writeInt(width);
					data.writeInt(height);
					data.writeString(source);
					data.writeString(localPath);
					data.writeStrongBinder(callback != null ? callback.asBinder() : null);
					// Uses the same order as the getFixedThumbnail case in onTransact: account,
					// ids, width, height, source, localPath, callback.
					mRemote.transact(Stub.TRANSACTION_getFixedThumbnail, data, reply, 0);
					reply.readException();
					int id = reply.readInt();
					return id;
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public boolean cancelAction(int id) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeInt(id);
					mRemote.transact(Stub.TRANSACTION_cancelAction, data, reply, 0);
					reply.readException();
					boolean result = reply.readInt() != 0;
					return result;
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

		}

	}
}
