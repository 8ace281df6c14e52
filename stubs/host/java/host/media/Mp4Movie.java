/*
 * Parses a whole MP4 held in memory into tracks: readBoxes walks the box tree through moov, trak,
 * mdia, minf and stbl, handing each leaf box in a trak to readTrackBox, which fills the track's
 * headers, format and raw sample tables. The constructor then drops tracks lacking a format or
 * chunk offsets and runs buildSamples, which expands the tables into per-sample offset, size,
 * microsecond time and sync flag and sets duration, max input size and rotation on the format.
 */
package host.media;

import android.media.MediaFormat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * An MP4 (ISO base media) file as Android's media framework reads it, for the extractor and
 * metadata shadows beside it: each track's format (MIME type from the sample entry, size or audio
 * parameters, duration, rotation from the track header) and its samples (offset, size, time, sync)
 * from the sample tables. The whole file is held in memory.
 */
final class Mp4Movie {
    static final class Sample {
        final int offset;
        final int size;
        final long timeUs;
        final boolean sync;

        Sample(int offset, int size, long timeUs, boolean sync) {
            this.offset = offset;
            this.size = size;
            this.timeUs = timeUs;
            this.sync = sync;
        }
    }

    static final class Track {
        MediaFormat format;
        int rotation;
        final List<Sample> samples = new ArrayList<>();
        private String handler;
        private long timescale, duration;
        private int[] chunkOffsets, sampleSizes, syncSamples, stts, stsc;
    }

    final byte[] data;
    final List<Track> tracks = new ArrayList<>();

    private Mp4Movie(byte[] data) {
        this.data = data;
        readBoxes(0, data.length, null);
        // Only sound and video tracks are media tracks.
        tracks.removeIf(track -> track.format == null || track.chunkOffsets == null);
        for (Track track : tracks) {
            buildSamples(track);
        }
    }

    static Mp4Movie read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return new Mp4Movie(out.toByteArray());
    }

    /** The first track whose MIME type starts with the prefix, or null. */
    Track find(String mimePrefix) {
        for (Track track : tracks) {
            if (track.format.getString(MediaFormat.KEY_MIME).startsWith(mimePrefix)) return track;
        }
        return null;
    }

    private void readBoxes(int start, int end, Track track) {
        ByteBuffer in = ByteBuffer.wrap(data);
        // Only boxes under moov are read, so fragment boxes (moof) add no samples, whereas
        // Android's MP4 extractor plays fragmented files.
        for (int at = start; at + 8 <= end; ) {
            long size = in.getInt(at) & 0xffffffffL;
            String type = new String(data, at + 4, 4, java.nio.charset.StandardCharsets.US_ASCII);
            int body = at + 8;
            if (size == 1) {
                size = in.getLong(body);
                body += 8;
            } else if (size == 0) {
                size = end - at;
            }
            int next = (int) (at + size);
            switch (type) {
                case "moov": case "mdia": case "minf": case "stbl":
                    readBoxes(body, next, track);
                    break;
                case "trak":
                    Track found = new Track();
                    readBoxes(body, next, found);
                    tracks.add(found);
                    break;
                default:
                    if (track != null) readTrackBox(type, in.position(body).slice(), track);
            }
            at = next;
        }
    }

    private static void readTrackBox(String type, ByteBuffer box, Track track) {
        int version = box.get(0);
        box.position(4);
        switch (type) {
            case "tkhd":
                box.position(version == 1 ? 52 : 40);
                int a = box.getInt(), b = box.getInt();
                box.getInt();
                int c = box.getInt();
                track.rotation = a == 0 && b == 0x10000 && c == -0x10000 ? 90
                        : a == -0x10000 ? 180 : a == 0 && b == -0x10000 && c == 0x10000 ? 270 : 0;
                break;
            case "mdhd":
                box.position(version == 1 ? 20 : 12);
                track.timescale = box.getInt() & 0xffffffffL;
                track.duration = version == 1 ? box.getLong() : box.getInt() & 0xffffffffL;
                break;
            case "hdlr":
                box.position(8);
                track.handler = fourcc(box);
                break;
            case "stsd":
                box.position(12);
                String entry = fourcc(box);
                box.position(box.position() + 8);
                if ("vide".equals(track.handler)) {
                    box.position(box.position() + 16);
                    track.format = MediaFormat.createVideoFormat(mime(entry, "video/"), box.getShort() & 0xffff, box.getShort() & 0xffff);
                } else if ("soun".equals(track.handler)) {
                    box.position(box.position() + 8);
                    int channels = box.getShort();
                    box.position(box.position() + 6);
                    track.format = MediaFormat.createAudioFormat(mime(entry, "audio/"), box.getInt() >>> 16, channels);
                }
                break;
            case "stts": track.stts = table(box, 2); break;
            case "stsc": track.stsc = table(box, 3); break;
            case "stss": track.syncSamples = table(box, 1); break;
            // Offsets come only from stco, so a track with 64-bit offsets (co64) is dropped here,
            // unlike Android's extractor, which reads both.
            case "stco": track.chunkOffsets = table(box, 1); break;
            case "stsz":
                int fixed = box.getInt(), count = box.getInt();
                track.sampleSizes = new int[count];
                for (int i = 0; i < count; i++) track.sampleSizes[i] = fixed != 0 ? fixed : box.getInt();
                break;
            default:
        }
    }

    private static String mime(String entry, String kind) {
        switch (entry) {
            case "avc1": case "avc3": return MediaFormat.MIMETYPE_VIDEO_AVC;
            case "hvc1": case "hev1": return MediaFormat.MIMETYPE_VIDEO_HEVC;
            case "mp4a": return MediaFormat.MIMETYPE_AUDIO_AAC;
            case "sowt": case "twos": case "lpcm": return MediaFormat.MIMETYPE_AUDIO_RAW;
            default: return kind + entry;
        }
    }

    /** A full box's entry table: its count, then that many rows of the given width. */
    private static int[] table(ByteBuffer box, int width) {
        int[] rows = new int[box.getInt() * width];
        for (int i = 0; i < rows.length; i++) rows[i] = box.getInt();
        return rows;
    }

    private static String fourcc(ByteBuffer box) {
        byte[] name = new byte[4];
        box.get(name);
        return new String(name, java.nio.charset.StandardCharsets.US_ASCII);
    }

    private static void buildSamples(Track track) {
        int maxSize = 0, sample = 0, sttsRow = 0, sttsLeft = 0;
        long time = 0;
        for (int chunk = 0, run = 0; chunk < track.chunkOffsets.length; chunk++) {
            // The sample-to-chunk runs give each chunk its sample count.
            while (run + 3 < track.stsc.length && track.stsc[run + 3] - 1 <= chunk) run += 3;
            int offset = track.chunkOffsets[chunk];
            for (int i = 0; i < track.stsc[run + 1] && sample < track.sampleSizes.length; i++, sample++) {
                // The time-to-sample runs give each sample its duration.
                while (sttsLeft == 0 && sttsRow < track.stts.length) {
                    sttsLeft = track.stts[sttsRow];
                    sttsRow += 2;
                }
                int size = track.sampleSizes[sample];
                boolean isSync = track.syncSamples == null || contains(track.syncSamples, sample + 1);
                track.samples.add(new Sample(offset, size, time * 1000000L / track.timescale, isSync));
                time += track.stts[sttsRow - 1];
                sttsLeft--;
                offset += size;
                maxSize = Math.max(maxSize, size);
            }
        }
        track.format.setLong(MediaFormat.KEY_DURATION, track.duration * 1000000L / track.timescale);
        track.format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, maxSize);
        if (track.rotation != 0) track.format.setInteger(MediaFormat.KEY_ROTATION, track.rotation);
    }

    private static boolean contains(int[] values, int value) {
        for (int v : values) if (v == value) return true;
        return false;
    }
}
