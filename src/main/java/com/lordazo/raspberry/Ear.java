/*
 * Picks the first audio recorder configuration the device accepts and turns the analyser's sound
 * events into clap events. The constructor probes configurations, which also sets bufferSize, then
 * builds the analyser with that size. It hooks the analyser's sound callback to isClap, which
 * forwards to the clap listener only when two sounds are the right distance apart. When no
 * configuration works, recorder and analyser stay null and start and stop do nothing.
 */
package com.lordazo.raspberry;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

class Ear {

    private static final int[] SAMPLE_RATES = new int[]{8000, 11025, 22050, 44100};
    private static final short[] AUDIO_FORMATS = new short[]{AudioFormat.ENCODING_PCM_16BIT, AudioFormat.ENCODING_PCM_8BIT};
    private static final short[] CHANNELS = new short[]{AudioFormat.CHANNEL_IN_MONO, AudioFormat.CHANNEL_IN_STEREO};

    private static final long MIN_CLAP_TIME = 200;
    /**
     * Two sounds count as a clap only when they are strictly between 200 and 800 ms apart.
     */
    private static final long MAX_CLAP_TIME = 800;

    private final AudioRecord recorder;
    private AudioAnalyser analyser;
    private long lastSoundTime;
    private OnClapListener onClapListener;
    /**
     * Set as a side effect of findAudioRecord to the minimum buffer size of the configuration last
     * tried.
     */
    private int bufferSize;

    Ear() {
        // Must run before the analyser is built, since it sets the bufferSize passed to it.
        this.recorder = findAudioRecord();
        if (recorder != null) {
            analyser = new AudioAnalyser(recorder, bufferSize);
            analyser.setOnSoundListener(new AudioAnalyser.OnSoundListener() {
                @Override
                public void onSound() {
                    if (isClap(System.currentTimeMillis())) {
                        onClapListener.onClap();
                    }
                }
            });
        }
    }

    /**
     * Measures the gap since the previous sound and then records this one, so each sound both ends
     * one gap and starts the next. Example: sounds at 1000, 1500 and 2500 ms give gaps of 500
     * (clap) and 1000 (no clap). lastSoundTime starts at 0, so the first sound's gap is the whole
     * epoch time and never counts.
     */
    private boolean isClap(long currentTime) {
        long timePassed = currentTime - lastSoundTime;
        lastSoundTime = currentTime;
        return timePassed > MIN_CLAP_TIME && timePassed < MAX_CLAP_TIME;
    }

    boolean recorderFound() {
        return recorder != null && analyser != null;
    }

    void start() {
        if (analyser != null) {
            analyser.start();
        }
    }

    void stop() {
        if (analyser != null) {
            analyser.stop();
        }
    }

    void release() {
        if (recorder != null) {
            recorder.release();
        }
    }

    void setOnClapListener(OnClapListener onClapListener) {
        this.onClapListener = onClapListener;
    }

    /**
     * Tries up to 16 combinations in order: each rate from 8000 Hz upward, 16-bit before 8-bit,
     * mono before stereo. It returns the first recorder whose state is initialized. An exception
     * only skips to the next combination.
     */
    private AudioRecord findAudioRecord() {
        for (int rate : SAMPLE_RATES) {
            for (short audioFormat : AUDIO_FORMATS) {
                for (short channelConfig : CHANNELS) {
                    try {
                        if (MainActivity.debug) Log.d("findAudioRecord", "Attempting rate " + rate + "Hz, bits: " + audioFormat + ", channel: " + channelConfig);

                        bufferSize = AudioRecord.getMinBufferSize(rate, channelConfig, audioFormat);
                        if (bufferSize != AudioRecord.ERROR_BAD_VALUE) {
                            AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.DEFAULT, rate, channelConfig, audioFormat, bufferSize);
                            if (recorder.getState() == AudioRecord.STATE_INITIALIZED) {
                                if (MainActivity.debug)
                                    Log.d("findAudioRecord", "Chosen rate " + rate + "Hz, bits: " + audioFormat + ", channel: " + channelConfig + ", Buffer size: " + bufferSize);
                                return recorder;
                            }
                            // A recorder that did not initialize is released before the next
                            // attempt.
                            recorder.release();
                        }
                    } catch (Exception e) {
                        if (MainActivity.debug)
                            Log.e("findAudioRecord", rate + "Exception, keep trying.", e);
                    }
                }
            }
        }
        return null;
    }

    interface OnClapListener {
        void onClap();
    }
}
