/*
 * Static hooks that set an output's context and encoder config from outside its class. The encoder
 * is assigned straight to the package-visible field.
 */
package app.output;

import android.content.Context;

import app.session.EncoderConfig;

public final class OutputSetters {

  public static void setOutputContext(BaseOutput output, Context context) {
    output.setContext(context);
  }

  public static void setOutputEncoder(BaseOutput output, EncoderConfig encoder) {
    output.encoderConfig = encoder;
  }

}
