/*
 * Supplies shared Gson instances that map fields such as mUserId to snake_case JSON names and
 * encode dates as whole seconds. The default Gson is fixed at class load. The custom Gson is built
 * lazily from every registered adapter, reads booleans leniently and is pretty-printed in
 * development. registerTypeAdapter discards it, so the next getCustomGson call rebuilds it.
 * Building it reads Platform.getConfiguration, so Platform.init must run first.
 */
package com.mivevex.shared.util;

import com.mivevex.shared.platform.Configuration;
import com.mivevex.shared.platform.Platform;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BCGson  {

    private static Gson sCustomGson = null;
    /**
     * Unlike the custom Gson, this one has no Boolean adapter or pretty printing, and building it
     * does not touch Platform, so it works before Platform.init.
     */
    private static final Gson sDefaultGson = new GsonBuilder().serializeNulls()
      .setFieldNamingStrategy(new FieldNamer())
      .registerTypeAdapter(Date.class, new DateAdapter().nullSafe()).create();


    public static Gson getDefaultGson() {
      return sDefaultGson;
    }

    // Built lazily and rebuilt after a type adapter is registered.
    public synchronized static Gson getCustomGson() {
        // Built on the first call after each registration, so several registrations in a row cost
        // one build.
        if (null == sCustomGson) {
            sCustomGson = makeCustomGsonBuilder().create();
        }
        return sCustomGson;
    }

    private static Map<Type, TypeAdapter> sTypeAdapters = new HashMap<Type, TypeAdapter>();
    private static Set<TypeAdapterFactory> sTypeAdapterFactories = new HashSet<TypeAdapterFactory>();

    public synchronized static void registerTypeAdapter(Type type, TypeAdapter adapter) {
        sTypeAdapters.put(type, adapter);
        // Clearing the cache makes the next getCustomGson call include the new adapter; Gson
        // instances already handed out keep the old set.
        sCustomGson = null;
    }


    // Creates a builder with all registered type adapters and factories.
    public synchronized static GsonBuilder makeCustomGsonBuilder() {
        GsonBuilder builder = new GsonBuilder().serializeNulls().setFieldNamingStrategy(new FieldNamer());

        for (Map.Entry<Type, TypeAdapter> entry : sTypeAdapters.entrySet()) {
            builder.registerTypeAdapter(entry.getKey(), entry.getValue());
        }

        for(TypeAdapterFactory factory : sTypeAdapterFactories) {
            builder.registerTypeAdapterFactory(factory);
        }

        // Needs Platform.init to have run; otherwise Platform.instance is null and this throws
        // NullPointerException.
        if(Platform.getConfiguration().getEnvironment() == Configuration.Environment.DEVELOPMENT){
            builder.setPrettyPrinting();
        }

        return builder;
    }

    /**
     * Example: mUserId loses its prefix to become userId, and the boundary rI becomes r_i, giving
     * user_id. mID becomes ID and then id, since it has no lowercase-then-uppercase pair.
     */
    private static class FieldNamer implements com.google.gson.FieldNamingStrategy {

        /**
         * A String pattern which matches the hungarian notation prefix in mField names.
         */
        public static final Pattern LEADING_M_PREFIX = Pattern.compile("\\Am[A-Z]");

        /**
         * A String pattern which matches the transition between a lowercase letter and an
         * uppercase letter or digit.
         */
        public static final Pattern CAMEL_CASE_BOUNDARY = Pattern.compile("([a-z])([A-Z0-9])");

        @Override
        public String translateName(Field field) {
            String name = field.getName();
            // Remove the hungarian notation mField name prefix
            if (LEADING_M_PREFIX.matcher(name).lookingAt()) {
                name = name.substring(1);
            }
            // Split CamelCase words
            Matcher m = CAMEL_CASE_BOUNDARY.matcher(name);
            StringBuilder sb = new StringBuilder();
            while (m.find()) {
                sb.append(name.substring(m.regionStart(), m.start()).toLowerCase(Locale.ROOT));
                sb.append(m.group(1)).append('_').append(m.group(2).toLowerCase(Locale.ROOT));
                // Moving the region start past this boundary makes both the next find and the next
                // substring begin just after it.
                m.region(m.end(), name.length());
            }
            return sb.append(name.substring(m.regionStart()).toLowerCase(Locale.ROOT)).toString();
        }
    }

    private static class DateAdapter extends TypeAdapter<Date> {
        @Override
        public void write(com.google.gson.stream.JsonWriter jsonWriter, Date value) throws IOException {
            writeDate(jsonWriter, value);
        }

        @Override
        public Date read(com.google.gson.stream.JsonReader jsonReader) throws IOException {
            return readDate(jsonReader);
        }

        public void writeDate(com.google.gson.stream.JsonWriter jsonWriter, Date value) throws IOException {
            // Writes epoch seconds; integer division drops milliseconds, so 1500 ms is written as
            // 1 and reads back as 1000 ms.
            jsonWriter.value(value.getTime() / 1000);
        }

        public Date readDate(com.google.gson.stream.JsonReader jsonReader) throws IOException {
            return new Date(jsonReader.nextLong() * 1000L);
        }
    }

    private static class BooleanAdapter  extends TypeAdapter<Boolean> {
        @Override
        public void write(com.google.gson.stream.JsonWriter jsonWriter, Boolean value) throws IOException {
            writeBoolean(jsonWriter, value);
        }

        @Override
        public Boolean read(com.google.gson.stream.JsonReader jsonReader) throws IOException {
            return readBoolean(jsonReader);
        }

        public void writeBoolean(com.google.gson.stream.JsonWriter jsonWriter, Boolean value) throws IOException {
            jsonWriter.value(value);
        }

        public Boolean readBoolean(com.google.gson.stream.JsonReader jsonReader) throws IOException {
            com.google.gson.stream.JsonToken peeked = jsonReader.peek();
            // Accepts true or false, null as false, and any number as true unless it is zero (e.g.
            // 2 reads as true); strings and other tokens throw IllegalStateException.
            switch (peeked) {
                case BOOLEAN:
                    return jsonReader.nextBoolean();
                case NULL:
                    jsonReader.nextNull();
                    return false;
                case NUMBER:
                    return jsonReader.nextLong() != 0;
                default:
                    throw new IllegalStateException("Expected null or number "
                            + "for boolean JSON value but found " + peeked);
            }
        }
    }

    static {
        // Static initializers run in textual order, so this block must stay after sTypeAdapters is
        // initialized. Boxed and primitive boolean each need their own entry.
        registerTypeAdapter(Boolean.class, new BooleanAdapter());
        registerTypeAdapter(boolean.class, new BooleanAdapter());
        registerTypeAdapter(Date.class, new DateAdapter().nullSafe());
    }

}
