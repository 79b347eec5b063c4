/*
 * Records audio through AudioRecordHandler and streams each written buffer to out[0], blocking the
 * caller until recording finishes. recordAndSend runs the handler on its own thread and waits on
 * mMutex until onComplete is signalled by the task callback or by the write listener's onClose.
 * stop or cancel called from another thread ends the recording through setRecording(false). If
 * stop is called when no recording is running, the next recordAndSend only clears that flag and
 * returns without recording.
 */
package com.gardenix.common.mqttchat;

import com.gardenix.audio.AudioRecordHandler;
import com.gardenix.audio.TaskCallback;
import com.gardenix.audio.WriteListener;
import com.gardenix.utils.PLog;

import java.io.IOException;
import java.io.OutputStream;

public class Recorder {
	private AudioRecordHandler.OnRecordListener mOnRecordListener;
	private Object mMutex = new Object();
	private AudioRecordHandler mRecorder = null;
	/**
	 * Lets callers tell a cancel from a normal stop through isCanceled; each new recording resets
	 * it.
	 */
	private boolean mIsCanceled = false;
	private boolean mStoped = false;
	private MQTTChatMsg mSendingMsg = null;
	private Runnable mInitializeCallback = null;
	private boolean mInitialized = false;
	/**
	 * Guarded by mMutex; recordAndSend waits until it becomes true.
	 */
	private boolean mCompleted = false;
	
	private void onComplete() {
		PLog.out("onComplete");
		synchronized (mMutex) {
			mCompleted = true;
			mMutex.notifyAll();
		}
	}
	
	public void cancel() {
		mIsCanceled = true;
		stop();
	}
	
	/**
	 * Converts the handler's millisecond time to whole seconds, e.g. 2500 ms gives 2.
	 */
	public int getDuration() {
		int duration = 0;
		
		if (mRecorder != null)
			duration = (int)mRecorder.getRecordTime()/1000;
		
		return duration;
	}
	
	public int getMaxTime() {
		int maxTime = 0;
		
		if (mRecorder != null)
			maxTime = mRecorder.getMaxTime();
		
		return maxTime;
	}
	
	public int getRecordTime() {
		int recordTime = 0;
		
		if (mRecorder != null)
			recordTime = (int)mRecorder.getRecordTime();
		
		return recordTime;
	}
	
	public MQTTChatMsg getSendingMessage() {
		return mSendingMsg;
	}
	
	public boolean isCanceled() {
		return mIsCanceled;
	}
	
	public boolean isRecording() {
		return mRecorder != null ? mRecorder.isRecording() : false;
	}
	
	/**
	 * Blocks until the recording ends, is capped at 60 s, or the waiting thread is interrupted.
	 * out[0] is read at each write, so replacing that slot redirects the buffers that follow.
	 */
	public void recordAndSend(final OutputStream[] out, String filePath, Runnable initializeCallback) {
		if (mStoped == true) {
			mStoped = false;
		}
		else {
			mInitializeCallback = initializeCallback;
			
			PLog.out("start record");
			
			mIsCanceled = false;
			mInitialized = false;
			mRecorder = new AudioRecordHandler(filePath, new TaskCallback() {
				@Override
				public void callback(Object result) {
					onComplete();
				}
			});
			mRecorder.setRecordListener(mOnRecordListener);
			mRecorder.setMaxTime(60 * 1000);
			mRecorder.setWriteListener(new WriteListener() {
				@Override
				public void onStart() {}
				@Override
				public void onClose() {
					onComplete();
				}
				@Override
				public void onWrite(byte[] buffer) {
					// mInitialized is reset by each recordAndSend, so its initialize callback runs
					// once, on the first buffer written.
					if (mInitialized == false) {
						mInitialized = true;
						if (mInitializeCallback != null) {
							mInitializeCallback.run();
							mInitializeCallback = null;
						}
					}
					try {
						if (out != null && out.length > 0 && out[0] != null) {
							out[0].write(buffer);
							out[0].flush();
						}
						PLog.out("write");
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				@Override
				public void onWrite(byte[] buffer, int offset, int len) {
					if (mInitialized == false) {
						mInitialized = true;
						if (mInitializeCallback != null) {
							mInitializeCallback.run();
							mInitializeCallback = null;
						}
					}
					try {
						if (out != null && out.length > 0 && out[0] != null) {
							out[0].write(buffer, offset, len);
							out[0].flush();
						}
						PLog.out("write");
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			});
			// Reset before the thread starts, so a completion from this run cannot be overwritten
			// after it is signalled.
			synchronized (mMutex) {
				mCompleted = false;
			}
			new Thread(mRecorder).start();
			mRecorder.setRecording(true);
			
			synchronized (mMutex) {
				try {
					while (!mCompleted)
						mMutex.wait();
				} catch (InterruptedException e) {}
			}
			
			PLog.out("end record");
			// Clears a stop made during this recording so the next call records normally.
			mStoped = false;
		}
	}
	
	/**
	 * Applies to the current recorder and is kept for recorders created later.
	 */
	public void setOnRecordListener(AudioRecordHandler.OnRecordListener listener) {
		mOnRecordListener = listener;
		if (mRecorder != null)
			mRecorder.setRecordListener(mOnRecordListener);
	}
	
	public void setSendingMessage(MQTTChatMsg message) {
		mSendingMsg = message;
	}
	
	public void stop() {
		mStoped = true;
		if (mRecorder != null)
			mRecorder.setRecording(false);
	}
}
