/*
 * Checks that Money parses amounts into the currency's smallest unit and formats them with the
 * currency.
 */
package com.mivevex.shared.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.util.Currency;
import java.util.Locale;

public class MoneyTest {
  private static final Currency USD = Currency.getInstance("USD");

  @Test
  public void parseReadsUnitsIntoTheSmallestUnit() {
    // " 10.5" in USD parses to 1050 cents despite the leading space. JPY has no fractional digits,
    // so 500 stays 500, and three decimals are rejected as null.
    assertEquals(new Money(1050, USD), Money.parse(" 10.5", USD));
    assertEquals(500, Money.parse("500", Currency.getInstance("JPY")).getAmount());
    assertNull(Money.parse("10.555", USD));
    assertNull(Money.parse("ten", USD));
    assertEquals("10.50", new Money(1050, USD).toNumericString());
  }

  @Test
  public void formatShowsTheCurrencyAndDropsWholeFractionsWhenShort() {
    Locale saved = Locale.getDefault();
    // The default locale is set to US for fixed formatting and restored in finally.
    Locale.setDefault(Locale.US);
    try {
      assertEquals("$1,234.50", Money.format(123450, USD));
      assertEquals("$10", new Money(1000, "USD").toShortString());
      assertEquals("$10.50", Money.formatShort(1050, USD));
    } finally {
      Locale.setDefault(saved);
    }
  }
}
