/*
 * Service half of the link. It receives the client's IClient stub either from the start intent's
 * extras or from the reserved set-stub call on its binder, and keeps it in client for callClient.
 * Binder calls other than the reserved ones go to the abstract onCall. Start requests reach
 * subclasses only through the abstract four-argument onStart, after the stub has been taken. The
 * client reference is dropped on unbind, and destroying the service ends its whole process.
 */
package com.gardenix.framework.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Messenger;
import android.os.RemoteException;

public abstract class BaseService extends Service {
    private IClient client = null;

    /**
     * Returns the client's result on success, which may itself be null; otherwise prints a failure
     * and returns null, both when no client is held and when the call throws.
     */
    public Bundle callClient(String action, Bundle data) {
        if (client != null) {
            try {
                return client.call(action, data);
            } catch (Exception e) {
            }
        }
        System.out.println("call client fail");
        return null;
    }

    public void exitSelf() {
        // The stop action makes the client unbind first, since a still-bound service is not
        // destroyed by stopSelf alone.
        callClient("____onStop____", null);
        stopSelf();
    }

    public boolean isClientConnected() {
        if (client != null) {
            try {
                client.call("____testAlive____", null);
                return true;
            } catch (RemoteException e) {
            }
        }
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    public abstract void onStart(Intent intent, int flags, int startId);

    @Override
    public final void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // The stub can arrive here or through the set-stub call; this path calls onClientConnected
        // every time a stub is present, without checking for an existing client.
        if (intent != null) {
            Bundle data = intent.getExtras();
            if (data != null) {
                Messenger messeger = (Messenger) data.getParcelable("clientStub");
                if (messeger != null) {
                    client = IClient.Stub.asInterface(messeger.getBinder());
                    onClientConnected();
                }
            }
        }
        // The return value comes from the platform default; the subclass hook runs after the stub
        // is taken, so it can already use callClient.
        int ret = super.onStartCommand(intent, flags, startId);
        onStart(intent, flags, startId);
        return ret;
    }

    public abstract Bundle onCall(String action, Bundle data);

    public abstract void onClientConnected();

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Killing its own process also ends anything else running in that process.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    private IService.Stub binder = new IService.Stub() {
        @Override
        public Bundle call(String action, Bundle data) {
            if (action != null) {
                if (action.equals("____setClientStub____")) {
                    if (data != null) {
                        try {
                            Messenger messeger = (Messenger) data.getParcelable("clientStub");
                            if (messeger != null) {
                                // onClientConnected runs only when no client was held; a later
                                // stub replaces the client silently.
                                if (client == null) {
                                    client = IClient.Stub.asInterface(messeger.getBinder());
                                    onClientConnected();
                                } else {
                                    client = IClient.Stub.asInterface(messeger.getBinder());
                                }
                            }
                        } catch (Exception e) {
                        }
                    }
                } else if (action.equals("____testAlive____")) {
                } else {
                    return onCall(action, data);
                }
            }
            return null;
        }
    };

    @Override
    public IBinder onBind(Intent e) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        System.out.println("onUnbind");
        // After unbinding, callClient fails until a new stub arrives.
        client = null;
        return super.onUnbind(intent);
    }

    @Override
    public void onRebind(Intent intent) {
        System.out.println("onRebind");
        super.onRebind(intent);
    }
}
