/*
 * Carries the push service's three commands across a binder: bindClient, which takes an optional
 * Bundle, and two calls with no arguments. Stub.onTransact dispatches by transaction code to the
 * local implementation. Proxy writes the interface token and any arguments, transacts, and
 * rethrows remote exceptions. asInterface returns the local object for an in-process binder and
 * otherwise wraps the binder in a Proxy.
 */
package com.gardenix.common.mqttchat;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of PushService, in the stub and proxy form used by AIDL. bindClient takes a
 * Bundle holding the client's Messenger under "msgr".
 */
public interface IPushMsgService extends IInterface {

	public void bindClient(Bundle msgr) throws RemoteException;

	public void notifyConfigChanged() throws RemoteException;

	public void stopPushService() throws RemoteException;

	public static abstract class Stub extends Binder implements IPushMsgService {
		private static final String DESCRIPTOR = "com.gardenix.common.mqttchat.IPushMsgService";
		/**
		 * Offsets 0, 1 and 2 fix the wire codes, and both processes must use the same values.
		 */
		static final int TRANSACTION_bindClient = IBinder.FIRST_CALL_TRANSACTION + 0;
		static final int TRANSACTION_notifyConfigChanged = IBinder.FIRST_CALL_TRANSACTION + 1;
		static final int TRANSACTION_stopPushService = IBinder.FIRST_CALL_TRANSACTION + 2;

		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		public static IPushMsgService asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin != null && iin instanceof IPushMsgService) {
				return (IPushMsgService) iin;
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
			case TRANSACTION_bindClient: {
				data.enforceInterface(DESCRIPTOR);
				Bundle _arg0;
				// A leading int says whether a Bundle follows: 0 means the caller passed null, so
				// nothing more is read.
				if (0 != data.readInt()) {
					_arg0 = Bundle.CREATOR.createFromParcel(data);
				} else {
					_arg0 = null;
				}
				this.bindClient(_arg0);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_notifyConfigChanged: {
				data.enforceInterface(DESCRIPTOR);
				this.notifyConfigChanged();
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_stopPushService: {
				data.enforceInterface(DESCRIPTOR);
				this.stopPushService();
				reply.writeNoException();
				return true;
			}
			}
			// Codes not handled here fall through to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements IPushMsgService {
			private IBinder remote;

			Proxy(IBinder remote) {
				this.remote = remote;
			}

			@Override
			public IBinder asBinder() {
				return remote;
			}

			@Override
			public void bindClient(Bundle msgr) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// Writes the presence flag that onTransact reads before unparceling; a null
					// msgr sends only the 0.
					if (msgr != null) {
						_data.writeInt(1);
						msgr.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					remote.transact(TRANSACTION_bindClient, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void notifyConfigChanged() throws RemoteException {
				call(TRANSACTION_notifyConfigChanged);
			}

			@Override
			public void stopPushService() throws RemoteException {
				call(TRANSACTION_stopPushService);
			}

			/**
			 * Shared body of the two calls without arguments: only the token is written, and the
			 * empty reply is checked for a remote exception.
			 */
			private void call(int code) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					remote.transact(code, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
		}
	}
}
