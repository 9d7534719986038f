/*
 * Checks that SoftwareVideoPlayer decodes a frame itself, through MediaExtractor and MediaCodec as
 * shadowed here. samples() gives a track of 64-byte samples whose bytes all equal the sample
 * index. decoder() registers a video/avc decoder that turns sample k into frames[k], and i420()
 * builds those frames as raw planar YUV. The first test reaches the decoder through a thumbnail in
 * DownloadsActivity's list; the second calls grabFrame directly on an audio-only source and a
 * mixed one.
 */
package com.ixdelio.ytdownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Map;

/** A video thumbnail the platform retriever cannot give is decoded by SoftwareVideoPlayer. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {SoftwareVideoPlayerTest.Codec.class, SoftwareVideoPlayerTest.Extractor.class})
public class SoftwareVideoPlayerTest {

    /** Robolectric leaves getOutputFormat(index) native (null map): answer the current output format, as a device does. */
    @Implements(MediaCodec.class)
    public static class Codec extends ShadowMediaCodec {
        /**
         * Reads the private map of the codec's current output format, so getOutputFormat(index)
         * sees any stride and slice height the decoder's onConfigured hook sets.
         */
        @Implementation protected Map<String, Object> getOutputFormatNative(int index) {
            return ReflectionHelpers.getField(getOutputFormat(), "mMap");
        }
    }

    /** Robolectric's extractor has no sample times: sample n is at n * 0.5 s. */
    @Implements(MediaExtractor.class)
    public static class Extractor extends ShadowMediaExtractor {
        /**
         * Counts advance() calls on this extractor, so its first sample is at time 0.
         */
        int n;
        @Implementation @Override protected boolean advance() { n++; return super.advance(); }
        /**
         * Example: after two advances n is 2 and the time is 1,000,000 microseconds, i.e. 1 s.
         */
        @Implementation protected long getSampleTime() { return n * 500_000L; }
    }

    // Y, U, V byte values for i420(); the tests expect RED and BLUE to come out as ARGB 0xFFFF0000
    // and 0xFF0000FF.
    static final int[] RED = {81, 90, 240}, BLUE = {41, 240, 110}, GREEN = {145, 54, 34};
    final Application app = RuntimeEnvironment.getApplication();

    /** I420 frame of w x h in planes of stride x slice rows: left half colour l, right half r (Y, U, V). */
    static byte[] i420(int w, int h, int stride, int slice, int[] l, int[] r) {
        // Chroma planes are half as wide and half as tall, rounded up; U starts after stride *
        // slice luma bytes and V after U. Example: stride 48, slice 24 gives cs 24, U at 1152, V
        // at 1440 and 1728 bytes in all; only the w x h area is written, so padding stays 0.
        int cs = (stride + 1) / 2, u = stride * slice, v = u + cs * ((slice + 1) / 2);
        byte[] d = new byte[v + cs * ((slice + 1) / 2)];
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
            int[] c = x < w / 2 ? l : r;
            d[y * stride + x] = (byte) c[0];
            d[u + y / 2 * cs + x / 2] = (byte) c[1];
            d[v + y / 2 * cs + x / 2] = (byte) c[2];
        }
        return d;
    }

    /** A video/avc decoder whose output for sample k is frames[k] (each sample is 64 bytes of k); EOS is empty. */
    static void decoder(byte[]... frames) {
        // The absolute get reads the sample's index byte without moving the buffer, then the whole
        // input is consumed; an empty end-of-stream buffer writes nothing.
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(64, 4096,
                (in, out) -> { if (in.hasRemaining()) out.put(frames[in.get(in.position())]); in.position(in.limit()); }));
    }

    static byte[] samples(int count) {
        byte[] d = new byte[64 * count];
        for (int k = 0; k < count; k++) Arrays.fill(d, 64 * k, 64 * k + 64, (byte) k);
        return d;
    }

    @Test
    public void completedListShowsTheDecodedFrameWhenTheRetrieverHasNone() throws Exception {
        Uri video = LibraryTest.insert(true, "Movies/VideoDownloader/", "clip.mp4", 1_700_000_000L);
        // The track is keyed by the URI string, so an extractor opened on that URI gets it.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(video.toString()),
                MediaFormat.createVideoFormat("video/avc", 32, 16), samples(3));
        // Samples at 0 s and 0.5 s come before the 1 s the list asks for: only the third is shown.
        byte[] green = i420(32, 16, 32, 16, GREEN, GREEN);
        decoder(green, green, i420(32, 16, 32, 16, RED, RED));

        DownloadsActivity d = Robolectric.buildActivity(DownloadsActivity.class).setup().get();
        ImageView[] thumb = new ImageView[1];
        assertTrue(Loopback.await(() -> {
            View row = d.getWindow().getDecorView().findViewWithTag(video.toString());
            if (row == null) return false;
            // The row is found by its tag, the video URI string, and the thumbnail is taken as the
            // second child of the row's first child.
            thumb[0] = (ImageView) ((ViewGroup) ((ViewGroup) row).getChildAt(0)).getChildAt(1);
            return thumb[0].getVisibility() == View.VISIBLE;
        }, 10_000));
        Bitmap b = ((BitmapDrawable) thumb[0].getDrawable()).getBitmap();
        assertEquals(216, b.getWidth());
        assertEquals(216, b.getHeight());
        assertEquals(0xFFFF0000, b.getPixel(108, 108));
    }

    @Test
    public void grabFrameFindsTheVideoTrackAndReadsPaddedPlanes() {
        Uri song = Uri.parse("content://media/external/audio/media/5");
        MediaFormat aac = MediaFormat.createAudioFormat("audio/mp4a-latm", 44_100, 2);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(song.toString()), aac, samples(2));
        // A source with only an audio track yields null.
        assertNull(SoftwareVideoPlayer.grabFrame(app, song, 0));

        // Audio first, then the video; the decoder pads rows to 48 and planes to 24 rows.
        Uri clip = Uri.parse("content://media/external/video/media/6");
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(clip.toString()), aac, samples(2));
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(clip.toString()),
                MediaFormat.createVideoFormat("video/avc", 32, 16), samples(1));
        byte[] frame = i420(32, 16, 48, 24, RED, BLUE);
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(64, 4096, new ShadowMediaCodec.CodecConfig.Codec() {
            @Override public void process(ByteBuffer in, ByteBuffer out) { out.put(frame); in.position(in.limit()); }
            @Override public void onConfigured(MediaFormat f, Surface s, MediaCrypto c, int flags) {
                // The decoder pads its output and reports it on the format it is given; the test
                // expects grabFrame to read planes with stride 48 and slice height 24, not the 32
                // x 16 picture size.
                f.setInteger(MediaFormat.KEY_STRIDE, 48);
                f.setInteger(MediaFormat.KEY_SLICE_HEIGHT, 24);
            }
        }));
        Bitmap b = SoftwareVideoPlayer.grabFrame(app, clip, 0);
        assertEquals(32, b.getWidth());
        assertEquals(16, b.getHeight());
        // x 3 falls in the red left half and x 28 in the blue right half; the bitmap keeps the 32
        // x 16 picture size, not the padded 48 x 24.
        assertEquals(0xFFFF0000, b.getPixel(3, 12));
        assertEquals(0xFF0000FF, b.getPixel(28, 12));
    }
}
