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
   * Should return what region this application has been constructed for.
   */
  String getRegion();

  /**
   * Should return the language of the strings returned from localize().
   */
  String getLanguage();

  /**
   * Should return the country code for the current locale.
   */
  String getCountryCode();

  /**
   * Formats a date range for display to the user.
   */
  String formatDateRange(Date start, Date end);

  /**
   * Formats a relative date range for display to the user.
   */
  String formatRelativeRange(Date start, Date end);

  /**
   * Formatted for display to user as a duration in miliseconds
   *
   * @param millis The duration to format
   * @return The formatted duration.
   */
  String formatDuration(long millis);

  /**
   * Format an UploadException into a human-readable error message
   */
  String describeUploadError(UploadException e);

  /**
   * Get the currency code for the currency being used in this application.
   */
  String getCurrencyCode();

  /**
   * Get a list of the supported locales.
   */
  String[] getSupportedLocales();

  /**
   * Retrieve the currently selected locale.
   *
   * @return A String representation of the current locale.
   */
  String getLocale();

  /**
   * Retrieve the time zone ID to use for date calculations.
   *
   * @return An ID of a time zone
   */
  String getTimeZoneId();
}
