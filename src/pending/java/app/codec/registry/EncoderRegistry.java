/*
 * Ordered list of encoders keyed by data class; getEncoder returns the first registered encoder
 * whose class is the requested class or a supertype of it, or null if there is none.
 */
package app.codec.registry;

import java.util.ArrayList;
import java.util.List;

import load.Encoder;

public class EncoderRegistry {

  private final List<EncoderEntry<?>> entries = new ArrayList<EncoderEntry<?>>();

  /**
   * Registration order decides ties: an encoder for Object registered first shadows any later,
   * more specific one.
   */
  public synchronized <T> void register(Class<T> dataClass, Encoder<T> encoder) {
    entries.add(new EncoderEntry<T>(dataClass, encoder));
  }

  public synchronized <T> Encoder<T> getEncoder(Class<T> dataClass) {
    for (EncoderEntry<?> entry : entries) {
      if (entry.handles(dataClass)) {
        return (Encoder<T>) entry.encoder;
      }
    }
    return null;
  }

  private static final class EncoderEntry<T> {
    private final Class<T> dataClass;
    final Encoder<T> encoder;

    EncoderEntry(Class<T> dataClass, Encoder<T> encoder) {
      this.dataClass = dataClass;
      this.encoder = encoder;
    }

    boolean handles(Class<?> dataClass) {
      return this.dataClass.isAssignableFrom(dataClass);
    }
  }
}
