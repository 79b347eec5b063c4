/*
 * Binder interface the service uses to call back into the client, following the Stub and Proxy
 * pattern: the Stub receives transactions and the Proxy sends them. Its single method passes an
 * action string and an optional Bundle, and returns an optional Bundle. Both sides must agree on
 * the descriptor and the parcel layout: interface token, action, a 1 or 0 presence flag, then the
 * Bundle when the flag is 1. Replies carry the exception header, then a flag and Bundle the same
 * way.
 */
package com.gardenix.framework.service;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface IClient extends android.os.IInterface {

    public Bundle call(String action, Bundle data) throws RemoteException;

    public static abstract class Stub extends Binder implements IClient {
        /**
         * Must match on both sides; enforceInterface rejects a transaction with a different token,
         * and queryLocalInterface uses it to find a stub in the same process.
         */
        private static final String DESCRIPTOR = "IClient";
        static final int TRANSACTION_call = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * A binder from the same process yields the stub itself, so calls run directly without
         * parceling; a remote binder is wrapped in a Proxy, and null gives null.
         */
        public static IClient asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IClient) {
                return (IClient) iin;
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
                    // Answers the framework's descriptor query.
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_call: {
                    data.enforceInterface(DESCRIPTOR);
                    Bundle bundle = null;
                    String action;
                    Bundle b;
                    // arg0
                    action = data.readString();
                    // arg1
                    if (0 != data.readInt()) {
                        // Flag 1 means a Bundle follows and 0 stands for null, so a null argument
                        // survives the trip.
                        b = Bundle.CREATOR.createFromParcel(data);
                    } else {
                        b = null;
                    }
                    // For a remote caller this runs on a binder thread of this process, not on the
                    // main thread.
                    bundle = this.call(action, b);
                    reply.writeNoException();
                    if (bundle != null) {
                        reply.writeInt(1);
                        bundle.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
            }
            // Other codes, such as ping or dump, are left to Binder.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IClient {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public Bundle call(String action, Bundle data) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                Bundle _result = null;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(action);
                    if (data != null) {
                        _data.writeInt(1);
                        data.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // Flags 0 make this a blocking two-way call; the caller waits until the other
                    // side's call returns.
                    this.remote.transact(TRANSACTION_call, _data, _reply, 0);
                    // Rethrows an exception the other side wrote into the reply before any result
                    // is read.
                    _reply.readException();
                    if (0 != _reply.readInt()) {
                        _result = Bundle.CREATOR.createFromParcel(_reply);
                    } else {
                        _result = null;
                    }
                } finally {
                    // Both parcels go back to the pool even when transact or reading throws.
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }
    }
}
