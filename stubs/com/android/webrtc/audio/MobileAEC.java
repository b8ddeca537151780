// Stand-in for WebRTC's mobile echo canceller (AECM, native); not WebRTC's code.
// A small NLMS adaptive filter: it learns the echo path from what the speaker played
// (farendBuffer) and subtracts the estimated echo from each microphone frame.
package com.android.webrtc.audio;

public class MobileAEC {

    public enum SamplingFrequency {
        FS_8000Hz
    }

    private static final int TAPS = 128;              // echo paths up to 16 ms at 8000 Hz
    private static final int FAR_END_CAPACITY = 8000; // 1 s of far-end samples waiting for the microphone
    private static final double STEP = 0.2;           // small enough that near-end speech does not throw the filter far off
    private static final double REGULARIZATION = 1.0;

    private double[] weights;
    private double[] history;       // the far-end samples the current microphone sample may hold the echo of
    private int historyPos;
    private short[] farEnd;         // FIFO of far-end samples not yet matched with microphone samples
    private int farEndHead;
    private int farEndCount;

    // 8000 Hz is the only rate the dialer uses.
    public MobileAEC(SamplingFrequency samplingFrequency) {
        prepare();
    }

    // Clears the learned echo path and the far-end history.
    public synchronized void prepare() {
        weights = new double[TAPS];
        history = new double[TAPS];
        historyPos = 0;
        farEnd = new short[FAR_END_CAPACITY];
        farEndHead = 0;
        farEndCount = 0;
    }

    // Records count samples the speaker plays.
    public synchronized void farendBuffer(short[] samples, int count) {
        for (int i = 0; i < count && i < samples.length; i++) {
            if (farEndCount == FAR_END_CAPACITY) {      // full: the oldest sample is dropped
                farEndHead = (farEndHead + 1) % FAR_END_CAPACITY;
                farEndCount--;
            }
            farEnd[(farEndHead + farEndCount) % FAR_END_CAPACITY] = samples[i];
            farEndCount++;
        }
    }

    // Takes the far-end echo out of count microphone samples; returns the cleaned frame (nearEnd is left as it is).
    // Each microphone sample is matched with the next far-end sample recorded (silence when none is waiting).
    public synchronized short[] echoCancellation(short[] nearEnd, int count) {
        int n = Math.min(count, nearEnd.length);
        short[] out = new short[n];
        for (int i = 0; i < n; i++) {
            double x = 0;
            if (farEndCount > 0) {
                x = farEnd[farEndHead];
                farEndHead = (farEndHead + 1) % FAR_END_CAPACITY;
                farEndCount--;
            }
            historyPos = (historyPos + TAPS - 1) % TAPS;
            history[historyPos] = x;

            double estimate = 0;
            double power = 0;
            for (int k = 0; k < TAPS; k++) {
                double h = history[(historyPos + k) % TAPS];
                estimate += weights[k] * h;
                power += h * h;
            }
            double error = nearEnd[i] - estimate;
            double gain = STEP * error / (REGULARIZATION + power);
            for (int k = 0; k < TAPS; k++) {
                weights[k] += gain * history[(historyPos + k) % TAPS];
            }

            long e = Math.round(error);
            out[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, e));
        }
        return out;
    }
}
