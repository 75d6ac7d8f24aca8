/*
 * Holds one auth token result of six fields and converts it to and from protobuf wire bytes by
 * hand. Callers either fill a Builder, call build and then toByteString to send it, or call
 * parseFrom on received bytes and read the getters. Both directions use the field numbers from the
 * class comment. Strings and bytes are length-delimited and the rest are varints. A field at its
 * default value (empty, zero or false) is never written, so an all-default result encodes to zero
 * bytes and parses back to the same defaults.
 */
package auth.status;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.WireFormat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * 加速鉴权结果（auth.status.AuthTokenResult）：1 ip，2 token，3 length，4 expires，5 result，6 code
 */
public final class AuthTokenResultOuter {

    private AuthTokenResultOuter() {
    }

    /**
     * Instances are only made by parseFrom and Builder.build, and the message itself has no
     * setters, so a built or parsed result does not change afterwards.
     */
    public static final class AuthTokenResult {

        /**
         * Fields start at the wire defaults, which is what a reader gets for any field missing
         * from the bytes.
         */
        private String ip = "";
        private ByteString token = ByteString.EMPTY;
        private int length;
        private int expires;
        private boolean result;
        private int code;

        private AuthTokenResult() {
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static AuthTokenResult parseFrom(ByteString bytes) throws InvalidProtocolBufferException {
            CodedInputStream input = bytes.newCodedInput();
            AuthTokenResult r = new AuthTokenResult();
            try {
                while (true) {
                    // readTag returns 0 at the end of the input, which ends the loop. A tag packs
                    // the field number and the wire type; for example, field 1 length-delimited is
                    // (1 << 3) | 2 = 10.
                    int tag = input.readTag();
                    if (tag == 0) {
                        break;
                    }
                    int wireType = WireFormat.getTagWireType(tag);
                    switch (WireFormat.getTagFieldNumber(tag)) {
                        case 1:
                            // A field sent with an unexpected wire type is skipped and leaves the
                            // value unchanged rather than being misread; when a field appears
                            // twice, the later value wins.
                            if (wireType != WireFormat.WIRETYPE_LENGTH_DELIMITED) {
                                input.skipField(tag);
                                break;
                            }
                            // readStringRequireUtf8 rejects bytes that are not valid UTF-8 with
                            // InvalidProtocolBufferException.
                            r.ip = input.readStringRequireUtf8();
                            break;
                        case 2:
                            if (wireType != WireFormat.WIRETYPE_LENGTH_DELIMITED) {
                                input.skipField(tag);
                                break;
                            }
                            r.token = input.readBytes();
                            break;
                        case 3:
                            r.length = readVarint(input, tag, r.length);
                            break;
                        case 4:
                            r.expires = readVarint(input, tag, r.expires);
                            break;
                        case 5:
                            if (wireType != WireFormat.WIRETYPE_VARINT) {
                                input.skipField(tag);
                                break;
                            }
                            r.result = input.readBool();
                            break;
                        case 6:
                            r.code = readVarint(input, tag, r.code);
                            break;
                        default:
                            // Unknown field numbers are skipped, so bytes carrying extra fields
                            // still parse.
                            input.skipField(tag);
                            break;
                    }
                }
            } catch (InvalidProtocolBufferException e) {
                // InvalidProtocolBufferException is itself an IOException, so it is caught first
                // and rethrown as is; only other I/O errors get wrapped.
                throw e;
            } catch (IOException e) {
                throw new InvalidProtocolBufferException(e);
            }
            return r;
        }

        /**
         * Reads a varint field as int32, or skips any other wire type and returns old so the field
         * keeps its earlier value. For example, tag 24 (field 3, varint) is read, while tag 26
         * (field 3, length-delimited) is skipped.
         */
        private static int readVarint(CodedInputStream input, int tag, int old) throws IOException {
            if (WireFormat.getTagWireType(tag) != WireFormat.WIRETYPE_VARINT) {
                input.skipField(tag);
                return old;
            }
            return input.readInt32();
        }

        public String getIp() {
            return ip;
        }

        public ByteString getToken() {
            return token;
        }

        public int getLength() {
            return length;
        }

        public int getExpires() {
            return expires;
        }

        public boolean getResult() {
            return result;
        }

        public int getCode() {
            return code;
        }

        public ByteString toByteString() {
            ByteArrayOutputStream os = new ByteArrayOutputStream(64);
            CodedOutputStream out = CodedOutputStream.newInstance(os);
            try {
                // Each field is written only when it differs from the default that parseFrom
                // starts from, so leaving it out loses nothing.
                if (!ip.isEmpty()) {
                    out.writeString(1, ip);
                }
                if (!token.isEmpty()) {
                    out.writeBytes(2, token);
                }
                if (length != 0) {
                    // A negative int32 is written as a 10-byte sign-extended varint, which
                    // readInt32 turns back into the same value.
                    out.writeInt32(3, length);
                }
                if (expires != 0) {
                    out.writeInt32(4, expires);
                }
                if (result) {
                    out.writeBool(5, true);
                }
                if (code != 0) {
                    out.writeInt32(6, code);
                }
                out.flush();
            } catch (IOException e) {
                // Writing to a ByteArrayOutputStream does not fail, so an IOException here is
                // reported as an unchecked error instead of widening the signature.
                throw new IllegalStateException(e);
            }
            return ByteString.copyFrom(os.toByteArray());
        }

        public static final class Builder {
            /**
             * Setters write into this draft and build copies it, so the builder can keep changing
             * after build without touching results already made.
             */
            private final AuthTokenResult r = new AuthTokenResult();

            private Builder() {
            }

            /**
             * The value must not be null, because toByteString calls isEmpty on ip and token.
             */
            public Builder setIp(String value) {
                r.ip = value;
                return this;
            }

            public Builder setToken(ByteString value) {
                r.token = value;
                return this;
            }

            public Builder setLength(int value) {
                r.length = value;
                return this;
            }

            public Builder setExpires(int value) {
                r.expires = value;
                return this;
            }

            public Builder setResult(boolean value) {
                r.result = value;
                return this;
            }

            public Builder setCode(int value) {
                r.code = value;
                return this;
            }

            public AuthTokenResult build() {
                AuthTokenResult copy = new AuthTokenResult();
                copy.ip = r.ip;
                copy.token = r.token;
                copy.length = r.length;
                copy.expires = r.expires;
                copy.result = r.result;
                copy.code = r.code;
                return copy;
            }
        }
    }
}
