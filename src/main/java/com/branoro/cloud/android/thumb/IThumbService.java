/*
 * Defines a Binder IPC contract for a thumbnail service. Callers get an implementation through
 * Stub.asInterface, which returns the local object when it is in the same process and otherwise
 * wraps the remote IBinder in a Proxy. Proxy writes each call's arguments into a Parcel in a fixed
 * order and sends it with a transaction code. On the receiving side, Stub.onTransact checks the
 * interface token and reads the fields back in exactly that order before calling the abstract
 * method. Four of the five calls are one-way, so the caller neither waits nor gets a result; only
 * getThumb blocks and returns a String.
 */
package com.branoro.cloud.android.thumb;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IThumbService extends IInterface {
	
    public static abstract class Stub extends Binder implements IThumbService {
    	
        /**
         * Interface token that every Proxy call writes first and that enforceInterface checks in
         * onTransact; both sides must use the same string or the transaction is rejected.
         */
        private static final String DESCRIPTOR = "com.branoro.cloud.android.thumb.IThumbService";

        /**
         * Proxy and Stub share these codes, which run from 1 to 5 with no repeats. Changing a
         * value on one side only would send calls to the wrong method.
         */
        static final int TRANSACTION_syncThumb = 3;
        
        static final int TRANSACTION_getThumb = 4;
        
        static final int TRANSACTION_loadThumb = 5;
        
        static final int TRANSACTION_config = 1;
        
        static final int TRANSACTION_configNetwork = 2;
        
        public Stub() {
            // Registers this object under DESCRIPTOR so that queryLocalInterface in asInterface
            // can find it when caller and service share a process.
            this.attachInterface(this, DESCRIPTOR);
        }
        
        /**
         * Returns null for a null binder. A same-process Stub is returned as is, so calls become
         * plain method calls with no parceling; any other binder gets a new Proxy on each call.
         */
        public static IThumbService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IThumbService) {
                return (IThumbService) iin;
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
                // Framework query for the interface name; answering with DESCRIPTOR lets the other
                // side confirm which interface this binder implements.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
            	// Nothing is written to reply here, which matches the Proxy's FLAG_ONEWAY call
            	// that passes a null reply parcel.
            	case TRANSACTION_syncThumb:{
            		data.enforceInterface(DESCRIPTOR);
            		syncThumb();
            		return true;
            	}
            	case TRANSACTION_loadThumb: {
                    data.enforceInterface(DESCRIPTOR);
                    // Reads must follow the order of Proxy.loadThumb's writes: gid, fid, sha1,
                    // width, height, a presence flag, an optional Bundle, then the boolean.
                    long gid = data.readLong();
                    long fid = data.readLong();
                    String sha1 = data.readString();
                    int width = data.readInt();
                    int height = data.readInt();
                    Bundle extraData;
                    // A nonzero int means a Bundle follows. A 0 means the caller passed null, so
                    // no Bundle data is read.
                    int has = data.readInt();
                    if(has != 0) {
                    	extraData = Bundle.CREATOR.createFromParcel(data);
                    }
                    else {
                    	extraData = null;
                    }
                    // The final int is read after the Bundle and becomes the seventh argument,
                    // called sync in the Proxy and notif in the interface.
                    loadThumb(gid, fid, sha1, width, height, extraData, data.readInt() != 0);
                    return true;
                }
            	case TRANSACTION_getThumb: {
                    data.enforceInterface(DESCRIPTOR);
                    long fid = data.readLong();
                    int width = data.readInt();
                    int height = data.readInt();
                    String path = getThumb(fid, width, height);
                    // The no-exception header must come before the string, because Proxy.getThumb
                    // calls readException and only then reads the path.
                    reply.writeNoException();
                    reply.writeString(path);
                    return true;
                }
            	case TRANSACTION_config:{
            		data.enforceInterface(DESCRIPTOR);
            		long maxSize = data.readLong();
            		int maxCount = data.readInt();
            		String path = data.readString();
            		// Booleans travel as ints, and any nonzero value reads as true.
            		boolean sync = data.readInt() != 0;
            		int width = data.readInt();
            		int height = data.readInt();
            		config(maxSize, maxCount, path, sync, width, height);
            		return true;
            	}
            	case TRANSACTION_configNetwork: {
            		data.enforceInterface(DESCRIPTOR);
            		int net = data.readInt();
            		boolean allowM = data.readInt() != 0;
            		boolean allowR = data.readInt() != 0;
            		configNetwork(net, allowM, allowR);
            		return true;
            	}
            	default: {
            		// Any code not handled above is passed to Binder's default handling.
            		return super.onTransact(code, data, reply, flags);
            	}
            }
        }
        
        /**
         * Client side of the binder. Each method obtains a pooled Parcel, writes the token and
         * arguments, transacts, and recycles the Parcel in finally so it goes back to the pool
         * even when transact throws.
         */
        private static class Proxy implements IThumbService {
        	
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
			public void syncThumb() throws RemoteException {
				Parcel data = Parcel.obtain();
				try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // FLAG_ONEWAY with a null reply makes transact return without waiting, so
                    // nothing the service does in syncThumb reaches the caller.
                    mRemote.transact(Stub.TRANSACTION_syncThumb, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
				
			}
			
			@Override
			public void loadThumb(long gid, long fid, String sha1, int width, int height, Bundle extras, boolean sync)
					throws RemoteException {
				Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeLong(gid);
                    data.writeLong(fid);
                    data.writeString(sha1);
                    data.writeInt(width);
                    data.writeInt(height);
                    // A 1 or 0 presence marker comes before the Bundle so the Stub knows whether
                    // to read one.
                    if(extras != null) {
                    	data.writeInt(1);
                    	extras.writeToParcel(data, 0);
                    }
                    else {
                    	data.writeInt(0);
                    }
                    // For example, true is written as 1 and read back as true because 1 != 0.
                    data.writeInt(sync ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_loadThumb, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
			}

			@Override
			public String getThumb(long fid, int width, int height) throws RemoteException {
                String result;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeLong(fid);
                    data.writeInt(width);
                    data.writeInt(height);
                    // Flags 0 make this a blocking two-way call. The reply holds the Stub's
                    // no-exception header followed by the path.
                    mRemote.transact(Stub.TRANSACTION_getThumb, data, reply, 0);
                    // If the service wrote an exception instead of the normal header, this
                    // rethrows it here and the string is not read.
                    reply.readException();
                    result = reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
			}
			@Override
			public void config(long maxSize, int maxCount, String cacheDir, boolean thumbSync, int thumbWidth, int thumbHeight) throws RemoteException {
				Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Write order must match the Stub's TRANSACTION_config case: long, int,
                    // String, boolean as int, int, int.
                    data.writeLong(maxSize);
                    data.writeInt(maxCount);
                    data.writeString(cacheDir);
                    data.writeInt(thumbSync ? 1 : 0);
                    data.writeInt(thumbWidth);
                    data.writeInt(thumbHeight);
                    mRemote.transact(Stub.TRANSACTION_config, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
			}
			@Override
			public void configNetwork(int net, boolean mobile, boolean rom) throws RemoteException {
				Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Sends net followed by mobile and rom as 1/0 ints, the order in which the
                    // Stub reads them.
                    data.writeInt(net);
                    data.writeInt(mobile ? 1 : 0);
                    data.writeInt(rom ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_configNetwork, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
				
			}
        }
    }
    
    void syncThumb() throws RemoteException;
    
    /**
     * extraData may be null; it travels with a presence flag so that null arrives as null.
     */
    void loadThumb(long gid, long fid, String sha1, int width, int height, Bundle extraData, boolean notif) throws RemoteException;
    
    /**
     * The only synchronous call. writeString and readString carry null, so a null path from the
     * implementation reaches the caller as null.
     */
    String getThumb(long fid, int width, int height) throws RemoteException;
    
    void config(long maxSize, int maxCount, String cacheDir, boolean thumbSync, int thumbWidth, int thumbHeight) throws RemoteException;
    
    void configNetwork(int net, boolean allowMobile, boolean allowRoaming) throws RemoteException;
}
