/*
 * Serializes Optional fields through Gson by writing the wrapped value with its own element
 * adapter, or JSON null when the Optional is empty. FACTORY is what gets registered with Gson. For
 * each Optional type it builds an adapter around the adapter Gson already has for the element
 * type, so the element's registered or reflective form is reused.
 */
package hu.evviro.vGraves.data;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Optional;

/**
 * Stores an Optional as its value, or null when empty; Gson cannot reach Optional's own fields
 * on Java 17.
 */
public class OptionalTypeAdapter<E> extends TypeAdapter<Optional<E>> {

    public static final TypeAdapterFactory FACTORY = new TypeAdapterFactory() {
        @Override
        @SuppressWarnings("unchecked")
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
            // Returning null tells Gson this factory does not handle the type, so Gson asks its
            // other factories.
            if (type.getRawType() != Optional.class) {
                return null;
            }
            // A raw Optional carries no element type, so its value is read as Object.
            Type elementType = type.getType() instanceof ParameterizedType parameterized
                    ? parameterized.getActualTypeArguments()[0]
                    : Object.class;
            // The element adapter comes from the same Gson, so any adapter registered there for
            // the element type also shapes the wrapped value.
            return (TypeAdapter<T>) new OptionalTypeAdapter<>(gson.getAdapter(TypeToken.get(elementType)));
        }
    };

    private final TypeAdapter<E> valueAdapter;

    private OptionalTypeAdapter(TypeAdapter<E> valueAdapter) {
        this.valueAdapter = valueAdapter;
    }

    @Override
    public void write(JsonWriter out, Optional<E> value) throws IOException {
        // A null Optional field and an empty one are both written as JSON null, and both read back
        // as Optional.empty().
        if (value == null || value.isEmpty()) {
            out.nullValue();
        } else {
            valueAdapter.write(out, value.get());
        }
    }

    @Override
    public Optional<E> read(JsonReader in) throws IOException {
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return Optional.empty();
        }
        // ofNullable is used because the element adapter may itself return null.
        return Optional.ofNullable(valueAdapter.read(in));
    }
}
