/*
 * Picks the CameraSource implementation from a numeric input type. One code gives the H.264
 * source, which decodes onto the given Surface. The other gives the JPEG source, which does not
 * use the Surface. Any other code throws IllegalArgumentException.
 */
package app.ipcam;

import android.view.Surface;

import sources.IpCameraSource;

import java.util.Locale;

public final class CameraSourceFactory {
    public static CameraSource create(
            final int inputType,
            final Surface surface,
            final CameraSource.CameraHost host,
            final IpCameraSource source)
    {
        if(inputType == 875967080) { //h264 stream
            return new H264IpCameraSource(surface, host, source);
        } else if(inputType == 1734701162) { //jpeg stream
            return new JpegIpCameraSource(host, source);
        } else {
            throw new IllegalArgumentException(String.format(Locale.US, "Unrecognized input type: %d", inputType));
        }
    }
}
