/*
 * Builds an outgoing remote call, a method number plus typed argument lists, and writes it as
 * protobuf wire bytes. The Builder collects the arguments, and build freezes copies of them into
 * an immutable RemoteCall. toByteArray then encodes the call in a fixed order: the method, then
 * every int, bytes, string and bool argument, each as its own tagged entry. The field-number
 * constants are package-visible so that ServiceMessageOuter reads with the same numbers.
 */
package auth.status;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 服务进程发往界面进程的调用（auth.status.RemoteCall）。
 * <p>
 * Wire format shared with {@link ServiceMessageOuter.ServiceMessage}: field 1 method (varint),
 * 2 int arguments (varint, repeated, unpacked), 3 bytes arguments, 4 string arguments, 5 bool
 * arguments. A reader that keeps one value per field sees the last one.
 */
public final class StatusProto {

    private StatusProto() {
    }

    public static final class RemoteCall {

        static final int METHOD_FIELD_NUMBER = 1;
        static final int INT_FIELD_NUMBER = 2;
        static final int BYTES_FIELD_NUMBER = 3;
        static final int STRING_FIELD_NUMBER = 4;
        static final int BOOL_FIELD_NUMBER = 5;

        /**
         * The lists are unmodifiable copies made in the constructor, so builder calls after build
         * never reach a built call.
         */
        private final int method;
        private final List<Integer> ints;
        private final List<ByteString> bytes;
        private final List<String> strings;
        private final List<Boolean> bools;

        private RemoteCall(Builder builder) {
            this.method = builder.method;
            this.ints = Collections.unmodifiableList(new ArrayList<>(builder.ints));
            this.bytes = Collections.unmodifiableList(new ArrayList<>(builder.bytes));
            this.strings = Collections.unmodifiableList(new ArrayList<>(builder.strings));
            this.bools = Collections.unmodifiableList(new ArrayList<>(builder.bools));
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public int getMethod() {
            return method;
        }

        public byte[] toByteArray() {
            ByteArrayOutputStream os = new ByteArrayOutputStream(64);
            CodedOutputStream out = CodedOutputStream.newInstance(os);
            try {
                // Method 0 is left out, since a reader sees 0 for an absent field anyway.
                if (method != 0) {
                    out.writeInt32(METHOD_FIELD_NUMBER, method);
                }
                // Every element gets its own tag in insertion order, and empty lists write
                // nothing; for example, addInt(3).addInt(7) writes two field-2 entries.
                for (int value : ints) {
                    out.writeInt32(INT_FIELD_NUMBER, value);
                }
                for (ByteString value : bytes) {
                    out.writeBytes(BYTES_FIELD_NUMBER, value);
                }
                for (String value : strings) {
                    out.writeString(STRING_FIELD_NUMBER, value);
                }
                for (boolean value : bools) {
                    out.writeBool(BOOL_FIELD_NUMBER, value);
                }
                out.flush();
            } catch (IOException e) {
                // The byte array stream cannot fail on write, so this path is treated as an
                // unchecked error.
                throw new IllegalStateException("Writing to a byte array threw an IOException", e);
            }
            return os.toByteArray();
        }

        public static final class Builder {
            private int method;
            /**
             * The builder lists only grow and are never cleared, so a builder reused for a second
             * call still carries the first call's arguments.
             */
            private final List<Integer> ints = new ArrayList<>();
            private final List<ByteString> bytes = new ArrayList<>();
            private final List<String> strings = new ArrayList<>();
            private final List<Boolean> bools = new ArrayList<>();

            private Builder() {
            }

            public Builder setMethod(int value) {
                method = value;
                return this;
            }

            public Builder addInt(int value) {
                ints.add(value);
                return this;
            }

            public Builder addBytes(ByteString value) {
                // Nulls are refused when added, so toByteArray never meets one while encoding.
                if (value == null) {
                    throw new NullPointerException();
                }
                bytes.add(value);
                return this;
            }

            public Builder addString(String value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                strings.add(value);
                return this;
            }

            public Builder addBool(boolean value) {
                bools.add(value);
                return this;
            }

            public RemoteCall build() {
                // Each build makes a new call with fresh copies of the current lists.
                return new RemoteCall(this);
            }
        }
    }
}
