/*
 * Converts between android.util.JsonReader/JsonWriter tokens and plain Java values in a forgiving
 * way. readString turns any value into text, using the recursive copyValue to re-serialize an
 * object or array token by token into a StringWriter. readInt and readBoolean map null to 0 or
 * false and accept either numbers or strings. The write helpers skip a field entirely when its
 * value is null, so an absent field and a null one look the same to readers. Every read consumes
 * exactly one value, leaving the reader positioned at the next name or end token.
 */
package com.dalvolin.common.json;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.JsonWriter;

import com.dalvolin.common.JsonWritable;

import java.io.IOException;
import java.io.StringWriter;
import java.util.List;

/**
 * JSON 读写辅助
 */
public class JsonHelper {

    /**
     * 读取一个值为字符串。null gives null; numbers and booleans give their text; an object or
     * array gives its JSON text, so nested config values can be parsed later.
     */
    @Nullable
    public static String readString(@NonNull JsonReader reader) throws IOException {
        // peek does not consume the token, so each branch must call exactly one next or copy
        // method to move past the value.
        JsonToken token = reader.peek();
        switch (token) {
            case NULL:
                reader.nextNull();
                return null;
            case BOOLEAN:
                return Boolean.toString(reader.nextBoolean());
            case BEGIN_OBJECT:
            case BEGIN_ARRAY:
                // The StringWriter collects the re-serialized text, e.g. the input {"a": [1,
                // null]} comes back as the compact string {"a":[1,null]}.
                StringWriter out = new StringWriter();
                JsonWriter writer = new JsonWriter(out);
                copyValue(reader, writer);
                writer.flush();
                return out.toString();
            default:
                // STRING and NUMBER
                return reader.nextString();
        }
    }

    /**
     * Recursively copies the value at the reader's position to the writer, mirroring each
     * begin/end call so nesting depth matches; the reader ends just past the copied value.
     */
    private static void copyValue(@NonNull JsonReader reader, @NonNull JsonWriter writer) throws IOException {
        switch (reader.peek()) {
            case BEGIN_OBJECT:
                reader.beginObject();
                writer.beginObject();
                while (reader.hasNext()) {
                    writer.name(reader.nextName());
                    copyValue(reader, writer);
                }
                reader.endObject();
                writer.endObject();
                break;
            case BEGIN_ARRAY:
                reader.beginArray();
                writer.beginArray();
                while (reader.hasNext()) {
                    copyValue(reader, writer);
                }
                reader.endArray();
                writer.endArray();
                break;
            case NULL:
                reader.nextNull();
                writer.nullValue();
                break;
            case BOOLEAN:
                writer.value(reader.nextBoolean());
                break;
            case NUMBER:
                // The number is read as its literal text and wrapped in BigDecimal, so its digits
                // are written unchanged, e.g. 1.50 stays 1.50 instead of passing through a double.
                String number = reader.nextString();
                writer.value(new java.math.BigDecimal(number));
                break;
            default:
                writer.value(reader.nextString());
                break;
        }
    }

    /**
     * 读取整数；数字字符串也可。A null value gives 0.
     */
    public static int readInt(@NonNull JsonReader reader) throws IOException {
        // A NULL token must be consumed explicitly, since nextInt would throw on it.
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull();
            return 0;
        }
        // nextInt also parses a STRING token such as "42"; a value that is not a whole int, such
        // as 4.5, throws NumberFormatException.
        return reader.nextInt();
    }

    /**
     * 读取布尔值；字符串 "true"（不分大小写）为 true，数字非 0 为 true，null 为 false
     */
    public static boolean readBoolean(@NonNull JsonReader reader) throws IOException {
        switch (reader.peek()) {
            case NULL:
                reader.nextNull();
                return false;
            case BOOLEAN:
                return reader.nextBoolean();
            case NUMBER:
                // Numbers go through nextInt, so 2 gives true and 0 gives false.
                return reader.nextInt() != 0;
            default:
                // Boolean.parseBoolean ignores case and gives false for any text other than
                // "true", e.g. "yes" gives false.
                return Boolean.parseBoolean(reader.nextString());
        }
    }

    /**
     * 写入字符串字段；value 为 null 时不写
     */
    public static void writeString(@NonNull JsonWriter writer, @NonNull String name, @Nullable String value) throws IOException {
        if (value != null) {
            writer.name(name).value(value);
        }
    }

    /**
     * 写入对象字段；value 为 null 时不写
     */
    public static void writeObject(@NonNull JsonWriter writer, @NonNull String name, @Nullable JsonWritable value) throws IOException {
        if (value != null) {
            writer.name(name);
            value.writeJson(writer);
        }
    }

    /**
     * 写入数组字段；list 为 null 时不写
     */
    public static void writeListField(@NonNull JsonWriter writer, @NonNull String name, @Nullable List<? extends JsonWritable> list) throws IOException {
        if (list == null) {
            return;
        }
        writer.name(name);
        writer.beginArray();
        // An empty list still writes the name and []; null items are written as JSON null, so item
        // positions are kept.
        for (JsonWritable item : list) {
            if (item == null) {
                writer.nullValue();
            } else {
                item.writeJson(writer);
            }
        }
        writer.endArray();
    }
}
