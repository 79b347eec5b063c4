/*
 * Client half of a two-way binder link with a BaseService subclass. startService binds and starts
 * the service, and both the start intent and the connection handshake carry this object's IClient
 * stub so the service can call back. Outgoing calls go through callService; incoming ones reach
 * clientStub, which handles the reserved actions itself and passes the rest to handleCall. The
 * service field is set on connection and cleared on disconnection, on stopService, or when the
 * service sends its stop action.
 */
package com.gardenix.framework.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Messenger;
import android.os.RemoteException;

//对应BaseService
public abstract class BaseClient {
    protected Handler handler = new Handler(Looper.getMainLooper());
    protected Context context;
    protected Class<?> serviceClass; // 必须是BaseService的子类
    /**
     * Proxy to the service's binder; null whenever no connection is held, and then callService and
     * isServiceConnected return null or false.
     */
    protected IService service;

    public BaseClient(Context context, Class<?> serviceClass) {
        this.context = context;
        this.serviceClass = serviceClass;
    }

    protected abstract void onConnected();

    protected abstract void onDisconnected();

    protected abstract Bundle handleCall(String action, Bundle data);

    /**
     * Null comes back when not connected, when the remote call fails, or when the service itself
     * returns null.
     */
    public Bundle callService(String action, Bundle param) {
        if (service != null) {
            try {
                return service.call(action, param);
            } catch (RemoteException e) {
                System.out.println("call service fail");
            }
        }
        return null;
    }

    public boolean isServiceConnected() {
        if (service != null) {
            try {
                // A ping with the reserved action, which the service answers without reaching
                // onCall; any RemoteException, such as DeadObjectException from a dead process,
                // counts as not connected.
                service.call("____testAlive____", null);
                return true;
            } catch (RemoteException e) {
            }
        }
        return false;
    }

    public boolean startService(Bundle data) {
        if (context == null || serviceClass == null) {
            return false;
        }
        if (data == null) {
            data = new Bundle();
        }
        Intent intent = new Intent(context, serviceClass);
        // Messenger only wraps the stub's binder so it can travel inside the Bundle as a
        // Parcelable; the service unwraps it with getBinder.
        data.putParcelable("clientStub", new Messenger(clientStub));
        intent.putExtras(data);
        // Binding comes first, and if it fails the service is not started; if binding works but
        // startService returns null, false is returned while the binding stays.
        if (context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            if (context.startService(intent) == null) {
                return false;
            }
            return true;
        }
        return false;
    }

    public void stopService() {
        if (context != null && serviceClass != null) {
            service = null;
            try {
                // unbindService throws IllegalArgumentException when the connection is not bound,
                // for example after the service's stop action has already unbound it.
                context.unbindService(connection);
            } catch (IllegalArgumentException e) {
            }
            Intent intent = new Intent(context, serviceClass);
            context.stopService(intent);
        }
    }

    private IClient.Stub clientStub = new IClient.Stub() {
        @Override
        public Bundle call(String action, Bundle data) {
            // The stop action drops the binding without calling onDisconnected; the alive ping
            // just returns null.
            if (action != null && action.equals("____onStop____")) {
                context.unbindService(connection);
                service = null;
            } else if (action != null && action.equals("____testAlive____")) {
            } else {
                return handleCall(action, data);
            }
            return null;
        }
    };
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            try {
                service = IService.Stub.asInterface(iBinder);
                Bundle data = new Bundle();
                data.putParcelable("clientStub", new Messenger(clientStub));
                // Sends the stub again over the fresh binding so the service gets a callback
                // channel even without the start intent; failures here are ignored and onConnected
                // still runs.
                service.call("____setClientStub____", data);
            } catch (Exception e) {
            }

            BaseClient.this.onConnected();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            service = null;
            BaseClient.this.onDisconnected();
        }
    };
}
