/*
 * A Gson type adapter that stores LocalDateTime values as ISO-8601 strings and turns a missing
 * value into JSON null, and back again.
 */
package hu.evviro.vGraves.data;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.time.LocalDateTime;

/**
 * Writes a LocalDateTime as its ISO text, e.g. "2024-05-01T12:30:00", and reads it back.
 */
public class LocalDateTimeAdapter extends TypeAdapter<LocalDateTime> {

    @Override
    public void write(JsonWriter out, LocalDateTime value) throws IOException {
        if (value == null) {
            out.nullValue();
        } else {
            out.value(value.toString());
        }
    }

    @Override
    public LocalDateTime read(JsonReader in) throws IOException {
        // A JSON null has to be consumed with nextNull before returning, or the reader would still
        // sit on it for the next field.
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }
        // Text that is not in ISO form makes parse throw DateTimeParseException.
        return LocalDateTime.parse(in.nextString());
    }
}
