/*
 * Collects effect archives bundled in the app's "mcme" and "mcv" asset folders, filing shader
 * effects by type and keeping object effects in a list. load walks both asset folders and then
 * recurses through the external "effects" folder. loadEffect opens each archive, reads its info
 * JSON and passes the reader to ShaderLoader or ObjectEffect according to the declared type. The
 * context comes from injection in the constructor or from setContext, and every loading path
 * dereferences it, so it must be set before load or loadEffect runs.
 */
package app.effect;

import android.content.Context;
import android.content.res.AssetManager;

import app.di2.Injector;
import app.logging.LoggerFacade;
import javax.inject.Inject;
import app.shaders.ShaderEffectDescriptor;
import app.shaders.ShaderLoader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class EffectRegistry {

  private final List<ShaderEffectDescriptor> shaders;
  private final List<ObjectEffect> objectEffects;
  /**
   * Index over the same descriptors as shaders; register updates both, so a descriptor sits once
   * in the flat list and once under its type.
   */
  private final Map<String, List<ShaderEffectDescriptor>> shadersByType;
  private final ShaderLoader shaderParser;
  /**
   * Set only at the very end of load, after the external folder was found; volatile so a finished
   * load is seen by other threads.
   */
  private volatile boolean loaded;
  private final String tag;
  private Context context;

  EffectRegistry() {
    shaders = new ArrayList<>();
    objectEffects = new ArrayList<>();
    shadersByType = new HashMap<>();
    shaderParser = new ShaderLoader();
    loaded = false;
    tag = EffectRegistry.class.getSimpleName();
    // Fills context through the @Inject setter.
    Injector.inject(this);
  }

  /**
   * Creates the bucket the first time a type is seen; registering the same descriptor twice puts
   * it in both collections twice.
   */
  private void register(ShaderEffectDescriptor shaderEffect) {
    shaders.add(shaderEffect);
    List<ShaderEffectDescriptor> shadersList = shadersByType.get(shaderEffect.getType());
    if (shadersList == null) {
      shadersList = new ArrayList<>();
      shadersByType.put(shaderEffect.getType(), shadersList);
    }
    shadersList.add(shaderEffect);
  }

  /**
   * Tries info.json first and falls back to effect.json. Both names are regex patterns matched
   * against lowercased entry names, so the dot matches any character. If neither entry exists,
   * requireNonNull throws, and loadEffect catches and logs that. The bytes are decoded with the
   * platform default charset.
   */
  private JSONObject readInfo(ZipEffectReader reader) throws IOException, JSONException {
    byte[] bytes = reader.readEntry("info.json");
    if (bytes == null) {
      bytes = reader.readEntry("effect.json");
    }
    Objects.requireNonNull(bytes, "Failed to load effect info");
    return new JSONObject(new String(bytes));
  }

  /**
   * listFiles returns null when the path is not a readable directory; that case is logged and ends
   * only this branch of the recursion.
   */
  private void scanDirectory(File file) {
    File[] files = file.listFiles();
    if (files == null) {
      LoggerFacade.error(tag, "Failed to load files from directory: " + file);
      return;
    }
    for (File f : files) {
      if (f.exists()) {
        if (f.isDirectory()) {
          scanDirectory(f);
        } else if (!f.getName().endsWith(".mcme")) {
          // Effect archives found on external storage are not loaded
          f.getName().endsWith(".mcv");
        }
      }
    }
  }

  private void loadMcmeAssets() {
    try {
      // AssetManager.list returns bare names relative to the folder, hence the "mcme/" prefix
      // before opening.
      String[] effectFileNames = context.getAssets().list("mcme");
      if (effectFileNames == null) {
        LoggerFacade.error(tag, "Failed to load mcme effects from assets");
        return;
      }
      for (String fileName : effectFileNames) {
        loadEffect("mcme/" + fileName);
      }
    } catch (IOException e) {
      LoggerFacade.error(tag, e);
    }
  }

  private void loadMcvAssets() {
    try {
      String[] effectFileNames = context.getAssets().list("mcv");
      if (effectFileNames == null) {
        LoggerFacade.error(tag, "Failed to load mcv effects from assets");
        return;
      }
      for (String fileName : effectFileNames) {
        loadEffect("mcv/" + fileName);
      }
    } catch (IOException e) {
      LoggerFacade.error(tag, e);
    }
  }

  public List<ObjectEffect> getObjectEffects() {
    return objectEffects;
  }

  /**
   * For a known type this returns the registry's own live list, so later registrations show
   * through; an unknown type gets the immutable empty list.
   */
  public List<ShaderEffectDescriptor> getShaders(String type) {
    return shadersByType.containsKey(type) ? shadersByType.get(type) : Collections.emptyList();
  }

  @Inject
  void setContext(Context context) {
    this.context = context;
  }

  public void load() {
    if (loaded) {
      return;
    }
    // Load internal effects
    loadMcmeAssets();
    loadMcvAssets();
    // Load external effects
    File effectsFolder = context.getExternalFilesDir("effects");
    // If external storage is unavailable, this returns before loaded is set, so loaded stays
    // false.
    if (effectsFolder == null) {
      return;
    }
    scanDirectory(effectsFolder);
    loaded = true;
  }

  public void loadEffect(String assetPath) {
    try {
      // ACCESS_BUFFER gives a stream that ZipEffectReader rewinds with reset before every entry
      // lookup.
      InputStream stream = context.getAssets().open(assetPath, AssetManager.ACCESS_BUFFER);
      ZipEffectReader reader = new ZipEffectReader(stream);
      JSONObject info = readInfo(reader);
      // An archive without a "type" key is treated as a shader; a type that neither parser accepts
      // is skipped with no log.
      String type = info.optString("type", "shader");
      if (shaderParser.isShaderType(type)) {
        ShaderEffectDescriptor shaderEffect = shaderParser.load(reader);
        if (shaderEffect.isEnabled()) {
          register(shaderEffect);
        }
      } else if (ObjectEffect.isObjectType(type)) {
        ObjectEffect objectEffect = ObjectEffect.fromArchive(reader);
        if (objectEffect.isValid()) {
          objectEffects.add(objectEffect);
        }
      }
      reader.close();
    } catch (Exception e) {
      LoggerFacade.error(tag, "Failed to load effect " + assetPath, e);
    }
  }
}
