/*
 * Checks that an address renders per country: the US puts city, state and ZIP on one line, while
 * DE puts the ZIP before the city.
 */
package com.mivevex.shared.data;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CountryTest {
  @Test
  public void addressesFollowTheCountrysFormat() {
    Country.Address address = token -> {
      switch (token) {
        case STREET1: return "1 Main St";
        case CITY: return "Springfield";
        case STATE: return "IL";
        case ZIP: return "62701";
        case COUNTRY: return "US";
        // Every other token yields null, and neither format shows it.
        default: return null;
      }
    };
    assertEquals("1 Main St\nSpringfield IL 62701\nUS", Country.US.getAddressFormat().formatAddress(address));
    assertEquals("1 Main St\n62701 Springfield\nUS", Country.get("DE").getAddressFormat().formatAddress(address));
  }
}
