package unnamed;

public final class ConfigMessage extends ProtoMessage implements ProtoMessageView {
    private static final ConfigMessage DEFAULT_INSTANCE;
    private int bitField0;
    private HeaderMessage header_;
    private BodyMessage body_;
    private ExtraMessage extra_;

    static {
        ConfigMessage defaultInstance = new ConfigMessage();
        DEFAULT_INSTANCE = defaultInstance;
        ProtoMessage.registerDefaultInstance(ConfigMessage.class, defaultInstance);
    }

    public static ProtoBuilder newBuilder() {
        return (ProtoBuilder) DEFAULT_INSTANCE.createBuilder();
    }

    public static void setHeader(ConfigMessage message, HeaderMessage header) {
        message.header_ = header;
        message.bitField0 |= 1;
    }

    public static void setBody(ConfigMessage message, BodyMessage body) {
        message.body_ = body;
        message.bitField0 |= 2;
    }

    // Generated-message operations, selected by the operation's ordinal
    @Override
    public final Object dynamicMethod(int i, ProtoMessage other) {
        int i2 = i - 1;
        if (i2 == 0) return (byte) 1;
        if (i2 != 2) {
            if (i2 != 3) {
                if (i2 == 4) return new ProtoBuilder(DEFAULT_INSTANCE);
                if (i2 != 5) return null;
                return DEFAULT_INSTANCE;
            }
            return new ConfigMessage();
        }
        ConfigMessage configMessage = DEFAULT_INSTANCE;
        return new MessageInfoData(configMessage,
                "",
                new Object[]{"", "", "", ""});
    }
}
