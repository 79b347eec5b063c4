/*
 * Carries twenty service calls across a process boundary as binder transactions. A client obtains
 * the interface through asInterface: in the service's own process that is the Stub implementation
 * itself, and elsewhere it is a Proxy. The Proxy writes the interface token and the arguments into
 * a Parcel, sends it under the method's transaction code and waits for the reply. On the service
 * side, Stub.onTransact checks the token, reads the arguments in the same order, calls the
 * abstract method the service implements, then writes an exception marker followed by any result.
 * ResourceInfo values go through readInfo and writeInfo on both ends, so both ends share one
 * null-flag encoding.
 */
package com.gardenix.mine.resource.upload;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import java.util.List;

/**
 * Binder interface of ResourceTransferService, in the stub and proxy form used by AIDL (ResourceInfo
 * arguments are "in": the callee's changes are not written back). bindClient takes a Bundle holding
 * the client's Messenger under "client".
 */
public interface ITransferService extends IInterface {
	public void onUploadPause(ResourceInfo info) throws RemoteException;
	public void putSendResource(ResourceInfo info) throws RemoteException;
	public void onDownloadPause(ResourceInfo info) throws RemoteException;
	public void login() throws RemoteException;
	public void logout() throws RemoteException;
	/**
	 * A null result crosses as the 0 flag and arrives at the caller as null.
	 */
	public ResourceInfo getUploadResource(String localId) throws RemoteException;
	/**
	 * Lists cross as typed lists: a null list is written as -1 and read back as null, and an empty
	 * list stays empty.
	 */
	public List<ResourceInfo> getUploadList() throws RemoteException;
	public ResourceInfo getDownloadResourceInfo(String url) throws RemoteException;
	public List<ResourceInfo> getDownloadList() throws RemoteException;
	public void deleteDownloadResource(ResourceInfo info) throws RemoteException;
	public void downloadResource(ResourceInfo info) throws RemoteException;
	public List<ResourceInfo> getHistoryList() throws RemoteException;
	public ResourceInfo getHistroyResource(String md5) throws RemoteException;
	public int getUploadState(String localId) throws RemoteException;
	/**
	 * Booleans cross as an int of 1 or 0; the proxy treats any non-zero value as true.
	 */
	public boolean containsInDownload(String url) throws RemoteException;
	public boolean containsInUpload(String localId) throws RemoteException;
	public void deletUploadResource(ResourceInfo info) throws RemoteException;
	/**
	 * The result may be null, because writeString and readString carry null through unchanged.
	 */
	public String getUploadProgress(String localId) throws RemoteException;
	public void bindClient(Bundle bundle) throws RemoteException;
	public boolean containsInHistroy(String md5) throws RemoteException;

	public static abstract class Stub extends Binder implements ITransferService {
		/**
		 * Every proxy method writes this string as the interface token, and enforceInterface
		 * checks it, so both ends must use the same value; it is also the reply to
		 * INTERFACE_TRANSACTION.
		 */
		private static final String DESCRIPTOR = "com.gardenix.mine.resource.upload.ITransferService";

		/**
		 * The stub and the proxy must agree on these codes.
		 */
		static final int TRANSACTION_onUploadPause = (IBinder.FIRST_CALL_TRANSACTION + 0);
		/**
		 * The codes follow declaration order. Inserting a method in the middle shifts every later
		 * code, and a peer still using the old list would run the wrong method.
		 */
		static final int TRANSACTION_putSendResource = (IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_onDownloadPause = (IBinder.FIRST_CALL_TRANSACTION + 2);
		static final int TRANSACTION_login = (IBinder.FIRST_CALL_TRANSACTION + 3);
		static final int TRANSACTION_logout = (IBinder.FIRST_CALL_TRANSACTION + 4);
		static final int TRANSACTION_getUploadResource = (IBinder.FIRST_CALL_TRANSACTION + 5);
		static final int TRANSACTION_getUploadList = (IBinder.FIRST_CALL_TRANSACTION + 6);
		static final int TRANSACTION_getDownloadResourceInfo = (IBinder.FIRST_CALL_TRANSACTION + 7);
		static final int TRANSACTION_getDownloadList = (IBinder.FIRST_CALL_TRANSACTION + 8);
		static final int TRANSACTION_deleteDownloadResource = (IBinder.FIRST_CALL_TRANSACTION + 9);
		static final int TRANSACTION_downloadResource = (IBinder.FIRST_CALL_TRANSACTION + 10);
		static final int TRANSACTION_getHistoryList = (IBinder.FIRST_CALL_TRANSACTION + 11);
		static final int TRANSACTION_getHistroyResource = (IBinder.FIRST_CALL_TRANSACTION + 12);
		static final int TRANSACTION_getUploadState = (IBinder.FIRST_CALL_TRANSACTION + 13);
		static final int TRANSACTION_containsInDownload = (IBinder.FIRST_CALL_TRANSACTION + 14);
		static final int TRANSACTION_containsInUpload = (IBinder.FIRST_CALL_TRANSACTION + 15);
		static final int TRANSACTION_deletUploadResource = (IBinder.FIRST_CALL_TRANSACTION + 16);
		static final int TRANSACTION_getUploadProgress = (IBinder.FIRST_CALL_TRANSACTION + 17);
		static final int TRANSACTION_bindClient = (IBinder.FIRST_CALL_TRANSACTION + 18);
		static final int TRANSACTION_containsInHistroy = (IBinder.FIRST_CALL_TRANSACTION + 19);

		/**
		 * attachInterface registers this object under DESCRIPTOR, which lets queryLocalInterface
		 * in asInterface find it and skip the proxy within the same process.
		 */
		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * In the same process the local object is returned directly. Otherwise calls go through a
		 * Proxy over the binder.
		 */
		public static ITransferService asInterface(IBinder obj) {
			// A null binder gives a null interface instead of a proxy.
			if (obj == null) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin != null && iin instanceof ITransferService) {
				return (ITransferService) iin;
			}
			// A new Proxy wraps the binder on each call; nothing is cached.
			return new Stub.Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			// The stub is its own binder, while the proxy returns the remote binder instead.
			return this;
		}

		/**
		 * Parcelable arguments and results are preceded by an int flag: 1 if present, 0 for null.
		 */
		private static ResourceInfo readInfo(Parcel p) {
			// Reads the flag, and reads a ResourceInfo only when the flag is non-zero; the parcel
			// must be positioned at a flag written by writeInfo.
			return 0 != p.readInt() ? ResourceInfo.CREATOR.createFromParcel(p) : null;
		}

		/**
		 * flags is 0 for arguments and PARCELABLE_WRITE_RETURN_VALUE for results, and is passed on
		 * to ResourceInfo.writeToParcel.
		 */
		private static void writeInfo(Parcel p, ResourceInfo info, int flags) {
			if (info != null) {
				p.writeInt(1);
				info.writeToParcel(p, flags);
			} else {
				p.writeInt(0);
			}
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
			// Lets the framework ask which interface this binder implements; it needs no token
			// check.
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			// Each case mirrors its proxy method: token check, arguments read in the order they
			// were written, the call, then writeNoException before any result, because the proxy
			// calls readException before it reads the result.
			case TRANSACTION_onUploadPause: {
				data.enforceInterface(DESCRIPTOR);
				ResourceInfo _arg0 = readInfo(data);
				this.onUploadPause(_arg0);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_putSendResource: {
				data.enforceInterface(DESCRIPTOR);
				ResourceInfo _arg0 = readInfo(data);
				this.putSendResource(_arg0);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_onDownloadPause: {
				data.enforceInterface(DESCRIPTOR);
				ResourceInfo _arg0 = readInfo(data);
				this.onDownloadPause(_arg0);
				reply.writeNoException();
				return true;
			}
			// login and logout carry no arguments and no result, so the reply holds only the
			// exception marker.
			case TRANSACTION_login: {
				data.enforceInterface(DESCRIPTOR);
				this.login();
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_logout: {
				data.enforceInterface(DESCRIPTOR);
				this.logout();
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_getUploadResource: {
				data.enforceInterface(DESCRIPTOR);
				// String arguments are read exactly as written, so a null localId arrives as null.
				String _arg0 = data.readString();
				ResourceInfo _result = this.getUploadResource(_arg0);
				reply.writeNoException();
				// The result flag follows the exception marker, which matches readInfo in
				// Proxy.getUploadResource.
				writeInfo(reply, _result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
				return true;
			}
			case TRANSACTION_getUploadList: {
				data.enforceInterface(DESCRIPTOR);
				List<ResourceInfo> _result = this.getUploadList();
				reply.writeNoException();
				// writeTypedList writes the size and then each element; Proxy.getUploadList reads
				// this back with createTypedArrayList.
				reply.writeTypedList(_result);
				return true;
			}
			case TRANSACTION_getDownloadResourceInfo: {
				data.enforceInterface(DESCRIPTOR);
				String _arg0 = data.readString();
				ResourceInfo _result = this.getDownloadResourceInfo(_arg0);
				reply.writeNoException();
				writeInfo(reply, _result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
				return true;
			}
			case TRANSACTION_getDownloadList: {
				data.enforceInterface(DESCRIPTOR);
				List<ResourceInfo> _result = this.getDownloadList();
				reply.writeNoException();
				reply.writeTypedList(_result);
				return true;
			}
			case TRANSACTION_deleteDownloadResource: {
				data.enforceInterface(DESCRIPTOR);
				ResourceInfo _arg0 = readInfo(data);
				this.deleteDownloadResource(_arg0);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_downloadResource: {
				data.enforceInterface(DESCRIPTOR);
				ResourceInfo _arg0 = readInfo(data);
				this.downloadResource(_arg0);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_getHistoryList: {
				data.enforceInterface(DESCRIPTOR);
				List<ResourceInfo> _result = this.getHistoryList();
				reply.writeNoException();
				reply.writeTypedList(_result);
				return true;
			}
			case TRANSACTION_getHistroyResource: {
				data.enforceInterface(DESCRIPTOR);
				String _arg0 = data.readString();
				ResourceInfo _result = this.getHistroyResource(_arg0);
				reply.writeNoException();
				writeInfo(reply, _result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
				return true;
			}
			case TRANSACTION_getUploadState: {
				data.enforceInterface(DESCRIPTOR);
				String _arg0 = data.readString();
				int _result = this.getUploadState(_arg0);
				reply.writeNoException();
				// The int result is written unchanged, and the proxy returns it as is.
				reply.writeInt(_result);
				return true;
			}
			case TRANSACTION_containsInDownload: {
				data.enforceInterface(DESCRIPTOR);
				String _arg0 = data.readString();
				boolean _result = this.containsInDownload(_arg0);
				reply.writeNoException();
				// The boolean is encoded as 1 or 0, matching the non-zero test in the proxy.
				reply.writeInt(_result ? 1 : 0);
				return true;
			}
			case TRANSACTION_containsInUpload: {
				data.enforceInterface(DESCRIPTOR);
				String _arg0 = data.readString();
				boolean _result = this.containsInUpload(_arg0);
				reply.writeNoException();
				reply.writeInt(_result ? 1 : 0);
				return true;
			}
			case TRANSACTION_deletUploadResource: {
				data.enforceInterface(DESCRIPTOR);
				ResourceInfo _arg0 = readInfo(data);
				this.deletUploadResource(_arg0);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_getUploadProgress: {
				data.enforceInterface(DESCRIPTOR);
				String _arg0 = data.readString();
				String _result = this.getUploadProgress(_arg0);
				reply.writeNoException();
				reply.writeString(_result);
				return true;
			}
			case TRANSACTION_bindClient: {
				data.enforceInterface(DESCRIPTOR);
				// The Bundle uses the same 1/0 presence flag as ResourceInfo; Proxy.bindClient
				// writes it inline.
				Bundle _arg0 = (0 != data.readInt()) ? Bundle.CREATOR.createFromParcel(data) : null;
				this.bindClient(_arg0);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_containsInHistroy: {
				data.enforceInterface(DESCRIPTOR);
				String _arg0 = data.readString();
				boolean _result = this.containsInHistroy(_arg0);
				reply.writeNoException();
				reply.writeInt(_result ? 1 : 0);
				return true;
			}
			}
			// Unknown codes fall through to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}

		/**
		 * The client-side implementation. Each method is a two-way transact with flags 0, so the
		 * caller waits until the service's onTransact has returned.
		 */
		private static class Proxy implements ITransferService {
			private IBinder remote;

			Proxy(IBinder remote) {
				this.remote = remote;
			}

			@Override
			public IBinder asBinder() {
				return remote;
			}

			@Override
			public void onUploadPause(ResourceInfo info) throws RemoteException {
				// Parcels come from the framework's pool and go back to it in finally, even when
				// transact or readException throws.
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					writeInfo(_data, info, 0);
					// Blocks until the stub has handled the call; a RemoteException is thrown if
					// the remote process has died.
					remote.transact(Stub.TRANSACTION_onUploadPause, _data, _reply, 0);
					// Rethrows an exception that the service wrote into the reply; a void method
					// reads nothing more.
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void putSendResource(ResourceInfo info) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					writeInfo(_data, info, 0);
					remote.transact(Stub.TRANSACTION_putSendResource, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void onDownloadPause(ResourceInfo info) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					writeInfo(_data, info, 0);
					remote.transact(Stub.TRANSACTION_onDownloadPause, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void login() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					remote.transact(Stub.TRANSACTION_login, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void logout() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					remote.transact(Stub.TRANSACTION_logout, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public ResourceInfo getUploadResource(String localId) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				ResourceInfo _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(localId);
					remote.transact(Stub.TRANSACTION_getUploadResource, _data, _reply, 0);
					_reply.readException();
					// The result must be read before the finally block recycles the reply parcel.
					_result = readInfo(_reply);
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public List<ResourceInfo> getUploadList() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				List<ResourceInfo> _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					remote.transact(Stub.TRANSACTION_getUploadList, _data, _reply, 0);
					_reply.readException();
					// A list that the service sent as null comes back here as null, not as an
					// empty list.
					_result = _reply.createTypedArrayList(ResourceInfo.CREATOR);
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public ResourceInfo getDownloadResourceInfo(String url) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				ResourceInfo _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(url);
					remote.transact(Stub.TRANSACTION_getDownloadResourceInfo, _data, _reply, 0);
					_reply.readException();
					_result = readInfo(_reply);
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public List<ResourceInfo> getDownloadList() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				List<ResourceInfo> _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					remote.transact(Stub.TRANSACTION_getDownloadList, _data, _reply, 0);
					_reply.readException();
					_result = _reply.createTypedArrayList(ResourceInfo.CREATOR);
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public void deleteDownloadResource(ResourceInfo info) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					writeInfo(_data, info, 0);
					remote.transact(Stub.TRANSACTION_deleteDownloadResource, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void downloadResource(ResourceInfo info) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					writeInfo(_data, info, 0);
					remote.transact(Stub.TRANSACTION_downloadResource, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public List<ResourceInfo> getHistoryList() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				List<ResourceInfo> _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					remote.transact(Stub.TRANSACTION_getHistoryList, _data, _reply, 0);
					_reply.readException();
					_result = _reply.createTypedArrayList(ResourceInfo.CREATOR);
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public ResourceInfo getHistroyResource(String md5) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				ResourceInfo _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(md5);
					remote.transact(Stub.TRANSACTION_getHistroyResource, _data, _reply, 0);
					_reply.readException();
					_result = readInfo(_reply);
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public int getUploadState(String localId) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				int _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(localId);
					remote.transact(Stub.TRANSACTION_getUploadState, _data, _reply, 0);
					_reply.readException();
					// The int is read after readException, the same order in which the stub wrote
					// it.
					_result = _reply.readInt();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public boolean containsInDownload(String url) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(url);
					remote.transact(Stub.TRANSACTION_containsInDownload, _data, _reply, 0);
					_reply.readException();
					// Any non-zero int counts as true.
					_result = 0 != _reply.readInt();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public boolean containsInUpload(String localId) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(localId);
					remote.transact(Stub.TRANSACTION_containsInUpload, _data, _reply, 0);
					_reply.readException();
					_result = 0 != _reply.readInt();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public void deletUploadResource(ResourceInfo info) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					writeInfo(_data, info, 0);
					remote.transact(Stub.TRANSACTION_deletUploadResource, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public String getUploadProgress(String localId) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				String _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(localId);
					remote.transact(Stub.TRANSACTION_getUploadProgress, _data, _reply, 0);
					_reply.readException();
					// readString returns null when the service sent a null progress string.
					_result = _reply.readString();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public void bindClient(Bundle bundle) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// Uses the same presence-flag encoding as writeInfo; the bindClient case of
					// onTransact reads it back.
					if (bundle != null) {
						_data.writeInt(1);
						bundle.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					remote.transact(Stub.TRANSACTION_bindClient, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public boolean containsInHistroy(String md5) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(md5);
					remote.transact(Stub.TRANSACTION_containsInHistroy, _data, _reply, 0);
					_reply.readException();
					// Read before recycling, like every other result of this proxy.
					_result = 0 != _reply.readInt();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}
		}
	}
}
