/*
 * Tests the live-stream flows that start from the output panel, through LiveStreamHost's preview,
 * nginx server and output manager. Saved RTMP hosts are added on the target screen, stored in
 * SharedPreferences, listed in the dialog and deleted from it. One saved host's stream is read
 * back from nginx's FLV recording, checking the tags and their timestamps. The NDI row is checked
 * through ShadowNdi's senders. Dialog rows are built by binding the list's adapter directly.
 */
package app.output;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bravaren.manycam.R;
import com.bravaren.manycam.jni.ShadowNdi;
import com.bravaren.manycam.ui.activity.start.SelectBroadcastTargetDialog;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import app.preview.LivePreview;

/**
 * The live-stream jobs from the launcher activity: the output panel's live-stream choice opens the
 * broadcast target dialog, whose saved hosts are added through the RTMP target screen and deleted
 * together, whose hosts stream to a local nginx-rtmp (NginxRtmpServer), and whose NDI row sends to
 * the NDI stand-in (ShadowNdi).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveStreamTest {
    @Rule public LiveStreamHost host = new LiveStreamHost();

    private SelectBroadcastTargetDialog openTargets() {
        // Each press with the live stream at the centre and not running opens a new target dialog,
        // taken as the latest dialog.
        host.pressLiveStream();
        SelectBroadcastTargetDialog dialog = (SelectBroadcastTargetDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /** The dialog's rows, each bound as its list binds it. */
    private static List<View> rows(SelectBroadcastTargetDialog dialog) {
        RecyclerView list = dialog.findViewById(R.id.recycler_view);
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            rows.add(holder.itemView);
        }
        return rows;
    }

    private static View row(SelectBroadcastTargetDialog dialog, String label) {
        for (View row : rows(dialog)) {
            // Rows are matched by their text_view label. The first match wins and a missing label
            // fails the test.
            if (label.equals(((TextView) row.findViewById(R.id.text_view)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError("no row " + label);
    }

    private void type(int field, String text) {
        ((EditText) host.preview.activity.findViewById(field).findViewById(R.id.item_text)).setText(text);
    }

    private void addTarget(String name, String url, String key) {
        // The add row opens the RTMP target screen, and the three fields are filled before its
        // start button saves the host.
        row(openTargets(), host.preview.activity.getString(R.string.add_custom_server)).performClick();
        idle();
        type(R.id.server_name, name);
        type(R.id.server_url, url);
        type(R.id.server_key, key);
        host.preview.activity.findViewById(R.id.start_stream_button).performClick();
        idle();
    }

    /** The saved hosts, as the app keeps them in its preferences, one JSON object a host. */
    private static List<JSONObject> savedHosts() throws Exception {
        // Each value in the preferences file is one host, stored as a JSON string.
        List<JSONObject> hosts = new ArrayList<>();
        for (Object saved : RuntimeEnvironment.getApplication().getSharedPreferences("custom_rtmp_targets_storage", 0)
                .getAll().values()) {
            hosts.add(new JSONObject((String) saved));
        }
        return hosts;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void targetsAddedThroughTheTargetScreenAreSavedListedAndDeletedTogether() throws Exception {
        addTarget("First", "first.example/live", "key-1");
        assertEquals("the target screen turns to starting the saved host",
                "First", ((TextView) host.preview.activity.findViewById(R.id.user_name)).getText().toString());
        // Closes the target screen that saving turned to, so the next add starts again from the
        // dialog.
        host.preview.activity.findViewById(R.id.button_close).performClick();
        idle();
        addTarget("Second", "second.example/live", "key-2");
        host.preview.activity.findViewById(R.id.button_close).performClick();
        idle();

        SelectBroadcastTargetDialog dialog = openTargets();
        assertEquals("saved in the preferences", 2, savedHosts().size());
        JSONObject first = null;
        for (JSONObject host : savedHosts()) {
            if (host.getString("name").equals("First")) {
                first = host;
            }
        }
        assertNotNull(first);
        assertEquals("first.example/live", first.getString("url"));
        assertEquals("key-1", first.getString("key"));
        // three platforms, the two hosts oldest first, the add row
        assertEquals(6, rows(dialog).size());
        // Index 3 is the first row after the three platforms. Being the oldest host, First comes
        // before Second.
        assertEquals("First", ((TextView) rows(dialog).get(3).findViewById(R.id.text_view)).getText().toString());

        // The long click enters selection mode with First selected. Second is then added through
        // its selector, so one delete removes both.
        row(dialog, "First").performLongClick();
        row(dialog, "Second").findViewById(R.id.item_selector).performClick();
        dialog.findViewById(R.id.delete_button).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(savedHosts().isEmpty());
        // Six rows minus the two deleted hosts leaves the platforms and the add row.
        assertEquals(4, rows(dialog).size());
    }

    @Test
    public void ndiOutputHandsFramesToTheStandInUnderTheDeviceName() throws Exception {
        row(openTargets(), host.preview.activity.getString(R.string.ndi)).performClick();
        // The output counts as running only once it reports so, after its sender is made.
        LivePreview.waitFor("an NDI sender is connected and the output runs",
                () -> ShadowNdi.getSenders().size() == 1 && !host.outputs.getRunningOutputs().isEmpty());
        ShadowNdi sender = ShadowNdi.getSenders().get(0);
        NdiOutput output = (NdiOutput) host.outputs.getRunningOutputs().iterator().next();
        // The sender's name ends with ": " followed by the name of the device the output reports.
        assertTrue(sender.getName().endsWith(": " + output.getMTheDevice().getName()));
        LivePreview.waitFor("video frames and audio reach the sender",
                () -> sender.getVideoFrameCount() > 2 && sender.getAudioFrameCount() > 2);

        host.pressLiveStream();
        LivePreview.waitFor("the central button stops the NDI output", () -> !host.outputs.isSourceActive(OutputType.LiveStream));
        // Stopping the output must release its only sender.
        assertTrue(ShadowNdi.getSenders().isEmpty());
    }

    @Test
    public void aSavedHostStreamsH264AndAacToTheServerUntilTheCentralButtonStops() throws Exception {
        // Added on the target screen, which turns to starting the saved host.
        addTarget("Local", "127.0.0.1:" + host.nginx.port + "/live", "stream-1");
        // Saving turned the target screen to starting this host. Pressing its button again starts
        // the stream.
        host.preview.activity.findViewById(R.id.start_stream_button).performClick();
        LivePreview.waitFor("the stream runs: both headers are sent", () -> stream() != null
                && stream().getState() == BaseOutput.OutputState.Running);
        File recording = host.nginx.recording("stream-1");
        // In FLV, 9 is a video tag and 8 is an audio tag. More than 3 of each must reach the
        // recording.
        LivePreview.waitFor("video and audio reach the server", () -> tags(recording, 9).size() > 3
                && tags(recording, 8).size() > 3);

        host.pressLiveStream();
        LivePreview.waitFor("the central button stops the stream", () -> !host.outputs.isSourceActive(OutputType.LiveStream));
        // The tags are read only after the server has closed the recording, so the file is
        // complete.
        LivePreview.waitFor("the server closes the recording", () -> host.nginx.recordingsDone("stream-1") == 1);
        List<long[]> video = tags(recording, 9);
        List<long[]> audio = tags(recording, 8);
        assertEquals("an AVC sequence header first", 0x17, video.get(0)[0]);
        assertEquals(0, video.get(0)[1]);
        assertEquals("AAC", 0xAF, audio.get(0)[0]);
        for (List<long[]> track : List.of(video, audio)) {
            for (int i = 1; i < track.size(); i++) {
                assertTrue(track.get(i)[1] >= track.get(i - 1)[1]);
            }
            // Index 0 is skipped because the first tag is checked above to be at time 0. The last
            // tag's time must be later than the second's.
            assertTrue("the timestamp grows", track.get(track.size() - 1)[1] > track.get(1)[1]);
        }
    }

    /**
     * Returns the first running RtmpOutput, or null before the stream has started.
     */
    private RtmpOutput stream() {
        for (Output output : host.outputs.getRunningOutputs()) {
            if (output instanceof RtmpOutput) {
                return (RtmpOutput) output;
            }
        }
        return null;
    }

    /** The FLV recording's tags of that type (8 audio, 9 video): the body's first byte and the time. */
    private static List<long[]> tags(File flvFile, int type) throws Exception {
        List<long[]> tags = new ArrayList<>();
        if (!flvFile.exists()) {
            return tags;
        }
        try (DataInputStream flv = new DataInputStream(new FileInputStream(flvFile))) {
            // Skips the 9-byte FLV header and the 4-byte previous-tag-size field that follows it.
            flv.skipBytes(13);
            // Twelve bytes cover an 11-byte tag header plus the first body byte read below.
            while (flv.available() >= 12) {
                int tagType = flv.readUnsignedByte();
                // The body size is a 24-bit big-endian value.
                int size = flv.readUnsignedShort() << 8 | flv.readUnsignedByte();
                // The 24-bit time holds the low bits and the next byte adds bits 24 to 31. For
                // example, 00 01 F4 followed by 00 gives 500.
                long time = (flv.readUnsignedShort() << 8 | flv.readUnsignedByte()) | (long) flv.readUnsignedByte() << 24;
                // Skips the 3-byte stream id.
                flv.skipBytes(3);
                int codec = flv.readUnsignedByte();
                // Skips the rest of the body and the 4-byte previous-tag size; for a size of 5
                // that is 8 bytes. A short skip means the file ends inside this tag, so reading
                // stops and the tag is not counted.
                if (flv.skipBytes(size - 1 + 4) < size - 1 + 4) {
                    break;
                }
                if (tagType == type) {
                    tags.add(new long[]{codec, time});
                }
            }
        }
        return tags;
    }
}
