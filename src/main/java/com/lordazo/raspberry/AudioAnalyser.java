/*
 * Reads microphone samples on a background AsyncTask and raises a callback for loud samples, at
 * most once per fixed run of samples. start launches a fresh ListenTask that loops reading into a
 * buffer and hands each batch to feed. feed reports hits through the task's progress channel, so
 * the listener runs on the UI thread. stop clears the shared volatile go flag that ends the loop,
 * then stops the recorder.
 */
package com.lordazo.raspberry;

import android.media.AudioRecord;
import android.os.AsyncTask;
import android.util.Log;

class AudioAnalyser {

    private static final long MIN_VOLUME = 5000;
    /**
     * Rest length is counted in samples, not time: at 8000 mono samples per second, 1000 samples
     * is 125 ms.
     */
    private static final long SAMPLES_RESTING = 1000;

    private final AudioRecord recorder;
    private final int bufferSize;

    /**
     * Written by the UI thread in start and stop and read by the background loop, hence volatile.
     */
    private volatile boolean go = false;
    private long timeToRest;
    private ListenTask task;
    private OnSoundListener onSoundListener;

    AudioAnalyser(AudioRecord recorder, int bufferSize) {
        this.recorder = recorder;
        this.bufferSize = bufferSize;
    }

    void start() {
        go = true;
        timeToRest = 0;
        // An AsyncTask can be executed only once, so each start needs a new task; feed reports
        // through this field.
        task = new ListenTask();
        task.execute();
    }

    void stop() {
        go = false;
        recorder.stop();
    }

    /**
     * timeToRest keeps counting down across calls, so a rest begun near the end of one buffer
     * continues into the next. Trace: a loud sample sets 1000, which is decremented to 999 on the
     * same pass, so the earliest next report is 1000 samples later. A negative read count leaves
     * the loop unrun.
     */
    private void feed(short[] buffer, int read) {
        for (int i = 0; i < read; i++) {
            final int sample = Math.abs(buffer[i]);
            if (sample >= MIN_VOLUME && timeToRest <= 0) {
                task.doProgress(sample);
                timeToRest = SAMPLES_RESTING;
            }
            timeToRest--;
        }
    }

    void setOnSoundListener(OnSoundListener onSoundListener) {
        this.onSoundListener = onSoundListener;
    }

    private class ListenTask extends AsyncTask<Void, Integer, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                recorder.startRecording();
                short[] buffer = new short[bufferSize];
                while (go) {
                    int read = recorder.read(buffer, 0, bufferSize);
                    feed(buffer, read);
                }
            } catch (Exception e) {
                stop();
                if (MainActivity.debug) e.printStackTrace();
                if (MainActivity.debug) Log.e("ListenTask", e.toString());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // not implemented
        }

        void doProgress(int volume) {
            this.publishProgress(volume);
        }

        @Override
        protected void onProgressUpdate(Integer... volumeUpdate) {
            // Runs on the UI thread, which is where the sound listener gets invoked.
            onSoundListener.onSound();
            super.onProgressUpdate(volumeUpdate);
        }
    }

    interface OnSoundListener {
        void onSound();
    }

}
