/*
 * Controls for a remote stream. Events, info and a boolean flag are exposed as observables,
 * alongside the source name. Image requests are Completables, sized either by width alone or by
 * width, height and frame rate.
 */
package app.output;

import org.json.JSONObject;

import io.reactivex.Observable;
import io.reactivex.Completable;

public interface StreamControl {

  Observable<JSONObject> observeEvents();

  String getSourceName();

  Completable requestImage(int width);
  Completable requestImageScaled(int width, int height, int framerate);

  Observable<JSONObject> observeInfo();

  Observable<Boolean> observeFlag();

}
