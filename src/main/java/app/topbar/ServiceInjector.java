/*
 * Static setters that fill MainViewModel's dependency fields one at a time, for injection code
 * that assigns members after construction. A setter's name does not tell which field it writes:
 * setCameraSource stores an AudioOutput in microphone and setPolicy stores a TextureBinding in
 * soundPlayer, so go by the body. Each call overwrites the field, and none checks for null.
 */
package app.topbar;

import app.audio.AudioOutput;
import app.call.VideoCallManager;
import app.contacts.SessionStore;
import app.contacts.ChatManager;
import app.contacts.ContactRepository;
import app.contacts.DeviceRepository;
import app.media.ErrorHandler;
import app.media.TextureBinding;
import app.output.OutputManager;
import app.output.PhotoCapture;
import app.preview.PreviewController;
import app.session.AppSettings;

public final class ServiceInjector {
  /**
   * Fields are assigned directly, so MainViewModel must keep them visible within package
   * app.topbar. Every setter targets a distinct field, so the order of calls between them does not
   * matter.
   */
  public static void setAccountService(MainViewModel instance,
                                       SessionStore accessTokenProvider) {
    instance.accessTokenProvider = accessTokenProvider;
  }

  public static void setFeatureToggles(MainViewModel instance,
      ContactRepository contactListStorage) {
    instance.contactListStorage = contactListStorage;
  }

  public static void setSettingsRepository(MainViewModel instance,
      DeviceRepository deviceListStorage) {
    instance.deviceListStorage = deviceListStorage;
  }

  public static void setDeviceStore(MainViewModel instance, ErrorHandler errorHandler) {
    instance.errorHandler = errorHandler;
  }

  public static void setSessionManager(MainViewModel instance,
      ChatManager messagesStorage) {
    instance.messagesStorage = messagesStorage;
  }

  public static void setCameraSource(MainViewModel instance, AudioOutput microphone) {
    instance.microphone = microphone;
  }

  public static void setNetworkClient(MainViewModel instance, OutputManager outputManager) {
    instance.outputManager = outputManager;
  }

  public static void setFrameBuffer(MainViewModel instance, PhotoCapture photoMaker) {
    instance.photoMaker = photoMaker;
  }

  public static void setClockSource(MainViewModel instance, AppSettings settings) {
    instance.settings = settings;
  }

  public static void setPolicy(MainViewModel instance, TextureBinding soundPlayer) {
    instance.soundPlayer = soundPlayer;
  }

  /**
   * The VideoCallManager goes into videoCallManager; as with the other setters, a null argument is
   * stored as is.
   */
  public static void setLocaleProvider(MainViewModel instance, VideoCallManager videoCallManager) {
    instance.videoCallManager = videoCallManager;
  }

  public static void setTrackingService(MainViewModel instance, PreviewController videoLayer) {
    instance.videoLayer = videoLayer;
  }
}
