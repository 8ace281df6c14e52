/*
 * Keeps the list of IP cameras in memory and persists it to private SharedPreferences as a JSON
 * array of camera objects. Passwords are run through SecureStore and Base64, and optional PNG
 * thumbnails are stored in Base64. attach must come first: it supplies the Context that both
 * loading and saving use, and it reads the saved list. Every change to a camera or to the list
 * calls saveAsync, which snapshots the list and writes it on one background thread. Thumbnails are
 * scaled to the preview size on the calling thread and encoded on the shared ThreadPool before a
 * save.
 */
package ipcamera;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.bravaren.manycam.CommandType;

import app.di2.Injector;
import app.logging.LoggerFacade;
import app.media.SecureStore;
import threading.ThreadPool;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IpCameraStore {
    private static final String TAG = IpCameraStore.class.getSimpleName();
    private static final String IP_CAMERAS_STORAGE = "com.bravaren.manycam.IP_CAMERAS_STORAGE";
    private static final String KEY_IP_CAMERAS = "cameras";
    private static final String IP_CAMERA_KEY_NAME = "name";
    private static final String IP_CAMERA_KEY_URL = "url";
    private static final String IP_CAMERA_KEY_LOGIN = "login";
    private static final String IP_CAMERA_KEY_PASSWORD = "password";
    private static final String IP_CAMERA_KEY_THUMBNAIL = "thumbnail";
    /**
     * The live list returned by getCameras; it is changed on the caller's thread, while saves work
     * from copies.
     */
    private final List<IpCamera> cameras = new ArrayList<>();
    /**
     * A single thread keeps queued saves in submission order, so the last snapshot queued is the
     * last one written.
     */
    private final ExecutorService saveExecutor = Executors.newSingleThreadExecutor();
    /**
     * Target size for scaled thumbnails, replaced by setPreviewSize.
     */
    private int viewWidth = 346;
    private int viewHeight = 281;
    private Context context;

    public IpCameraStore() {
        Injector.injectIpCameraStore(this);
    }

    private void load() {
        SharedPreferences prefs = context.getSharedPreferences(
            IP_CAMERAS_STORAGE,
            Context.MODE_PRIVATE
                                                              );
        try {
            final String serializedCameras = prefs.getString(
                KEY_IP_CAMERAS,
                null
                                                            );
            if (serializedCameras == null) {
                return;
            }
            // Each element is read back with getString, which yields the JSON text of a stored
            // object for the IpCamera parser.
            final JSONArray serializedJsonList = new JSONArray(serializedCameras);

            for (int index = 0; index < serializedJsonList.length(); index++) {
                final String serializedValue = serializedJsonList.getString(index);
                try {
                    final IpCamera deserializedCamera = new IpCamera(serializedValue);
                    cameras.add(deserializedCamera);
                } catch (Exception e) {
                    LoggerFacade.warn(
                        TAG,
                        "Failed to deserialize IP camera descriptor, skip",
                        e
                                     );
                }
            }
        } catch (Exception e) {
            // If the stored value as a whole cannot be read, it is removed, so later loads start
            // from an empty list instead of failing again.
            LoggerFacade.warn(TAG, "Failed to deserialize camera descriptions", e);
            prefs.edit().remove(KEY_IP_CAMERAS).apply();
        }
    }

    private void save(final List<IpCamera> cameraList) {
        // Conversion runs under the cameras monitor, but the list written is the snapshot passed
        // in, not the live list.
        synchronized (cameras) {
            try {
                JSONArray serializedCameras = new JSONArray();
                for (IpCamera cameraItem : cameraList) {
                    final JSONObject json = cameraItem.toJson();
                    serializedCameras.put(json);
                }
                SharedPreferences prefs = context.getSharedPreferences(
                    IP_CAMERAS_STORAGE,
                    Context.MODE_PRIVATE
                                                                      );
                // apply updates the in-memory preferences at once and writes to disk in the
                // background, so this returns before the file is written.
                prefs.edit().putString(
                    KEY_IP_CAMERAS,
                    serializedCameras.toString()
                                      ).apply();
            } catch (JSONException e) {
                LoggerFacade.warn(TAG, "Failed to serialize camera descriptions to json", e);
            }
        }
    }

    public void addCamera(String name, String url, String login, String password) {
        final IpCamera camera = new IpCamera(
            name,
            url,
            login,
            password
        );
        // A camera whose URL matches an existing one becomes a second entry equal to the first,
        // because equality uses the URL only.
        this.cameras.add(camera);
        saveAsync();
    }

    public void updateCamera(
        final IpCamera camera,
        final String name,
        final String url,
        final String login,
        final String password
                            ) {
        // Values are stored as given, without the trimming and null handling that the creating
        // constructor applies.
        camera.name = name;
        camera.url = url;
        camera.login = login;
        camera.password = password;
        saveAsync();
    }

    /**
     * Returns the live list, not a copy; direct changes persist only after a later saveAsync.
     */
    public List<IpCamera> getCameras() {
        return cameras;
    }

    void attach(Context appContext) {
        this.context = appContext;
        load();
    }

    public void removeCamera(final IpCamera ipCamera) {
        if (ipCamera != null) {
            // remove uses equals, so it drops the first camera with the same URL.
            cameras.remove(ipCamera);
            saveAsync();
        }
    }

    /**
     * Each call queues a write of a copy of the list taken at call time; writes run in call order.
     */
    public void saveAsync() {
        List<IpCamera> cameraList = new ArrayList<>(this.cameras);
        saveExecutor.execute(() -> save(cameraList));
    }

    public void setPreviewSize(final int width, final int height) {
        viewWidth = width;
        viewHeight = height;
    }

    public class IpCamera {
        private String name;
        private String url;
        private String login;
        private String password;
        private byte[] thumbnail;

        /**
         * Name and URL must be non-null, since they are trimmed; a null login or password becomes
         * an empty string.
         */
        private IpCamera(String cameraName, String cameraUrl, String cameraLogin,
                         String cameraPwd) {
            name = cameraName.trim();
            url = cameraUrl.trim();
            login = cameraLogin != null ? cameraLogin.trim() : "";
            password = cameraPwd != null ? cameraPwd.trim() : "";
        }

        /**
         * Name, URL, login and password are required keys; a missing one throws JSONException,
         * which load catches to skip this camera. The thumbnail is optional, and any error reading
         * it leaves it null.
         */
        private IpCamera(String serializedString) throws JSONException {
            JSONObject serializedValue = new JSONObject(serializedString);
            name = serializedValue.getString(IP_CAMERA_KEY_NAME);
            url = serializedValue.getString(IP_CAMERA_KEY_URL);
            login = serializedValue.getString(IP_CAMERA_KEY_LOGIN);

            final String encodedPassword = serializedValue.getString(IP_CAMERA_KEY_PASSWORD);
            // Reverses toJson: the Base64 text goes back to bytes, and SecureStore turns those
            // into the plain password.
            final byte[] decodedPassword = Base64.decode(encodedPassword, Base64.DEFAULT);
            password = SecureStore.decodeString(decodedPassword);

            try {
                if (serializedValue.has(IP_CAMERA_KEY_THUMBNAIL)) {
                    final String encodedThumbnail = serializedValue.getString(IP_CAMERA_KEY_THUMBNAIL);
                    thumbnail = Base64.decode(encodedThumbnail, Base64.DEFAULT);
                }
            } catch (Exception thumbnailError) {
                // ignore issues with thumbnail
            }
        }

        private void saveThumbnail(final Bitmap scaled) {
            try {
                final ByteArrayOutputStream out = new ByteArrayOutputStream();
                // PNG is lossless, so the quality argument of 100 has no effect.
                scaled.compress(
                    Bitmap.CompressFormat.PNG,
                    100,
                    out
                                );
                thumbnail = out.toByteArray();
                // The scaled copy made in updateThumbnail is recycled once encoded, since nothing
                // else holds it.
                scaled.recycle();
                saveAsync();
            } catch (Exception e) {
                LoggerFacade.warn(TAG, "Failed to save ip camera preview image");
            }
        }

        private JSONObject toJson() throws JSONException {
            final JSONObject result = new JSONObject();
            result.put(
                IP_CAMERA_KEY_NAME,
                name
                      );
            result.put(
                IP_CAMERA_KEY_URL,
                url
                      );
            result.put(
                IP_CAMERA_KEY_LOGIN,
                login
                      );
            byte[] encryptedPassword = SecureStore.encodeString(password);
            final String encodedPassword = Base64.encodeToString(
                encryptedPassword,
                Base64.DEFAULT
                                                                );
            result.put(
                IP_CAMERA_KEY_PASSWORD,
                encodedPassword
                      );
            if (thumbnail != null) {
                final String encodedThumbnail = Base64.encodeToString(
                    thumbnail,
                    Base64.DEFAULT
                );
                result.put(
                    IP_CAMERA_KEY_THUMBNAIL,
                    encodedThumbnail
                          );
            }
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            // Equality and hashCode use only the URL, so two cameras with the same URL but
            // different names count as the same.
            if (obj instanceof IpCamera) {
                IpCamera other = (IpCamera) obj;
                return (this.url
                    .equals(other.url));
            }
            return false;
        }

        public String getLogin() {
            return login;
        }

        public String getName() {
            return name;
        }

        @Override
        public int hashCode() {
            return url.hashCode();
        }

        public String getPassword() {
            return password;
        }

        public int getPreviewWidth() {
            return viewWidth;
        }

        /**
         * Decodes the stored bytes on every call; check hasThumbnail first, because a null
         * thumbnail throws here.
         */
        public Bitmap getThumbnail() {
            return BitmapFactory.decodeByteArray(
                thumbnail,
                0,
                thumbnail.length
                                                );
        }

        public String getUrl() {
            return url;
        }

        public boolean hasThumbnail() {
            return thumbnail != null && thumbnail.length > 0;
        }

        /**
         * Scaling runs on the calling thread, while PNG encoding and the save run later on the
         * thread pool under the helper command code.
         */
        public void updateThumbnail(final Bitmap image) {
            final Bitmap resized = Bitmap.createScaledBitmap(
                image,
                viewWidth,
                viewHeight,
                true
                                                           );
            ThreadPool.getInstance().submitRunnable(
                CommandType.Helper.code,
                () -> saveThumbnail(resized)
                                                  );
        }

    }
}
