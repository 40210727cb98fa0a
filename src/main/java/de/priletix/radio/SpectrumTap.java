/*
 * Reads the FFT of a running audio session through one shared Visualizer and turns it into level
 * bands from 0 to 1 with log-spaced edges. attach must run before getBands gives data. attach
 * calls release first, so at most one Visualizer is held. All three methods lock on the class, so
 * a poll never meets a half-built or released capture.
 */
package de.priletix.radio;

import android.media.audiofx.Visualizer;

/** Spektrum des laufenden Players über einen Visualizer auf seiner Audio-Session. */
final class SpectrumTap {
    private static Visualizer visualizer;
    private static byte[] fft;

    private SpectrumTap() {}

    static synchronized void attach(int audioSession) {
        release();
        try {
            Visualizer v = new Visualizer(audioSession);
            // 512 liegt in jedem erlaubten Bereich (128 bis 1024).
            v.setCaptureSize(512);
            v.setEnabled(true);
            // Sized from getCaptureSize after setting it, because getFft fills exactly one capture
            // of that length.
            fft = new byte[v.getCaptureSize()];
            visualizer = v;
        } catch (Exception | UnsatisfiedLinkError ignored) {
            // Any failure leaves visualizer null, so getBands then returns false instead of
            // throwing.
            visualizer = null;
        }
    }

    static synchronized void release() {
        if (visualizer != null) {
            try { visualizer.release(); } catch (Exception ignored) {}
        }
        visualizer = null;
    }

    /** Füllt out mit Bändern 0..1 (logarithmisch verteilt); false, solange kein Player läuft. */
    static synchronized boolean getBands(float[] out) {
        if (visualizer == null) return false;
        try {
            if (visualizer.getFft(fft) != Visualizer.SUCCESS) return false;
        } catch (Exception e) {
            return false;
        }
        int bins = fft.length / 2;
        for (int b = 0; b < out.length; b++) {
            // Band edges are powers of bins. With 256 bins and 8 bands, band 0 covers bin 1 only
            // and band 7 covers bins 128 to 255. Bins start at 1 because in the Visualizer FFT
            // layout the first two bytes hold the DC and half-rate real parts, not a pair.
            int from = Math.max(1, (int) Math.pow(bins, (double) b / out.length));
            int to = Math.max(from + 1, (int) Math.pow(bins, (double) (b + 1) / out.length));
            float peak = 0;
            for (int k = from; k < to && k < bins; k++) {
                float re = fft[2 * k], im = fft[2 * k + 1];
                peak = Math.max(peak, (float) Math.hypot(re, im));
            }
            // Betrag bis 128·√2; logarithmisch auf 0..1.
            out[b] = Math.max(0f, Math.min(1f, (float) (Math.log10(1 + peak) / Math.log10(182))));
        }
        return true;
    }
}
