/*
 * Carries the one call send(destination, msgId, msg), which returns an int, across a binder. Stub
 * unpacks an incoming transaction and runs the local send, and Proxy packs the arguments for a
 * remote binder. asInterface picks between the two, handing back the local object when it lives in
 * this process. Both sides must use the same descriptor and code, and write and read the arguments
 * in the same order: string, int, string.
 */
package com.gardenix.common.mqttchat;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the push client (the app side), in the stub and proxy form used by AIDL.
 * PushMsgClient hands a Messenger over its Stub to PushService.
 */
public interface IPushMsgClient extends IInterface {

	public int send(String destination, int msgId, String msg) throws RemoteException;

	public static abstract class Stub extends Binder implements IPushMsgClient {
		private static final String DESCRIPTOR = "com.gardenix.common.mqttchat.IPushMsgClient";
		/**
		 * Proxy and Stub must agree on this code; further methods would take the following codes.
		 */
		static final int TRANSACTION_send = IBinder.FIRST_CALL_TRANSACTION;

		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		public static IPushMsgClient asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			// This finds the object only when attachInterface ran in this process with the same
			// descriptor.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin != null && iin instanceof IPushMsgClient) {
				return (IPushMsgClient) iin;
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
			case TRANSACTION_send: {
				// Rejects a parcel whose interface token differs; Proxy.send writes that token
				// first.
				data.enforceInterface(DESCRIPTOR);
				String _arg0 = data.readString();
				int _arg1 = data.readInt();
				String _arg2 = data.readString();
				int _result = this.send(_arg0, _arg1, _arg2);
				// The no-exception marker goes before the result because Proxy reads it with
				// readException before readInt.
				reply.writeNoException();
				reply.writeInt(_result);
				return true;
			}
			}
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements IPushMsgClient {
			private IBinder remote;

			Proxy(IBinder remote) {
				this.remote = remote;
			}

			@Override
			public IBinder asBinder() {
				return remote;
			}

			@Override
			public int send(String destination, int msgId, String msg) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				int _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(destination);
					_data.writeInt(msgId);
					_data.writeString(msg);
					remote.transact(TRANSACTION_send, _data, _reply, 0);
					// Rethrows an exception the remote side wrote, before the int result is read.
					_reply.readException();
					_result = _reply.readInt();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}
		}
	}
}
