/*
 * Records microphone audio as 16-bit mono PCM at 16 kHz on a worker thread, keeps the finished
 * samples in memory and wraps them in a WAV header on demand for playback or Base64 upload. start
 * launches the read loop, which ends through stop(), the maxSec limit or a failed read; the thread
 * then releases the recorder and publishes the samples in a volatile field. Takes shorter than
 * MIN_BYTES are dropped. Playback writes the WAV to one cache file and plays it with MediaPlayer;
 * release deletes that file.
 */
package de.priletix.radio;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

/**
 * Sprachaufnahme für Wünsche: 16-kHz-Mono-PCM (16 bit), als WAV verpackt.
 *  - Aufnahme:  AudioRecord (MIC-Quelle) in einem Worker-Thread, begrenzt
 *    auf maxSec Sekunden.
 *  - Wiedergabe: MediaPlayer über eine Temp-WAV im Cache, Callback bei Ende.
 *  - Upload:    WAV-Bytes als Base64.
 */
final class WishVoice {

    static final int REQ_MIC = 83;
    private static final int RATE = 16000;
    /**
     * At 32000 bytes per second (16000 samples × 2 bytes) this is half a second.
     */
    private static final int MIN_BYTES = RATE; // <0,5 s → verworfen

    private final Context ctx;
    private final int maxSec;
    private AudioRecord recorder;
    private Thread thread;
    /**
     * Set by the caller's thread and by the worker, hence volatile.
     */
    private volatile boolean recording;
    private volatile byte[] pcm; // 16-bit mono, fertig
    private long startMs;
    private MediaPlayer player;

    WishVoice(Context ctx, int maxSec) {
        // Keeps the application context, which serves for the cache directory used below.
        this.ctx = ctx.getApplicationContext();
        // Lower bound of 3 seconds: 0 or −5 becomes 3.
        this.maxSec = Math.max(3, maxSec);
    }

    boolean isRecording() { return recording; }
    boolean hasVoice() { return pcm != null && pcm.length > 0; }

    /** Laufende Aufnahme oder gespeicherte Länge in Sekunden. */
    int seconds() {
        if (recording) return (int) ((System.currentTimeMillis() - startMs) / 1000L);
        byte[] data = pcm;
        if (data == null) return 0;
        // Two bytes per sample, integer division: 80000 bytes give 2 s, 79999 give 1 s.
        return data.length / (RATE * 2);
    }

    int max() { return maxSec; }

    /** Startet die Aufnahme (Rückgabe false: kein Mikro / Berechtigung). */
    boolean start(Runnable onAutoStop) {
        if (recording) return true;
        // Drops any earlier take and stops playback before a new recording.
        clear();
        int buf = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        // getMinBufferSize reports errors as negative values.
        if (buf <= 0) return false;
        // AudioRecord nur nach erfolgreicher Initialisierung behalten.
        AudioRecord created;
        try {
            // Buffer of at least RATE bytes, half a second of audio.
            created = new AudioRecord(MediaRecorder.AudioSource.MIC, RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                    Math.max(buf, RATE));
        } catch (Exception e) {
            return false;
        }
        final AudioRecord record = created;
        if (record.getState() != AudioRecord.STATE_INITIALIZED) {
            record.release();
            return false;
        }
        try {
            record.startRecording();
        } catch (Exception e) {
            record.release();
            return false;
        }
        recorder = record;
        recording = true;
        startMs = System.currentTimeMillis();
        thread = new Thread(() -> {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            // For maxSec 30 this is 960000 bytes; the check runs before each read, so the final
            // chunk can carry the size up to 4096 bytes past it.
            int limit = maxSec * RATE * 2;
            while (recording && out.size() < limit) {
                int n = record.read(chunk, 0, chunk.length);
                if (n <= 0) break;
                out.write(chunk, 0, n);
            }
            // Still true only when the loop ended by the limit or a read error rather than stop();
            // only then onAutoStop runs, on this worker thread.
            boolean wasRec = recording;
            recording = false;
            try { record.stop(); } catch (Exception ignored) {}
            record.release();
            byte[] got = out.toByteArray();
            pcm = got.length < MIN_BYTES ? null : got;
            if (wasRec && onAutoStop != null) onAutoStop.run();
        }, "wish-voice");
        thread.start();
        return true;
    }

    /** Stoppt die Aufnahme; true wenn eine brauchbare Aufnahme vorliegt. */
    boolean stop() {
        recording = false;
        if (thread != null) {
            // Waits at most 1.5 s for the worker to publish pcm; hasVoice then reports whatever
            // has been set by then.
            try { thread.join(1500); } catch (InterruptedException ignored) {}
        }
        return hasVoice();
    }

    private byte[] wav() {
        byte[] data = pcm;
        if (data == null) return new byte[0];
        // Header fields follow in order, all little-endian; 36 + dlen is the size counted after
        // the first eight bytes.
        ByteArrayOutputStream w = new ByteArrayOutputStream(data.length + 44);
        int byterate = RATE * 2, dlen = data.length;
        int[] le32 = {0x46464952, 36 + dlen, 0x45564157, 0x20746d66, 16};
        for (int v : le32) le32(w, v);
        // Format 1 (PCM), one channel, sample rate, bytes per second, block align 2, 16 bits per
        // sample.
        le16(w, 1); le16(w, 1); le32(w, RATE); le32(w, byterate); le16(w, 2); le16(w, 16);
        le32(w, 0x61746164); le32(w, dlen);
        w.write(data, 0, dlen);
        return w.toByteArray();
    }

    /**
     * Low byte first; ByteArrayOutputStream.write keeps only the lowest 8 bits of each shifted
     * value.
     */
    private static void le32(ByteArrayOutputStream w, int v) {
        w.write(v); w.write(v >> 8); w.write(v >> 16); w.write(v >> 24);
    }
    private static void le16(ByteArrayOutputStream w, int v) {
        w.write(v); w.write(v >> 8);
    }

    /** WAV als Base64 für den Upload ("" wenn keine Stimme). */
    String base64() {
        byte[] data = wav();
        return data.length == 0 ? "" : Base64.encodeToString(data, Base64.NO_WRAP);
    }

    /** Spielt die Aufnahme ab; {@code onEnd} bei Ende/Fehler. */
    void play(Runnable onEnd) {
        stopPlay();
        MediaPlayer mp = null;
        try {
            File f = new File(ctx.getCacheDir(), "wish-voice.wav");
            try (FileOutputStream os = new FileOutputStream(f)) { os.write(wav()); }
            mp = new MediaPlayer();
            mp.setDataSource(f.getAbsolutePath());
            // On completion the player is released and cleared before onEnd runs.
            mp.setOnCompletionListener(p -> { stopPlay(); if (onEnd != null) onEnd.run(); });
            mp.prepare();
            mp.start();
            player = mp;
        } catch (Exception e) {
            // The player is not in the field yet, so stopPlay would not release it.
            if (mp != null) mp.release();
            stopPlay();
            if (onEnd != null) onEnd.run();
        }
    }

    boolean isPlaying() { return player != null; }

    void stopPlay() {
        // The field is cleared before stopping, so isPlaying reports false even if stop or release
        // throws.
        MediaPlayer mp = player;
        player = null;
        if (mp != null) {
            try { mp.stop(); } catch (Exception ignored) {}
            try { mp.release(); } catch (Exception ignored) {}
        }
    }

    /**
     * Stops playback and recording first, so the worker cannot publish pcm after it is set to null
     * here.
     */
    void clear() { stopPlay(); if (recording) stop(); pcm = null; }

    void release() {
        clear();
        try { new File(ctx.getCacheDir(), "wish-voice.wav").delete(); } catch (Exception ignored) {}
    }
}
