/*
 * Decodes messages arriving in the RemoteCall format into one flat message that keeps a single
 * value per field. Both parseFrom overloads, for a byte array and for a ByteString, feed one
 * reader loop. The field numbers come from StatusProto.RemoteCall, so the writer and this reader
 * always agree on them. The result has only getters, and absent fields read as the wire defaults.
 */
package auth.status;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.WireFormat;

import java.io.IOException;

/**
 * 界面进程收到的服务消息（auth.status.ServiceMessage），与 {@link StatusProto.RemoteCall} 同一格式。
 * <p>
 * Field 1 method, 2 intValue, 3 data, 4 strValue, 5 boolValue; for a repeated field the last
 * value wins. Unknown fields are skipped.
 */
public final class ServiceMessageOuter {

    private ServiceMessageOuter() {
    }

    public static final class ServiceMessage {

        private int method;
        private int intValue;
        private ByteString data = ByteString.EMPTY;
        private String strValue = "";
        private boolean boolValue;

        private ServiceMessage() {
        }

        public static ServiceMessage parseFrom(byte[] bytes) throws InvalidProtocolBufferException {
            return parseFrom(CodedInputStream.newInstance(bytes));
        }

        public static ServiceMessage parseFrom(ByteString bytes) throws InvalidProtocolBufferException {
            return parseFrom(bytes.newCodedInput());
        }

        private static ServiceMessage parseFrom(CodedInputStream input) throws InvalidProtocolBufferException {
            ServiceMessage message = new ServiceMessage();
            try {
                while (true) {
                    // A zero tag means the input is used up.
                    int tag = input.readTag();
                    if (tag == 0) {
                        break;
                    }
                    int field = WireFormat.getTagFieldNumber(tag);
                    int wireType = WireFormat.getTagWireType(tag);
                    // A field is taken only when both its number and its wire type match. Each hit
                    // overwrites the earlier value, so if ints 3 and then 7 are sent under field
                    // 2, getIntValue returns 7.
                    if (field == StatusProto.RemoteCall.METHOD_FIELD_NUMBER && wireType == WireFormat.WIRETYPE_VARINT) {
                        message.method = input.readInt32();
                    } else if (field == StatusProto.RemoteCall.INT_FIELD_NUMBER && wireType == WireFormat.WIRETYPE_VARINT) {
                        message.intValue = input.readInt32();
                    } else if (field == StatusProto.RemoteCall.BYTES_FIELD_NUMBER && wireType == WireFormat.WIRETYPE_LENGTH_DELIMITED) {
                        message.data = input.readBytes();
                    } else if (field == StatusProto.RemoteCall.STRING_FIELD_NUMBER && wireType == WireFormat.WIRETYPE_LENGTH_DELIMITED) {
                        message.strValue = input.readStringRequireUtf8();
                    } else if (field == StatusProto.RemoteCall.BOOL_FIELD_NUMBER && wireType == WireFormat.WIRETYPE_VARINT) {
                        message.boolValue = input.readBool();
                    } else if (!input.skipField(tag)) {
                        break;
                    }
                }
            } catch (InvalidProtocolBufferException e) {
                // Caught before IOException because it is a subclass, so it is not wrapped a
                // second time.
                throw e;
            } catch (IOException e) {
                throw new InvalidProtocolBufferException(e);
            }
            return message;
        }

        public int getMethod() {
            return method;
        }

        public int getIntValue() {
            return intValue;
        }

        public ByteString getData() {
            return data;
        }

        public String getStrValue() {
            return strValue;
        }

        public boolean getBoolValue() {
            return boolValue;
        }
    }
}
