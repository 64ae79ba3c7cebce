/*
 * Writes objects as JSON through Android's JsonWriter. It serves both as the value sink handed to
 * encoders and as the field sink they write named members into. writeValue picks the JSON form
 * from the value's type, and encoders call back into the field and value methods, so nesting is
 * built by recursion through writeValue and writeNamedValue. The field and scalar write methods
 * call checkActive first, which throws once valid is false.
 */
package app.json;

import android.util.Base64;
import android.util.JsonWriter;

import descriptor.DataEncoder;
import descriptor.EncodingException;
import descriptor.FieldDescriptor;
import descriptor.ObjectEncoder;
import descriptor.ValueEncoder;
import descriptor.ValueEncoderContext;

import java.io.IOException;
import java.io.Writer;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class JsonValueWriter implements DataEncoder, ValueEncoderContext {
    /**
     * Value encoders keyed by exact runtime class. They write the value as is, without wrapping it
     * in an object.
     */
    public final Map hierarchyAdapters;
    /**
     * Fallback encoder for objects that match no other branch. Its output is wrapped in a JSON
     * object.
     */
    public final ObjectEncoder rootAdapter;
    public final boolean serializeNulls;
    /**
     * Object encoders keyed by exact class, so a subclass of a registered type finds no entry and
     * falls through. writeValue wraps their output in beginObject and endObject.
     */
    public final Map typeAdapters;
    /**
     * This context can be used only while this is true.
     */
    public boolean valid;
    public final JsonWriter writer;

    public JsonValueWriter(Writer writer, HashMap typeAdapters, HashMap hierarchyAdapters, ProtoConfigImpl rootAdapter, boolean serializeNulls) {
        super();
        valid = true;
        this.writer = new JsonWriter(writer);
        this.typeAdapters = typeAdapters;
        this.hierarchyAdapters = hierarchyAdapters;
        this.rootAdapter = rootAdapter;
        this.serializeNulls = serializeNulls;
    }

    public final void checkActive() {
        if(valid) {
            return;
        }
        throw new IllegalStateException("Parent context used since this context was created. Cannot use this context anymore.");
    }

    @Override
    public final ValueEncoderContext writeString(String value) throws IOException {
        checkActive();
        writer.value(((String)value));
        return this;
    }

    @Override
    public final ValueEncoderContext writeBoolean(boolean value) throws IOException {
        checkActive();
        writer.value(value);
        return this;
    }

    /**
     * Field methods write the name, then the value, so they belong inside an open object, such as
     * between the beginObject and endObject in writeValue.
     */
    @Override
    public final DataEncoder writeBooleanField(FieldDescriptor name, boolean value) throws IOException {
        String v = name.name;
        checkActive();
        JsonWriter jsonWriter = writer;
        jsonWriter.name(v);
        checkActive();
        jsonWriter.value(value);
        return this;
    }

    /**
     * Goes through writeNamedValue, so null handling and type dispatch are the same as for nested
     * values.
     */
    @Override
    public final DataEncoder writeObjectField(FieldDescriptor name, Object value) throws IOException {
        return writeNamedValue(value, name.name);
    }

    @Override
    public final DataEncoder writeLongField(FieldDescriptor name, long value) throws IOException {
        String v = name.name;
        checkActive();
        JsonWriter jsonWriter = writer;
        jsonWriter.name(v);
        checkActive();
        jsonWriter.value(value);
        return this;
    }

    @Override
    public final DataEncoder writeIntField(FieldDescriptor name, int value) throws IOException {
        String v = name.name;
        checkActive();
        JsonWriter jsonWriter = writer;
        jsonWriter.name(v);
        checkActive();
        // Widened to long because JsonWriter has no int overload.
        jsonWriter.value(((long)value));
        return this;
    }

    /**
     * Branch order matters: Number is tested first, then arrays, Collection and Map, and only then
     * the adapter maps. A registered class that is also a Collection or Map is therefore still
     * written as an array or object.
     */
    public final JsonValueWriter writeValue(Object value) throws IOException {
        JsonWriter jsonWriter = writer;
        if(value == null) {
            jsonWriter.nullValue();
        }
        else {
            int index = 0;
            if(!(value instanceof Number)) {
                boolean array = value.getClass().isArray();
                int length;
                if(array) {
                    // A byte[] becomes one Base64 string instead of a numeric array; for example,
                    // {1, 2, 3} gives "AQID".
                    if((value instanceof byte[])) {
                        // flag 2: no line wrapping
                        value = Base64.encodeToString(((byte[])value), 2);
                        checkActive();
                        jsonWriter.value(((String)value));
                        return this;
                    }
                    jsonWriter.beginArray();
                    int length1;
                    // Primitive arrays need their own branches because they cannot be cast to
                    // Object[].
                    if((value instanceof int[])) {
                        int[] ints = (int[])value;
                        length = ints.length;
                        while(index < length) {
                            jsonWriter.value(((long)ints[index]));
                            ++index;
                        }
                    }
                    else if((value instanceof long[])) {
                        long[] longs = (long[])value;
                        length1 = longs.length;
                        index = 0;
                        while(index < length1) {
                            long val = longs[index];
                            checkActive();
                            jsonWriter.value(val);
                            ++index;
                        }
                    }
                    else if((value instanceof double[])) {
                        double[] doubles = (double[])value;
                        length = doubles.length;
                        while(index < length) {
                            jsonWriter.value(doubles[index]);
                            ++index;
                        }
                    }
                    else if((value instanceof boolean[])) {
                        boolean[] booleans = (boolean[])value;
                        length = booleans.length;
                        while(index < length) {
                            jsonWriter.value(booleans[index]);
                            ++index;
                        }
                    }
                    else if((value instanceof Number[])) {
                        Number[] numbers = (Number[])value;
                        length1 = numbers.length;
                        index = 0;
                        while(index < length1) {
                            this.writeValue(numbers[index]);
                            ++index;
                        }
                    }
                    else {
                        Object[] objects = (Object[])value;
                        length1 = objects.length;
                        index = 0;
                        while(index < length1) {
                            this.writeValue(objects[index]);
                            ++index;
                        }
                    }
                    jsonWriter.endArray();
                }
                else if((value instanceof Collection)) {
                    Iterator iterator = ((Collection)value).iterator();
                    jsonWriter.beginArray();
                    while(iterator.hasNext()) {
                        this.writeValue(iterator.next());
                    }
                    jsonWriter.endArray();
                }
                else if((value instanceof Map)) {
                    // Keys must be Strings. Any other key type fails the cast and is reported as
                    // an EncodingException.
                    Iterator entries = ((Map)value).entrySet().iterator();
                    jsonWriter.beginObject();
                    while(entries.hasNext()) {
                        Map.Entry entry = (Map.Entry)entries.next();
                        Object key = entry.getKey();
                        try {
                            this.writeNamedValue(entry.getValue(), (String)key);
                        }
                        catch(ClassCastException e) {
                            throw new EncodingException(String.format("Only String keys are currently supported in maps, got %s of type %s instead.", new Object[]{key, key.getClass()}), ((Throwable)e));
                        }
                    }
                    jsonWriter.endObject();
                }
                else {
                    ObjectEncoder encoder = (ObjectEncoder)typeAdapters.get(value.getClass());
                    if(encoder != null) {
                        jsonWriter.beginObject();
                        encoder.accept(value, this);
                        jsonWriter.endObject();
                    }
                    else {
                        ValueEncoder encoder2 = (ValueEncoder)hierarchyAdapters.get(value.getClass());
                        if(encoder2 != null) {
                            encoder2.accept(value, this);
                        }
                        else if((value instanceof Enum)) {
                            value = ((Enum)value).name();
                            checkActive();
                            jsonWriter.value(((String)value));
                        }
                        else {
                            // Any other object is wrapped in a JSON object and filled by the root
                            // encoder.
                            jsonWriter.beginObject();
                            rootAdapter.accept(value, this);
                            jsonWriter.endObject();
                        }
                    }
                }
            }
            else {
                jsonWriter.value(((Number)value));
            }
        }
        return this;
    }

    public final JsonValueWriter writeNamedValue(Object value, String name) throws IOException {
        // when the flag is set, null values are left out together with their name
        boolean serializeNulls = this.serializeNulls;
        JsonWriter jsonWriter = writer;
        if(serializeNulls) {
            if(value == null) {
                return this;
            }
            this.checkActive();
            jsonWriter.name(((String)name));
            return this.writeValue(value);
        }
        // Without the flag, the name is always written and a null value becomes JSON null.
        this.checkActive();
        jsonWriter.name(((String)name));
        if(value == null) {
            jsonWriter.nullValue();
            return this;
        }
        return this.writeValue(value);
    }
}
