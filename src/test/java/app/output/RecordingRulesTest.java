/*
 * Robolectric tests of MediaMuxerWriter wrapped around a MediaMuxer writing to a temporary file.
 * Each test adds one track's format and then feeds samples of the other track the way Mp4Recorder
 * would. The first test watches the writer's state stream and the file's length to see held
 * samples written once the second track arrives. The second test shows that the writer holds at
 * most five samples and fails on the sixth.
 */
package app.output;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import io.reactivex.observers.TestObserver;

import java.io.File;
import java.nio.ByteBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rule an MP4 recording rests on: the muxer holds samples back until both tracks are known.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordingRulesTest {

    private static MediaCodec.BufferInfo info(int size, long timeUs) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // Offset 0, the given size, the presentation time in microseconds, and no flags.
        info.set(0, size, timeUs, 0);
        return info;
    }

    @Test
    public void samplesWaitUntilBothTracksAreAddedThenTheMuxerStarts() throws Exception {
        File file = File.createTempFile("recording", ".mp4");
        MediaMuxerWriter muxer = new MediaMuxerWriter(new MediaMuxer(file.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4));
        // The TestObserver records every state the writer emits, from subscription on.
        TestObserver<MuxerState> states = muxer.getState().test();

        // as Mp4Recorder feeds it: a track's format comes before its samples, and each sample waits
        // for the other track
        muxer.addVideoTrack(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 320, 240));
        muxer.writeAudioSample(ByteBuffer.wrap(new byte[100]), info(100, 0));
        muxer.writeAudioSample(ByteBuffer.wrap(new byte[100]), info(100, 33_000));
        // Nothing reaches the file while the audio track's format is unknown.
        assertEquals(0, file.length());
        states.assertValues(MuxerState.Waiting);

        muxer.addAudioTrack(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 1));
        // Adding the second track moves the writer from Waiting to Ready.
        states.assertValues(MuxerState.Waiting, MuxerState.Ready);
        muxer.writeVideoSample(ByteBuffer.wrap(new byte[40]), info(40, 0));
        muxer.writeAudioSample(ByteBuffer.wrap(new byte[100]), info(100, 66_000));
        muxer.stop();
        // The length here counts sample bytes only: two held audio samples and one new one at 100
        // bytes each, plus one 40-byte video sample, give 340.
        assertEquals("the held samples, then the new ones", 3 * 100 + 40, file.length());
    }

    @Test
    public void aSixthSampleWithoutTheOtherTrackFails() throws Exception {
        File file = File.createTempFile("recording", ".mp4");
        MediaMuxerWriter muxer = new MediaMuxerWriter(new MediaMuxer(file.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4));
        muxer.addVideoTrack(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 320, 240));
        // Five held samples fill what the writer keeps while the audio format is missing.
        for (int i = 0; i < 5; i++) {
            muxer.writeAudioSample(ByteBuffer.wrap(new byte[100]), info(100, i * 33_000L));
        }
        try {
            muxer.writeAudioSample(ByteBuffer.wrap(new byte[100]), info(100, 5 * 33_000L));
            fail("a sixth sample is not held");
        } catch (RuntimeException e) {
            // The writer refuses the sixth sample with a RuntimeException whose message is "No
            // audio".
            assertEquals("No audio", e.getMessage());
        }
    }
}
