package app.signaling;

import static org.junit.Assert.assertEquals;

import com.annimon.stream.OptionalBoolean;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.contacts.DeviceIdentity;
import app.functional.Optional;
import app.webapi.ChannelService;
import app.webapi.WebApiHost;
import app.webrtc.AudioControl;
import app.webrtc.ChannelParser;

/**
 * The signaling transport of a peer session over the socket server stand-in: two ends of a device
 * channel the web API creates join it and pass messages.
 */
@RunWith(RobolectricTestRunner.class)
public class SignalingClientTest {
    @Rule public WebApiHost webApiHost = new WebApiHost();

    private static final class Events implements SignalingListener {
        final BlockingQueue<String> events = new LinkedBlockingQueue<>();
        @Override public void onConnected() { events.add("connected"); }
        @Override public void onMessage(String text) { events.add("message " + text); }
        @Override public void onConnectionLost() { events.add("lost"); }
        @Override public void onDisconnected(String reason) { events.add("disconnected"); }
        String next() throws InterruptedException { return events.poll(10, TimeUnit.SECONDS); }
    }

    private static AudioControl channel(String token, String deviceId, String channelId) throws Exception {
        JSONObject reply = new ChannelService().createChannel(Optional.of(token), Optional.of(deviceId),
                Optional.ofNullable(channelId), OptionalBoolean.of(false)).blockingGet();
        return ChannelParser.parse(reply.getJSONObject("result").getJSONObject("data"));
    }

    @Test
    public void twoEndsOfAChannelTalk() throws Exception {
        String token = WebApiHost.signUp("a@example.com", "secret123");
        String deviceId = DeviceIdentity.getDeviceInfo(RuntimeEnvironment.getApplication()).getId();
        AudioControl first = channel(token, deviceId, null);
        // The end that asks for a device's video offers (mode 1); the end that sends into the
        // channel it names answers (mode 2).
        assertEquals(1, first.getMode());
        AudioControl second = channel(token, deviceId, first.getChannel());
        assertEquals(2, second.getMode());
        SignalingClient a = new SignalingClient(first);
        SignalingClient b = new SignalingClient(second);
        Events ea = new Events();
        Events eb = new Events();
        a.connect(ea);
        b.connect(eb);
        assertEquals("connected", ea.next());
        assertEquals("connected", eb.next());
        a.send("{\"type\":\"Ready\"}");
        assertEquals("message {\"type\":\"Ready\"}", eb.next());
        a.disconnect();
        assertEquals("disconnected", ea.next());
    }
}
