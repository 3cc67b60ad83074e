/*
 * Checks two parts of the platform setup under Robolectric. Its key-value storage treats a null
 * value as removing the key. DateUtils, whose static setup reads the localizer, yields the English
 * phrases for today and for a few days ago.
 */
package com.mivevex.android.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.mivevex.shared.platform.KeyValueStore;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.DateUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class PlatformBootstrapTest {
  @Test
  public void storagePutNullRemovesKey() {
    KeyValueStore storage = Platform.getStorage();
    storage.putString("API.devSubdomain", "stub");
    assertEquals("stub", storage.getString("API.devSubdomain"));
    storage.putString("API.devSubdomain", null);
    assertNull(storage.getString("API.devSubdomain"));
  }

  @Test
  public void relativeDatesUseThePhrasesTheCommentsName() {
    SimpleDateFormat fallback = new SimpleDateFormat("yyyy-MM-dd");
    assertEquals("today", DateUtils.formatRelativeDate(new Date(), fallback));
    // One hour plus two days before local midnight. formatRelativeDate divides the 49-hour gap by
    // one day to get 2 and adds 1, giving 3.
    Date threeDaysAgo = new Date(DateUtils.startOfToday().getTimeInMillis() - 60 * 60 * 1000 - 2 * 24 * 60 * 60 * 1000L);
    assertEquals("3 days ago", DateUtils.formatRelativeDate(threeDaysAgo, fallback));
  }
}
