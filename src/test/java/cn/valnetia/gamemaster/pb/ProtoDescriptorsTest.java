package cn.valnetia.gamemaster.pb;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ProtoDescriptorsTest {

    @Test
    public void userInfoRoundTrip() throws InvalidProtocolBufferException {
        ProtoDescriptors.UserInfo info = ProtoDescriptors.UserInfo.newBuilder()
                .setScore(42)
                .setAvatar(ByteString.copyFrom(new byte[]{1, 2, 3}))
                .setPhoneNumber("13800000000")
                .setNickName("nick")
                .setUserId("u1")
                .build();
        ProtoDescriptors.UserInfo back = ProtoDescriptors.UserInfo.parseFrom(info.toByteArray());
        assertEquals(42, back.getScore());
        assertEquals(3, back.getAvatar().size());
        assertEquals("13800000000", back.getPhoneNumber());
        assertEquals("nick", back.getNickName());
        assertEquals("u1", back.getUserId());
        assertTrue(back.hasUserId());
        assertFalse(back.hasQqId());
    }
}
