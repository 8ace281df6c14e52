package webrtc;

/**
 * Named only by the graph's member-injection entry (AppComponent.registerUploadHandler); it has no
 * members to inject and no caller.
 */
public class WebRtcController {
}
