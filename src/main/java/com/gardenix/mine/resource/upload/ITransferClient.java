/*
 * Defines a Binder interface that pushes transfer events to a client: state changes, message-state
 * updates, loading progress and completion. Stub unpacks incoming transactions and calls the
 * matching method on its implementation. Proxy, which asInterface returns for a binder in another
 * process, packs the same arguments in the same order and waits in transact for the reply. Every
 * call carries a ResourceInfo both ways: the receiver writes it back into the reply and the Proxy
 * reads it into the caller's object, so changes made by the implementation reach the caller.
 */
package com.gardenix.mine.resource.upload;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface ITransferClient extends IInterface {
	public static abstract class Stub extends Binder implements ITransferClient {

		/**
		 * Every Proxy call writes this string as the interface token and every Stub case checks
		 * it, so both sides must use the same string.
		 */
		private static final String DESCRIPTOR = "com.gardenix.mine.resource.upload.ITransferClient";

		/**
		 * Codes are offsets from FIRST_CALL_TRANSACTION; Stub and Proxy must agree on each value,
		 * or calls reach the wrong method.
		 */
		static final int TRANSACTION_onResourceStateChange = 	(IBinder.FIRST_CALL_TRANSACTION + 0);

		static final int TRANSACTION_setMessageStae = 			(IBinder.FIRST_CALL_TRANSACTION + 1);

		static final int TRANSACTION_onLoading = 				(IBinder.FIRST_CALL_TRANSACTION + 2);

		static final int TRANSACTION_onComplete = 				(IBinder.FIRST_CALL_TRANSACTION + 3);

		/**
		 * Construct the stub at attach it to the interface.
		 */
		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an ITransferClient
		 * interface, generating a proxy if needed.
		 */
		public static ITransferClient asInterface(IBinder obj) {
			if ((obj == null)) {
				return null;
			}

			// A binder from the same process returns the Stub itself, so calls skip parceling.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof ITransferClient))) {
				return ((ITransferClient) iin);
			}
			return new Stub.Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
				throws RemoteException {
			switch (code) {
			// Answers the descriptor query that Binder uses to identify the interface.
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return true;
			}

			case TRANSACTION_onResourceStateChange: {
				// enforceInterface rejects data whose token is not DESCRIPTOR.
				data.enforceInterface(DESCRIPTOR);
				ResourceInfo _arg0;
				// A leading int of 0 encodes a null ResourceInfo; any other value is followed by
				// the parcelled object.
				if ((0 != data.readInt())) {
					_arg0 = ResourceInfo.CREATOR.createFromParcel(data);
				} else {
					_arg0 = null;
				}
				this.onResourceStateChange(_arg0);
				reply.writeNoException();
				// The argument, possibly changed by the implementation, is written back for the
				// Proxy to copy into the caller's object.
				if ((_arg0 != null)) {
					reply.writeInt(1);
					_arg0.writeToParcel(reply,
							Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
				} else {
					reply.writeInt(0);
				}
				return true;
			}

			case TRANSACTION_setMessageStae: {
				data.enforceInterface(DESCRIPTOR);
				ResourceInfo _arg0;
				if ((0 != data.readInt())) {
					_arg0 = ResourceInfo.CREATOR.createFromParcel(data);
				} else {
					_arg0 = null;
				}
				int _arg1;
				// messageState arrives as a plain int and the boolean as an int, where nonzero
				// means true.
				_arg1 = data.readInt();
				boolean _arg2;
				_arg2 = data.readInt() != 0;
				this.setMessageStae(_arg0, _arg1,_arg2);
				reply.writeNoException();
				if ((_arg0 != null)) {
					reply.writeInt(1);
					_arg0.writeToParcel(reply,
							Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
				} else {
					reply.writeInt(0);
				}
				return true;
			}

			case TRANSACTION_onLoading: {
				data.enforceInterface(DESCRIPTOR);
				ResourceInfo _arg0;
				if ((0 != data.readInt())) {
					_arg0 = ResourceInfo.CREATOR.createFromParcel(data);
				} else {
					_arg0 = null;
				}
				// Read order must match the Proxy's write order: resource, currentSize, totalSize,
				// speed.
				long  _arg1 = data.readLong();
				long  _arg2 = data.readLong();
				int _arg3 = data.readInt();
				this.onLoading(_arg0, _arg1, _arg2, _arg3);
				reply.writeNoException();
				if ((_arg0 != null)) {
					reply.writeInt(1);
					_arg0.writeToParcel(reply,
							Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
				} else {
					reply.writeInt(0);
				}
				return true;
			}

			case TRANSACTION_onComplete: {
				data.enforceInterface(DESCRIPTOR);
				ResourceInfo _arg0;
				if ((0 != data.readInt())) {
					_arg0 = ResourceInfo.CREATOR.createFromParcel(data);
				} else {
					_arg0 = null;
				}
				this.onComplete(_arg0);
				reply.writeNoException();
				if ((_arg0 != null)) {
					reply.writeInt(1);
					_arg0.writeToParcel(reply,
							Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
				} else {
					reply.writeInt(0);
				}
				return true;
			}

			}
			// Unknown codes fall through to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}

		/**
		 * The client side for remote binders; each method writes the token, a null flag, the
		 * object and the arguments, then runs a synchronous transact, an exception check and the
		 * copy-back.
		 */
		private static class Proxy implements com.gardenix.mine.resource.upload.ITransferClient {
			private IBinder remote;

			Proxy(IBinder remote) {
				this.remote = remote;
			}

			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			@Override
			public IBinder asBinder() {
				return remote;
			}

			@Override
			public void onComplete(ResourceInfo resourceInfo)
					throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					if ((resourceInfo != null)) {
						_data.writeInt(1);
						resourceInfo.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					remote.transact(TRANSACTION_onComplete, _data, _reply, 0);
					// readException rethrows an exception that the remote side reported, before
					// any reply data is read.
					_reply.readException();
					if (0 != _reply.readInt()) {
						resourceInfo.readFromParcel(_reply);
					}
				} finally {
					// Recycled in finally, so both parcels return to the pool even when transact
					// or readException throws.
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void onLoading(ResourceInfo resourceInfo, long currentSize,
					long totalSize, int speed) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					if ((resourceInfo != null)) {
						_data.writeInt(1);
						resourceInfo.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					_data.writeLong(currentSize);
					_data.writeLong(totalSize);
					_data.writeInt(speed);
					remote.transact(TRANSACTION_onLoading, _data, _reply, 0);
					_reply.readException();
					if (0 != _reply.readInt()) {
						resourceInfo.readFromParcel(_reply);
					}
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void onResourceStateChange(ResourceInfo resourceInfo)
					throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					if ((resourceInfo != null)) {
						_data.writeInt(1);
						resourceInfo.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					remote.transact(TRANSACTION_onResourceStateChange, _data, _reply, 0);
					_reply.readException();
					if (0 != _reply.readInt()) {
						resourceInfo.readFromParcel(_reply);
					}
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void setMessageStae(ResourceInfo resourceInfo,
					int messageState, boolean isUploadSign) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					if ((resourceInfo != null)) {
						_data.writeInt(1);
						resourceInfo.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					_data.writeInt(messageState);
					// Sent as 1 or 0 to match the Stub's nonzero test.
					_data.writeInt(isUploadSign ? 1 : 0);
					remote.transact(TRANSACTION_setMessageStae, _data, _reply, 0);
					_reply.readException();
					if (0 != _reply.readInt()) {
						resourceInfo.readFromParcel(_reply);
					}
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

		}
	}

	/**
	 * Called through the Proxy, each method may throw RemoteException, for instance when the
	 * remote process has died.
	 */
	public void onResourceStateChange(ResourceInfo resourceInfo)
			throws RemoteException;

	public void setMessageStae(ResourceInfo resourceInfo, int messageState,
			boolean isUploadSign)  throws RemoteException;

	public void onLoading(ResourceInfo resourceInfo, long currentSize,
			long totalSize, int speed) throws RemoteException;

	public void onComplete(ResourceInfo resourceInfo) throws RemoteException;
}
