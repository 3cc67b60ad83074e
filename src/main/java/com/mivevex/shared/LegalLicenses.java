/*
 * Collects license entries from XML sources. The constructor registers a resource stream, and
 * callers can add more streams or ready pull parsers. The first getLicenses call parses every
 * source once and caches a list sorted by name that callers cannot change. parseLicenses turns
 * each Library element into a License holding its name attribute and its normalized text. Sources
 * must be added before that first call, because later calls return the cached list without parsing
 * again. A source that fails is logged and skipped, and licenses already read from it are kept.
 */
package com.mivevex.shared;

import com.mivevex.shared.util.BCLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class LegalLicenses
{
    /**
     * An item in the list of licenses we're managing.
     */
    public static class License implements Comparable
    {
        public String name;
        public String text;

        @Override
        public int compareTo(Object o)
        {
            return compareName((License)o);
        }

        public int compareName(License that)
        {
            return this.name.compareTo(that.name);
        }
    }

    private static final BCLog LOG = BCLog.GENERAL;

    /**
     * These hash sets leave the parse order unspecified and store an object that is registered
     * twice only once. The final sort by name makes the output independent of the parse order.
     */
    private final Set<InputStream> streams = new HashSet<>();
    private final Set<XmlPullParser> parsers = new HashSet<>();

    private List<License> licenses;

    public LegalLicenses()
    {
        // add the shared resource stream
        InputStream resourceStream = getClass().getResourceAsStream("shared_legal_licenses.xml");
        addStream(resourceStream);
    }

    public void addStream(InputStream stream)
    {
        streams.add(stream);
    }

    public void addParser(XmlPullParser parser)
    {
        parsers.add(parser);
    }

    public Set<XmlPullParser> getParsers()
    {
        // Read-only view, and parsers added later through addParser still appear in it.
        return Collections.unmodifiableSet(parsers);
    }

    /**
     * Synchronized so that concurrent first calls parse the sources only once.
     */
    synchronized public List<License> getLicenses()
    {
        loadLicenses();
        return licenses;
    }

    private void loadLicenses()
    {
        if (licenses != null) {
            return;
        }
        // Set before parsing, so if creating the parser fails, the empty list is kept and later
        // calls do not retry.
        licenses = new ArrayList<>();
        XmlPullParser parser;
        try {
            parser = XmlPullParserFactory.newInstance().newPullParser();
        }
        catch (XmlPullParserException e) {
            LOG.errorThrowable(e, "failed to create legal license stream parser");
            return;
        }
        for (InputStream stream : streams) {
            try {
                // One parser is reused for every stream, and setInput restarts it on the next
                // stream.
                parser.setInput(stream, "utf-8");
                parseLicenses(parser);
                stream.close();
            }
            catch (XmlPullParserException|IOException e) {
                LOG.errorThrowable(e, "failed to create legal license parser for stream", stream);
            }
        }
        for (XmlPullParser lparser : parsers) {
            try {
                // Registered parsers are read from whatever their current event is, since no input
                // is set on them here.
                parseLicenses(lparser);
            }
            catch (XmlPullParserException|IOException e) {
                LOG.errorThrowable(e, "failed to parse legal license for parser", lparser);
            }
        }
        Collections.sort(licenses);
        // Wrapped so that callers of getLicenses cannot change the cached list.
        licenses = Collections.unmodifiableList(licenses);
    }

    private void parseLicenses(XmlPullParser parser)
        throws IOException, XmlPullParserException
    {
        License license = null;
        while (true) {
            // Starts from the parser's current event and calls next() at the end of each pass, so
            // the loop ends only at END_DOCUMENT or when the parser throws.
            int eventType = parser.getEventType();
            if (eventType == XmlPullParser.END_DOCUMENT) {
                break;
            }
            else if (eventType == XmlPullParser.START_TAG) {
                if (parser.getName().equals("Library")) {
                    license = new License();
                    license.name = parser.getAttributeValue(null, "name");
                }

            }
            else if (eventType == XmlPullParser.END_TAG) {
                if (parser.getName().equals("Library")) {
                    // A license is added only when its Library end tag is reached.
                    licenses.add(license);
                    license = null;
                }

            }
            else if (eventType == XmlPullParser.TEXT) {
                if (license != null) {
                    // Each text event overwrites text, so only the last text inside a Library
                    // element is kept. Text outside a Library element is ignored because license
                    // is then null.
                    license.text = normalizeText(parser.getText().trim());
                }
            }
            parser.next();
        }
    }

    /**
     * Break text into lines, trim whitespace, and combine into paragraphs.
     */
    private static String normalizeText(String text)
    {
        // Example: "Line one\n  line two\n\nPara" becomes "Line one line two \n\nPara". Each
        // non-blank line is trimmed and followed by a space, each blank line adds a paragraph
        // break, and only the two outer ends are trimmed.
        StringBuilder paragraphs = new StringBuilder();
        String[] lines = text.split("\n");
        for (String outerLine : lines) {
            String line = outerLine.trim();
            if (line.length() == 0) {
                paragraphs.append("\n\n");

            }
            else {
                paragraphs.append(line).append(" ");
            }
        }
        return paragraphs.toString().trim();
    }
}
