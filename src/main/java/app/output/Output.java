/*
 * Common view of an output: its name, id, local flag, source type and a stream of lifecycle
 * states.
 */
package app.output;

import io.reactivex.Observable;

public interface Output {

  String getName();

  int getId();

  boolean isLocal();

  Observable<BaseOutput.OutputState> observeStates();

  OutputType getSource();

}
