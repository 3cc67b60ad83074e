/*
 * Identifies an image by a numeric id and a flag for an "a" prefix. It parses ids from strings,
 * formats them back with zero padding, and through its Gson adapter writes a string while reading
 * a string, a number or null.
 */
package com.mivevex.shared.image;

import com.mivevex.shared.util.BCLog;
import com.google.gson.TypeAdapter;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.Locale;

@JsonAdapter(ImageId.ImageIdTypeAdapter.class)
public final class ImageId {

    public final boolean artistPrefix;
    public final long numericId;

    public ImageId(long numericId) {
        this(false, numericId);
    }

    public ImageId(boolean isArtistImage, long numericId) {
        this.artistPrefix = isArtistImage;
        this.numericId = numericId;
    }

    /**
     * Example: "a123" gives artistPrefix true with id 123, and "123" gives false with 123. Null,
     * empty, "null" in any case, or non-numeric text gives null; a parse failure also logs a
     * warning. An uppercase "A123" is not treated as prefixed; it fails to parse and returns null.
     */
    public static ImageId parse(String rawString) {
        ImageId imageId = null;
        try {
            if (rawString != null && !rawString.isEmpty() && !rawString.equalsIgnoreCase("null")) {
                if (rawString.charAt(0) == 'a') {
                    imageId = new ImageId(true, Long.parseLong(rawString.substring(1)));
                } else {
                    imageId = new ImageId(false, Long.parseLong(rawString));
                }
            }
        } catch (NumberFormatException ex) {
            BCLog.GENERAL.warn("Failed to parse image id:", rawString, ex);
        }
        return imageId;
    }

    // For serialization
    private ImageId() {
        this.artistPrefix = false;
        this.numericId = 0;
    }

    @Override
    public String toString() {
        // Pads the id to ten digits, so ImageId(true, 123) prints "a0000000123". parse reads that
        // back, because Long.parseLong accepts leading zeros.
        return String.format(Locale.US, "%s%010d", artistPrefix ? "a" : "", numericId);
    }

    @Override
    public int hashCode() {
        // Negating artist ids separates a123 from 123 in most cases; equal ids always produce
        // equal hashes, as equals requires.
        return (int) (artistPrefix ? -numericId : numericId);
    }

    @Override
    public boolean equals(Object o) {
        boolean equalTo = false;
        if (o instanceof ImageId) {
            ImageId other = (ImageId) o;
            equalTo = (this.artistPrefix == other.artistPrefix) && (this.numericId == other.numericId);
        }
        return equalTo;
    }

    @SuppressWarnings("rawtypes")
    public static class ImageIdTypeAdapter extends TypeAdapter {
        @Override
        public void write(JsonWriter out, Object value) throws IOException {
            writeImageId(out, (ImageId) value);
        }

        @Override
        public Object read(JsonReader in) throws IOException {
            return readImageId(in);
        }

        /**
         * Expects a non-null value, since it calls toString directly.
         */
        public void writeImageId(final JsonWriter writer, final ImageId value) throws IOException {
            writer.value(value.toString());
        }

        /**
         * A JSON number is always read as a non-artist id. A string goes through parse and can
         * yield null. Any other token, such as an object or array, throws.
         */
        public ImageId readImageId(final JsonReader reader) throws IOException {
            JsonToken next = reader.peek();
            ImageId value;
            switch (next) {
                case STRING:
                    value = ImageId.parse(reader.nextString());
                    break;
                case NUMBER:
                    value = new ImageId(reader.nextLong());
                    break;
                case NULL:
                    reader.nextNull();
                    value = null;
                    break;
                default:
                    throw new IllegalStateException("Parsing ImageId expected null, number or string but found " + next);
            }
            return value;
        }
    }
}
