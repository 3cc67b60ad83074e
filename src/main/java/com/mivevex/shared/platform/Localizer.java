package com.mivevex.shared.platform;

import com.mivevex.shared.network.exception.UploadException;

import java.util.Date;

/**
 * Platform-provided localization and formatting.
 */
public interface Localizer {
  /**
   * Look up a localized string.
   *
   * @param key The String key to lookup.
   * @return A string in the users desired locale.
   */
  String localize(String key);

  /**
   * The phrase "%d minutes ago" (DateUtils and GraphLayout read these phrase methods by these
   * names).
   */
  String getMinutesAgo();

  /**
   * The phrase "%d days ago".
   */
  String getDaysAgo();

  /**
   * The phrase "just now".
   */
  String getJustNow();

  /**
   * Formats a date range for display to the user.
   */
  String formatDateRange(Date start, Date end);

  /**
   * Formats a relative date range for display to the user.
   */
  String formatRelativeRange(Date start, Date end);

  /**
   * Formats a count for display, as every caller passes one.
   */
  String formatCount(long count);

  /**
   * Formats a number for display in the user's locale.
   */
  String formatNumber(long number);

  /**
   * Format an UploadException into a human-readable error message
   */
  String describeUploadError(UploadException e);

  /**
   * The phrase "yesterday".
   */
  String getYesterday();

  /**
   * The user's preferred locales, e.g. "en-US".
   */
  String[] getLocales();

  /**
   * The phrase "today".
   */
  String getToday();

  /**
   * The phrase "%d hours ago".
   */
  String getHoursAgo();
}
