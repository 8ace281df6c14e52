/*
 * Looks up entries in a zip archive held in a rewindable stream, with a full pass over the archive
 * for each lookup. readEntry calls reset, which needs a stream that supports it with the mark at
 * the start, wraps the stream in a fresh ZipInputStream and returns the bytes of the first entry
 * whose lowercased name fully matches the given regex, or null.
 */
package app.effect;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipEffectReader implements Closeable {

  private InputStream inputStream;
  private ZipInputStream zipStream;

  public ZipEffectReader(InputStream stream) {
    this.inputStream = stream;
  }

  public byte[] readEntry(String pattern) throws IOException {
    inputStream.reset();
    zipStream = new ZipInputStream(inputStream);
    for (ZipEntry entry = zipStream.getNextEntry(); entry != null; entry = zipStream
        .getNextEntry()) {
      // String.matches must match the whole name, so patterns need to cover full paths in
      // lowercase.
      if (entry.getName().toLowerCase().matches(pattern)) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int read = 0;
        while ((read = zipStream.read(buffer)) != -1) {
          output.write(buffer, 0, read);
        }
        return output.toByteArray();
      }
    }
    return null;
  }

  @Override
  public void close() throws IOException {
    // Closes the last ZipInputStream created, which also closes the wrapped stream.
    zipStream.close();
  }

}
