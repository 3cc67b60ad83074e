package com.mivevex.shared.data;

import com.mivevex.shared.util.BCGson;
import com.mivevex.shared.util.BCLog;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Country Data
 *
 */
public final class Country {

    //
    // Static Data
    //

    private static final Country[] sList;
    private static final Map<String, Country> sMap;
    static {
        // Only I/O exceptions are handled, and UTF-8 is always supported. Any other failure
        // here aborts class initialisation.
        try (InputStream in = Country.class.getResourceAsStream("country_list.json");
             InputStreamReader inputReader = new InputStreamReader(in,"utf-8")) {
            sList = BCGson.getDefaultGson().fromJson(inputReader, CountryList.class).countryList;
        }
        catch (IOException e) {
            throw new AssertionError("Failed to load country_list.json because " + e);
        }
        // If two entries share a code, the later one wins in the map, but both stay in the list.
        sMap = new HashMap<>(sList.length);
        for (int i = 0, len = sList.length; i < len; ++i) {
            Country co = sList[i];
            sMap.put(co.code, co);
        }
    }

    private static final class CountryList {
        public Country[] countryList;
    }

    /**
     * Returns the shared array itself, so callers must not modify it.
     */
    public static Country[] getList()
    {
        return sList;
    }

    /**
     * A null or empty code returns null silently. An unknown code is logged and also returns null.
     */
    public static Country get(String code)
    {
        if (code == null || "".equals(code)) {
            return null;
        }
        Country localeOrNull = sMap.get(code);
        if (localeOrNull == null) {
            BCLog.DATA.warn("Unknown country code", code);
        }
        return localeOrNull;
    }

    /** USA */
    public static final Country US = get("US");

    //
    // Instance
    //

    private String code = "US";

    /**
     * These defaults remain for any JSON entry that omits the field, because Gson uses the
     * no-argument constructor before filling fields.
     */
    private String name = "United States";

    private String currency = "USD";
    
    private String addressFormat = null;
    private AddressFormat mCachedAddressFormat = null;

    public Country() {}

    /**
     * @return the code
     */
    public String getCode() {
        return code;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * The address format parsed from the "addressFormat" field of this class, or the
     * default format when that field is empty. The format is a list of KEYs separated
     * by '|' (line breaks) and other characters; KEY says what data to output from the
     * given address, and the order of the keys is the order for entering the data.
     */
    public AddressFormat getAddressFormat()
    {
        // Parsed on first use and then cached. A format missing CITY, ZIP or COUNTRY throws here
        // on every call, since nothing gets cached.
        if (mCachedAddressFormat == null) {
            if (addressFormat == null || addressFormat.isEmpty()) {
                mCachedAddressFormat = DEFAULT_ADDRESS_FORMAT;
            } else {
                mCachedAddressFormat = AddressFormat.parse(this.addressFormat);
            }
        }
        return mCachedAddressFormat;
    }

    /** Supplies the value of each address component */
    public interface Address {
        String getTokenValue(AddressFormat.Token token);
    }

    public static class AddressFormat {

        /** Address component symbols */
        public static enum Token {
            NAME, STREET1, STREET2, CITY, STATE, ZIP, COUNTRY;
            /**
             * A user-readable token
             *
             * @return Token basically to the lowercase with the
             * only amendment of street1 and street2 to show up as street.
             */
            public String getLocalizedLabel() {
                switch(this) {
                    case STREET1:
                    case STREET2:
                        return "street";
                    default:
                        return name().toLowerCase(Locale.ROOT);
                }
            }
        }
        /**
         * NAME is not in the pattern, so formatAddress never emits a name.
         */
        private static final Pattern sPattern = Pattern.compile("STREET1|STREET2|CITY|STATE|ZIP|COUNTRY");

        /**
         * Parse an address format string.
         *
         * @param format String of the format to parse.
         * @return Address Format
         */
        public static AddressFormat parse(String format)
        {
            // street lines always come first
            return new AddressFormat("STREET1|STREET2|" + format);
        }

        private final String mFormat;
        private final List<Token> mTokenOrdering;

        /**
         * Only called through parse, so STREET1 and STREET2 are always present. For
         * "STREET1|STREET2|CITY STATE ZIP|COUNTRY" the positions are 0, 8, 16, 21, 27 and 31.
         */
        private AddressFormat(String format) {
            // Replacing one character with one keeps the length, so the indices below match
            // mFormat.
            mFormat = format.replace('|', '\n');
            int street1 = format.indexOf(Token.STREET1.name());
            final int street2 = format.indexOf(Token.STREET2.name());
            final int city = format.indexOf(Token.CITY.name());
            final int state = format.indexOf(Token.STATE.name());
            final int zip = format.indexOf(Token.ZIP.name());
            final int country = format.indexOf(Token.COUNTRY.name());
            List<Token> fields = new ArrayList<>(Arrays.asList(Token.values()));
            if (city == -1) {
                throw new RuntimeException("missing CITY");
            }
            if (zip == -1) {
                throw new RuntimeException("missing ZIP");
            }
            if (country == -1) {
                throw new RuntimeException("missing COUNTRY");
            }
            // STATE is the only token that may be absent; the others either throw or are always
            // added.
            if (state == -1) {
                // No state in this format.
                fields.remove(Token.STATE);
            }
            Collections.sort(fields, new Comparator<Token>() {
                @Override
                public int compare(Token lhs, Token rhs) {
                    int lValue, rValue;
                    switch (lhs) {
                        case STREET1: lValue = street1;   break;
                        case STREET2: lValue = street2;   break;
                        case CITY:    lValue = city;      break;
                        case STATE:   lValue = state;     break;
                        case ZIP:     lValue = zip;       break;
                        case COUNTRY: lValue = country;   break;
                        // NAME takes the default value so that it sorts first.
                        // This is only relative ordering.
                        default:      lValue = -999; break;
                    }
                    switch (rhs) {
                        case STREET1: rValue = street1;   break;
                        case STREET2: rValue = street2;   break;
                        case CITY:    rValue = city;      break;
                        case STATE:   rValue = state;     break;
                        case ZIP:     rValue = zip;       break;
                        case COUNTRY: rValue = country;   break;
                        // NAME takes the default value so that it sorts first.
                        // This is only relative ordering.
                        default:      rValue = -999; break;
                    }
                    // NAME's -999 sorts it first. Indices are small, so the subtraction cannot
                    // overflow.
                    return lValue - rValue;
                }
            });
            mTokenOrdering = Collections.unmodifiableList(fields);
        }

        /**
         * The address tokens in the order they appear in the format.
         *
         * @return the ordered tokens
         */
        public List<Token> getTokenOrdering()
        {
            return mTokenOrdering;
        }

        /**
         * Formats the address using the tokens as instructions between
         * chunks of the format String.
         *
         * @param address Accessor for instance data.
         */
        public String formatAddress(Address address)
        {
            final Matcher matcher = sPattern.matcher(mFormat);
            final StringBuilder formatted = new StringBuilder();
            while (matcher.find()) {
                // valueOf always succeeds, because the pattern matches only Token names.
                final Token token = Token.valueOf(matcher.group());
                String data = address.getTokenValue(token);
                if (data == null) {
                    data = "";
                }
                if (data.equals("")) {
                    // state could be missing and then 2 spaces would mark where it
                    // would have been.
                    if (matcher.start() > 0) {
                        // Drops the last separator before an empty value. For example, "CITY STATE
                        // ZIP" with no state yields "City 12345" with one space. An empty STREET2
                        // drops its line break.
                        formatted.append(mFormat, matcher.regionStart(), matcher.start() - 1);
                    }
                } else {
                    formatted.append(mFormat, matcher.regionStart(), matcher.start());
                }
                formatted.append(data);
                // The next search starts after this token, and regionStart marks where the
                // following literal text begins. Text after the last token is never appended.
                matcher.region(matcher.end(), mFormat.length());
            }
            return formatted.toString();
        }
    }

    /** As a fallback, use this format. */
    private static final AddressFormat DEFAULT_ADDRESS_FORMAT =
            AddressFormat.parse("CITY STATE ZIP|COUNTRY");

    @Override
    public String toString() {
        // Prints as the display name.
        return name;
    }
}
