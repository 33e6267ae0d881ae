/*
 * Records microphone-only audio to an MP4 through RecordEvents, with Robolectric's shadow
 * AudioRecord and MediaCodec supplying and encoding the sound. A listener collects every
 * presentation time from onProgress and each lifecycle event. The test advances the shadow clock a
 * second, pauses, skips sixty seconds, resumes, advances another second and stops twice. It then
 * checks the timestamps, the order and count of events, and that the file is not empty.
 */
package com.rendalia.screenrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowSystemClock;

/** The microphone half: Robolectric has no MediaProjection, so the screen half can't run here. */
@RunWith(RobolectricTestRunner.class)
public class RecordEventsTest {

    @Test
    public void recordsMicrophoneLeavingPausedTimeOutAndStopsOnce() throws Exception {
        // A fake AAC encoder passes the PCM through; the microphone delivers a chunk every 2 ms.
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(8192, 8192, (in, out) -> out.put(in)));
        // Each read sleeps 2 ms and fills the requested bytes with a constant, keeping data
        // flowing at a steady rate. An interrupt ends the sleep and restores the thread's
        // interrupt flag.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                try {
                    Thread.sleep(2);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                Arrays.fill(data, offset, offset + size, (byte) 7);
                return size;
            }
        });
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "mic.mp4");
        // The output path given here comes back in the stopped event checked below.
        RecordEvents recorder = new RecordEvents(RuntimeEnvironment.getApplication(), null,
                new AudioConfig(null, "audio/mp4a-latm", 64000, 44100, 1, -1), 320, null, file.getPath());
        // Copy-on-write lists, since the listener may be called off the test thread while the test
        // polls them.
        List<Long> times = new CopyOnWriteArrayList<>();
        List<String> events = new CopyOnWriteArrayList<>();
        recorder.addListener(new RecordEvents.RecordEventListener() {
            @Override
            public void onProgress(long presentationTimeUs) {
                times.add(presentationTimeUs);
            }

            @Override
            public void onStarted() {
                events.add("started");
            }

            @Override
            public void onPaused() {
                events.add("paused " + recorder.isPaused());
            }

            @Override
            public void onStopped(Throwable error, String filePath) {
                events.add("stopped " + error + " " + filePath);
                // Calling stop() again from inside onStopped must not cause a second stopped
                // event.
                recorder.stop(); // as ScreenRecordManager does
            }
        });

        recorder.start();
        // The first timestamp is the baseline; later checks are offsets from it in microseconds,
        // 1_000_000 per second.
        await(() -> !times.isEmpty());
        long first = times.get(0);
        // The timestamps follow the shadow clock, so this one-second advance should raise the
        // latest one by 1_000_000.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        await(() -> Collections.max(times) >= first + 1_000_000);
        // onPaused is expected with isPaused() already true, and resume() is expected to fire
        // onStarted again.
        recorder.pause();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(60));
        recorder.resume();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        await(() -> Collections.max(times) >= first + 2_000_000);
        // The repeated stop must do nothing; the expected events hold a single stopped entry.
        recorder.stop();
        recorder.stop();

        // Two recorded seconds; the paused minute is left out of the timestamps.
        assertEquals(first + 2_000_000, (long) Collections.max(times));
        assertEquals(Arrays.asList("started", "paused true", "started", "stopped null " + file.getPath()), events);
        assertTrue(file.length() > 0);
    }

    /**
     * Polls up to 500 times at 10 ms, about five seconds, then asserts, so a condition that never
     * holds fails the test instead of hanging it.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }
}
