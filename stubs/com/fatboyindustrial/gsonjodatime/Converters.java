// Stand-in for gson-jodatime's Converters: registers a Gson adapter for Joda DateTime, written as
// ISO 8601 (e.g. 2026-12-12T19:30:00.000+02:00) and read keeping the offset it carries.
package com.fatboyindustrial.gsonjodatime;

import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import org.joda.time.DateTime;
import org.joda.time.format.ISODateTimeFormat;

import java.io.IOException;

public class Converters {
    /**
     * Registers only DateTime; the library also registers LocalDate, Duration and other Joda
     * types.
     */
    public static GsonBuilder registerAll(GsonBuilder builder) {
        return builder.registerTypeAdapter(DateTime.class, new DateTimeAdapter());
    }

    private static class DateTimeAdapter extends TypeAdapter<DateTime> {
        @Override
        public void write(JsonWriter out, DateTime value) throws IOException {
            if (value == null) {
                out.nullValue();
            } else {
                out.value(ISODateTimeFormat.dateTime().print(value));
            }
        }

        /**
         * null and "" read as null.
         */
        @Override
        public DateTime read(JsonReader in) throws IOException {
            if (in.peek() == JsonToken.NULL) {
                in.nextNull();
                return null;
            }
            String text = in.nextString();
            return text.isEmpty() ? null : ISODateTimeFormat.dateTimeParser().withOffsetParsed().parseDateTime(text);
        }
    }
}
