/*
 * Loads the whole file through Mp4Movie and keeps a next-sample index per track; every read, time
 * query or advance picks the selected track whose next sample is earliest.
 */
package host.media;

import android.content.Context;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the native MP4 demuxer behind {@link MediaExtractor} (Robolectric's own shadow
 * reads no file): it reads the MP4 file the content resolver gives for the URI, and hands out the
 * samples of the selected tracks in time order, as the platform does, with their times; seeking moves each selected track to the last sync sample at or before the time.
 */
@Implements(MediaExtractor.class)
public class ShadowMp4Extractor {
    private Mp4Movie movie;
    private int[] next = new int[0];
    private boolean[] selected = new boolean[0];

    @Implementation
    protected void setDataSource(Context context, Uri uri, Map<String, String> headers) throws IOException {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            if (in == null) throw new IOException("Failed to open " + uri);
            movie = Mp4Movie.read(in);
        }
        next = new int[movie.tracks.size()];
        selected = new boolean[movie.tracks.size()];
    }

    @Implementation
    protected int getTrackCount() {
        return next.length;
    }

    @Implementation
    protected MediaFormat getTrackFormat(int index) {
        return new MediaFormat(movie.tracks.get(index).format);
    }

    @Implementation
    protected void selectTrack(int index) {
        selected[index] = true;
    }

    @Implementation
    protected int getSampleTrackIndex() {
        int found = -1;
        for (int i = 0; i < next.length; i++) {
            if (selected[i] && next[i] < samples(i).size()
                    && (found == -1 || sample(i).timeUs < sample(found).timeUs)) {
                found = i;
            }
        }
        return found;
    }

    @Implementation
    protected long getSampleTime() {
        int track = getSampleTrackIndex();
        return track == -1 ? -1 : sample(track).timeUs;
    }

    @Implementation
    protected int readSampleData(ByteBuffer buffer, int offset) {
        int track = getSampleTrackIndex();
        if (track == -1) return -1;
        Mp4Movie.Sample sample = sample(track);
        buffer.clear();
        buffer.position(offset);
        buffer.put(movie.data, sample.offset, sample.size);
        buffer.limit(offset + sample.size).position(offset);
        return sample.size;
    }

    @Implementation
    protected boolean advance() {
        int track = getSampleTrackIndex();
        if (track == -1) return false;
        next[track]++;
        return getSampleTrackIndex() != -1;
    }

    @Implementation
    protected void seekTo(long timeUs, int mode) {
        for (int i = 0; i < next.length; i++) {
            int at = 0;
            for (int s = 0; s < samples(i).size() && samples(i).get(s).timeUs <= timeUs; s++) {
                if (samples(i).get(s).sync) at = s;
            }
            next[i] = at;
        }
    }

    @Implementation
    protected void release() {
        movie = null;
    }

    private java.util.List<Mp4Movie.Sample> samples(int track) {
        return movie.tracks.get(track).samples;
    }

    private Mp4Movie.Sample sample(int track) {
        return samples(track).get(next[track]);
    }
}
