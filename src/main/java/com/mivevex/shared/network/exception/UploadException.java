package com.mivevex.shared.network.exception;

/**
 * A file could not be prepared for upload.
 */
public class UploadException extends Exception {
  public UploadException(String message) {
    super(message);
  }

  /**
   * Even the smallest encoding of the file stays above the allowed size.
   */
  public static class FileTooBig extends UploadException {
    public final int maxBytes;
    public final int actualBytes;

    public FileTooBig(int maxBytes, int actualBytes) {
      super("File is " + actualBytes + " bytes, more than the allowed " + maxBytes);
      this.maxBytes = maxBytes;
      this.actualBytes = actualBytes;
    }
  }
}
