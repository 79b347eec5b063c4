/*
 * Keeps a process-wide, non-blocking lock per path in a static map, guarded by synchronizing on
 * the class, and lock reports whether it claimed a path that was free.
 */
package com.gardenix.utils.hashcache;

import java.util.HashMap;

public class HashCachFileLock {
    private static class LockState{
        boolean locked = false;
    }
    
    private static HashMap<String, LockState> locks = new HashMap<String, LockState>();
    
    public static synchronized boolean lock(String path){
        boolean lockable = false;
        LockState state = locks.get(path);
        if(state == null){
            state = new LockState();
            locks.put(path, state);
        }
        if(!state.locked){
            state.locked = true;
            lockable = true;
        }
        return lockable;
    }
    
    /**
     * Unlocking a path that was never locked does nothing.
     */
    public static synchronized void unlock(String path){
        LockState state = locks.get(path);
        if(state != null){
            state.locked = false;
        }
    }
}
