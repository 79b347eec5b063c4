/*
 * Gives a polling alternative to wait/notify: each waiting thread registers its own flag object in
 * a shared list and polls it, notifyEx clears the oldest flag and notifyAllEx clears all of them.
 */
package org.eclipse.paho.client.mqttv3.internal;

import java.util.ArrayList;
import java.util.Iterator;

public class ObjectEx {
    /**
     * Waiters in registration order, guarded by locking the list itself.
     */
    public ArrayList<WaitObj> mWaitObjs = new ArrayList<>();


    public void notifyAllEx(){
        synchronized (mWaitObjs)
        {
            Iterator<WaitObj> it = mWaitObjs.iterator();
            while(it.hasNext())
            {
                it.next().wait = false;
            }
            mWaitObjs.clear();
        }
    }

    public void notifyEx(){
        synchronized (mWaitObjs)
        {
            if(mWaitObjs.size() > 0)
            {
                // Index 0 is the earliest waiter still registered, so wakeups go first in, first
                // out.
                WaitObj obj = mWaitObjs.remove(0);
                obj.wait = false;
            }
        }
    }

    // Polls every millisecond until notified, interrupted or the timeout has passed.
    public void waitEx(long millis){
        boolean waitResult = true;
        WaitObj obj = new WaitObj();
        obj.wait = true;
        synchronized (mWaitObjs){
            mWaitObjs.add(obj);
        }

        final long start = System.currentTimeMillis();
        long now;
        // A millis of zero or less still allows one poll.
        while (waitResult && obj.wait) {
            try {
                synchronized (this){
                    wait(1);
                }
                now = System.currentTimeMillis();
                if (now - start >= millis) {
                    waitResult = false;
                }
            }
            catch (InterruptedException ex) {
                // Restores the interrupt status.
                Thread.currentThread().interrupt();
                break;
            }
        }

        synchronized (mWaitObjs){
            // Drops the entry after a timeout or interrupt so a later notifyEx isn't spent on a
            // departed waiter.
            mWaitObjs.remove(obj);
        }
    }



    private class WaitObj{
        /**
         * Volatile so the polling thread sees the notifier's write.
         */
        volatile boolean wait = false;
    }
}
