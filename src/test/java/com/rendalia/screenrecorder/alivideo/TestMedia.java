package com.rendalia.screenrecorder.alivideo;

import static org.robolectric.Shadows.shadowOf;

import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.rendalia.base.base.permission.StoragePaths;
import com.rendalia.base.eventbus.EventBusHelper;
import com.rendalia.base.eventbus.model.EventMessage;
import com.rendalia.base.eventbus.model.MessageEvent;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import org.greenrobot.eventbus.Subscribe;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Test media: files the Robolectric media shadows know, and the events the screens post. */
public final class TestMedia {
    private TestMedia() {
    }

    /** Background work (Schedulers.io) runs at once; results still come through the main looper. */
    public static void runIoInline() {
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
    }

    /**
     * A 640x360 recording of durationMs in the recordings folder, with one video and one audio
     * sample whose bytes are the name's letter followed by "v" or "a".
     */
    public static String video(String name, int durationMs) throws IOException {
        // StoragePaths keeps the folders of the first test's storage; make them, as the app's start does.
        new File(StoragePaths.videoEditDir).mkdirs();
        File dir = new File(StoragePaths.recordDir);
        dir.mkdirs();
        String path = new File(dir, name + ".mp4").getPath();
        Files.write(new File(path).toPath(), new byte[16]);
        DataSource source = DataSource.toDataSource(path);
        ShadowMediaExtractor.addTrack(source, format("video/avc", durationMs), (name + "v").getBytes());
        ShadowMediaExtractor.addTrack(source, format("audio/mp4a-latm", durationMs), (name + "a").getBytes());
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "640");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "360");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "" + durationMs);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_BITRATE, "2000000");
        return path;
    }

    private static MediaFormat format(String mime, long durationMs) {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, mime);
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 64);
        format.setLong(MediaFormat.KEY_DURATION, durationMs * 1000);
        return format;
    }

    public static String read(String path) throws IOException {
        return new String(Files.readAllBytes(new File(path).toPath()));
    }

    /** The MediaPlayers created from now on, in order. */
    public static List<MediaPlayer> players() {
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        return players;
    }

    /** Runs the main looper until the condition holds, for work on other threads; fails after 5 s. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    /** Collects what is posted on the app's event bus while registered. */
    public static class Events {
        public final List<String> deleted = new ArrayList<>();
        public final List<String> created = new ArrayList<>();

        public Events() {
            EventBusHelper.getInstance().register(this);
        }

        public void stop() {
            EventBusHelper.getInstance().unregister(this);
        }

        @Subscribe
        public void onDeleted(EventMessage event) {
            deleted.add(event.tag);
        }

        @Subscribe
        public void onCreated(MessageEvent event) {
            created.add(event.message);
        }
    }
}
