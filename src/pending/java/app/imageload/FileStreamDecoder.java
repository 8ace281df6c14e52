/*
 * Accepts every File, whatever the options, and returns it wrapped in a FileResourceFetcher
 * without reading it, ignoring the requested width and height.
 */
package app.imageload;

import androidx.annotation.NonNull;

import java.io.File;

import app.load.Options;
import app.load.ResourceDecoder;

import app.load.engine.Resource;

public class FileStreamDecoder implements ResourceDecoder<File, File> {
  @Override
  public boolean handles(@NonNull File source, @NonNull Options options) {
    return true;
  }

  @Override
  public Resource<File> decode(@NonNull File source, int width, int height, @NonNull Options options) {
    return new FileResourceFetcher(source);
  }
}
