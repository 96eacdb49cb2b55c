/*
 * Builds one Gson that turns API objects to and from JSON, with an inner adapter for joda DateTime
 * values. The adapter is an inner class, so it reads the enclosing dateFormat on each call, and a
 * later setDateFormat takes effect on the Gson already built. Writing uses that format when it is
 * set and ISO 8601 otherwise. Reading tries ISO first, falls back to the format, and raises
 * JsonParseException when neither parses.
 */
package io.swagger.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

import java.io.IOException;
import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.ParseException;

/** Gson set up for the API's JSON, with joda {@link DateTime} dates. */
public class JSON {
    private final Gson gson;
    private DateFormat dateFormat;

    public JSON() {
        gson = new GsonBuilder().registerTypeAdapter(DateTime.class, new DateTimeTypeAdapter()).create();
    }

    public Gson getGson() {
        return gson;
    }

    /**
     * Format used to write dates. Dates are read in ISO 8601 (with or without a colon in the
     * offset) or, failing that, in this format.
     */
    public JSON setDateFormat(DateFormat dateFormat) {
        this.dateFormat = dateFormat;
        return this;
    }

    public String serialize(Object obj) {
        return gson.toJson(obj);
    }

    public <T> T deserialize(String body, Type returnType) {
        return gson.fromJson(body, returnType);
    }

    /** joda DateTime as a string, in the date format when one is set, ISO 8601 otherwise. */
    private class DateTimeTypeAdapter extends TypeAdapter<DateTime> {
        private final DateTimeFormatter printer = ISODateTimeFormat.dateTime();
        /**
         * withOffsetParsed keeps the offset written in the string (+02:00 stays +02:00) instead of
         * moving the value into the default zone.
         */
        private final DateTimeFormatter parser = ISODateTimeFormat.dateTimeParser().withOffsetParsed();

        @Override
        public void write(JsonWriter out, DateTime date) throws IOException {
            // Read once into a local, so the null check, the lock and the call all use the same
            // object even if setDateFormat runs meanwhile.
            DateFormat format = dateFormat;
            if (date == null) {
                out.nullValue();
            } else if (format != null) {
                // DateFormat instances are not thread-safe, so calls through this adapter lock the
                // instance before using it.
                synchronized (format) {
                    out.value(format.format(date.toDate()));
                }
            } else {
                out.value(printer.print(date));
            }
        }

        @Override
        public DateTime read(JsonReader in) throws IOException {
            // A JSON null must be consumed with nextNull, because nextString would throw on it.
            if (in.peek() == JsonToken.NULL) {
                in.nextNull();
                return null;
            }
            String date = in.nextString();
            try {
                // A string that is not ISO 8601 throws IllegalArgumentException here, which leads
                // to the fallback below.
                return parser.parseDateTime(date);
            } catch (IllegalArgumentException e) {
                DateFormat format = dateFormat;
                if (format == null) {
                    throw new JsonParseException(e);
                }
                try {
                    synchronized (format) {
                        return new DateTime(format.parse(date));
                    }
                } catch (ParseException pe) {
                    throw new JsonParseException(pe);
                }
            }
        }
    }
}
