/*
 * Process-wide client that starts and stops PushService and holds the IPushMsgService binder while
 * it is bound. startPushService creates the connection, starts the service and binds;
 * onServiceConnected then hands the service a Messenger around sStub. mPushMsgService is null
 * until the service connects, and again after it disconnects or is stopped. The service methods
 * are only called through it while it is set. bindService needs the connection that
 * startPushService creates, so call startPushService first.
 */
package com.gardenix.common.mqttchat;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Messenger;
import android.os.RemoteException;

import com.gardenix.utils.PLog;

public class PushMsgClient {

    private IPushMsgService mPushMsgService = null;
    private mServiceConnection mServiceConnection = null;

    private static PushMsgClient instance = null;

    private PushMsgClient() {
    }

    /**
     * Lazily creates the single instance under the class lock, so concurrent first calls share one
     * object.
     */
    public static PushMsgClient getInstance() {
        synchronized (PushMsgClient.class) {
            if (instance == null)
                instance = new PushMsgClient();
            return instance;
        }
    }

    /**
     * Client-side binder passed to the service; its send ignores its arguments and always returns
     * 0.
     */
    private static IPushMsgClient.Stub sStub = new IPushMsgClient.Stub() {
        @Override
        public int send(String destination, int msgId, String msg) throws RemoteException {
            return 0;
        }
    };

    public void bindService(Context context) {
        if (mPushMsgService == null) {
            Intent intent = new Intent(context, PushService.class);
            context.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    public void notifyConfigChanged() {
        if (mPushMsgService != null) {
            try {
                mPushMsgService.notifyConfigChanged();
            } catch (RemoteException e) {
            }
        }
    }

    /**
     * When already connected, the running service is told to stop before it is started again. The
     * existing connection is then reused for the bind.
     */
    public void startPushService(Context context) {
        if (mServiceConnection == null) {
            mServiceConnection = new mServiceConnection();
        } else if (mPushMsgService != null) {
            try {
                mPushMsgService.stopPushService();
            } catch (RemoteException e) {
            }
        }

        PushService.actionStart(context);
        bindService(context);
    }

    /**
     * Stops through the binder when connected, or through PushService.actionStop otherwise. It
     * then unbinds and clears both fields, so the next start builds a fresh connection.
     */
    public void stopPushService(Context context) {
        if (mPushMsgService == null) {
            PushService.actionStop(context);
        } else {
            try {
                mPushMsgService.stopPushService();
            } catch (RemoteException e) {
            }
        }

        if (mServiceConnection != null) {
            context.unbindService(mServiceConnection);
            mPushMsgService = null;
            mServiceConnection = null;
        }
    }

    public class mServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            PLog.out("onServiceConnected");
            // Wraps the raw binder as the service interface.
            mPushMsgService = IPushMsgService.Stub.asInterface(service);
            Bundle bundle = new Bundle();
            Messenger msgr = new Messenger(sStub);
            // The Messenger is passed under the key "msgr".
            bundle.putParcelable("msgr", msgr);
            try {
                mPushMsgService.bindClient(bundle);
            } catch (RemoteException e) {
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            PLog.out("onServiceDisconnected");
            // Only the proxy is cleared; the connection object is kept, so a later bindService can
            // reuse it.
            mPushMsgService = null;
        }

    }
}
