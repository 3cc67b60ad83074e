/*
 * Immutable notice about cache activity for one or more tracks, built only through the
 * package-private factories that AudioCache calls. Progress and error fields are filled only by
 * the factories that need them and keep their defaults otherwise.
 */
package com.mivevex.fanapp.player.cache;

import java.util.Collections;
import java.util.List;

public class CacheEvent {

  /**
   * Each factory sets one of these types; RESET has no factory.
   */
  public enum EventType { STARTED, PROGRESS, CACHED, ERROR, PURGED, RESET }

  /**
   * Stay 0 for STARTED, ERROR and PURGED events.
   */
  private long progressBytes;
  private long totalBytes;
  private String errorMessage;
  private final EventType type;
  private final List<Long> trackIds;


  static CacheEvent started(long trackId) {
    return new CacheEvent(EventType.STARTED, Collections.singletonList(trackId));
  }

  static CacheEvent progress(long trackId, long progressBytes, long totalBytes) {
    CacheEvent event = new CacheEvent(EventType.PROGRESS, Collections.singletonList(trackId));
    event.setProgress(progressBytes, totalBytes);
    return event;
  }

  /**
   * A cached track reports full progress, with progress and total both set to its byte size.
   */
  static CacheEvent cached(long trackId, long byteSize) {
    CacheEvent event = new CacheEvent(EventType.CACHED, Collections.singletonList(trackId));
    event.setProgress(byteSize, byteSize);
    return event;
  }

  static CacheEvent error(long trackId, String message) {
    CacheEvent event = new CacheEvent(EventType.ERROR, Collections.singletonList(trackId));
    event.setErrorMessage(message);
    return event;
  }

  /**
   * The only type that can carry more than one track id.
   */
  static CacheEvent purged(List<Long> trackIds) {
    return new CacheEvent(EventType.PURGED, trackIds);
  }

  private CacheEvent(EventType type, List<Long> trackIds) {
    this.type = type;
    this.trackIds = trackIds;
  }

  private void setProgress(long progressBytes, long totalBytes) {
    this.progressBytes = progressBytes;
    this.totalBytes = totalBytes;
  }

  private void setErrorMessage(String errorMessage) {
    this.errorMessage = errorMessage;
  }

}
