/*
 * Image overlay effect built from a zip archive. The constructor reads effect.json, then
 * properties.json with position, size and canvas aspect given as fractions, then the main PNG
 * bytes and a decoded thumbnail. layout turns those fractions into a rectangle on a given canvas.
 * getTexture decodes and uploads the main image on its first call and caches the texture;
 * releaseTexture drops that cached reference, so the next call builds it again from the kept
 * bytes.
 */
package app.effect;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Pair;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.media.OrientedRect;
import app.media.Size2;
import app.screen.Orientation;
import app.texture.RgbaTexture;

public class ObjectEffect {

  /**
   * Width-to-height ratio of the overlay area; layout multiplies it by the canvas's shorter side.
   */
  private final float canvasAspect;
  private final byte[] mainImageBytes;
  private final Bitmap thumbnail;
  private final Pair<Float, Float> size;
  private final Pair<Float, Float> position;
  private final String subcategory;

  private RgbaTexture texture;

  private ObjectEffect(ZipEffectReader reader) throws IOException, JSONException {
    // A missing effect.json makes readEntry return null, and building the String from it throws.
    JSONObject effectJson = new JSONObject(new String(reader.readEntry("effect.json")));
    String name = effectJson.getString("name");
    subcategory = effectJson.getString("subcategory");
    JSONObject propertiesJson = new JSONObject(
        new String(reader.readEntry("properties.json")));
    JSONArray positionJson = propertiesJson.getJSONArray("position");
    this.position = Pair
        .create((float) positionJson.getDouble(0), (float) positionJson.getDouble(1));
    JSONArray sizeJson = propertiesJson.getJSONArray("size");
    this.size = Pair.create((float) sizeJson.getDouble(0), (float) sizeJson.getDouble(1));
    this.canvasAspect = (float) propertiesJson.getDouble("canvas_aspect");
    // Regex pattern: the first entry, in archive order, whose lowercased name starts with
    // images/main/ and ends in png is taken.
    mainImageBytes = reader.readEntry("images/main/(.*).png");
    if (mainImageBytes == null) {
      throw new RuntimeException(String.format("Failed to find main image for '%s' object effect",
          name));
    }
    byte[] thumbnailBytes = reader.readEntry("images/thumbnail/large.jpg");
    // The thumbnail entry is required; a null result fails on .length.
    thumbnail = BitmapFactory.decodeByteArray(thumbnailBytes, 0, thumbnailBytes.length);
  }

  public static boolean isObjectType(String type) {
    return "object".equalsIgnoreCase(type);
  }

  public static ObjectEffect fromArchive(ZipEffectReader reader) throws IOException, JSONException {
    return new ObjectEffect(reader);
  }

  /**
   * Example: a 1920x1080 landscape canvas with canvasAspect 1.778 gives a 1920x1080 overlay. With
   * size (0.25, 0.5) that makes a 480x540 rect, and position (0.1, 0.2) puts its centre at
   * (192+240, 216+270) = (432, 486), so the result is (192, 216, 672, 756).
   */
  public OrientedRect layout(Size2 canvasSize, Orientation orientation) {
    float canvasMinSide = Math.min(canvasSize.getHeight(), canvasSize.getWidth());
    Size2 overlaySize = new Size2(canvasAspect * canvasMinSide,
        canvasMinSide);
    float width = overlaySize.getWidth() * size.first;
    float height = overlaySize.getHeight() * size.second;
    // left and top hold the rect's centre from here on; position gives the top-left corner as
    // fractions of the overlay.
    float left = overlaySize.getWidth() * position.first + width / 2f;
    float top = overlaySize.getHeight() * position.second + height / 2f;
    // Portrait turns the centre a quarter turn: x becomes canvas width minus the old y, and y
    // becomes the old x. Width and height are not swapped.
    if (orientation.isPortrait()) {
      float rotatedLeft = canvasSize.getWidth() - top;
      float rotatedTop = left;
      left = rotatedLeft;
      top = rotatedTop;
    }
    return new OrientedRect(orientation, left - width / 2f,
        top - height / 2f, left + width / 2f, top + height / 2f);
  }

  public String getSubcategory() {
    return subcategory;
  }

  public RgbaTexture getTexture() {
    if (texture == null) {
      Bitmap bitmap = BitmapFactory.decodeByteArray(mainImageBytes, 0, mainImageBytes.length);
      // copyPixelsToBuffer advances the position, so it is rewound afterwards for upload to read
      // from the first byte.
      ByteBuffer buffer = ByteBuffer.allocate(bitmap.getByteCount());
      ((Buffer) buffer).position(0);
      bitmap.copyPixelsToBuffer(buffer);
      ((Buffer) buffer).position(0);
      texture = new RgbaTexture("Object texture");
      texture.bind();
      texture.upload(bitmap.getWidth(), bitmap.getHeight(), buffer);
      // The pixels now live in the texture; mainImageBytes is kept so that a later call can
      // rebuild after releaseTexture.
      bitmap.recycle();
    }

    return texture;
  }

  public Bitmap getThumbnail() {
    return thumbnail;
  }

  public void releaseTexture() {
    texture = null;
  }

  public boolean isValid() {
    return true;
  }
}
