/*
 * Builds an array of wave values for an audio file and fills it on a background thread. start
 * sizes the array from the duration and launches extraction. The thread copies successively longer
 * chunks from AudioWaveCreator into the array in order and calls the listener after each chunk.
 * getData and posToIndex map a time position onto the array, and stop sets a flag the thread
 * checks between chunks.
 */
package com.gardenix.common.player;

import com.gardenix.utils.AudioWaveCreator;

import java.util.Arrays;

public class WaveCreator {
    private int[] data;
    private int samplesPerSecond;
    private boolean loading = false;
    /**
     * Volatile so the extraction thread sees a stop request made from another thread.
     */
    private volatile boolean stopRequested = false;
    private WaveUpdateListener updateListener;
    private AudioWaveCreator audioWaveCreator;

    public WaveCreator(int samplesPerSecond) {
        this.samplesPerSecond = samplesPerSecond;
        audioWaveCreator = new AudioWaveCreator();
    }

    private void extractWaves() {
        // Skips launching a second thread while one is still filling the array.
        if (!loading) {
            loading = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Grows by 1000 after each chunk, so the requests pass 1000, 2000, 3000 and so
                    // on.
                    int unFinishedWavePartLen = 1000;
                    int pos = 0;
                    while (!audioWaveCreator.isEnd() && !stopRequested) {
                        int[] waves = audioWaveCreator.nextWave(samplesPerSecond, unFinishedWavePartLen);

                        if (waves == null) {
                            break;
                        }
                        int len = waves.length;
                        // Values past the array's end are dropped; at pos 9900 with length 10000,
                        // a 200-value chunk keeps only 100.
                        if (pos + len > data.length) {
                            len = data.length - pos;
                        }
                        for (int j = 0; j < len; ++j) {
                            data[pos++] = waves[j];
                        }
                        if (updateListener != null) {
                            updateListener.onUpdate();
                        }
                        unFinishedWavePartLen += 1000;
                    }
                    loading = false;
                    // Reached whether the loop ends normally, on a null chunk or on stop.
                    audioWaveCreator.release();
                }
            }).start();
        }
    }

    public int[] getData() {
        return data;
    }

    public int[] getData(int startPos, int endPos) {
        int startIndex = posToIndex(startPos);
        int endIndex = posToIndex(endPos);
        // Null unless the end position maps to a later index than the start.
        if (endIndex > startIndex) {
            return Arrays.copyOfRange(data, startIndex, endIndex);
        }
        return null;
    }

    public long getDuration() {
        return audioWaveCreator.getDuration();
    }

    public int posToIndex(int pos) {
        // Scales pos by duration; pos 2500 of duration 10000 over 500 entries gives index 125, and
        // positions at or past the end clamp to the last index.
        int index = (int)(1.0f * pos / audioWaveCreator.getDuration() * data.length);
        if (index >= data.length)
            index = data.length - 1;
        return index;
    }

    public void setAudioFile(String filePath) {
        audioWaveCreator.setAudioFile(filePath);
    }

    public void setWaveUpdateListener(WaveUpdateListener listener) {
        updateListener = listener;
    }

    public boolean start() {
        if (audioWaveCreator.start()) {
            long duration = audioWaveCreator.getDuration();
            if (duration > 0) {
                // Duration is divided by 1000 and times the rate, so 3000 at 50 gives 150 entries.
                data = new int[(int)(duration / 1000.0 * samplesPerSecond)];
                extractWaves();
                return true;
            }
        }
        // Returns false when the audio fails to start or has no positive duration.
        return false;
    }

    public void stop() {
        stopRequested = true;
    }

    public interface WaveUpdateListener {
        void onUpdate();
    }
}
