/*
 * Encodes objects into protobuf wire format on an OutputStream. encodeField dispatches on the
 * runtime type: strings, bytes, floats and numbers are written directly, collections and maps
 * repeat the field, and other objects go to a class-keyed object or value encoder, with enums and
 * a fallback encoder last. Field tags and integer encodings come from each descriptor's Protobuf
 * property. Nested messages are encoded twice, once into a counting stream to learn their length
 * and once for real, which is why out is swapped and restored.
 */
package protobuf;

import app.analytics.EventRecord;
import app.json.ProtoConfigImpl;
import app.task.FieldDescriptorBuilder;
import d.BoxHeader;
import descriptor.DataEncoder;
import descriptor.EncodingException;
import descriptor.FieldDescriptor;
import descriptor.ObjectEncoder;
import descriptor.ValueEncoder;
import descriptor.ValueEncoderBase;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public final class ProtoWriter implements DataEncoder {
  public static final Charset UTF_8 = Charset.forName("UTF-8");
  
  /**
   * One context is reused for every value-encoder call; its fields are overwritten before each
   * call.
   */
  public final FieldContext fieldContext = new FieldContext(this);

  /**
   * Not final: encodeNested temporarily replaces it with a counting stream.
   */
  public OutputStream out;
  public final Map objectEncoders;
  public final Map valueEncoders;
  public final ObjectEncoder fallbackEncoder;

  public static final FieldDescriptor KEY_DESCRIPTOR;
  public static final FieldDescriptor VALUE_DESCRIPTOR;
  public static final ProtoConfigImpl DEFAULT_CONFIG;

  public ProtoWriter(ByteArrayOutputStream outputStream, Map objectEncoders, Map valueEncoders, ObjectEncoder fallbackEncoder) {
    this.out = outputStream;
    this.objectEncoders = objectEncoders;
    this.valueEncoders = valueEncoders;
    this.fallbackEncoder = fallbackEncoder;
  }

  /**
   * Each key is tag<<3 plus the wire type, e.g. tag 3 with "hi" writes 0x1A, 0x02, then the two
   * bytes; skipDefault drops empty strings and arrays and zero values.
   */
  public final ProtoWriter encodeField(FieldDescriptor fieldDescriptor, Object obj, boolean skipDefault) throws IOException {
    if (obj == null) {
      return this;
    } else if (obj instanceof CharSequence) {
      CharSequence str = (CharSequence) obj;
      if (skipDefault && str.length() == 0) {
        return this;
      }
      writeVarInt32((getTag(fieldDescriptor) << 3) | 2);
      byte[] bytes = str.toString().getBytes(UTF_8);
      writeVarInt32(bytes.length);
      this.out.write(bytes);
      return this;
    } else if (obj instanceof Collection) {
      Collection ce = (Collection) obj;
      Iterator each;
      // Each element becomes a repeated field with the same tag, with skipDefault off so zero
      // elements are kept.
      for (each = ce.iterator(); each.hasNext(); encodeField(fieldDescriptor, each.next(), false)) {
      }
      return this;
    } else if (obj instanceof Map) {
      Map map = (Map) obj;
      for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
        // Each entry is written as its own length-delimited field encoded by DEFAULT_CONFIG.
        encodeNested(DEFAULT_CONFIG, fieldDescriptor, entry, false);
      }
      return this;
    } else if (obj instanceof Double) {
      double doubleValue = (double) (Double) obj;
      if (!skipDefault || doubleValue != 0) {
        // Wire type 1, eight little-endian bytes.
        writeVarInt32((getTag(fieldDescriptor) << 3) | 1);
        out.write(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putDouble(doubleValue).array());
      }
      return this;
    } else if (obj instanceof Float) {
      float floatValue = (float) (Float) obj;
      if (!skipDefault || floatValue != 0) {
        // Wire type 5, four little-endian bytes.
        writeVarInt32((getTag(fieldDescriptor) << 3) | 5);
        out.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putFloat(floatValue).array());
      }
      return this;
    } else if (obj instanceof Number) {
      // Any other Number is widened to long and follows the field's integer encoding.
      encodeInt64(fieldDescriptor, ((Number) obj).longValue(), skipDefault);
      return this;
    } else if (obj instanceof Boolean) {
      encodeInt32(fieldDescriptor, ((boolean) (Boolean) obj) ? 1 : 0, skipDefault);
      return this;
    } else if (obj instanceof byte[]) {
      byte[] bytes = (byte[]) obj;
      if (skipDefault && bytes.length == 0) {
        return this;
      }
      writeVarInt32((getTag(fieldDescriptor) << 3) | 2);
      writeVarInt32(bytes.length);
      out.write(bytes);
      return this;
    } else {
      Class<?> objClass = obj.getClass();
      // Lookup is by exact class, so a subclass finds no encoder registered for its parent.
      ObjectEncoder objectEncoder = (ObjectEncoder) objectEncoders.get(objClass);
      if (objectEncoder != null) {
        encodeNested(objectEncoder, fieldDescriptor, obj, skipDefault);
        return this;
      }
      Class<?> valueClass = obj.getClass();
      ValueEncoderBase socket = (ValueEncoder) valueEncoders.get(valueClass);
      if (socket != null) {
        // The value encoder writes through fieldContext, which carries the field and the skip
        // setting.
        fieldContext.nested = false;
        fieldContext.field = fieldDescriptor;
        fieldContext.skipDefault = skipDefault;
        socket.encode(obj, fieldContext);
        return this;
      } else if (obj instanceof FileRecord) {
        encodeInt32(fieldDescriptor, ((EventRecord) obj).value, true);
        return this;
      } else if (obj instanceof Enum) {
        // Enums use their ordinal, and ordinal 0 is always omitted whatever skipDefault says.
        encodeInt32(fieldDescriptor, ((Enum) obj).ordinal(), true);
        return this;
      } else {
        encodeNested(fallbackEncoder, fieldDescriptor, obj, skipDefault);
        return this;
      }
    }
  }

  public final void encodeInt32(FieldDescriptor fieldDescriptor, int value, boolean omitDefault) throws IOException {
    if (omitDefault && value == 0) {
      return;
    }
    ProtobufConfig protobuf = (ProtobufConfig) fieldDescriptor.properties.get(Protobuf.class);
    if (protobuf == null) {
      throw new EncodingException("Field has no @Protobuf config");
    }
    // 0 is a plain varint, where a negative value takes five bytes; 1 is zigzag, where -1 becomes
    // 1 and 1 becomes 2; 2 is fixed 32-bit with wire type 5.
    switch (protobuf.encoding.ordinal()) {
      case 0:
        writeVarInt32(protobuf.tag << 3);
        writeVarInt32(value);
        break;
      case 1:
        writeVarInt32(protobuf.tag << 3);
        writeVarInt32((value << 1) ^ (value >> 31));
        break;
      case 2:
        writeVarInt32((protobuf.tag << 3) | 5);
        this.out.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array());
    }
  }

  @Override
  public final DataEncoder encodeBoolean(FieldDescriptor fieldDescriptor, boolean value) throws IOException {
    encodeInt32(fieldDescriptor, value ? 1 : 0, true);
    return this;
  }

  @Override
  public final DataEncoder encodeObject(FieldDescriptor fieldDescriptor, Object value) throws IOException {
    encodeField(fieldDescriptor, value, true);
    return this;
  }

  @Override
  public final DataEncoder encodeLong(FieldDescriptor fieldDescriptor, long value) throws IOException {
    encodeInt64(fieldDescriptor, value, true);
    return this;
  }

  @Override
  public final DataEncoder encodeInt(FieldDescriptor fieldDescriptor, int value) throws IOException {
    encodeInt32(fieldDescriptor, value, true);
    return this;
  }

  /**
   * Same as encodeInt32 with 64-bit values: plain varints of negatives take ten bytes, and fixed
   * values use wire type 1.
   */
  public final void encodeInt64(FieldDescriptor fieldDescriptor, long value, boolean omitDefault) throws IOException {
    if (omitDefault && value == 0) {
      return;
    }
    ProtobufConfig protobuf = (ProtobufConfig) fieldDescriptor.properties.get(Protobuf.class);
    if (protobuf == null) {
      throw new EncodingException("Field has no @Protobuf config");
    }
    switch (protobuf.encoding.ordinal()) {
      case 0:
        writeVarInt32(protobuf.tag << 3);
        writeVarInt64(value);
        break;
      case 1:
        writeVarInt32(protobuf.tag << 3);
        writeVarInt64((value << 1) ^ (value >> 63));
        break;
      case 2:
        writeVarInt32((protobuf.tag << 3) | 1);
        this.out.write(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(value).array());
    }
  }

  /**
   * The encoder must write the same bytes on both passes, or the length prefix will not match the
   * body.
   */
  public final void encodeNested(ObjectEncoder encoder, FieldDescriptor fieldDescriptor, Object nestedValue, boolean omitDefault) throws IOException {
    long nestedLength;
    // First pass only measures the encoded length of the nested message
    try (CountingOutputStream countingOut = new CountingOutputStream()) {
      OutputStream oldOut = this.out;
      this.out = countingOut;
      try {
        encoder.encode(nestedValue, this);
      } finally {
        // Restored in finally, so an encoder failure leaves the real stream in place.
        this.out = oldOut;
      }
      nestedLength = countingOut.count;
    }
    // With omitDefault, an empty nested message writes neither key nor length.
    if (omitDefault && nestedLength == 0) {
      return;
    }
    writeVarInt32((getTag(fieldDescriptor) << 3) | 2);
    writeVarInt64(nestedLength);
    encoder.encode(nestedValue, this);
  }

  // Base-128 varint, low groups first
  public final void writeVarInt32(int value) throws IOException {
    while ((value & ~0x7F) != 0) {
      out.write((value & 0x7F) | 0x80);
      value >>>= 7;
    }
    out.write(value & 0x7F);
  }

  public final void writeVarInt64(long value) throws IOException {
    while ((value & ~0x7FL) != 0) {
      out.write(((int) value & 0x7F) | 0x80);
      value >>>= 7;
    }
    out.write((int) value & 0x7F);
  }

  /**
   * Throws EncodingException when the field has no Protobuf property.
   */
  public static int getTag(FieldDescriptor descriptor) {
    Protobuf property = (Protobuf) descriptor.properties.get(Protobuf.class);
    if (property == null) {
      throw new EncodingException("Field has no @Protobuf config");
    }
    return ((ProtobufConfig) property).tag;
  }

  static {
    // Key and value descriptors carry tags 1 and 2.
    FieldDescriptorBuilder builder = FieldDescriptor.builder("key");
    BoxHeader create = BoxHeader.create();
    create.tag = 1;
    builder.withProperty(create.build());
    KEY_DESCRIPTOR = builder.build();
    FieldDescriptorBuilder builder2 = FieldDescriptor.builder("value");
    BoxHeader create2 = BoxHeader.create();
    create2.tag = 2;
    builder2.withProperty(create2.build());
    VALUE_DESCRIPTOR = builder2.build();
    DEFAULT_CONFIG = new ProtoConfigImpl(1);
  }

}
