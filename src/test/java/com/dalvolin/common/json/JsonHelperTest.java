/*
 * Robolectric test of JsonHelper's lenient readers over android.util.JsonReader. Each call
 * consumes one value, so the asserts must stay in the order of the values in the input.
 */
package com.dalvolin.common.json;

import android.util.JsonReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.io.StringReader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class JsonHelperTest {

    @Test
    public void readersGiveTextForNestedValuesAndAcceptLooseForms() throws IOException {
        JsonReader reader = new JsonReader(new StringReader(
                "{\"s\":\"x\",\"n\":12,\"b\":true,\"z\":null,\"o\":{\"g\":{\"a\":50,\"b\":[1,\"t\"]}}}"));
        reader.beginObject();
        reader.nextName();
        // readString gives the text of a string, number or boolean, and null for a JSON null.
        assertEquals("x", JsonHelper.readString(reader));
        reader.nextName();
        assertEquals("12", JsonHelper.readString(reader));
        reader.nextName();
        assertEquals("true", JsonHelper.readString(reader));
        reader.nextName();
        assertNull(JsonHelper.readString(reader));
        reader.nextName();
        // A nested object comes back as its compact JSON text, with inner arrays intact.
        assertEquals("{\"g\":{\"a\":50,\"b\":[1,\"t\"]}}", JsonHelper.readString(reader));
        reader.endObject();

        reader = new JsonReader(new StringReader("[\"7\",null,\"TRUE\",0,1,null,\"no\"]"));
        reader.beginArray();
        // The string "7" is read as 7, and the null after it as 0.
        assertEquals(7, JsonHelper.readInt(reader));
        assertEquals(0, JsonHelper.readInt(reader));
        // "TRUE" and 1 read as true; 0, null and "no" read as false.
        assertTrue(JsonHelper.readBoolean(reader));
        assertFalse(JsonHelper.readBoolean(reader));
        assertTrue(JsonHelper.readBoolean(reader));
        assertFalse(JsonHelper.readBoolean(reader));
        assertFalse(JsonHelper.readBoolean(reader));
        reader.endArray();
    }
}
