package auth.status;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class StatusProtoTest {

    @Test
    public void remoteCallIsReadAsServiceMessage() throws InvalidProtocolBufferException {
        byte[] bytes = StatusProto.RemoteCall.newBuilder()
                .setMethod(7)
                .addInt(3)
                .addBytes(ByteString.copyFromUtf8("payload"))
                .addString("12ms")
                .build().toByteArray();
        ServiceMessageOuter.ServiceMessage message = ServiceMessageOuter.ServiceMessage.parseFrom(bytes);
        assertEquals(7, message.getMethod());
        assertEquals(3, message.getIntValue());
        assertEquals("payload", message.getData().toStringUtf8());
        assertEquals("12ms", message.getStrValue());
        assertFalse(message.getBoolValue());
    }

    @Test
    public void repeatedArgumentsKeepTheLastAndMissingOnesAreEmpty() throws InvalidProtocolBufferException {
        byte[] bytes = StatusProto.RemoteCall.newBuilder().setMethod(2).addString("a").addString("b")
                .addBool(true).build().toByteArray();
        ServiceMessageOuter.ServiceMessage message = ServiceMessageOuter.ServiceMessage.parseFrom(bytes);
        assertEquals("b", message.getStrValue());
        assertTrue(message.getBoolValue());
        assertEquals(0, message.getIntValue());
        assertTrue(message.getData().isEmpty());
    }

    @Test
    public void authTokenResultRoundTrip() throws InvalidProtocolBufferException {
        ByteString bytes = AuthTokenResultOuter.AuthTokenResult.newBuilder().setIp("10.0.0.2")
                .setToken(ByteString.copyFromUtf8("tok")).setLength(3).setExpires(3600).setResult(true)
                .setCode(-2).build().toByteString();
        AuthTokenResultOuter.AuthTokenResult r = AuthTokenResultOuter.AuthTokenResult.parseFrom(bytes);
        assertEquals("10.0.0.2", r.getIp());
        assertEquals("tok", r.getToken().toStringUtf8());
        assertEquals(3, r.getLength());
        assertEquals(3600, r.getExpires());
        assertTrue(r.getResult());
        assertEquals(-2, r.getCode());
    }

    @Test(expected = InvalidProtocolBufferException.class)
    public void truncatedInputIsRejected() throws InvalidProtocolBufferException {
        byte[] bytes = StatusProto.RemoteCall.newBuilder().setMethod(1).addString("abcdef").build().toByteArray();
        byte[] cut = new byte[bytes.length - 2];
        System.arraycopy(bytes, 0, cut, 0, cut.length);
        ServiceMessageOuter.ServiceMessage.parseFrom(cut);
    }
}
