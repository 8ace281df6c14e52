/*
 * Kinds of media source; only BackCamera and FrontCamera count as facing cameras.
 */
package app.source;

public enum CameraType {

    None,

    BackCamera,

    FrontCamera,

    Movie,

    Image,

    P2P,

    VideoCall,

    IpCamera,

    BlankImage;


    public boolean isFacingCamera() {
        return this == BackCamera || this == FrontCamera;
    }
}
