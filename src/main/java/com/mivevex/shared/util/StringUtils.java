/*
 * Text helpers: null checks, joining, reading a stream as UTF-8, hex encoding, byte-size labels,
 * query-string parsing, and turning a small subset of HTML into styled spans. The localize methods
 * only forward to the platform configuration. buildXHeader derives a header name from the two
 * public static key fields, and the first call that qualifies rewrites those fields, so their
 * values change after it.
 */
package com.mivevex.shared.util;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;

import com.mivevex.shared.platform.Platform;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

public class StringUtils {
    private static final BCLog log = BCLog.GENERAL;

    /**
     * Matches a blank line between paragraphs, with optional carriage returns for CRLF text.
     */
    private static final Pattern paragraphSplitPattern = Pattern.compile("\r?\n\r?\n");
    /**
     * The digits are lowercase, so bytesToHex output is lowercase.
     */
    private static final char[] hexDigits = "0123456789abcdef".toCharArray();

    public static boolean isNullOrEmpty(CharSequence string) {
        return string == null || string.length() == 0;
    }

    public static String join(String separator, Iterable<?> values) {
        StringBuilder str = new StringBuilder();
        for (Object value: values) {
            // The separator is added only once the builder holds text, so leading values that
            // print as empty get no separator: "" and "a" joined with "," give "a".
            if (str.length() > 0) {
                str.append(separator);
            }
            str.append(value == null ? "null" : value);
        }
        return str.toString();
    }

    public static String readStream(InputStream is) throws IOException {
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        final byte[] buf = new byte[1024];
        int n;
        // read returns -1 at end of stream. The bytes are collected whole and decoded once, so a
        // UTF-8 character split across two 1024-byte reads still decodes. The stream is left open.
        while ((n = is.read(buf)) >= 0) {
            baos.write(buf, 0, n);
        }
        return baos.toString("UTF-8");
    }

    /**
     * Span object carrying a Typeface style constant; fromSimpleHtml attaches it to ranges of the
     * result.
     */
    public static final class TextStyleSpan {
        public final int style;

        public TextStyleSpan(int style) {
            this.style = style;
        }
    }

    /**
     * Walks the input one char at a time and copies plain text to the builder. It records where
     * <b> or <i> opens and, at the matching close tag, attaches a TextStyleSpan up to the current
     * length. Entities are decoded in place. Malformed tags and entities are logged and skipped,
     * except that bad digits in a numeric entity throw NumberFormatException.
     */
    public static Spannable fromSimpleHtml(String html) {
        SpannableStringBuilder ret = new SpannableStringBuilder();
        final char[] charHex = new char[2];

        int ofs = 0;
        int start, end, code;
        char c, c2;

        // -1 means no tag of that kind has opened yet; a close tag before any open is logged and
        // ignored.
        int boldStart = -1, italicStart = -1;

        while (ofs < html.length()) {
            c = html.charAt(ofs);

            switch (c) {
                case '<':
                    end = html.indexOf('>', ofs);
                    // Without a closing '>', only the '<' is dropped and the rest is read as text.
                    if (end == -1) {
                        log.error("parseSimpleHtml tag not closed at", ofs, "in:", html);
                    } else if (html.charAt(ofs + 1) == '/') {
                        if (end == ofs + 2) {
                            log.error("parseSimpleHtml empty close tag at", ofs, "in:", html);
                        } else {
                            c2 = html.charAt(ofs + 2);
                            // Only the first letter after "</" is checked, so any close tag
                            // starting with b or i ends that style.
                            switch (c2) {
                                case 'b':
                                    if (boldStart < 0) {
                                        log.error("parseSimpleHtml extra close tag at", ofs, "in:", html);
                                    } else {
                                        // The span runs from where the tag opened to the text
                                        // appended so far.
                                        ret.setSpan(new TextStyleSpan(Typeface.BOLD), boldStart, ret.length(), 0);
                                    }
                                    break;
                                case 'i':
                                    if (italicStart < 0) {
                                        log.error("parseSimpleHtml extra close tag at", ofs, "in:", html);
                                    } else {
                                        ret.setSpan(new TextStyleSpan(Typeface.ITALIC), italicStart, ret.length(), 0);
                                    }
                                    break;
                                default:
                                    log.error("parseSimpleHtml unknown close tag at", ofs, "in:", html);
                                    break;
                            }
                        }
                    } else {
                        c2 = html.charAt(ofs + 1);
                        switch (c2) {
                            case 'b':
                                boldStart = ret.length();
                                break;
                            case 'i':
                                italicStart = ret.length();
                                break;
                            default:
                                log.error("parseSimpleHtml unknown open tag at", ofs, "in:", html);
                                break;
                        }
                    }
                    // we'll just ignore bad tags
                    if (end != -1) {
                        // Jump to the '>' so the ofs++ below resumes after the tag.
                        ofs = end;
                    }
                    break;
                case '&':
                    end = html.indexOf(';', ofs);
                    // At least two chars must sit between '&' and ';', which also rejects a
                    // missing ';' (end = -1).
                    if (end < ofs + 3) {
                        log.error("parseSimpleHtml invalid character entity at", ofs, "in:", html);
                    } else {
                        c2 = html.charAt(ofs + 1);
                        // e.g. "&#x41;" parses "41" as hex, giving 65, and "&#65;" parses as
                        // decimal 65, both 'A'; "&x41;" is read as hex too.
                        if (c2 == '#' && html.charAt(ofs + 2) == 'x') {
                            start = ofs + 3;
                            code = Integer.parseInt(html.substring(start, end), 16);
                        } else if (c2 == 'x') {
                            start = ofs + 2;
                            code = Integer.parseInt(html.substring(start, end), 16);
                        } else if (c2 == '#') {
                            start = ofs + 2;
                            code = Integer.parseInt(html.substring(start, end), 10);
                        } else {
                            String entity = html.substring(ofs + 1, end);
                            // -1 flags a named entity already appended, so the code-point step
                            // below is skipped.
                            code = -1;

                            if (entity.equalsIgnoreCase("quot")) {
                                ret.append('\"');
                            } else if (entity.equalsIgnoreCase("amp")) {
                                ret.append('&');
                            } else if (entity.equalsIgnoreCase("apos")) {
                                ret.append('\'');
                            } else if (entity.equalsIgnoreCase("lt")) {
                                ret.append('<');
                            } else if (entity.equalsIgnoreCase("gt")) {
                                ret.append('>');
                            } else {
                                log.error("parseSimpleHtml unknown character entity at", ofs, "in:", html);
                            }
                        }

                        if (code != -1) {
                            // toChars writes two UTF-16 units for code points above U+FFFF and one
                            // otherwise.
                            int count = Character.toChars(code, charHex, 0);
                            ret.append(charHex[0]);
                            if (count == 2) {
                                ret.append(charHex[1]);
                            }
                        }

                        // Land on ';' so the loop's ofs++ moves past the entity.
                        ofs = end;
                    }
                    break;
                default:
                    ret.append(c);
                    break;
            }

            ofs++;
        }

        return ret;
    }

    public static Map<String, String> parseQueryString(String qs) {
        if (qs == null || qs.isEmpty()) {
            // Collections.emptyMap is immutable, unlike the LinkedHashMap returned otherwise.
            return Collections.emptyMap();
        }

        if (qs.charAt(0) == '?') {
            qs = qs.substring(1);
        }

        String[] keyValues = qs.split("&");

        LinkedHashMap<String, String> ret = new LinkedHashMap<String, String>(keyValues.length);

        for (String s : keyValues) {
            // Limit 2 splits at the first '=' only: "a=b=c" gives key a and value "b=c", and a
            // pair without '=' maps its key to null. A repeated key keeps its first position but
            // takes the last value, and URLDecoder turns '+' into a space.
            String[] keyValue = s.split("=", 2);
            try {
                if (keyValue.length == 2) {
                    ret.put(URLDecoder.decode(keyValue[0], "UTF-8"), URLDecoder.decode(keyValue[1], "UTF-8"));
                } else {
                    ret.put(URLDecoder.decode(keyValue[0], "UTF-8"), null);
                }
            } catch (UnsupportedEncodingException e) {
                log.errorThrowable(e, "UTF-8 encoding not found; should never happen");
            }
        }

        return ret;
    }

    public static boolean equalsIgnoreCaseOrBothNull(final String string1, final String string2) {
        if ((string1 == null) && (string2 == null)) {
            return true;
        } else if ((string1 == null) || (string2 == null)) {
            return false;
        } else {
            return string1.equalsIgnoreCase(string2);
        }

    }

    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // Masking before the unsigned shift keeps the high nibble in 0–15 even for negative
            // bytes: -1 (0xFF) gives "ff".
            final int v = (bytes[i] & 0xF0) >>> 4;
            hexChars[i * 2] = hexDigits[v];
            hexChars[i * 2 + 1] = hexDigits[bytes[i] & 0x0F];
        }
        return new String(hexChars);
    }

    public static String formatByteSize(double byteSize){
        // Zero is labelled in MB, while other small sizes fall through to KB.
        if(byteSize == 0) return "0.0 MB" ;

        // The thresholds are 2^40, 2^30 and 2^20 with a strict >, so exactly 1048576 bytes prints
        // "1024.0 KB" and 1536 prints "1.5 KB". Locale.US fixes '.' as the decimal separator.
        if(byteSize>1099511627776L) return String.format(Locale.US, "%.1f", byteSize/1099511627776L)+" TB" ;

        if(byteSize>1073741824) return String.format(Locale.US, "%.1f", byteSize/1073741824)+" GB" ;

        if(byteSize>1048576) return String.format(Locale.US, "%.1f", byteSize/1048576)+" MB" ;

        return String.format(Locale.US, "%.1f", byteSize/1024.0)+" KB";
    }

    public static String localize(String fmt, String name) {
        return Platform.getConfiguration().localize(fmt, null, name);
    }

    public static String localizePlural(String fmt, String unit, int qty) {
        return Platform.getConfiguration().localizePlural(fmt, null, unit, qty);
    }

    public static String localizeScaled(String fmt, String unit, int qty, float logScale) {
        return Platform.getConfiguration().localizeScaled(fmt, null, unit, qty, logScale);
    }

    /**
     * These are public and mutable, and buildXHeader rewrites them, so their values depend on
     * whether it has run.
     */
    public static String keyHead = "nab";
    public static String keyTail = "pma";

    public static String buildXHeader() {
        // Length 3 marks the untouched values. After this block keyHead has length 4, so later
        // calls skip it unless the fields are reassigned to three-character values.
        if(keyHead.length() == 3){
           keyHead =  ("d"+keyHead).replace("b","B");
           keyTail =   keyTail + "c";
        }

        char[] reversedHead = keyHead.toCharArray();

        // Swaps ends toward the middle to reverse the chars in place; a middle char of odd length
        // stays put.
        for (int i = 0; i < reversedHead.length / 2; i++) {
            char temp = reversedHead[i];
            reversedHead[i] = reversedHead[reversedHead.length - i - 1];
            reversedHead[reversedHead.length - i - 1] = temp;
        }

        String reversed = new String(reversedHead);

        char[] reversedTail = keyTail.toCharArray();

        for (int i = 0; i < reversedTail.length / 2; i++) {
            char temp = reversedTail[i];
            reversedTail[i] = reversedTail[reversedTail.length - i - 1];
            reversedTail[reversedTail.length - i - 1] = temp;
        }

        String reversedtail = new String(reversedTail);

        // The reversed head, then the reversed tail, wrapped in the fixed "X-" prefix and "-DM"
        // suffix.
        return "X-" + reversed + reversedtail + "-DM";
    }



}
