/*
 * Defines a protocol buffer message with five scalar fields (two strings, two 32-bit integers and
 * a boolean), together with its builder, its binary parser and the descriptor data the protobuf
 * runtime uses for reflection. Bytes enter through the static parseFrom overloads, which hand them
 * to PARSER, whose parsePartialFrom runs the stream-reading constructor. Values leave through
 * writeTo, which emits only fields that differ from their defaults. Messages are not changed after
 * they are built; new ones are put together in Builder, whose buildPartial copies each field
 * across. The outer static initializer must fill the descriptor fields before getDescriptor or the
 * field accessor table is used, since both nested classes read them.
 */
package auth.status;

import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.Parser;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;

/**
 * Outer holder class; its static fields messageDescriptor, fieldAccessorTable and descriptor are
 * shared by the message and the builder, and are set once by the static block at the end.
 */
public final class AuthUserAccelStatusResultOuter {

    /**
     * Read interface shared by the message and its builder; it declares no accessors of its own,
     * so code holding this type only sees the generic MessageOrBuilder methods such as getField.
     */
    public interface AuthUserAccelStatusResultOrBuilder extends
            MessageOrBuilder {
    }
    /**
     * Protobuf type {@code auth.status.AuthUserAccelStatusResult}
     */
    public static final class AuthUserAccelStatusResult extends
            GeneratedMessage implements
            AuthUserAccelStatusResultOrBuilder {
        // Use AuthUserAccelStatusResult.newBuilder() to construct.
        private AuthUserAccelStatusResult(GeneratedMessage.Builder<?> builder) {
            // Builder-based constructor used by buildPartial, which assigns the field values right
            // after it returns; until then the string fields are null rather than "".
            super(builder);
        }

        /**
         * Sets every field to its proto3 default; it backs DEFAULT_INSTANCE and is chained first
         * by the parsing constructor, so fields absent from the input keep these values.
         */
        private AuthUserAccelStatusResult() {
            shortId_ = "";
            status_ = 0;
            expiredTime_ = "";
            result_ = false;
            code_ = 0;
        }

        @Override
        public final UnknownFieldSet getUnknownFields() {
            return UnknownFieldSet.getDefaultInstance();
        }

        /**
         * Reads tags until the stream ends and stores each recognised field; a field that appears
         * twice keeps its last value, because each case simply overwrites it.
         */
        private AuthUserAccelStatusResult(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry) {
            this();
            boolean done = false;
            try {
                while (!done) {
                    // A tag packs the field number and wire type as (number << 3) | type, so field
                    // 1 length-delimited is 10, field 2 varint is 16, field 3 length-delimited is
                    // 26, field 4 varint is 32 and field 5 varint is 40.
                    int tag = input.readTag();
                    switch (tag) {
                        // readTag returns 0 at the end of input, which ends the loop.
                        case 0:
                            done = true;
                            break;
                        default: {
                            // Tags of other fields, and known numbers with an unexpected wire
                            // type, are skipped; skipField returns false on an end-group tag,
                            // which also stops reading.
                            if (!input.skipField(tag)) {
                                done = true;
                            }
                            break;
                        }
                        case 10: {
                            // readStringRequireUtf8 throws InvalidProtocolBufferException on
                            // malformed UTF-8 instead of substituting characters, so a bad shortId
                            // aborts the parse.
                            String s = input.readStringRequireUtf8();

                            shortId_ = s;
                            break;
                        }
                        case 16: {

                            // Int32 values travel as varints; a negative status arrives as a
                            // ten-byte sign-extended varint and comes back as the same negative
                            // int.
                            status_ = input.readInt32();
                            break;
                        }
                        case 26: {
                            String s = input.readStringRequireUtf8();

                            expiredTime_ = s;
                            break;
                        }
                        case 32: {

                            result_ = input.readBool();
                            break;
                        }
                        case 40: {

                            code_ = input.readInt32();
                            break;
                        }
                    }
                }
            } catch (InvalidProtocolBufferException e) {
                // The exception is wrapped in an unchecked one, and setUnfinishedMessage attaches
                // this partly filled instance, so PARSER can unwrap the cause and
                // Builder.mergeFrom can keep the fields read before the failure.
                throw new RuntimeException(e.setUnfinishedMessage(this));
            } catch (IOException e) {
                // Other I/O failures are turned into InvalidProtocolBufferException with the same
                // partial message attached, so callers see a single exception type.
                throw new RuntimeException(
                        new InvalidProtocolBufferException(
                                e.getMessage()).setUnfinishedMessage(this));
            } finally {
                // Runs whether parsing succeeded or not, so an instance handed back inside an
                // exception is finished the same way as a normal one.
                makeExtensionsImmutable();
            }
        }

        /**
         * Reads the outer class's messageDescriptor; touching that static field triggers the outer
         * static initializer if it has not run yet.
         */
        public static final Descriptors.Descriptor
        getDescriptor() {
            return AuthUserAccelStatusResultOuter.messageDescriptor;
        }

        @Override
        protected GeneratedMessage.FieldAccessorTable
        internalGetFieldAccessorTable() {
            // ensureFieldAccessorsInitialized binds the reflection accessors to this class and
            // Builder on first use; later calls return the table already built.
            return AuthUserAccelStatusResultOuter.fieldAccessorTable.ensureFieldAccessorsInitialized(
                    AuthUserAccelStatusResult.class, Builder.class);
        }

        public static final int SHORTID_FIELD_NUMBER = 1;
        /**
         * Holds either a String or a ByteString: parsing stores a String, a builder may pass over
         * a ByteString, getShortIdBytes swaps in bytes and getShortId swaps back; volatile makes
         * the swapped reference visible to other threads reading the same message.
         */
        private volatile Object shortId_;

        /**
         * <code>string shortId = 1;</code>
         */
        public String getShortId() {
            // Reads the field once into a local, so the type test and the cast use the same
            // reference even if another thread swaps the cached form.
            Object ref = shortId_;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                // Decodes the stored bytes and caches the String, so repeated calls decode only
                // once; for example the bytes 0x61 0x62 give "ab", which then replaces the
                // ByteString in the field.
                ByteString bs =
                        (ByteString) ref;
                String s = bs.toStringUtf8();
                shortId_ = s;
                return s;
            }
        }

        /**
         * <code>string shortId = 1;</code>
         */
        public ByteString
        getShortIdBytes() {
            // Mirror of getShortId: it encodes the String as UTF-8 once and caches the ByteString,
            // which writeTo and getSerializedSize use for their emptiness checks.
            Object ref = shortId_;
            if (ref instanceof String) {
                ByteString b =
                        ByteString.copyFromUtf8(
                                (String) ref);
                shortId_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        public static final int STATUS_FIELD_NUMBER = 2;
        /**
         * A proto3 scalar, so 0 counts as unset and is never written.
         */
        private int status_;

        /**
         * <code>int32 status = 2;</code>
         */
        public int getStatus() {
            return status_;
        }

        public static final int EXPIREDTIME_FIELD_NUMBER = 3;
        /**
         * Uses the same String-or-ByteString caching as shortId_, driven by getExpiredTime and
         * getExpiredTimeBytes.
         */
        private volatile Object expiredTime_;

        /**
         * <code>string expiredTime = 3;</code>
         */
        public String getExpiredTime() {
            Object ref = expiredTime_;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                ByteString bs =
                        (ByteString) ref;
                String s = bs.toStringUtf8();
                expiredTime_ = s;
                return s;
            }
        }

        /**
         * <code>string expiredTime = 3;</code>
         */
        public ByteString
        getExpiredTimeBytes() {
            Object ref = expiredTime_;
            if (ref instanceof String) {
                ByteString b =
                        ByteString.copyFromUtf8(
                                (String) ref);
                expiredTime_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        public static final int RESULT_FIELD_NUMBER = 4;
        private boolean result_;

        /**
         * <code>bool result = 4;</code>
         */
        public boolean getResult() {
            return result_;
        }

        public static final int CODE_FIELD_NUMBER = 5;
        private int code_;

        /**
         * <code>int32 code = 5;</code>
         */
        public int getCode() {
            return code_;
        }

        /**
         * Cache for isInitialized: -1 means not yet checked, 1 means true, 0 means false.
         */
        private byte memoizedIsInitialized = -1;

        @Override
        public final boolean isInitialized() {
            byte isInitialized = memoizedIsInitialized;
            if (isInitialized == 1) return true;
            if (isInitialized == 0) return false;

            // With no required fields there is nothing to check, so the first call records 1 and
            // every call returns true.
            memoizedIsInitialized = 1;
            return true;
        }

        @Override
        public void writeTo(CodedOutputStream output) throws IOException {
            // Under proto3 a field equal to its default is left out, so an all-default message
            // serializes to zero bytes; the string checks go through the Bytes getters, which
            // convert a String field to a ByteString as a side effect.
            if (!getShortIdBytes().isEmpty()) {
                GeneratedMessage.writeString(output, 1, shortId_);
            }
            if (status_ != 0) {
                output.writeInt32(2, status_);
            }
            if (!getExpiredTimeBytes().isEmpty()) {
                // writeString accepts the field in either cached form, so no extra conversion
                // happens here.
                GeneratedMessage.writeString(output, 3, expiredTime_);
            }
            if (result_ != false) {
                output.writeBool(4, result_);
            }
            if (code_ != 0) {
                output.writeInt32(5, code_);
            }
        }

        @Override
        public int getSerializedSize() {
            // memoizedSize starts at -1 in the inherited base; once computed, the size is reused,
            // which relies on the message staying unchanged after it is built.
            int size = memoizedSize;
            if (size != -1) return size;

            // Each present field adds its tag plus its payload: status 150 adds 1 tag byte and a
            // 2-byte varint for 3, and a shortId of "ab" adds 1 tag byte, 1 length byte and 2 data
            // bytes for 4.
            size = 0;
            if (!getShortIdBytes().isEmpty()) {
                size += GeneratedMessage.computeStringSize(1, shortId_);
            }
            if (status_ != 0) {
                size += CodedOutputStream.computeInt32Size(2, status_);
            }
            if (!getExpiredTimeBytes().isEmpty()) {
                size += GeneratedMessage.computeStringSize(3, expiredTime_);
            }
            if (result_ != false) {
                size += CodedOutputStream.computeBoolSize(4, result_);
            }
            if (code_ != 0) {
                size += CodedOutputStream.computeInt32Size(5, code_);
            }
            memoizedSize = size;
            return size;
        }

        private static final long serialVersionUID = 0L;

        public static AuthUserAccelStatusResult parseFrom(
                ByteString data)
                throws InvalidProtocolBufferException {
            // Every parseFrom overload delegates to PARSER, which throws
            // InvalidProtocolBufferException on malformed input rather than returning a partial
            // message.
            return PARSER.parseFrom(data);
        }

        public static AuthUserAccelStatusResult parseFrom(
                ByteString data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static AuthUserAccelStatusResult parseFrom(byte[] data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static AuthUserAccelStatusResult parseFrom(
                byte[] data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static AuthUserAccelStatusResult parseFrom(java.io.InputStream input)
                throws IOException {
            return PARSER.parseFrom(input);
        }

        public static AuthUserAccelStatusResult parseFrom(
                java.io.InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return PARSER.parseFrom(input, extensionRegistry);
        }

        /**
         * The delimited form first reads a varint length prefix and then parses exactly that many
         * bytes, so several messages can share one stream; it returns null if the stream is
         * already at its end.
         */
        public static AuthUserAccelStatusResult parseDelimitedFrom(java.io.InputStream input)
                throws IOException {
            return PARSER.parseDelimitedFrom(input);
        }

        public static AuthUserAccelStatusResult parseDelimitedFrom(
                java.io.InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return PARSER.parseDelimitedFrom(input, extensionRegistry);
        }

        public static AuthUserAccelStatusResult parseFrom(
                CodedInputStream input)
                throws IOException {
            return PARSER.parseFrom(input);
        }

        public static AuthUserAccelStatusResult parseFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return PARSER.parseFrom(input, extensionRegistry);
        }

        @Override
        public Builder newBuilderForType() {
            // Reached through the Message interface; returns the same empty builder as newBuilder.
            return newBuilder();
        }

        public static Builder newBuilder() {
            // Starts from the default instance, which toBuilder turns into a fresh empty Builder
            // without any merge.
            return DEFAULT_INSTANCE.toBuilder();
        }

        public static Builder newBuilder(AuthUserAccelStatusResult prototype) {
            // Copies every non-default field of prototype into a fresh builder by way of
            // mergeMessage.
            return DEFAULT_INSTANCE.toBuilder().mergeMessage(prototype);
        }

        @Override
        public Builder toBuilder() {
            // The default instance needs no merge, since all its fields are defaults; any other
            // instance is copied field by field into the new builder.
            return this == DEFAULT_INSTANCE
                    ? new Builder() : new Builder().mergeMessage(this);
        }

        @Override
        protected Builder newBuilderForType(
                GeneratedMessage.BuilderParent parent) {
            // Used by the runtime when this message sits inside another builder, so that changes
            // here are reported to that parent.
            Builder builder = new Builder(parent);
            return builder;
        }

        /**
         * Protobuf type {@code auth.status.AuthUserAccelStatusResult}
         */
        public static final class Builder extends
                GeneratedMessage.Builder<Builder> implements
                AuthUserAccelStatusResultOrBuilder {
            @Override
            protected GeneratedMessage.FieldAccessorTable
            internalGetFieldAccessorTable() {
                return AuthUserAccelStatusResultOuter.fieldAccessorTable.ensureFieldAccessorsInitialized(
                        AuthUserAccelStatusResult.class, Builder.class);
            }

            private Builder() {
                maybeForceBuilderInitialization();
            }

            private Builder(
                    GeneratedMessage.BuilderParent parent) {
                super(parent);
                maybeForceBuilderInitialization();
            }

            private void maybeForceBuilderInitialization() {
                if (GeneratedMessage.alwaysUseFieldBuilders) {
                }
            }

            @Override
            public Builder clear() {
                // Resets the base builder state and then each field to the same defaults the
                // no-arg message constructor uses.
                super.clear();
                shortId_ = "";

                status_ = 0;

                expiredTime_ = "";

                result_ = false;

                code_ = 0;

                return this;
            }

            @Override
            public Descriptors.Descriptor
            getDescriptorForType() {
                return AuthUserAccelStatusResultOuter.messageDescriptor;
            }

            @Override
            public AuthUserAccelStatusResult getDefaultInstanceForType() {
                return AuthUserAccelStatusResult.getDefaultInstance();
            }

            @Override
            public AuthUserAccelStatusResult build() {
                // isInitialized always returns true for this type, so build never throws here and
                // behaves like buildPartial.
                AuthUserAccelStatusResult result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            @Override
            public AuthUserAccelStatusResult buildPartial() {
                // Copies the builder's current values into a new message; string fields pass over
                // in whichever String or ByteString form the builder holds, and the message
                // getters convert them later when needed.
                AuthUserAccelStatusResult result = new AuthUserAccelStatusResult(this);
                result.shortId_ = shortId_;
                result.status_ = status_;
                result.expiredTime_ = expiredTime_;
                result.result_ = result_;
                result.code_ = code_;
                // Marks the builder clean in the base class, so the next setter's onChanged again
                // reports a change to any parent.
                onBuilt();
                return result;
            }

            @Override
            public Builder mergeFrom(Message other) {
                // A message of the same type takes the typed field-by-field path; any other
                // message goes to the base class's reflection-based merge.
                if (other instanceof AuthUserAccelStatusResult) {
                    return mergeMessage((AuthUserAccelStatusResult)other);
                } else {
                    super.mergeFrom(other);
                    return this;
                }
            }

            public Builder mergeMessage(AuthUserAccelStatusResult other) {
                // Merging the default instance changes nothing, so it returns early without
                // calling onChanged.
                if (other == AuthUserAccelStatusResult.getDefaultInstance()) return this;
                // Only non-default values overwrite, so a merge can never clear a field: with
                // builder status 7, merging an other status of 0 leaves 7, while an other status
                // of 3 makes it 3.
                if (!other.getShortId().isEmpty()) {
                    // Copies the raw cached reference, String or ByteString, so no decoding
                    // happens during the merge.
                    shortId_ = other.shortId_;
                    onChanged();
                }
                if (other.getStatus() != 0) {
                    setStatus(other.getStatus());
                }
                if (!other.getExpiredTime().isEmpty()) {
                    expiredTime_ = other.expiredTime_;
                    onChanged();
                }
                if (other.getResult() != false) {
                    setResult(other.getResult());
                }
                if (other.getCode() != 0) {
                    setCode(other.getCode());
                }
                onChanged();
                return this;
            }

            @Override
            public final boolean isInitialized() {
                return true;
            }

            @Override
            public Builder mergeFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws IOException {
                AuthUserAccelStatusResult parsedMessage = null;
                try {
                    // parsePartialFrom does not check initialization; any such check is left to
                    // build.
                    parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    // The message attached by the parsing constructor holds whatever fields were
                    // read before the error.
                    parsedMessage = (AuthUserAccelStatusResult) e.getUnfinishedMessage();
                    throw e;
                } finally {
                    // The finally block merges the parsed or partial message before the exception
                    // leaves, so the builder keeps fields decoded ahead of a corrupt byte.
                    if (parsedMessage != null) {
                        mergeMessage(parsedMessage);
                    }
                }
                return this;
            }

            /**
             * Starts as "" so that a new builder matches the default instance; like the message
             * field, it can hold either a String or a ByteString.
             */
            private Object shortId_ = "";

            /**
             * <code>string shortId = 1;</code>
             */
            public String getShortId() {
                Object ref = shortId_;
                if (ref instanceof String) {
                    return (String) ref;
                }
                // Converts a cached ByteString, such as one stored by setShortIdBytes, and keeps
                // the String so later calls skip decoding.
                String s = ((ByteString) ref).toStringUtf8();
                shortId_ = s;
                return s;
            }

            /**
             * <code>string shortId = 1;</code>
             */
            public ByteString getShortIdBytes() {
                Object ref = shortId_;
                if (ref instanceof String) {
                    ByteString b = ByteString.copyFromUtf8((String) ref);
                    shortId_ = b;
                    return b;
                }
                return (ByteString) ref;
            }

            /**
             * <code>string shortId = 1;</code>
             */
            public Builder setShortId(String value) {
                // Stores the String as given; onChanged reports the change to a parent builder
                // when one is attached.
                shortId_ = value;
                onChanged();
                return this;
            }

            /**
             * <code>string shortId = 1;</code>
             */
            public Builder setShortIdBytes(ByteString value) {
                // Stores the bytes as they are; they are decoded as UTF-8 only when getShortId is
                // called.
                shortId_ = value;
                onChanged();
                return this;
            }

            /**
             * <code>string shortId = 1;</code>
             */
            public Builder clearShortId() {
                shortId_ = "";
                onChanged();
                return this;
            }

            private int status_;

            /**
             * <code>int32 status = 2;</code>
             */
            public int getStatus() {
                return status_;
            }

            /**
             * <code>int32 status = 2;</code>
             */
            public Builder clearStatus() {
                // Setting 0 here and never setting status give the same encoded output, since
                // writeTo omits zero.
                status_ = 0;
                onChanged();
                return this;
            }

            /**
             * <code>int32 status = 2;</code>
             */
            public Builder setStatus(int value) {

                status_ = value;
                onChanged();
                return this;
            }

            /**
             * Has the same "" default and String-or-ByteString handling as shortId_.
             */
            private Object expiredTime_ = "";

            /**
             * <code>string expiredTime = 3;</code>
             */
            public String getExpiredTime() {
                Object ref = expiredTime_;
                if (ref instanceof String) {
                    return (String) ref;
                }
                String s = ((ByteString) ref).toStringUtf8();
                expiredTime_ = s;
                return s;
            }

            /**
             * <code>string expiredTime = 3;</code>
             */
            public ByteString getExpiredTimeBytes() {
                Object ref = expiredTime_;
                if (ref instanceof String) {
                    ByteString b = ByteString.copyFromUtf8((String) ref);
                    expiredTime_ = b;
                    return b;
                }
                return (ByteString) ref;
            }

            /**
             * <code>string expiredTime = 3;</code>
             */
            public Builder setExpiredTime(String value) {
                expiredTime_ = value;
                onChanged();
                return this;
            }

            /**
             * <code>string expiredTime = 3;</code>
             */
            public Builder setExpiredTimeBytes(ByteString value) {
                expiredTime_ = value;
                onChanged();
                return this;
            }

            /**
             * <code>string expiredTime = 3;</code>
             */
            public Builder clearExpiredTime() {
                expiredTime_ = "";
                onChanged();
                return this;
            }

            private boolean result_;

            /**
             * <code>bool result = 4;</code>
             */
            public boolean getResult() {
                return result_;
            }

            /**
             * <code>bool result = 4;</code>
             */
            public Builder clearResult() {
                // False is the default, so a cleared result is left out of the encoded bytes.
                result_ = false;
                onChanged();
                return this;
            }

            /**
             * <code>bool result = 4;</code>
             */
            public Builder setResult(boolean value) {

                result_ = value;
                onChanged();
                return this;
            }

            private int code_;

            /**
             * <code>int32 code = 5;</code>
             */
            public int getCode() {
                return code_;
            }

            /**
             * <code>int32 code = 5;</code>
             */
            public Builder clearCode() {
                code_ = 0;
                onChanged();
                return this;
            }

            /**
             * <code>int32 code = 5;</code>
             */
            public Builder setCode(int value) {

                code_ = value;
                onChanged();
                return this;
            }

            @Override
            public final Builder setUnknownFields(
                    final UnknownFieldSet unknownFields) {
                return this;
            }

            @Override
            public final Builder mergeUnknownFields(
                    final UnknownFieldSet unknownFields) {
                return this;
            }
        }

        /**
         * Shared all-default instance; newBuilder starts from it, and mergeMessage returns early
         * when given it.
         */
        private static final AuthUserAccelStatusResult DEFAULT_INSTANCE;

        static {
            // Built once, when the class is initialised, using the no-arg constructor.
            DEFAULT_INSTANCE = new AuthUserAccelStatusResult();
        }

        public static AuthUserAccelStatusResult getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        /**
         * Single parser used by every parseFrom overload and by Builder.mergeFrom.
         */
        private static final Parser<AuthUserAccelStatusResult>
                PARSER = new AbstractParser<AuthUserAccelStatusResult>() {
            @Override
            public AuthUserAccelStatusResult parsePartialFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws InvalidProtocolBufferException {
                try {
                    // The parsing constructor reports decoding failures wrapped in a
                    // RuntimeException; the catch below unwraps them.
                    return new AuthUserAccelStatusResult(input, extensionRegistry);
                } catch (RuntimeException e) {
                    // Unwraps the protobuf exception so callers get the checked type with its
                    // unfinished message attached; any other runtime exception passes through
                    // unchanged.
                    if (e.getCause() instanceof InvalidProtocolBufferException) {
                        throw (InvalidProtocolBufferException) e.getCause();
                    }
                    throw e;
                }
            }
        };

        public static Parser<AuthUserAccelStatusResult> parser() {
            return PARSER;
        }

        @Override
        public Parser<AuthUserAccelStatusResult> getParserForType() {
            // Returns the same PARSER, so generic code can parse this type without naming the
            // class.
            return PARSER;
        }

        @Override
        public AuthUserAccelStatusResult getDefaultInstanceForType() {
            return DEFAULT_INSTANCE;
        }

    }

    /**
     * Descriptor of the message type, taken from the file descriptor by the static block and read
     * by both getDescriptor methods.
     */
    private static Descriptors.Descriptor
            messageDescriptor;
    private static
    GeneratedMessage.FieldAccessorTable fieldAccessorTable;

    /**
     * Returns the file descriptor stored by the assigner in the static block below.
     */
    public static Descriptors.FileDescriptor
    getDescriptor() {
        return descriptor;
    }

    private static Descriptors.FileDescriptor
            descriptor;

    static {
        // Serialized file descriptor data that the runtime parses to build the message and field
        // definitions; it has to stay in step with the field numbers and wire types handled in the
        // message code above.
        String[] descriptorData = {
                "\n\037authUserAccelStatusResult.proto\022\017data" +
                        ".data_trans\"o\n\031AuthUserAccelStatusResu" +
                        "lt\022\017\n\007shortId\030\001 \001(\t\022\016\n\006status\030\002 \001(\005\022\023\n\013" +
                        "expiredTime\030\003 \001(\t\022\016\n\006result\030\004 \001(\010\022\014\n\004co" +
                        "de\030\005 \001(\005b\006proto3"
        };
        // the built file descriptor is handed back through this callback
        Descriptors.FileDescriptor.InternalDescriptorAssigner assigner =
                new Descriptors.FileDescriptor.InternalDescriptorAssigner() {
                    @Override
                    public ExtensionRegistry assignDescriptors(
                            Descriptors.FileDescriptor root) {
                        descriptor = root;
                        return null;
                    }
                };
        // Builds the file descriptor from that data with no dependencies, as the empty array
        // shows, and hands it to the assigner, which stores it in descriptor before the next
        // statement calls getDescriptor.
        Descriptors.FileDescriptor
                .internalBuildGeneratedFileFrom(
                        descriptorData,
                        new Descriptors.FileDescriptor[]{
                        }, assigner);
        // Takes the first message type declared in the built file as this message's descriptor.
        messageDescriptor =
                getDescriptor().getMessageTypes().get(0);
        // Each name is the camel-case suffix of the accessor methods, such as getShortId and
        // setShortId, and the names follow the field order in the descriptor, since the table
        // pairs them with fields by position.
        fieldAccessorTable = new GeneratedMessage.FieldAccessorTable(
                messageDescriptor,
                new String[]{"ShortId", "Status", "ExpiredTime", "Result", "Code",});
    }
}
