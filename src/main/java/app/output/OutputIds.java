/*
 * Derives an output's id from its hashCode, so ids are distinct only as far as hash codes are.
 */
package app.output;

public final class OutputIds {

  public static int idOf(Output output) {
    return output.hashCode();
  }

}
