/*
 * Checks that bytes written as a StatusProto.RemoteCall parse as a
 * ServiceMessageOuter.ServiceMessage, with each repeated RemoteCall field read as the matching
 * single field. Protobuf keeps the last value of a single field that appears more than once, so
 * "15ms" wins over "12ms".
 */
package auth.status;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class StatusProtoTest {

    /** The service's RemoteCall as the UI reads it: one value a field, the last of repeated ones. */
    @Test
    public void remoteCallIsReadAsServiceMessageKeepingTheLastValue() throws InvalidProtocolBufferException {
        byte[] bytes = StatusProto.RemoteCall.newBuilder()
                .setMethod(7)
                .addInt(3)
                .addBytes(ByteString.copyFromUtf8("payload"))
                .addString("12ms")
                .addString("15ms")
                .build().toByteArray();
        // This works only while the two messages keep matching field numbers and wire types.
        ServiceMessageOuter.ServiceMessage message = ServiceMessageOuter.ServiceMessage.parseFrom(bytes);
        assertEquals(7, message.getMethod());
        assertEquals(3, message.getIntValue());
        assertEquals("payload", message.getData().toStringUtf8());
        assertEquals("15ms", message.getStrValue());
        assertFalse(message.getBoolValue());

        // A message that carries only method and one bool leaves the other fields at their
        // defaults: 0 and empty bytes.
        message = ServiceMessageOuter.ServiceMessage.parseFrom(StatusProto.RemoteCall.newBuilder()
                .setMethod(2).addBool(true).build().toByteArray());
        assertTrue(message.getBoolValue());
        assertEquals(0, message.getIntValue());
        assertTrue(message.getData().isEmpty());
    }
}
