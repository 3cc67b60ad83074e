package com.mivevex.shared.platform;

import android.util.Pair;

import java.io.File;
import java.io.OutputStream;

/**
 * Images are passed as Object so shared code needs no platform image class; each method expects
 * the platform's own image object. getScale returns a boxed Float, so unboxing a null result
 * throws NullPointerException.
 */
public interface ImageProcessor {
  /**
   * @param image Any image type
   * @return (width, height) of the give image object
   */
  Pair<Integer, Integer> getImageSize(Object image);

  /**
   * @param file a file that should contain a platform specific image object
   * @return Any image type
   */
  Object decodeFile(File file);

  /**
   * Compress an image into a stream.
   * @param image a platform specific image object
   * @return true if successful
   */
  boolean compress(Object image, OutputStream os, float quality);

  /**
   * Scales the given image.
   * @param image a platform specific image object
   * @return Same image type as send in
   */
  Object scale(Object image, int width, int height);

  /**
   * Scales the image to cover width x height and draws it at (x, y) on a canvas of that size
   * filled with fillColor, with corners rounded by radius.
   * @param image Any image type
   * @return Same image type as send in
   */
  Object cropAndScale(Object image, int width, int height, int x, int y, float radius,
      int fillColor, float quality);

  /**
   * @return the current display scaling
   */
  Float getScale();
}
