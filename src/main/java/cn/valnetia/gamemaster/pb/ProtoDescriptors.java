/*
 * Defines four protobuf message types, each with a builder, and the shared descriptor and
 * reflection data they all depend on; one message holds a string-keyed map whose values are
 * another of the messages. A static block turns a serialized file descriptor into Descriptors
 * objects and field accessor tables, and every message and builder class reads those statics, so
 * the block must finish before any of them is used. Data enters a message in one of two ways:
 * through a builder's setters and merge methods, whose buildPartial copies values and presence
 * bits into a new message, or through the wire parser, whose private constructor fills fields tag
 * by tag. Built messages serialize only the fields whose presence bit is set, then append any
 * unknown fields kept from parsing, and cache their computed size. String fields hold either a
 * String or a UTF-8 ByteString and switch between the two lazily.
 */
package cn.valnetia.gamemaster.pb;

import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MapEntry;
import com.google.protobuf.MapField;
import com.google.protobuf.Message;
import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.Parser;
import com.google.protobuf.UnknownFieldSet;
import com.google.protobuf.WireFormat;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * Descriptors and message classes of {@code proto.proto}.
 */
public final class ProtoDescriptors {

    /**
     * Set only by the assigner callback in the static block and read through getFileDescriptor;
     * every message descriptor below is taken out of it, so it has to be assigned first.
     */
    private static Descriptors.FileDescriptor
            fileDescriptor;
    /**
     * Each Descriptor and FieldAccessorTable pair below belongs to one message class. The
     * descriptor feeds getDescriptor and getDescriptorForType, and the table feeds
     * internalGetFieldAccessorTable on both the message and its builder. The tables are created in
     * the static block from field names alone and are bound to methods later, on the first call to
     * ensureFieldAccessorsInitialized.
     */
    private static Descriptors.Descriptor
            sessionInfoDescriptor;
    private static GeneratedMessage.FieldAccessorTable
            sessionInfoFieldAccessorTable;
    private static Descriptors.Descriptor
            userInfoDescriptor;
    private static GeneratedMessage.FieldAccessorTable
            userInfoFieldAccessorTable;
    private static Descriptors.Descriptor
            userSignContinuityDescriptor;
    private static GeneratedMessage.FieldAccessorTable
            userSignContinuityFieldAccessorTable;
    /**
     * Describes the key/value entry type of the map field inside UserSignContinuity. The static
     * block builds an accessor table from it, and ConSignEntryDefaultHolder builds the map's
     * default MapEntry from it.
     */
    private static Descriptors.Descriptor
            conSignEntryDescriptor;
    private static GeneratedMessage.FieldAccessorTable
            conSignEntryFieldAccessorTable;
    private static Descriptors.Descriptor
            continuityInfoDescriptor;
    private static GeneratedMessage.FieldAccessorTable
            continuityInfoFieldAccessorTable;

    static {
        // Serialized form of the file descriptor, split across concatenated literals and handed
        // unchanged to the protobuf runtime, which parses it into descriptor objects. The
        // message-type indices, the nested-type lookup and the field-name arrays below address its
        // contents by position, so they must stay consistent with these bytes.
        String[] descriptorData = {
                "\n\013proto.proto\022\025cn.wsds.gamemaster.pb\"\215\001\n\013S" +
                        "essionInfo\022\016\n\006userId\030\001 \001(\t\022\023\n\013accessToken" +
                        "\030\002 \001(\t\022\024\n\014refreshToken\030\003 \001(\t\022\021\n\texpiresIn" +
                        "\030\004 \001(\005\022\021\n\tsessionId\030\005 \001(\t\022\035\n\025updateTokenT" +
                        "imeMillis\030\006 \001(\003\"\227\002\n\010UserInfo\022\r\n\005score\030\001 \002" +
                        "(\005\022\016\n\006avatar\030\002 \001(\014\022\023\n\013phoneNumber\030\003 \001(\t\022\020" +
                        "\n\010nickName\030\004 \001(\t\022\016\n\006userId\030\005 \001(\t\022\021\n\tthirdP" +
                        "art\030\006 \001(\010\022\031\n\021thirdPartNickName\030\007 \001(\t\022\025\n\rt" +
                        "hirdPartCode\030\010 \001(\005\022\027\n\017timestampSignin\030\t \001" +
                        "(\003\022\024\n\014passwordType\030\n \001(\005\022\016\n\006status\030\013 \001(\005\022" +
                        "\014\n\004qqId\030\014 \001(\t\022\020\n\010weChatId\030\r \001(\t\022\021\n\thuaweiU" +
                        "id\030\016 \001(\t\"\270\001\n\022UserSignContinuity\022G\n\007conSign" +
                        "\030\001 \003(\01326.cn.wsds.gamemaster.pb.UserSignCon" +
                        "tinuity.ConSignEntry\032Y\n\014ConSignEntry\022\013\n\003k" +
                        "ey\030\001 \001(\t\0228\n\005value\030\002 \001(\0132).cn.valnetia.gamemas" +
                        "ter.pb.ContinuityInfo:\0028\001\"2\n\016ContinuityIn" +
                        "fo\022\r\n\005count\030\001 \001(\005\022\021\n\ttimestamp\030\002 \001(\003"
        };
        // The runtime calls this back with the finished root descriptor, and this callback is the
        // only place where the built FileDescriptor reaches this class. Returning null tells the
        // runtime there is no extension registry to fill.
        Descriptors.FileDescriptor.InternalDescriptorAssigner assigner = new Descriptors.FileDescriptor
                .InternalDescriptorAssigner() {
            @Override
            public ExtensionRegistry assignDescriptors(Descriptors.FileDescriptor root) {
                fileDescriptor = root;
                return null;
            }
        };

        // Builds and cross-links the descriptor synchronously and calls the assigner before
        // returning, so getFileDescriptor is already non-null on the next statement. Because the
        // dependency array is empty, the descriptor cannot reference types from any other file.
        Descriptors.FileDescriptor.internalBuildGeneratedFileFrom(descriptorData,
                new Descriptors.FileDescriptor[]{}, assigner);
        // Top-level message types are fetched by position: 0 is SessionInfo, 1 UserInfo, 2
        // UserSignContinuity and 3 ContinuityInfo. Reordering the messages in the descriptor
        // without changing these indices would pair classes with the wrong descriptors.
        sessionInfoDescriptor =
                getFileDescriptor().getMessageTypes().get(0);
        // The names are CamelCase stems listed in the descriptor's field order. When the table is
        // first used, it pairs each name with accessor methods such as getX and hasX by
        // reflection, so every name has to match both its field's position and the method names.
        sessionInfoFieldAccessorTable = new GeneratedMessage.FieldAccessorTable(
                sessionInfoDescriptor,
                new String[]{"UserId", "AccessToken", "RefreshToken", "ExpiresIn", "SessionId", "UpdateTokenTimeMillis",});
        userInfoDescriptor =
                getFileDescriptor().getMessageTypes().get(1);
        userInfoFieldAccessorTable = new GeneratedMessage.FieldAccessorTable(
                userInfoDescriptor,
                new String[]{"Score", "Avatar", "PhoneNumber", "NickName", "UserId", "ThirdPart", "ThirdPartNickName", "ThirdPartCode", "TimestampSignin", "PasswordType", "Status", "QqId", "WeChatId", "HuaweiUid",});
        userSignContinuityDescriptor =
                getFileDescriptor().getMessageTypes().get(2);
        userSignContinuityFieldAccessorTable = new GeneratedMessage.FieldAccessorTable(
                userSignContinuityDescriptor,
                new String[]{"ConSign",});
        // The map entry type is nested inside UserSignContinuity, so it is reached through
        // getNestedTypes. Nested types do not count among the top-level message types, which is
        // why ContinuityInfo below is index 3, not 4.
        conSignEntryDescriptor =
                userSignContinuityDescriptor.getNestedTypes().get(0);
        conSignEntryFieldAccessorTable = new GeneratedMessage.FieldAccessorTable(
                conSignEntryDescriptor,
                new String[]{"Key", "Value",});
        continuityInfoDescriptor =
                getFileDescriptor().getMessageTypes().get(3);
        continuityInfoFieldAccessorTable = new GeneratedMessage.FieldAccessorTable(
                continuityInfoDescriptor,
                new String[]{"Count", "Timestamp"});
    }

    /**
     * This is a static member of this class, so any call from outside triggers the static block
     * first and the returned descriptor is already set. Inside the block itself it may only be
     * called after internalBuildGeneratedFileFrom has run.
     */
    public static Descriptors.FileDescriptor
    getFileDescriptor() {
        return fileDescriptor;
    }

    /**
     * These four interfaces declare no members of their own. Each is implemented by a message and
     * by its builder, so code can accept either one and use the generic reflection methods of
     * MessageOrBuilder.
     */
    public interface ContinuityInfoOrBuilder extends
            MessageOrBuilder {
    }

    public interface UserSignContinuityOrBuilder extends
            MessageOrBuilder {
    }

    public interface SessionInfoOrBuilder extends
            MessageOrBuilder {
    }

    public interface UserInfoOrBuilder extends
            MessageOrBuilder {
    }

    /**
     * Protobuf type {@code cn.valnetia.gamemaster.pb.ContinuityInfo}
     */
    public static final class ContinuityInfo extends
            GeneratedMessage implements
            ContinuityInfoOrBuilder {
        /**
         * Field numbers as they appear in wire tags, where tag = (number << 3) | wireType. Both
         * fields are varints (wire type 0), so count arrives as tag 8 and timestamp as tag 16.
         */
        public static final int COUNT_FIELD_NUMBER = 1;
        public static final int TIMESTAMP_FIELD_NUMBER = 2;
        private static final long serialVersionUID = 0L;
        /**
         * Shared instance with every field at its default, created in the static block before
         * PARSER is initialized. Builders compare against it by identity to skip pointless merges,
         * and toBuilder gives it a fresh builder without copying anything.
         */
        private static final ContinuityInfo DEFAULT_INSTANCE;

        static {
            DEFAULT_INSTANCE = new ContinuityInfo();
        }

        @Deprecated
        public static final Parser<ContinuityInfo>
                PARSER = new AbstractParser<ContinuityInfo>() {
            // Does not check required fields; the parseFrom helpers inherited from AbstractParser
            // add that check. The stream constructor throws only unchecked exceptions, so a parse
            // error arrives wrapped in a RuntimeException. It is unwrapped here so callers get the
            // declared InvalidProtocolBufferException, which still carries the partly filled
            // message.
            @Override
            public ContinuityInfo
            parsePartialFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws InvalidProtocolBufferException {
                try {
                    return new ContinuityInfo(input, extensionRegistry);
                } catch (RuntimeException e) {
                    if (e.getCause() instanceof InvalidProtocolBufferException) {
                        throw (InvalidProtocolBufferException) e.getCause();
                    }
                    throw e;
                }
            }
        };
        /**
         * -1 means not computed yet, 0 means false and 1 means true. The result is cached because
         * the message cannot change after construction.
         */
        private byte memoizedIsInitialized = -1;
        /**
         * Bit 0x1 records that count is present and bit 0x2 that timestamp is present. The
         * primitive values alone cannot tell an explicit 0 from a missing field, and writeTo and
         * getSerializedSize emit only the fields whose bits are set.
         */
        private int bitField0_;//标志位
        private int count_;
        private long timestamp_;

        // Use ContinuityInfo.newBuilder() to construct.
        private ContinuityInfo(GeneratedMessage.Builder<?> builder) {
            super(builder);
        }

        /**
         * Used for DEFAULT_INSTANCE and as the starting point of stream parsing, so every field
         * starts at its proto default with no presence bit set.
         */
        private ContinuityInfo() {
            count_ = 0;
            timestamp_ = 0L;
        }

        @Override
        public final UnknownFieldSet
        getUnknownFields() {
            return this.unknownFields;
        }

        /**
         * Fills a message straight from the stream, without a builder. Each recognised tag sets
         * its presence bit and overwrites the value, so a field repeated in the input keeps its
         * last occurrence.
         */
        private ContinuityInfo(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry) {
            this();
            UnknownFieldSet.Builder unknownFields =
                    UnknownFieldSet.newBuilder();
            try {
                boolean done = false;
                // Reads tags until the stream reports its end as tag 0, or until parseUnknownField
                // asks to stop. Java dispatches on the case value whatever the label order, so
                // listing default before the field cases changes nothing.
                while (!done) {
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            done = true;
                            break;
                        // Handles an unknown field number, and also a known number with an
                        // unexpected wire type, such as tag 9 (field 1 as a fixed64). The field is
                        // kept in unknownFields so that writeTo emits it again. A false result
                        // ends the loop.
                        default: {
                            if (!this.parseUnknownField(input, unknownFields,
                                    extensionRegistry, tag)) {
                                done = true;
                            }
                            break;
                        }
                        // Tag 8 = 1 << 3 | 0, the varint count. A second occurrence replaces the
                        // first, and the bit stays set.
                        case 8: {
                            this.bitField0_ |= 0x00000001;
                            this.count_ = input.readInt32();
                            break;
                        }
                        // Tag 16 = 2 << 3 | 0. readInt64 consumes up to ten varint bytes.
                        case 16: {
                            this.bitField0_ |= 0x00000002;
                            this.timestamp_ = input.readInt64();
                            break;
                        }
                    }
                }
            } catch (InvalidProtocolBufferException e) {
                // Attaching the half-built message lets the builder's mergeFrom recover the fields
                // that were read before the failure.
                throw new RuntimeException(e.setUnfinishedMessage(this));
            } catch (IOException e) {
                // Other I/O errors are converted into InvalidProtocolBufferException, so the
                // parser's unwrapping treats both failure kinds alike.
                throw new RuntimeException(
                        new InvalidProtocolBufferException(
                                e.getMessage()).setUnfinishedMessage(this));
            } finally {
                // Runs on success and on failure, so an unfinished message attached to an
                // exception still carries the unknown fields read up to that point.
                this.unknownFields = unknownFields.build();
                this.makeExtensionsImmutable();
            }
        }

        public static final Descriptors.Descriptor
        getDescriptor() {
            return continuityInfoDescriptor;
        }

        @Override
        protected GeneratedMessage.FieldAccessorTable
        internalGetFieldAccessorTable() {
            // The first call binds the shared table to the message and builder classes; later
            // calls return the same table. The message and its builder use this one table.
            return continuityInfoFieldAccessorTable
                    .ensureFieldAccessorsInitialized(
                            ContinuityInfo.class,
                            ContinuityInfoBuilder.class);
        }

        /**
         * <code>optional int32 count = 1;</code>
         */
        public boolean hasCount() {
            // Presence comes from the bit, not the value. A parsed count of 0 still reports true,
            // while a count that was never set reports false, yet getCount returns 0 in both
            // cases.
            return ((this.bitField0_ & 0x00000001) == 0x00000001);
        }

        /**
         * <code>optional int32 count = 1;</code>
         */
        public int getCount() {
            return this.count_;
        }

        /**
         * <code>optional int64 timestamp = 2;</code>时间戳
         */
        public boolean hasTimestamp() {
            return ((this.bitField0_ & 0x00000002) == 0x00000002);
        }

        /**
         * <code>optional int64 timestamp = 2;</code>
         */
        public long getTimestamp() {
            return this.timestamp_;
        }

        @Override
        public final boolean isInitialized() {
            // ContinuityInfo has no required fields, so the first call caches 1 and every call
            // returns true.
            byte isInitialized = this.memoizedIsInitialized;
            if (isInitialized == 1) return true;
            if (isInitialized == 0) return false;

            this.memoizedIsInitialized = 1;
            return true;
        }

        @Override
        public void writeTo(CodedOutputStream output)
                throws IOException {
            // Writes fields in field-number order, each only when its bit is set, then any unknown
            // fields. Example: with only count 5 set, the output is the two bytes 0x08 0x05.
            if (((this.bitField0_ & 0x00000001) == 0x00000001)) {
                output.writeInt32(1, this.count_);
            }
            if (((this.bitField0_ & 0x00000002) == 0x00000002)) {
                output.writeInt64(2, this.timestamp_);
            }
            this.unknownFields.writeTo(output);
        }

        @Override
        public int getSerializedSize() {
            // The runtime base class starts memoizedSize at -1, meaning not computed, and the
            // first sum is cached because the message cannot change. Example: count 300 alone
            // gives computeInt32Size(1, 300) = 1 tag byte + 2 varint bytes = 3. A negative count
            // costs 11, because int32 negatives are sign-extended to ten varint bytes.
            int size = this.memoizedSize;
            if (size != -1) return size;

            size = 0;
            if (((this.bitField0_ & 0x00000001) == 0x00000001)) {
                size += CodedOutputStream
                        .computeInt32Size(1, this.count_);
            }
            if (((this.bitField0_ & 0x00000002) == 0x00000002)) {
                size += CodedOutputStream
                        .computeInt64Size(2, this.timestamp_);
            }
            size += this.unknownFields.getSerializedSize();
            this.memoizedSize = size;
            return size;
        }

        /**
         * Every parseFrom overload delegates to PARSER. Its inherited parseFrom also rejects a
         * result that fails isInitialized, but for ContinuityInfo that check always passes.
         */
        public static ContinuityInfo parseFrom(
                ByteString data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static ContinuityInfo parseFrom(
                ByteString data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static ContinuityInfo parseFrom(byte[] data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static ContinuityInfo parseFrom(
                byte[] data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static ContinuityInfo parseFrom(InputStream input)
                throws IOException {
            return PARSER.parseFrom(input);
        }

        public static ContinuityInfo parseFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return PARSER.parseFrom(input, extensionRegistry);
        }

        /**
         * Reads a varint length prefix and then exactly that many bytes, so several messages can
         * follow one another in a single stream. Returns null if the stream is already at its end.
         */
        public static ContinuityInfo parseDelimitedFrom(InputStream input)
                throws IOException {
            return PARSER.parseDelimitedFrom(input);
        }

        public static ContinuityInfo parseDelimitedFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return PARSER.parseDelimitedFrom(input, extensionRegistry);
        }

        public static ContinuityInfo parseFrom(
                CodedInputStream input)
                throws IOException {
            return PARSER.parseFrom(input);
        }

        public static ContinuityInfo parseFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return PARSER.parseFrom(input, extensionRegistry);
        }

        @Override
        public ContinuityInfoBuilder newBuilderForType() {
            return newBuilder();
        }

        /**
         * Goes through toBuilder on DEFAULT_INSTANCE, which takes the identity branch and returns
         * an empty builder without merging.
         */
        public static ContinuityInfoBuilder newBuilder() {
            return DEFAULT_INSTANCE.toBuilder();
        }

        /**
         * Starts from an empty builder and copies only the fields whose presence bits are set in
         * prototype, together with its unknown fields.
         */
        public static ContinuityInfoBuilder newBuilder(
                ContinuityInfo prototype) {
            return DEFAULT_INSTANCE.toBuilder()
                    .mergeInfo(prototype);
        }

        /**
         * The identity check skips merging the default instance, since all of its fields are unset
         * anyway.
         */
        @Override
        public ContinuityInfoBuilder toBuilder() {
            return this == DEFAULT_INSTANCE
                    ? new ContinuityInfoBuilder()
                    : new ContinuityInfoBuilder()
                    .mergeInfo(this);
        }

        /**
         * Used by the runtime when this message is edited inside another builder. The parent
         * passed in is the one notified through onChanged.
         */
        @Override
        protected ContinuityInfoBuilder newBuilderForType(
                GeneratedMessage.BuilderParent parent) {
            ContinuityInfoBuilder builder = new ContinuityInfoBuilder(parent);
            return builder;
        }

        public static ContinuityInfo getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        public static Parser<ContinuityInfo> parser() {
            return PARSER;
        }

        @Override
        public Parser<ContinuityInfo> getParserForType() {
            return PARSER;
        }

        @Override
        public ContinuityInfo getDefaultInstanceForType() {
            return DEFAULT_INSTANCE;
        }

        /**
         * Protobuf type {@code cn.valnetia.gamemaster.pb.ContinuityInfo}
         */
        public static final class ContinuityInfoBuilder extends
                GeneratedMessage.Builder<
                        ContinuityInfoBuilder>
                implements
                ContinuityInfoOrBuilder {
            /**
             * Builder-side copies of the message fields. bitField0 uses the same bit layout as the
             * message's bitField0_ and is copied bit by bit in buildPartial.
             */
            private int bitField0;
            private int count;
            private long timestamp;

            @Override
            protected GeneratedMessage.FieldAccessorTable
            internalGetFieldAccessorTable() {
                return continuityInfoFieldAccessorTable
                        .ensureFieldAccessorsInitialized(
                                ContinuityInfo.class,
                                ContinuityInfoBuilder.class);
            }

            // Construct using ContinuityInfo.newBuilder()
            private ContinuityInfoBuilder() {
                this.maybeForceBuilderInitialization();
            }

            private ContinuityInfoBuilder(
                    GeneratedMessage.BuilderParent parent) {
                super(parent);
                this.maybeForceBuilderInitialization();
            }

            private void
            maybeForceBuilderInitialization() {
                if (ContinuityInfo.alwaysUseFieldBuilders) {
                }
            }

            /**
             * Resets each value to its default and clears its bit, so a build right after this
             * serializes neither field. super.clear also drops any unknown fields the builder
             * held.
             */
            @Override
            public ContinuityInfoBuilder clear() {
                super.clear();
                this.count = 0;
                this.bitField0 = (this.bitField0 & ~0x00000001);
                this.timestamp = 0L;
                this.bitField0 = (this.bitField0 & ~0x00000002);
                return this;
            }

            @Override
            public Descriptors.Descriptor
            getDescriptorForType() {
                return continuityInfoDescriptor;
            }

            @Override
            public ContinuityInfo
            getDefaultInstanceForType() {
                return ContinuityInfo.getDefaultInstance();
            }

            /**
             * Builds first, then checks required fields. ContinuityInfo has none, so isInitialized
             * on the result always returns true and this never throws.
             */
            @Override
            public ContinuityInfo build() {
                ContinuityInfo result = this.buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            /**
             * Values are copied unconditionally, but bits only when set, so an unset field keeps
             * its default value with no bit and is skipped on output. Every field is a primitive,
             * so later setter calls on the builder cannot reach this result.
             */
            @Override
            public ContinuityInfo buildPartial() {
                ContinuityInfo result = new ContinuityInfo(this);
                int from_bitField0_ = this.bitField0;
                int to_bitField0_ = 0;
                if (((from_bitField0_ & 0x00000001) == 0x00000001)) {
                    to_bitField0_ |= 0x00000001;
                }
                result.count_ = this.count;
                if (((from_bitField0_ & 0x00000002) == 0x00000002)) {
                    to_bitField0_ |= 0x00000002;
                }
                result.timestamp_ = this.timestamp;
                result.bitField0_ = to_bitField0_;
                this.onBuilt();
                return result;
            }

            /**
             * Takes the fast path when other is the same type; any other Message is merged by the
             * runtime through descriptors and reflection.
             */
            @Override
            public ContinuityInfoBuilder mergeFrom(Message other) {
                if (other instanceof ContinuityInfo) {
                    return this.mergeInfo((ContinuityInfo) other);
                } else {
                    super.mergeFrom(other);
                    return this;
                }
            }

            /**
             * Only fields present in other overwrite this builder; absent fields keep their
             * current values. Example: a builder with count 3 and timestamp 10, merged with a
             * message holding only count 7, ends with count 7 and timestamp 10.
             */
            public ContinuityInfoBuilder mergeInfo(ContinuityInfo other) {
                if (other == ContinuityInfo.getDefaultInstance())
                    return this;
                if (other.hasCount()) {
                    this.setCount(other.getCount());
                }
                if (other.hasTimestamp()) {
                    this.setTimestamp(other.getTimestamp());
                }
                this.mergeUnknownFields(other.unknownFields);
                this.onChanged();
                return this;
            }

            @Override
            public final boolean isInitialized() {
                return true;
            }

            /**
             * On a parse error, the finally block still merges the partly read message before the
             * exception propagates, so the builder keeps the fields read before the fault. Other
             * exceptions leave parsedMessage null and the builder unchanged.
             */
            @Override
            public ContinuityInfoBuilder mergeFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws IOException {
                ContinuityInfo parsedMessage = null;
                try {
                    parsedMessage = PARSER.parsePartialFrom(
                            input, extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    parsedMessage = (ContinuityInfo) e.getUnfinishedMessage();
                    throw e;
                } finally {
                    if (parsedMessage != null) {
                        this.mergeInfo(parsedMessage);
                    }
                }
                return this;
            }

            /**
             * <code>optional int32 count = 1;</code>
             */
            public ContinuityInfoBuilder setCount(
                    int value) {
                // Sets the presence bit even for 0, so an explicit 0 is written as the two bytes
                // 0x08 0x00 instead of being left out.
                this.bitField0 |= 0x00000001;
                this.count = value;
                this.onChanged();
                return this;
            }

            /**
             * <code>optional int64 timestamp = 2;</code>
             */
            public ContinuityInfoBuilder setTimestamp(
                    long value) {
                this.bitField0 |= 0x00000002;
                this.timestamp = value;
                this.onChanged();
                return this;
            }
        }
    }

    /**
     * Protobuf type {@code cn.valnetia.gamemaster.pb.UserSignContinuity}
     */
    public static final class UserSignContinuity extends
            GeneratedMessage implements
            UserSignContinuityOrBuilder {
        /**
         * Each map entry is written as its own length-delimited field 1, so entries arrive on the
         * wire as tag 10 = 1 << 3 | 2.
         */
        public static final int CONSIGN_FIELD_NUMBER = 1;
        private static final long serialVersionUID = 0L;
        private static final UserSignContinuity DEFAULT_INSTANCE;

        static {
            DEFAULT_INSTANCE = new UserSignContinuity();
        }

        @Deprecated
        public static final Parser<UserSignContinuity>
                PARSER = new AbstractParser<UserSignContinuity>() {
            @Override
            public UserSignContinuity
            parsePartialFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws InvalidProtocolBufferException {
                try {
                    return new UserSignContinuity(input, extensionRegistry);
                } catch (RuntimeException e) {
                    if (e.getCause() instanceof InvalidProtocolBufferException) {
                        throw (InvalidProtocolBufferException) e.getCause();
                    }
                    throw e;
                }
            }
        };
        private byte memoizedIsInitialized = -1;
        /**
         * Null until the first map entry is parsed or a builder hands its map over. Readers go
         * through getConSignField, which substitutes an empty map for null.
         */
        private MapField<String, ContinuityInfo> conSign_;

        // Use UserSignContinuity.newBuilder() to construct.
        private UserSignContinuity(GeneratedMessage.Builder<?> builder) {
            super(builder);
        }

        private UserSignContinuity() {
        }

        @Override
        public final UnknownFieldSet
        getUnknownFields() {
            return this.unknownFields;
        }

        private UserSignContinuity(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry) {
            this();
            // Local flag meaning the map has already been created during this parse. Bit 0x1 stops
            // a later entry from replacing the map built so far.
            int mutable_bitField0_ = 0;
            UnknownFieldSet.Builder unknownFields =
                    UnknownFieldSet.newBuilder();
            try {
                boolean done = false;
                while (!done) {
                    int tag = input.readTag();
                    switch (tag) {
                        case 0: {
                            done = true;
                            break;
                        }
                        default: {
                            if (!this.parseUnknownField(input, unknownFields,
                                    extensionRegistry, tag)) {
                                done = true;
                            }
                            break;
                        }
                        // Each entry is an embedded key/value message read with the default
                        // entry's parser. Because of put, a key repeated later in the stream
                        // replaces the earlier value: entries a→1 then a→2 leave a single entry
                        // a→2. An entry missing its key or value takes the defaults set in
                        // ConSignEntryDefaultHolder.
                        case 10: {
                            if (!((mutable_bitField0_ & 0x00000001) == 0x00000001)) {
                                this.conSign_ = MapField.newMapField(
                                        ConSignEntryDefaultHolder.DEFAULT_ENTRY);
                                mutable_bitField0_ |= 0x00000001;
                            }
                            MapEntry<String, ContinuityInfo> conSignEntry = input.readMessage(
                                    ConSignEntryDefaultHolder.DEFAULT_ENTRY.getParserForType(),
                                    extensionRegistry);
                            this.conSign_.getMutableMap().put(
                                    conSignEntry.getKey(), conSignEntry.getValue());
                            break;
                        }
                    }
                }
            } catch (InvalidProtocolBufferException e) {
                throw new RuntimeException(e.setUnfinishedMessage(this));
            } catch (IOException e) {
                throw new RuntimeException(
                        new InvalidProtocolBufferException(
                                e.getMessage()).setUnfinishedMessage(this));
            } finally {
                this.unknownFields = unknownFields.build();
                this.makeExtensionsImmutable();
            }
        }

        public static final Descriptors.Descriptor
        getDescriptor() {
            return userSignContinuityDescriptor;
        }

        /**
         * Reflection hook used by the accessor table. Number 1 is the only map field in this
         * message, and any other number throws.
         */
        @Override
        protected MapField internalGetMapField(
                int number) {
            switch (number) {
                case 1:
                    return this.getConSignField();
                default:
                    throw new RuntimeException(
                            "Invalid map field number: " + number);
            }
        }

        @Override
        protected GeneratedMessage.FieldAccessorTable
        internalGetFieldAccessorTable() {
            return userSignContinuityFieldAccessorTable
                    .ensureFieldAccessorsInitialized(
                            UserSignContinuity.class, UserSignContinuityBuilder.class);
        }

        /**
         * <code>map<string, .cn.valnetia.gamemaster.pb.ContinuityInfo> conSign = 1;</code>
         */
        private MapField<String, ContinuityInfo>
        getConSignField() {
            // Substitutes an empty MapField for a message whose map was never created, so
            // getConSign, writeTo and getSerializedSize never meet null.
            if (this.conSign_ == null) {
                return MapField.emptyMapField(
                        ConSignEntryDefaultHolder.DEFAULT_ENTRY);
            }
            return this.conSign_;
        }

        /**
         * <code>map<string, .cn.valnetia.gamemaster.pb.ContinuityInfo> conSign = 1;</code>
         */
        public Map<String, ContinuityInfo> getConSign() {
            // Keys are strings and values are ContinuityInfo messages. The map is empty when no
            // entry was parsed or set.
            return this.getConSignField().getMap();
        }

        @Override
        public final boolean isInitialized() {
            byte isInitialized = this.memoizedIsInitialized;
            if (isInitialized == 1) return true;
            if (isInitialized == 0) return false;

            this.memoizedIsInitialized = 1;
            return true;
        }

        @Override
        public void writeTo(CodedOutputStream output)
                throws IOException {
            // Rewraps each map entry as a MapEntry message and writes it as field 1, in the map's
            // iteration order, followed by the unknown fields.
            for (Map.Entry<String, ContinuityInfo> entry : this
                    .getConSignField().getMap().entrySet()) {
                MapEntry<String, ContinuityInfo> conSignEntry =
                        ConSignEntryDefaultHolder.DEFAULT_ENTRY.newBuilderForType()
                                .setKey(entry.getKey())
                                .setValue(entry.getValue())
                                .build();
                output.writeMessage(1, conSignEntry);
            }
            this.unknownFields.writeTo(output);
        }

        @Override
        public int getSerializedSize() {
            // Builds the same entry messages as writeTo, so the two agree, and caches the total.
            // Example: one entry with key "a" and a value holding count 1 gives key 1+1+1 = 3 and
            // value 1+1+2 = 4, an entry of 7, and 9 bytes once the outer tag and length are added.
            int size = this.memoizedSize;
            if (size != -1) return size;

            size = 0;
            for (Map.Entry<String, ContinuityInfo> entry : this
                    .getConSignField().getMap().entrySet()) {
                MapEntry<String, ContinuityInfo> conSignEntry =
                        ConSignEntryDefaultHolder.DEFAULT_ENTRY.newBuilderForType()
                                .setKey(entry.getKey())
                                .setValue(entry.getValue())
                                .build();
                size += CodedOutputStream
                        .computeMessageSize(1, conSignEntry);
            }
            size += this.unknownFields.getSerializedSize();
            this.memoizedSize = size;
            return size;
        }

        public static UserSignContinuity parseFrom(
                ByteString data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static UserSignContinuity parseFrom(
                ByteString data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static UserSignContinuity parseFrom(byte[] data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static UserSignContinuity parseFrom(
                byte[] data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static UserSignContinuity parseFrom(InputStream input)
                throws IOException {
            return PARSER.parseFrom(input);
        }

        public static UserSignContinuity parseFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return PARSER.parseFrom(input, extensionRegistry);
        }

        public static UserSignContinuity parseDelimitedFrom(InputStream input)
                throws IOException {
            return PARSER.parseDelimitedFrom(input);
        }

        public static UserSignContinuity parseDelimitedFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return PARSER.parseDelimitedFrom(input, extensionRegistry);
        }

        public static UserSignContinuity parseFrom(
                CodedInputStream input)
                throws IOException {
            return PARSER.parseFrom(input);
        }

        public static UserSignContinuity parseFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return PARSER.parseFrom(input, extensionRegistry);
        }

        @Override
        public UserSignContinuityBuilder newBuilderForType() {
            return newBuilder();
        }

        public static UserSignContinuityBuilder newBuilder() {
            return DEFAULT_INSTANCE.toBuilder();
        }

        public static UserSignContinuityBuilder newBuilder(
                UserSignContinuity prototype) {
            return DEFAULT_INSTANCE.toBuilder()
                    .mergeUserSignContinuity(prototype);
        }

        @Override
        public UserSignContinuityBuilder toBuilder() {
            return this == DEFAULT_INSTANCE
                    ? new UserSignContinuityBuilder()
                    : new UserSignContinuityBuilder()
                    .mergeUserSignContinuity(this);
        }

        @Override
        protected UserSignContinuityBuilder newBuilderForType(
                GeneratedMessage.BuilderParent parent) {
            UserSignContinuityBuilder builder = new UserSignContinuityBuilder(parent);
            return builder;
        }

        public static UserSignContinuity getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        public static Parser<UserSignContinuity> parser() {
            return PARSER;
        }

        @Override
        public Parser<UserSignContinuity> getParserForType() {
            return PARSER;
        }

        @Override
        public UserSignContinuity getDefaultInstanceForType() {
            return DEFAULT_INSTANCE;
        }

        /**
         * Protobuf type {@code cn.valnetia.gamemaster.pb.UserSignContinuity}
         */
        public static final class UserSignContinuityBuilder extends
                GeneratedMessage.Builder<
                        UserSignContinuityBuilder>
                implements
                UserSignContinuityOrBuilder {
            /**
             * The builder's own MapField, created on first mutation. buildPartial hands this same
             * object to the built message and freezes it, after which the builder copies it before
             * any further change.
             */
            private int bitField0;
            private MapField<
                    String, ContinuityInfo> conSign;

            /**
             * Read access for reflection. It returns the current MapField without copying it.
             */
            @Override
            protected MapField internalGetMapField(
                    int number) {
                switch (number) {
                    case 1:
                        return this.internalGetConSignField();
                    default:
                        throw new RuntimeException(
                                "Invalid map field number: " + number);
                }
            }

            /**
             * Write access for reflection. It may replace a frozen map with a copy, as
             * internalGetMutableConSignField does.
             */
            @Override
            protected MapField internalGetMutableMapField(
                    int number) {
                switch (number) {
                    case 1:
                        return this.internalGetMutableConSignField();
                    default:
                        throw new RuntimeException(
                                "Invalid map field number: " + number);
                }
            }

            @Override
            protected GeneratedMessage.FieldAccessorTable
            internalGetFieldAccessorTable() {
                return userSignContinuityFieldAccessorTable
                        .ensureFieldAccessorsInitialized(
                                UserSignContinuity.class, UserSignContinuityBuilder.class);
            }

            // Construct using UserSignContinuity.newBuilder()
            private UserSignContinuityBuilder() {
                this.maybeForceBuilderInitialization();
            }

            private UserSignContinuityBuilder(
                    GeneratedMessage.BuilderParent parent) {
                super(parent);
                this.maybeForceBuilderInitialization();
            }

            private void
            maybeForceBuilderInitialization() {
                if (UserSignContinuity.alwaysUseFieldBuilders) {
                }
            }

            /**
             * Goes through the mutable accessor, so a map already frozen and shared with a built
             * message is copied before it is cleared, and that message keeps its entries.
             */
            @Override
            public UserSignContinuityBuilder clear() {
                super.clear();
                this.internalGetMutableConSignField().clear();
                return this;
            }

            @Override
            public Descriptors.Descriptor
            getDescriptorForType() {
                return userSignContinuityDescriptor;
            }

            @Override
            public UserSignContinuity
            getDefaultInstanceForType() {
                return UserSignContinuity.getDefaultInstance();
            }

            @Override
            public UserSignContinuity build() {
                UserSignContinuity result = this.buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            /**
             * Hands over the builder's MapField itself, not a copy, and freezes it. The builder's
             * next mutation copies it in internalGetMutableConSignField, so later builder edits
             * never reach this result.
             */
            @Override
            public UserSignContinuity buildPartial() {
                UserSignContinuity result = new UserSignContinuity(this);
                int from_bitField0_ = this.bitField0;
                result.conSign_ =
                        this.internalGetConSignField();
                result.conSign_.makeImmutable();
                this.onBuilt();
                return result;
            }

            @Override
            public UserSignContinuityBuilder mergeFrom(Message other) {
                if (other instanceof UserSignContinuity) {
                    return this.mergeUserSignContinuity((UserSignContinuity) other);
                } else {
                    super.mergeFrom(other);
                    return this;
                }
            }

            /**
             * Adds other's entries into this builder's map; a key present in both takes other's
             * value. Example: builder {a→1, b→2} merged with {b→5} gives {a→1, b→5}.
             */
            public UserSignContinuityBuilder mergeUserSignContinuity(UserSignContinuity other) {
                if (other == UserSignContinuity.getDefaultInstance()) {
                    return this;
                }
                this.internalGetMutableConSignField().mergeFrom(
                        other.getConSignField());
                this.mergeUnknownFields(other.unknownFields);
                this.onChanged();
                return this;
            }

            /**
             * Same recovery rule as the other builders: a partly read message is merged in before
             * the parse error propagates, so entries read before the fault stay in the builder.
             */
            @Override
            public UserSignContinuityBuilder mergeFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws IOException {
                UserSignContinuity parsedMessage = null;
                try {
                    parsedMessage = PARSER.parsePartialFrom(
                            input, extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    parsedMessage = (UserSignContinuity) e.getUnfinishedMessage();
                    throw e;
                } finally {
                    if (parsedMessage != null) {
                        this.mergeUserSignContinuity(parsedMessage);
                    }
                }
                return this;
            }

            /**
             * Read-only access. It returns the existing MapField, frozen or not, without copying
             * it, or an empty MapField if none exists yet.
             */
            private MapField<String, ContinuityInfo>
            internalGetConSignField() {
                if (this.conSign == null) {
                    return MapField.emptyMapField(
                            ConSignEntryDefaultHolder.DEFAULT_ENTRY);
                }
                return this.conSign;
            }

            /**
             * onChanged runs first, so a parent builder is notified even when the map is only
             * being created or copied. A MapField frozen by buildPartial is replaced by a mutable
             * copy; this copy-on-write step keeps built messages separate from later edits.
             */
            private MapField<String, ContinuityInfo>
            internalGetMutableConSignField() {
                this.onChanged();
                if (this.conSign == null) {
                    this.conSign = MapField.newMapField(
                            ConSignEntryDefaultHolder.DEFAULT_ENTRY);
                }
                if (!this.conSign.isMutable()) {
                    this.conSign = this.conSign.copy();
                }
                return this.conSign;
            }

            /**
             * <code>map<string, .cn.valnetia.gamemaster.pb.ContinuityInfo> conSign = 1;</code>
             */
            public Map<String, ContinuityInfo> getMutableConSign() {
                // Returns the live map of the builder's current MapField, so changes made through
                // it go straight into the next build.
                return this.internalGetMutableConSignField().getMutableMap();
            }

            /**
             * <code>map<string, .cn.valnetia.gamemaster.pb.ContinuityInfo> conSign = 1;</code>
             */
            public UserSignContinuityBuilder putAllConSign(
                    Map<String, ContinuityInfo> values) {
                // Keys already in the map are overwritten by the values from the argument.
                this.getMutableConSign().putAll(values);
                return this;
            }

            @Override
            public final boolean isInitialized() {
                return true;
            }
        }

        /**
         * The holder class delays creating the default entry until a map is first read, parsed or
         * written. By then, reading conSignEntryDescriptor has run the outer static block, and
         * ContinuityInfo.getDefaultInstance has run that class's own initialization. Every map
         * entry is parsed and written through this one shared entry.
         */
        private static final class ConSignEntryDefaultHolder {
            static final MapEntry<String, ContinuityInfo> DEFAULT_ENTRY =
                    MapEntry.
                            <String, ContinuityInfo>newDefaultInstance(
                                    conSignEntryDescriptor,
                                    WireFormat.FieldType.STRING,
                                    "",
                                    WireFormat.FieldType.MESSAGE,
                                    ContinuityInfo.getDefaultInstance());
        }
    }

    /**
     * Protobuf type {@code cn.valnetia.gamemaster.pb.SessionInfo}
     */
    public static final class SessionInfo extends
            GeneratedMessage implements SessionInfoOrBuilder {
        public static final int USERID_FIELD_NUMBER = 1;//用户ID
        /**
         * Wire tags for these fields: the four strings use wire type 2 (tags 10, 18, 26 and 42),
         * and the two integers use wire type 0 (32 for field 4, 48 for field 6).
         */
        public static final int ACCESSTOKEN_FIELD_NUMBER = 2;
        public static final int REFRESHTOKEN_FIELD_NUMBER = 3;//刷新token
        public static final int EXPIRESIN_FIELD_NUMBER = 4;
        public static final int SESSIONID_FIELD_NUMBER = 5;
        public static final int UPDATETOKENTIMEMILLIS_FIELD_NUMBER = 6;
        private static final long serialVersionUID = 0L;
        private static final SessionInfo DEFAULT_INSTANCE;

        /**
         * Declared before the static block, but it only returns PARSER, which is assigned by the
         * time any instance can call it.
         */
        @Override
        public Parser<SessionInfo> getParserForType() {
            return PARSER;
        }

        static {
            DEFAULT_INSTANCE = new SessionInfo();
        }

        @Deprecated
        public static final Parser<SessionInfo>
                PARSER = new AbstractParser<SessionInfo>() {
            @Override
            public SessionInfo
            parsePartialFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws InvalidProtocolBufferException {
                try {
                    return new SessionInfo(input, extensionRegistry);
                } catch (RuntimeException e) {
                    if (e.getCause() instanceof InvalidProtocolBufferException) {
                        throw (InvalidProtocolBufferException) e.getCause();
                    }
                    throw e;
                }
            }
        };
        private byte memoizedIsInitialized = -1;
        private int bitField0_;
        /**
         * Each string field holds either a String or the ByteString read from the wire. volatile
         * means a representation cached by one thread's getter is published whole to other
         * threads. The getters convert lazily and keep the converted form.
         */
        private volatile Object userId_;
        private volatile Object accessToken_;
        private volatile Object refreshToken_;
        private int expiresIn_;
        private volatile Object sessionId_;
        private long updateTokenTimeMillis_;

        // Use SessionInfo.newBuilder() to construct.
        private SessionInfo(GeneratedMessage.Builder<?> builder) {
            super(builder);
        }

        private SessionInfo() {
            userId_ = "";
            accessToken_ = "";
            refreshToken_ = "";
            expiresIn_ = 0;
            sessionId_ = "";
            updateTokenTimeMillis_ = 0L;
        }

        @Override
        public final UnknownFieldSet
        getUnknownFields() {
            return this.unknownFields;
        }

        private SessionInfo(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry) {
            this();
            UnknownFieldSet.Builder unknownFields =
                    UnknownFieldSet.newBuilder();
            try {
                boolean done = false;
                while (!done) {
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            done = true;
                            break;
                        default: {
                            if (!this.parseUnknownField(input, unknownFields,
                                    extensionRegistry, tag)) {
                                done = true;
                            }
                            break;
                        }
                        // The bytes are stored as read, without UTF-8 validation. Decoding waits
                        // until getUserId is first called.
                        case 10: {
                            ByteString bs = input.readBytes();
                            this.bitField0_ |= 0x00000001;
                            this.userId_ = bs;
                            break;
                        }
                        case 18: {
                            ByteString bs = input.readBytes();
                            this.bitField0_ |= 0x00000002;
                            this.accessToken_ = bs;
                            break;
                        }
                        case 26: {
                            ByteString bs = input.readBytes();
                            this.bitField0_ |= 0x00000004;
                            this.refreshToken_ = bs;
                            break;
                        }
                        // Tag 32 = 4 << 3 | 0, the only int32 field in this message.
                        case 32: {
                            this.bitField0_ |= 0x00000008;
                            this.expiresIn_ = input.readInt32();
                            break;
                        }
                        case 42: {
                            ByteString bs = input.readBytes();
                            this.bitField0_ |= 0x00000010;
                            this.sessionId_ = bs;
                            break;
                        }
                        // Tag 48 = 6 << 3 | 0, read as a 64-bit varint.
                        case 48: {
                            this.bitField0_ |= 0x00000020;
                            this.updateTokenTimeMillis_ = input.readInt64();
                            break;
                        }
                    }
                }
            } catch (InvalidProtocolBufferException e) {
                throw new RuntimeException(e.setUnfinishedMessage(this));
            } catch (IOException e) {
                throw new RuntimeException(
                        new InvalidProtocolBufferException(
                                e.getMessage()).setUnfinishedMessage(this));
            } finally {
                this.unknownFields = unknownFields.build();
                this.makeExtensionsImmutable();
            }
        }

        public static final Descriptors.Descriptor
        getDescriptor() {
            return sessionInfoDescriptor;
        }

        @Override
        protected GeneratedMessage.FieldAccessorTable
        internalGetFieldAccessorTable() {
            return sessionInfoFieldAccessorTable
                    .ensureFieldAccessorsInitialized(
                            SessionInfo.class, SessionInfoBuilder.class);
        }

        /**
         * <code>optional string userId = 1;</code>
         */
        public boolean hasUserId() {
            return ((this.bitField0_ & 0x00000001) == 0x00000001);
        }

        /**
         * <code>optional string userId = 1;</code>
         */
        public String getUserId() {
            // A String is returned directly. A ByteString is decoded as UTF-8 and the String is
            // cached only if the bytes are valid, so invalid bytes are decoded again on each call
            // and come back with replacement characters.
            Object ref = this.userId_;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                ByteString bs =
                        (ByteString) ref;
                String string = bs.toStringUtf8();
                if (bs.isValidUtf8()) {
                    this.userId_ = string;
                }
                return string;
            }
        }

        /**
         * <code>optional string userId = 1;</code>
         */
        public ByteString getUserIdBytes() {
            // A String is encoded once and replaced by its ByteString. A later getUserId decodes
            // it and caches the String again, so the field can flip between the two forms while
            // keeping the same content.
            Object ref = this.userId_;
            if (ref instanceof String) {
                ByteString b = ByteString.copyFromUtf8(
                        (String) ref);
                this.userId_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        /**
         * <code>optional string accessToken = 2;</code>
         */
        public boolean hasAccessToken() {
            return ((this.bitField0_ & 0x00000002) == 0x00000002);
        }

        /**
         * <code>optional string accessToken = 2;</code>
         */
        public String getAccessToken() {
            // Same lazy decoding as getUserId, applied to field 2.
            Object ref = this.accessToken_;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                ByteString bs =
                        (ByteString) ref;
                String string = bs.toStringUtf8();
                if (bs.isValidUtf8()) {
                    this.accessToken_ = string;
                }
                return string;
            }
        }

        /**
         * <code>optional string accessToken = 2;</code>
         */
        public ByteString getAccessTokenBytes() {
            // Same lazy encoding as getUserIdBytes, applied to field 2.
            Object ref = this.accessToken_;
            if (ref instanceof String) {
                ByteString b = ByteString.copyFromUtf8(
                        (String) ref);
                this.accessToken_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        /**
         * <code>optional string refreshToken = 3;</code>刷新token
         */
        public boolean hasRefreshToken() {
            return ((this.bitField0_ & 0x00000004) == 0x00000004);
        }

        /**
         * <code>optional string refreshToken = 3;</code>
         */
        public String getRefreshToken() {
            // Same lazy decoding as getUserId, applied to field 3.
            Object ref = this.refreshToken_;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                ByteString bs =
                        (ByteString) ref;
                String string = bs.toStringUtf8();
                if (bs.isValidUtf8()) {
                    this.refreshToken_ = string;
                }
                return string;
            }
        }

        /**
         * <code>optional string refreshToken = 3;</code>
         */
        public ByteString getRefreshTokenBytes() {
            // Same lazy encoding as getUserIdBytes, applied to field 3.
            Object ref = this.refreshToken_;
            if (ref instanceof String) {
                ByteString b = ByteString.copyFromUtf8(
                        (String) ref);
                this.refreshToken_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        /**
         * <code>optional int32 expiresIn = 4;</code>
         */
        public boolean hasExpiresIn() {
            // True after tag 32 was parsed or setExpiresIn was called, even with 0.
            return ((this.bitField0_ & 0x00000008) == 0x00000008);
        }

        /**
         * <code>optional int32 expiresIn = 4;</code>
         */
        public int getExpiresIn() {
            return this.expiresIn_;
        }

        /**
         * <code>optional string sessionId = 5;</code>
         */
        public boolean hasSessionId() {
            return ((this.bitField0_ & 0x00000010) == 0x00000010);
        }

        /**
         * <code>optional string sessionId = 5;</code>
         */
        public String getSessionId() {
            // Same lazy decoding as getUserId, applied to field 5.
            Object ref = this.sessionId_;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                ByteString bs =
                        (ByteString) ref;
                String string = bs.toStringUtf8();
                if (bs.isValidUtf8()) {
                    this.sessionId_ = string;
                }
                return string;
            }
        }

        /**
         * <code>optional string sessionId = 5;</code>
         */
        public ByteString getSessionIdBytes() {
            Object ref = this.sessionId_;
            if (ref instanceof String) {
                ByteString b = ByteString.copyFromUtf8(
                        (String) ref);
                this.sessionId_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        /**
         * <code>optional int64 updateTokenTimeMillis = 6;</code>
         */
        public boolean hasUpdateTokenTimeMillis() {
            return ((this.bitField0_ & 0x00000020) == 0x00000020);
        }

        /**
         * <code>optional int64 updateTokenTimeMillis = 6;</code>
         */
        public long getUpdateTokenTimeMillis() {
            return this.updateTokenTimeMillis_;
        }

        @Override
        public final boolean isInitialized() {
            // No required fields here, so the first call caches 1 and every call returns true.
            byte isInitialized = this.memoizedIsInitialized;
            if (isInitialized == 1) return true;
            if (isInitialized == 0) return false;

            this.memoizedIsInitialized = 1;
            return true;
        }

        @Override
        public void writeTo(CodedOutputStream output)
                throws IOException {
            // writeString accepts either form the field holds: a ByteString is written as it is
            // and a String is encoded as UTF-8. Example: with only expiresIn = 3600 set, the
            // output is tag 0x20 followed by the varint bytes 0x90 0x1C.
            if (((this.bitField0_ & 0x00000001) == 0x00000001)) {
                GeneratedMessage.writeString(output, 1, this.userId_);
            }
            if (((this.bitField0_ & 0x00000002) == 0x00000002)) {
                GeneratedMessage.writeString(output, 2, this.accessToken_);
            }
            if (((this.bitField0_ & 0x00000004) == 0x00000004)) {
                GeneratedMessage.writeString(output, 3, this.refreshToken_);
            }
            if (((this.bitField0_ & 0x00000008) == 0x00000008)) {
                output.writeInt32(4, this.expiresIn_);
            }
            if (((this.bitField0_ & 0x00000010) == 0x00000010)) {
                GeneratedMessage.writeString(output, 5, this.sessionId_);
            }
            if (((this.bitField0_ & 0x00000020) == 0x00000020)) {
                output.writeInt64(6, this.updateTokenTimeMillis_);
            }
            this.unknownFields.writeTo(output);
        }

        @Override
        public int getSerializedSize() {
            // For the example in writeTo, this sums computeInt32Size(4, 3600) = 1 + 2 = 3. A
            // string field costs its tag, a length varint and its UTF-8 byte count, so userId
            // "abc" adds 5.
            int size = this.memoizedSize;
            if (size != -1) return size;

            size = 0;
            if (((this.bitField0_ & 0x00000001) == 0x00000001)) {
                size += GeneratedMessage.computeStringSize(1, this.userId_);
            }
            if (((this.bitField0_ & 0x00000002) == 0x00000002)) {
                size += GeneratedMessage.computeStringSize(2, this.accessToken_);
            }
            if (((this.bitField0_ & 0x00000004) == 0x00000004)) {
                size += GeneratedMessage.computeStringSize(3, this.refreshToken_);
            }
            if (((this.bitField0_ & 0x00000008) == 0x00000008)) {
                size += CodedOutputStream
                        .computeInt32Size(4, this.expiresIn_);
            }
            if (((this.bitField0_ & 0x00000010) == 0x00000010)) {
                size += GeneratedMessage.computeStringSize(5, this.sessionId_);
            }
            if (((this.bitField0_ & 0x00000020) == 0x00000020)) {
                size += CodedOutputStream
                        .computeInt64Size(6, this.updateTokenTimeMillis_);
            }
            size += this.unknownFields.getSerializedSize();
            this.memoizedSize = size;
            return size;
        }

        /**
         * Every parseFrom overload delegates to PARSER. The inherited required-field check always
         * passes for this message.
         */
        public static SessionInfo parseFrom(
                ByteString data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static SessionInfo parseFrom(
                ByteString data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static SessionInfo parseFrom(byte[] data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static SessionInfo parseFrom(
                byte[] data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static SessionInfo parseFrom(InputStream input)
                throws IOException {
            return PARSER.parseFrom(input);
        }

        public static SessionInfo parseFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return PARSER.parseFrom(input, extensionRegistry);
        }

        /**
         * Reads a length-prefixed message, so several can follow one another in one stream.
         * Returns null if the stream is already at its end.
         */
        public static SessionInfo parseDelimitedFrom(InputStream input)
                throws IOException {
            return PARSER.parseDelimitedFrom(input);
        }

        public static SessionInfo parseDelimitedFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return PARSER.parseDelimitedFrom(input, extensionRegistry);
        }

        public static SessionInfo parseFrom(
                CodedInputStream input)
                throws IOException {
            return PARSER.parseFrom(input);
        }

        public static SessionInfo parseFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return PARSER.parseFrom(input, extensionRegistry);
        }

        @Override
        public SessionInfoBuilder newBuilderForType() {
            return newBuilder();
        }

        public static SessionInfoBuilder newBuilder() {
            return DEFAULT_INSTANCE.toBuilder();
        }

        public static SessionInfoBuilder newBuilder(
                SessionInfo prototype) {
            return DEFAULT_INSTANCE.toBuilder()
                    .mergeSessionInfo(prototype);
        }

        @Override
        public SessionInfoBuilder toBuilder() {
            // The identity check spares the default instance a merge; any other message has its
            // set fields copied into a new builder.
            return this == DEFAULT_INSTANCE
                    ? new SessionInfoBuilder()
                    : new SessionInfoBuilder()
                    .mergeSessionInfo(this);
        }

        @Override
        protected SessionInfoBuilder newBuilderForType(
                GeneratedMessage.BuilderParent parent) {
            SessionInfoBuilder builder = new SessionInfoBuilder(parent);
            return builder;
        }

        public static SessionInfo getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        public static Parser<SessionInfo> parser() {
            return PARSER;
        }

        @Override
        public SessionInfo getDefaultInstanceForType() {
            return DEFAULT_INSTANCE;
        }

        /**
         * Protobuf type {@code cn.valnetia.gamemaster.pb.SessionInfo}
         */
        public static final class SessionInfoBuilder extends
                GeneratedMessage.Builder<
                        SessionInfoBuilder>
                implements
                SessionInfoOrBuilder {
            /**
             * Builder string fields also hold a String or a ByteString. Setters store a String,
             * while mergeSessionInfo copies the message's raw object, so a merged field may still
             * be bytes that were never validated.
             */
            private Object userId = "";
            private Object accessToken = "";
            private Object refreshToken = "";
            private int bitField0;
            private int expiresIn;
            private Object sessionId = "";
            private long updateTokenTimeMillis;

            @Override
            protected GeneratedMessage.FieldAccessorTable
            internalGetFieldAccessorTable() {
                return sessionInfoFieldAccessorTable
                        .ensureFieldAccessorsInitialized(
                                SessionInfo.class, SessionInfoBuilder.class);
            }

            // Construct using SessionInfo.newBuilder()
            private SessionInfoBuilder() {
                this.maybeForceBuilderInitialization();
            }

            private SessionInfoBuilder(
                    GeneratedMessage.BuilderParent parent) {
                super(parent);
                this.maybeForceBuilderInitialization();
            }

            private void
            maybeForceBuilderInitialization() {
                if (SessionInfo.alwaysUseFieldBuilders) {
                }
            }

            @Override
            public SessionInfoBuilder clear() {
                // Each value goes back to its default with its bit cleared, and super.clear drops
                // unknown fields, so a build right after this serializes to zero bytes.
                super.clear();
                this.userId = "";
                this.bitField0 = (this.bitField0 & ~0x00000001);
                this.accessToken = "";
                this.bitField0 = (this.bitField0 & ~0x00000002);
                this.refreshToken = "";
                this.bitField0 = (this.bitField0 & ~0x00000004);
                this.expiresIn = 0;
                this.bitField0 = (this.bitField0 & ~0x00000008);
                this.sessionId = "";
                this.bitField0 = (this.bitField0 & ~0x00000010);
                this.updateTokenTimeMillis = 0L;
                this.bitField0 = (this.bitField0 & ~0x00000020);
                return this;
            }

            @Override
            public Descriptors.Descriptor
            getDescriptorForType() {
                return sessionInfoDescriptor;
            }

            @Override
            public SessionInfo
            getDefaultInstanceForType() {
                return SessionInfo.getDefaultInstance();
            }

            @Override
            public SessionInfo build() {
                SessionInfo result = this.buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            @Override
            public SessionInfo buildPartial() {
                // Example: after setUserId("u") and setExpiresIn(60), the builder's bits 0x09
                // become the result's bits 0x09. The other four fields carry defaults but no bits
                // and are not written.
                SessionInfo result = new SessionInfo(this);
                int from_bitField0_ = this.bitField0;
                int to_bitField0_ = 0;
                if (((from_bitField0_ & 0x00000001) == 0x00000001)) {
                    to_bitField0_ |= 0x00000001;
                }
                result.userId_ = this.userId;
                if (((from_bitField0_ & 0x00000002) == 0x00000002)) {
                    to_bitField0_ |= 0x00000002;
                }
                result.accessToken_ = this.accessToken;
                if (((from_bitField0_ & 0x00000004) == 0x00000004)) {
                    to_bitField0_ |= 0x00000004;
                }
                result.refreshToken_ = this.refreshToken;
                if (((from_bitField0_ & 0x00000008) == 0x00000008)) {
                    to_bitField0_ |= 0x00000008;
                }
                result.expiresIn_ = this.expiresIn;
                if (((from_bitField0_ & 0x00000010) == 0x00000010)) {
                    to_bitField0_ |= 0x00000010;
                }
                result.sessionId_ = this.sessionId;
                if (((from_bitField0_ & 0x00000020) == 0x00000020)) {
                    to_bitField0_ |= 0x00000020;
                }
                result.updateTokenTimeMillis_ = this.updateTokenTimeMillis;
                result.bitField0_ = to_bitField0_;
                this.onBuilt();
                return result;
            }

            @Override
            public SessionInfoBuilder mergeFrom(Message other) {
                if (other instanceof SessionInfo) {
                    return this.mergeSessionInfo((SessionInfo) other);
                } else {
                    super.mergeFrom(other);
                    return this;
                }
            }

            /**
             * String fields are copied as the other message's raw object, which skips the setters'
             * null check and any UTF-8 round trip; the int and long fields go through their
             * setters. Any field absent in other keeps this builder's value.
             */
            public SessionInfoBuilder mergeSessionInfo(SessionInfo other) {
                if (other == SessionInfo.getDefaultInstance()) {
                    return this;
                }
                if (other.hasUserId()) {
                    this.bitField0 |= 0x00000001;
                    this.userId = other.userId_;
                    this.onChanged();
                }
                if (other.hasAccessToken()) {
                    this.bitField0 |= 0x00000002;
                    this.accessToken = other.accessToken_;
                    this.onChanged();
                }
                if (other.hasRefreshToken()) {
                    this.bitField0 |= 0x00000004;
                    this.refreshToken = other.refreshToken_;
                    this.onChanged();
                }
                if (other.hasExpiresIn()) {
                    this.setExpiresIn(other.getExpiresIn());
                }
                if (other.hasSessionId()) {
                    this.bitField0 |= 0x00000010;
                    this.sessionId = other.sessionId_;
                    this.onChanged();
                }

                if (other.hasUpdateTokenTimeMillis()) {
                    this.setUpdateTokenTimeMillis(other.getUpdateTokenTimeMillis());
                }
                this.mergeUnknownFields(other.unknownFields);
                this.onChanged();
                return this;
            }

            @Override
            public SessionInfoBuilder
            mergeFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws IOException {
                SessionInfo parsedMessage = null;
                try {
                    parsedMessage = PARSER.parsePartialFrom(
                            input, extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    parsedMessage = (SessionInfo) e.getUnfinishedMessage();
                    throw e;
                } finally {
                    if (parsedMessage != null) {
                        this.mergeSessionInfo(parsedMessage);
                    }
                }
                return this;
            }

            /**
             * <code>optional string userId = 1;</code>
             */
            public SessionInfoBuilder setUserId(
                    String value) {
                // Rejects null, since the getters and writeTo expect a String or a ByteString in
                // this slot. clear() is the way to unset the field here.
                if (value == null) {
                    throw new NullPointerException();
                }
                this.bitField0 |= 0x00000001;
                this.userId = value;
                this.onChanged();
                return this;
            }

            /**
             * <code>optional string accessToken = 2;</code>
             */
            public SessionInfoBuilder setAccessToken(
                    String value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                this.bitField0 |= 0x00000002;
                this.accessToken = value;
                this.onChanged();
                return this;
            }

            /**
             * <code>optional string refreshToken = 3;</code>
             */
            public SessionInfoBuilder setRefreshToken(
                    String value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                this.bitField0 |= 0x00000004;
                this.refreshToken = value;
                this.onChanged();
                return this;
            }

            /**
             * <code>optional int32 expiresIn = 4;</code>
             */
            public SessionInfoBuilder setExpiresIn(int value) {
                // Sets the bit even for 0, so an explicit 0 is serialized as tag 32 followed by
                // one zero byte.
                this.bitField0 |= 0x00000008;
                this.expiresIn = value;
                this.onChanged();
                return this;
            }

            /**
             * <code>optional string sessionId = 5;</code>
             */
            public SessionInfoBuilder setSessionId(
                    String value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                this.bitField0 |= 0x00000010;
                this.sessionId = value;
                this.onChanged();
                return this;
            }

            /**
             * <code>optional int64 updateTokenTimeMillis = 6;</code>
             */
            public SessionInfoBuilder setUpdateTokenTimeMillis(long value) {
                this.bitField0 |= 0x00000020;
                this.updateTokenTimeMillis = value;
                this.onChanged();
                return this;
            }

            @Override
            public final boolean isInitialized() {
                return true;
            }
        }

    }

    /**
     * Protobuf type {@code cn.valnetia.gamemaster.pb.UserInfo}
     */
    public static final class UserInfo extends
            GeneratedMessage implements UserInfoOrBuilder {
        /**
         * Field 1 is the field whose absence makes isInitialized false; the other thirteen fields
         * can all be missing.
         */
        public static final int SCORE_FIELD_NUMBER = 1;
        public static final int AVATAR_FIELD_NUMBER = 2;//头像
        public static final int PHONENUMBER_FIELD_NUMBER = 3;//手机号
        public static final int NICKNAME_FIELD_NUMBER = 4;//昵称
        public static final int USERID_FIELD_NUMBER = 5;//用户编号
        public static final int THIRDPART_FIELD_NUMBER = 6;//是否为第三方账号
        public static final int THIRDPARTNICKNAME_FIELD_NUMBER = 7;//第三方账号昵称
        public static final int THIRDPARTCODE_FIELD_NUMBER = 8;//第三方账号代码
        /**
         * bitField0_ follows field order: field n uses bit 1 << (n - 1), so field 9 is 0x100 and
         * field 14 is 0x2000.
         */
        public static final int TIMESTAMPSIGNIN_FIELD_NUMBER = 9;
        public static final int PASSWORDTYPE_FIELD_NUMBER = 10;//密码类型
        public static final int STATUS_FIELD_NUMBER = 11;//状态
        public static final int QQID_FIELD_NUMBER = 12;
        public static final int WECHATID_FIELD_NUMBER = 13;
        public static final int HUAWEIUID_FIELD_NUMBER = 14;
        private static final long serialVersionUID = 0L;
        private static final UserInfo DEFAULT_INSTANCE;

        @Override
        public Parser<UserInfo> getParserForType() {
            return PARSER;
        }

        static {
            DEFAULT_INSTANCE = new UserInfo();
        }

        @Deprecated
        public static final Parser<UserInfo>
                PARSER = new AbstractParser<UserInfo>() {
            @Override
            public UserInfo
            parsePartialFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws InvalidProtocolBufferException {
                try {
                    return new UserInfo(input, extensionRegistry);
                } catch (RuntimeException e) {
                    if (e.getCause() instanceof InvalidProtocolBufferException) {
                        throw (InvalidProtocolBufferException) e.getCause();
                    }
                    throw e;
                }
            }
        };
        private byte memoizedIsInitialized = -1;
        private int bitField0_;
        private int score_;
        /**
         * A bytes field, held only as a ByteString with no String form, so its getter needs no
         * conversion.
         */
        private ByteString avatar_;
        private volatile Object phoneNumber_;
        private volatile Object nickName_;
        private volatile Object userId_;
        private boolean thirdPart_;
        private volatile Object thirdPartNickName_;
        private int thirdPartCode_;
        private long timestampSignin_;
        private int passwordType_;
        private int status_;
        private volatile Object qqId_;
        private volatile Object weChatId_;
        private volatile Object huaweiUid_;

        // Use UserInfo.newBuilder() to construct.
        private UserInfo(GeneratedMessage.Builder<?> builder) {
            super(builder);
        }

        private UserInfo() {
            score_ = 0;
            avatar_ = ByteString.EMPTY;
            phoneNumber_ = "";
            nickName_ = "";
            userId_ = "";
            thirdPart_ = false;
            thirdPartNickName_ = "";
            thirdPartCode_ = 0;
            timestampSignin_ = 0L;
            passwordType_ = 0;
            status_ = 0;
            qqId_ = "";
            weChatId_ = "";
            huaweiUid_ = "";
        }

        @Override
        public final UnknownFieldSet
        getUnknownFields() {
            return this.unknownFields;
        }

        private UserInfo(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry) {
            this();
            UnknownFieldSet.Builder unknownFields =
                    UnknownFieldSet.newBuilder();
            try {
                boolean done = false;
                while (!done) {
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            done = true;
                            break;
                        default: {
                            if (!this.parseUnknownField(input, unknownFields,
                                    extensionRegistry, tag)) {
                                done = true;
                            }
                            break;
                        }
                        case 8: {
                            this.bitField0_ |= 0x00000001;
                            this.score_ = input.readInt32();
                            break;
                        }
                        // Tag 18 = 2 << 3 | 2. The bytes are kept exactly as read, with no
                        // decoding.
                        case 18: {
                            this.bitField0_ |= 0x00000002;
                            this.avatar_ = input.readBytes();
                            break;
                        }
                        case 26: {
                            ByteString bs = input.readBytes();
                            this.bitField0_ |= 0x00000004;
                            this.phoneNumber_ = bs;
                            break;
                        }
                        case 34: {
                            ByteString bs = input.readBytes();
                            this.bitField0_ |= 0x00000008;
                            this.nickName_ = bs;
                            break;
                        }
                        case 42: {
                            ByteString bs = input.readBytes();
                            this.bitField0_ |= 0x00000010;
                            this.userId_ = bs;
                            break;
                        }
                        // Tag 48 = 6 << 3 | 0. readBool treats any nonzero varint as true.
                        case 48: {
                            this.bitField0_ |= 0x00000020;
                            this.thirdPart_ = input.readBool();
                            break;
                        }
                        case 58: {
                            ByteString bs = input.readBytes();
                            this.bitField0_ |= 0x00000040;
                            this.thirdPartNickName_ = bs;
                            break;
                        }
                        case 64: {
                            this.bitField0_ |= 0x00000080;
                            this.thirdPartCode_ = input.readInt32();
                            break;
                        }
                        // Tag 72 = 9 << 3 | 0, the only int64 in this message; tags 64, 80 and 88
                        // around it are int32 varints for fields 8, 10 and 11.
                        case 72: {
                            this.bitField0_ |= 0x00000100;
                            this.timestampSignin_ = input.readInt64();
                            break;
                        }
                        case 80: {
                            this.bitField0_ |= 0x00000200;
                            this.passwordType_ = input.readInt32();
                            break;
                        }
                        case 88: {
                            this.bitField0_ |= 0x00000400;
                            this.status_ = input.readInt32();
                            break;
                        }
                        // Tags 98, 106 and 114 are fields 12 to 14 with wire type 2, stored as raw
                        // bytes like the other string fields.
                        case 98: {
                            ByteString bs = input.readBytes();
                            this.bitField0_ |= 0x00000800;
                            this.qqId_ = bs;
                            break;
                        }
                        case 106: {
                            ByteString bs = input.readBytes();
                            this.bitField0_ |= 0x00001000;
                            this.weChatId_ = bs;
                            break;
                        }
                        case 114: {
                            ByteString bs = input.readBytes();
                            this.bitField0_ |= 0x00002000;
                            this.huaweiUid_ = bs;
                            break;
                        }
                    }
                }
            } catch (InvalidProtocolBufferException e) {
                throw new RuntimeException(e.setUnfinishedMessage(this));
            } catch (IOException e) {
                throw new RuntimeException(
                        new InvalidProtocolBufferException(
                                e.getMessage()).setUnfinishedMessage(this));
            } finally {
                this.unknownFields = unknownFields.build();
                this.makeExtensionsImmutable();
            }
        }

        public static final Descriptors.Descriptor
        getDescriptor() {
            return userInfoDescriptor;
        }

        @Override
        protected GeneratedMessage.FieldAccessorTable
        internalGetFieldAccessorTable() {
            return userInfoFieldAccessorTable
                    .ensureFieldAccessorsInitialized(
                            UserInfo.class, UserInfoBuilder.class);
        }

        /**
         * <code>required int32 score = 1;</code>
         */
        public boolean hasScore() {
            // isInitialized tests this same bit, so a score explicitly set to 0 still counts as
            // present.
            return ((this.bitField0_ & 0x00000001) == 0x00000001);
        }

        /**
         * <code>required int32 score = 1;</code>
         */
        public int getScore() {
            return this.score_;
        }

        /**
         * <code>optional bytes avatar = 2;</code>
         */
        public boolean hasAvatar() {
            return ((this.bitField0_ & 0x00000002) == 0x00000002);
        }

        /**
         * <code>optional bytes avatar = 2;</code>
         */
        public ByteString getAvatar() {
            // Returns ByteString.EMPTY when the field was never set, because the no-arg
            // constructor and the builder both start from it.
            return this.avatar_;
        }

        /**
         * <code>optional string phoneNumber = 3;</code>
         */
        public boolean hasPhoneNumber() {
            return ((this.bitField0_ & 0x00000004) == 0x00000004);
        }

        /**
         * <code>optional string phoneNumber = 3;</code>
         */
        public String getPhoneNumber() {
            // Decodes lazily and caches the String only when the bytes are valid UTF-8, as the
            // string getters of SessionInfo do.
            Object ref = this.phoneNumber_;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                ByteString bs =
                        (ByteString) ref;
                String string = bs.toStringUtf8();
                if (bs.isValidUtf8()) {
                    this.phoneNumber_ = string;
                }
                return string;
            }
        }

        /**
         * <code>optional string phoneNumber = 3;</code>
         */
        public ByteString getPhoneNumberBytes() {
            Object ref = this.phoneNumber_;
            if (ref instanceof String) {
                ByteString b = ByteString.copyFromUtf8(
                        (String) ref);
                this.phoneNumber_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        /**
         * <code>optional string nickName = 4;</code>
         */
        public boolean hasNickName() {
            return ((this.bitField0_ & 0x00000008) == 0x00000008);
        }

        /**
         * <code>optional string nickName = 4;</code>
         */
        public String getNickName() {
            Object ref = this.nickName_;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                ByteString bs =
                        (ByteString) ref;
                String string = bs.toStringUtf8();
                if (bs.isValidUtf8()) {
                    this.nickName_ = string;
                }
                return string;
            }
        }

        /**
         * <code>optional string nickName = 4;</code>
         */
        public ByteString getNickNameBytes() {
            Object ref = this.nickName_;
            if (ref instanceof String) {
                ByteString b = ByteString.copyFromUtf8(
                        (String) ref);
                this.nickName_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        /**
         * <code>optional string userId = 5;</code>
         */
        public boolean hasUserId() {
            return ((this.bitField0_ & 0x00000010) == 0x00000010);
        }

        /**
         * <code>optional string userId = 5;</code>
         */
        public String getUserId() {
            Object ref = this.userId_;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                ByteString bs =
                        (ByteString) ref;
                String string = bs.toStringUtf8();
                if (bs.isValidUtf8()) {
                    this.userId_ = string;
                }
                return string;
            }
        }

        /**
         * <code>optional string userId = 5;</code>
         */
        public ByteString getUserIdBytes() {
            Object ref = this.userId_;
            if (ref instanceof String) {
                ByteString b = ByteString.copyFromUtf8(
                        (String) ref);
                this.userId_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        /**
         * <code>optional bool thirdPart = 6;</code>
         */
        public boolean hasThirdPart() {
            return ((this.bitField0_ & 0x00000020) == 0x00000020);
        }

        /**
         * <code>optional bool thirdPart = 6;</code>
         */
        public boolean getThirdPart() {
            return this.thirdPart_;
        }

        /**
         * <code>optional string thirdPartNickName = 7;</code>
         */
        public boolean hasThirdPartNickName() {
            return ((this.bitField0_ & 0x00000040) == 0x00000040);
        }

        /**
         * <code>optional string thirdPartNickName = 7;</code>
         */
        public String getThirdPartNickName() {
            Object ref = this.thirdPartNickName_;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                ByteString bs =
                        (ByteString) ref;
                String string = bs.toStringUtf8();
                if (bs.isValidUtf8()) {
                    this.thirdPartNickName_ = string;
                }
                return string;
            }
        }

        /**
         * <code>optional string thirdPartNickName = 7;</code>
         */
        public ByteString getThirdPartNickNameBytes() {
            Object ref = this.thirdPartNickName_;
            if (ref instanceof String) {
                ByteString b = ByteString.copyFromUtf8(
                        (String) ref);
                this.thirdPartNickName_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        /**
         * <code>optional int32 thirdPartCode = 8;</code>
         */
        public boolean hasThirdPartCode() {
            return ((this.bitField0_ & 0x00000080) == 0x00000080);
        }

        /**
         * <code>optional int32 thirdPartCode = 8;</code>
         */
        public int getThirdPartCode() {
            return this.thirdPartCode_;
        }

        /**
         * <code>optional int64 timestampSignin = 9;</code>
         */
        public boolean hasTimestampSignin() {
            return ((this.bitField0_ & 0x00000100) == 0x00000100);
        }

        /**
         * <code>optional int64 timestampSignin = 9;</code>
         */
        public long getTimestampSignin() {
            return this.timestampSignin_;
        }

        /**
         * <code>optional int32 passwordType = 10;</code>
         */
        public boolean hasPasswordType() {
            return ((this.bitField0_ & 0x00000200) == 0x00000200);
        }

        /**
         * <code>optional int32 passwordType = 10;</code>
         */
        public int getPasswordType() {
            return this.passwordType_;
        }

        /**
         * <code>optional int32 status = 11;</code>
         */
        public boolean hasStatus() {
            return ((this.bitField0_ & 0x00000400) == 0x00000400);
        }

        /**
         * <code>optional int32 status = 11;</code>
         */
        public int getStatus() {
            return this.status_;
        }

        /**
         * <code>optional string qqId = 12;</code>
         */
        public boolean hasQqId() {
            return ((this.bitField0_ & 0x00000800) == 0x00000800);
        }

        /**
         * <code>optional string qqId = 12;</code>
         */
        public String getQqId() {
            Object ref = this.qqId_;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                ByteString bs =
                        (ByteString) ref;
                String string = bs.toStringUtf8();
                if (bs.isValidUtf8()) {
                    this.qqId_ = string;
                }
                return string;
            }
        }

        /**
         * <code>optional string qqId = 12;</code>
         */
        public ByteString getQqIdBytes() {
            Object ref = this.qqId_;
            if (ref instanceof String) {
                ByteString b = ByteString.copyFromUtf8(
                        (String) ref);
                this.qqId_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        /**
         * <code>optional string weChatId = 13;</code>
         */
        public boolean hasWeChatId() {
            return ((this.bitField0_ & 0x00001000) == 0x00001000);
        }

        /**
         * <code>optional string weChatId = 13;</code>
         */
        public String getWeChatId() {
            Object ref = this.weChatId_;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                ByteString bs =
                        (ByteString) ref;
                String string = bs.toStringUtf8();
                if (bs.isValidUtf8()) {
                    this.weChatId_ = string;
                }
                return string;
            }
        }

        /**
         * <code>optional string weChatId = 13;</code>
         */
        public ByteString getWeChatIdBytes() {
            Object ref = this.weChatId_;
            if (ref instanceof String) {
                ByteString b = ByteString.copyFromUtf8(
                        (String) ref);
                this.weChatId_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        /**
         * <code>optional string huaweiUid = 14;</code>
         */
        public boolean hasHuaweiUid() {
            return ((this.bitField0_ & 0x00002000) == 0x00002000);
        }

        /**
         * <code>optional string huaweiUid = 14;</code>
         */
        public String getHuaweiUid() {
            Object ref = this.huaweiUid_;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                ByteString bs =
                        (ByteString) ref;
                String string = bs.toStringUtf8();
                if (bs.isValidUtf8()) {
                    this.huaweiUid_ = string;
                }
                return string;
            }
        }

        /**
         * <code>optional string huaweiUid = 14;</code>
         */
        public ByteString getHuaweiUidBytes() {
            Object ref = this.huaweiUid_;
            if (ref instanceof String) {
                ByteString b = ByteString.copyFromUtf8(
                        (String) ref);
                this.huaweiUid_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        /**
         * Example: a message parsed from bytes that hold only field 4 has no score bit, so this
         * caches 0 and returns false. parseFrom then throws, while parsePartialFrom and
         * buildPartial let such a message through.
         */
        @Override
        public final boolean isInitialized() {
            byte isInitialized = this.memoizedIsInitialized;
            if (isInitialized == 1) return true;
            if (isInitialized == 0) return false;

            if (!this.hasScore()) {
                this.memoizedIsInitialized = 0;
                return false;
            }
            this.memoizedIsInitialized = 1;
            return true;
        }

        @Override
        public void writeTo(CodedOutputStream output)
                throws IOException {
            // Writes whatever bits are set, even when score is missing, since writeTo itself does
            // not call isInitialized. A bool takes one byte after its tag, so thirdPart true
            // writes 0x30 0x01.
            if (((this.bitField0_ & 0x00000001) == 0x00000001)) {
                output.writeInt32(1, this.score_);
            }
            if (((this.bitField0_ & 0x00000002) == 0x00000002)) {
                output.writeBytes(2, this.avatar_);
            }
            if (((this.bitField0_ & 0x00000004) == 0x00000004)) {
                GeneratedMessage.writeString(output, 3, this.phoneNumber_);
            }
            if (((this.bitField0_ & 0x00000008) == 0x00000008)) {
                GeneratedMessage.writeString(output, 4, this.nickName_);
            }
            if (((this.bitField0_ & 0x00000010) == 0x00000010)) {
                GeneratedMessage.writeString(output, 5, this.userId_);
            }
            if (((this.bitField0_ & 0x00000020) == 0x00000020)) {
                output.writeBool(6, this.thirdPart_);
            }
            if (((this.bitField0_ & 0x00000040) == 0x00000040)) {
                GeneratedMessage.writeString(output, 7, this.thirdPartNickName_);
            }
            if (((this.bitField0_ & 0x00000080) == 0x00000080)) {
                output.writeInt32(8, this.thirdPartCode_);
            }
            if (((this.bitField0_ & 0x00000100) == 0x00000100)) {
                output.writeInt64(9, this.timestampSignin_);
            }
            if (((this.bitField0_ & 0x00000200) == 0x00000200)) {
                output.writeInt32(10, this.passwordType_);
            }
            if (((this.bitField0_ & 0x00000400) == 0x00000400)) {
                output.writeInt32(11, this.status_);
            }
            if (((this.bitField0_ & 0x00000800) == 0x00000800)) {
                GeneratedMessage.writeString(output, 12, this.qqId_);
            }
            if (((this.bitField0_ & 0x00001000) == 0x00001000)) {
                GeneratedMessage.writeString(output, 13, this.weChatId_);
            }
            if (((this.bitField0_ & 0x00002000) == 0x00002000)) {
                GeneratedMessage.writeString(output, 14, this.huaweiUid_);
            }
            this.unknownFields.writeTo(output);
        }

        /**
         * Example: score 10 and thirdPart true give computeInt32Size(1, 10) = 2 plus
         * computeBoolSize(6, true) = 2, a total of 4, which is cached for later calls.
         */
        @Override
        public int getSerializedSize() {
            int size = this.memoizedSize;
            if (size != -1) return size;

            size = 0;
            if (((this.bitField0_ & 0x00000001) == 0x00000001)) {
                size += CodedOutputStream
                        .computeInt32Size(1, this.score_);
            }
            if (((this.bitField0_ & 0x00000002) == 0x00000002)) {
                size += CodedOutputStream
                        .computeBytesSize(2, this.avatar_);
            }
            if (((this.bitField0_ & 0x00000004) == 0x00000004)) {
                size += GeneratedMessage.computeStringSize(3, this.phoneNumber_);
            }
            if (((this.bitField0_ & 0x00000008) == 0x00000008)) {
                size += GeneratedMessage.computeStringSize(4, this.nickName_);
            }
            if (((this.bitField0_ & 0x00000010) == 0x00000010)) {
                size += GeneratedMessage.computeStringSize(5, this.userId_);
            }
            if (((this.bitField0_ & 0x00000020) == 0x00000020)) {
                size += CodedOutputStream
                        .computeBoolSize(6, this.thirdPart_);
            }
            if (((this.bitField0_ & 0x00000040) == 0x00000040)) {
                size += GeneratedMessage.computeStringSize(7, this.thirdPartNickName_);
            }
            if (((this.bitField0_ & 0x00000080) == 0x00000080)) {
                size += CodedOutputStream
                        .computeInt32Size(8, this.thirdPartCode_);
            }
            if (((this.bitField0_ & 0x00000100) == 0x00000100)) {
                size += CodedOutputStream
                        .computeInt64Size(9, this.timestampSignin_);
            }
            if (((this.bitField0_ & 0x00000200) == 0x00000200)) {
                size += CodedOutputStream
                        .computeInt32Size(10, this.passwordType_);
            }
            if (((this.bitField0_ & 0x00000400) == 0x00000400)) {
                size += CodedOutputStream
                        .computeInt32Size(11, this.status_);
            }
            if (((this.bitField0_ & 0x00000800) == 0x00000800)) {
                size += GeneratedMessage.computeStringSize(12, this.qqId_);
            }
            if (((this.bitField0_ & 0x00001000) == 0x00001000)) {
                size += GeneratedMessage.computeStringSize(13, this.weChatId_);
            }
            if (((this.bitField0_ & 0x00002000) == 0x00002000)) {
                size += GeneratedMessage.computeStringSize(14, this.huaweiUid_);
            }
            size += this.unknownFields.getSerializedSize();
            this.memoizedSize = size;
            return size;
        }

        /**
         * Unlike the other three message types, these can fail on bytes that are otherwise well
         * formed: the inherited check throws when field 1 is absent.
         */
        public static UserInfo parseFrom(
                ByteString data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static UserInfo parseFrom(
                ByteString data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static UserInfo parseFrom(byte[] data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static UserInfo parseFrom(
                byte[] data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static UserInfo parseFrom(InputStream input)
                throws IOException {
            return PARSER.parseFrom(input);
        }

        public static UserInfo parseFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return PARSER.parseFrom(input, extensionRegistry);
        }

        /**
         * Reads a length-prefixed message and then applies the same required-field check as
         * parseFrom; returns null if the stream is already at its end.
         */
        public static UserInfo parseDelimitedFrom(InputStream input)
                throws IOException {
            return PARSER.parseDelimitedFrom(input);
        }

        public static UserInfo parseDelimitedFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return PARSER.parseDelimitedFrom(input, extensionRegistry);
        }

        public static UserInfo parseFrom(
                CodedInputStream input)
                throws IOException {
            return PARSER.parseFrom(input);
        }

        public static UserInfo parseFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return PARSER.parseFrom(input, extensionRegistry);
        }

        @Override
        public UserInfoBuilder newBuilderForType() {
            return newBuilder();
        }

        public static UserInfoBuilder newBuilder() {
            return DEFAULT_INSTANCE.toBuilder();
        }

        public static UserInfoBuilder newBuilder(
                UserInfo prototype) {
            return DEFAULT_INSTANCE.toBuilder()
                    .mergeUserInfo(prototype);
        }

        @Override
        public UserInfoBuilder toBuilder() {
            return this == DEFAULT_INSTANCE
                    ? new UserInfoBuilder()
                    : new UserInfoBuilder()
                    .mergeUserInfo(this);
        }

        @Override
        protected UserInfoBuilder newBuilderForType(
                GeneratedMessage.BuilderParent parent) {
            UserInfoBuilder builder = new UserInfoBuilder(parent);
            return builder;
        }

        public static UserInfo getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        public static Parser<UserInfo> parser() {
            return PARSER;
        }

        @Override
        public UserInfo getDefaultInstanceForType() {
            return DEFAULT_INSTANCE;
        }

        /**
         * Protobuf type {@code cn.valnetia.gamemaster.pb.UserInfo}
         */
        public static final class UserInfoBuilder extends
                GeneratedMessage.Builder<
                        UserInfoBuilder>
                implements
                UserInfoOrBuilder {
            /**
             * Mirrors the message fields with the same bit layout, starting from the same defaults
             * as the message's no-arg constructor.
             */
            private int bitField0;
            private int score;
            private ByteString avatar = ByteString.EMPTY;
            private Object phoneNumber = "";
            private Object nickName = "";
            private Object userId = "";
            private boolean thirdPart;
            private Object thirdPartNickName = "";
            private int thirdPartCode;
            private long timestampSignin;
            private int passwordType;
            private int status;
            private Object qqId = "";
            private Object weChatId = "";
            private Object huaweiUid = "";

            @Override
            protected GeneratedMessage.FieldAccessorTable
            internalGetFieldAccessorTable() {
                return userInfoFieldAccessorTable
                        .ensureFieldAccessorsInitialized(
                                UserInfo.class, UserInfoBuilder.class);
            }

            // Construct using UserInfo.newBuilder()
            private UserInfoBuilder() {
                this.maybeForceBuilderInitialization();
            }

            private UserInfoBuilder(
                    GeneratedMessage.BuilderParent parent) {
                super(parent);
                this.maybeForceBuilderInitialization();
            }

            private void
            maybeForceBuilderInitialization() {
                if (UserInfo.alwaysUseFieldBuilders) {
                }
            }

            /**
             * Clears all fourteen bits, including the score bit, so build fails afterwards until
             * setScore is called again.
             */
            @Override
            public UserInfoBuilder clear() {
                super.clear();
                this.score = 0;
                this.bitField0 = (this.bitField0 & ~0x00000001);
                this.avatar = ByteString.EMPTY;
                this.bitField0 = (this.bitField0 & ~0x00000002);
                this.phoneNumber = "";
                this.bitField0 = (this.bitField0 & ~0x00000004);
                this.nickName = "";
                this.bitField0 = (this.bitField0 & ~0x00000008);
                this.userId = "";
                this.bitField0 = (this.bitField0 & ~0x00000010);
                this.thirdPart = false;
                this.bitField0 = (this.bitField0 & ~0x00000020);
                this.thirdPartNickName = "";
                this.bitField0 = (this.bitField0 & ~0x00000040);
                this.thirdPartCode = 0;
                this.bitField0 = (this.bitField0 & ~0x00000080);
                this.timestampSignin = 0L;
                this.bitField0 = (this.bitField0 & ~0x00000100);
                this.passwordType = 0;
                this.bitField0 = (this.bitField0 & ~0x00000200);
                this.status = 0;
                this.bitField0 = (this.bitField0 & ~0x00000400);
                this.qqId = "";
                this.bitField0 = (this.bitField0 & ~0x00000800);
                this.weChatId = "";
                this.bitField0 = (this.bitField0 & ~0x00001000);
                this.huaweiUid = "";
                this.bitField0 = (this.bitField0 & ~0x00002000);
                return this;
            }

            @Override
            public Descriptors.Descriptor
            getDescriptorForType() {
                return userInfoDescriptor;
            }

            @Override
            public UserInfo
            getDefaultInstanceForType() {
                return UserInfo.getDefaultInstance();
            }

            /**
             * Throws UninitializedMessageException when setScore was never called and no merged
             * message carried a score; buildPartial skips this check.
             */
            @Override
            public UserInfo build() {
                UserInfo result = this.buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            /**
             * Example: after setScore(0) and setStatus(2), the bits 0x401 are copied to the
             * result. writeTo then emits 0x08 0x00 for score and 0x58 0x02 for status.
             */
            @Override
            public UserInfo buildPartial() {
                UserInfo result = new UserInfo(this);
                int from_bitField0_ = this.bitField0;
                int to_bitField0_ = 0;
                if (((from_bitField0_ & 0x00000001) == 0x00000001)) {
                    to_bitField0_ |= 0x00000001;
                }
                result.score_ = this.score;
                if (((from_bitField0_ & 0x00000002) == 0x00000002)) {
                    to_bitField0_ |= 0x00000002;
                }
                result.avatar_ = this.avatar;
                if (((from_bitField0_ & 0x00000004) == 0x00000004)) {
                    to_bitField0_ |= 0x00000004;
                }
                result.phoneNumber_ = this.phoneNumber;
                if (((from_bitField0_ & 0x00000008) == 0x00000008)) {
                    to_bitField0_ |= 0x00000008;
                }
                result.nickName_ = this.nickName;
                if (((from_bitField0_ & 0x00000010) == 0x00000010)) {
                    to_bitField0_ |= 0x00000010;
                }
                result.userId_ = this.userId;
                if (((from_bitField0_ & 0x00000020) == 0x00000020)) {
                    to_bitField0_ |= 0x00000020;
                }
                result.thirdPart_ = this.thirdPart;
                if (((from_bitField0_ & 0x00000040) == 0x00000040)) {
                    to_bitField0_ |= 0x00000040;
                }
                result.thirdPartNickName_ = this.thirdPartNickName;
                if (((from_bitField0_ & 0x00000080) == 0x00000080)) {
                    to_bitField0_ |= 0x00000080;
                }
                result.thirdPartCode_ = this.thirdPartCode;
                if (((from_bitField0_ & 0x00000100) == 0x00000100)) {
                    to_bitField0_ |= 0x00000100;
                }
                result.timestampSignin_ = this.timestampSignin;
                if (((from_bitField0_ & 0x00000200) == 0x00000200)) {
                    to_bitField0_ |= 0x00000200;
                }
                result.passwordType_ = this.passwordType;
                if (((from_bitField0_ & 0x00000400) == 0x00000400)) {
                    to_bitField0_ |= 0x00000400;
                }
                result.status_ = this.status;
                if (((from_bitField0_ & 0x00000800) == 0x00000800)) {
                    to_bitField0_ |= 0x00000800;
                }
                result.qqId_ = this.qqId;
                if (((from_bitField0_ & 0x00001000) == 0x00001000)) {
                    to_bitField0_ |= 0x00001000;
                }
                result.weChatId_ = this.weChatId;
                if (((from_bitField0_ & 0x00002000) == 0x00002000)) {
                    to_bitField0_ |= 0x00002000;
                }
                result.huaweiUid_ = this.huaweiUid;
                result.bitField0_ = to_bitField0_;
                this.onBuilt();
                return result;
            }

            @Override
            public UserInfoBuilder mergeFrom(Message other) {
                if (other instanceof UserInfo) {
                    return this.mergeUserInfo((UserInfo) other);
                } else {
                    super.mergeFrom(other);
                    return this;
                }
            }

            //合并
            public UserInfoBuilder mergeUserInfo(UserInfo other) {
                // Avatar and the numeric fields go through setters, which set bits and call
                // onChanged, while string fields copy the raw String or ByteString directly.
                // Example: merging a message with score 5 into a builder without a score makes
                // isScoreSet true, so build then succeeds.
                if (other == UserInfo.getDefaultInstance()) {
                    return this;
                }
                if (other.hasScore()) {
                    this.setScore(other.getScore());
                }
                if (other.hasAvatar()) {
                    this.setAvatar(other.getAvatar());
                }
                if (other.hasPhoneNumber()) {
                    this.bitField0 |= 0x00000004;
                    this.phoneNumber = other.phoneNumber_;
                    this.onChanged();
                }
                if (other.hasNickName()) {
                    this.bitField0 |= 0x00000008;
                    this.nickName = other.nickName_;
                    this.onChanged();
                }
                if (other.hasUserId()) {
                    this.bitField0 |= 0x00000010;
                    this.userId = other.userId_;
                    this.onChanged();
                }
                if (other.hasThirdPart()) {
                    this.setThirdPart(other.getThirdPart());
                }
                if (other.hasThirdPartNickName()) {
                    this.bitField0 |= 0x00000040;
                    this.thirdPartNickName = other.thirdPartNickName_;
                    this.onChanged();
                }
                if (other.hasThirdPartCode()) {
                    this.setThirdPartCode(other.getThirdPartCode());
                }
                if (other.hasTimestampSignin()) {
                    this.setTimestampSignin(other.getTimestampSignin());
                }
                if (other.hasPasswordType()) {
                    this.setPasswordType(other.getPasswordType());
                }
                if (other.hasStatus()) {
                    this.setStatus(other.getStatus());
                }
                if (other.hasQqId()) {
                    this.bitField0 |= 0x00000800;
                    this.qqId = other.qqId_;
                    this.onChanged();
                }
                if (other.hasWeChatId()) {
                    this.bitField0 |= 0x00001000;
                    this.weChatId = other.weChatId_;
                    this.onChanged();
                }
                if (other.hasHuaweiUid()) {
                    this.bitField0 |= 0x00002000;
                    this.huaweiUid = other.huaweiUid_;
                    this.onChanged();
                }
                this.mergeUnknownFields(other.unknownFields);
                this.onChanged();
                return this;
            }

            /**
             * Checks the builder's own score bit, which tells whether build would succeed without
             * building anything.
             */
            @Override
            public final boolean isInitialized() {
                if (!this.isScoreSet()) {
                    return false;
                }
                return true;
            }

            /**
             * A partly read message is merged in before the parse error propagates. A message
             * without field 1 merges without error here, since this path does not check required
             * fields.
             */
            @Override
            public UserInfoBuilder mergeFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws IOException {
                UserInfo parsedMessage = null;
                try {
                    parsedMessage = PARSER.parsePartialFrom(
                            input, extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    parsedMessage = (UserInfo) e.getUnfinishedMessage();
                    throw e;
                } finally {
                    if (parsedMessage != null) {
                        this.mergeUserInfo(parsedMessage);
                    }
                }
                return this;
            }

            /**
             * <code>required int32 score = 1;</code>
             */
            public boolean isScoreSet() {
                // Builder counterpart of the message's hasScore, read by isInitialized above.
                return ((this.bitField0 & 0x00000001) == 0x00000001);
            }

            /**
             * <code>required int32 score = 1;</code>
             */
            public UserInfoBuilder setScore(
                    int value) {
                // Sets the bit even for 0, which alone satisfies the required-field check.
                this.bitField0 |= 0x00000001;
                this.score = value;
                this.onChanged();
                return this;
            }

            /**
             * <code>optional bytes avatar = 2;</code>
             */
            public UserInfoBuilder setAvatar(ByteString value) {
                // Rejects null, since writeTo and getSerializedSize pass this value straight to
                // the output stream.
                if (value == null) {
                    throw new NullPointerException();
                }
                this.bitField0 |= 0x00000002;
                this.avatar = value;
                this.onChanged();
                return this;
            }

            /**
             * <code>optional string phoneNumber = 3;</code>
             */
            public UserInfoBuilder setPhoneNumber(String value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                this.bitField0 |= 0x00000004;
                this.phoneNumber = value;
                this.onChanged();
                return this;
            }

            /**
             * <code>optional string nickName = 4;</code>
             */
            public UserInfoBuilder setNickName(String value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                this.bitField0 |= 0x00000008;
                this.nickName = value;
                this.onChanged();
                return this;
            }

            /**
             * <code>optional string userId = 5;</code>
             */
            public UserInfoBuilder setUserId(String value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                this.bitField0 |= 0x00000010;
                this.userId = value;
                this.onChanged();
                return this;
            }

            /**
             * <code>optional bool thirdPart = 6;</code>
             */
            public UserInfoBuilder setThirdPart(boolean value) {
                // A boolean has no unset state of its own, so the bit is what tells an explicit
                // false apart from a missing field.
                this.bitField0 |= 0x00000020;
                this.thirdPart = value;
                this.onChanged();
                return this;
            }

            /**
             * <code>optional string thirdPartNickName = 7;</code>
             */
            public UserInfoBuilder setThirdPartNickName(String value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                this.bitField0 |= 0x00000040;
                this.thirdPartNickName = value;
                this.onChanged();
                return this;
            }

            /**
             * <code>optional int32 thirdPartCode = 8;</code>
             */
            public UserInfoBuilder setThirdPartCode(int value) {
                this.bitField0 |= 0x00000080;
                this.thirdPartCode = value;
                this.onChanged();
                return this;
            }

            /**
             * <code>optional int64 timestampSignin = 9;</code>
             */
            public UserInfoBuilder setTimestampSignin(long value) {
                this.bitField0 |= 0x00000100;
                this.timestampSignin = value;
                this.onChanged();
                return this;
            }

            /**
             * <code>optional int32 passwordType = 10;</code>
             */
            public UserInfoBuilder setPasswordType(int value) {
                this.bitField0 |= 0x00000200;
                this.passwordType = value;
                this.onChanged();
                return this;
            }

            /**
             * <code>optional int32 status = 11;</code>
             */
            public UserInfoBuilder setStatus(int value) {
                this.bitField0 |= 0x00000400;
                this.status = value;
                this.onChanged();
                return this;
            }

            /**
             * <code>optional string qqId = 12;</code>
             */
            public UserInfoBuilder setQqId(String value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                this.bitField0 |= 0x00000800;
                this.qqId = value;
                this.onChanged();
                return this;
            }

            /**
             * <code>optional string weChatId = 13;</code>
             */
            public UserInfoBuilder setWeChatId(String value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                this.bitField0 |= 0x00001000;
                this.weChatId = value;
                this.onChanged();
                return this;
            }

            /**
             * <code>optional string huaweiUid = 14;</code>
             */
            public UserInfoBuilder setHuaweiUid(String value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                this.bitField0 |= 0x00002000;
                this.huaweiUid = value;
                this.onChanged();
                return this;
            }
        }

    }
}
