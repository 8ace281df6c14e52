package app.output;

import org.json.JSONObject;

import reactive.Observable;
import reactive.Promise;

/**
 * Control surface for a live stream: image requests return promises, state is observed.
 */
public interface StreamControl {

  Observable<JSONObject> observeEvents();

  String getSourceName();

  Promise requestImage(int width);
  Promise requestImageScaled(int width, int height, int framerate);

  Observable<JSONObject> observeInfo();

  Observable<Boolean> observeFlag();

}
