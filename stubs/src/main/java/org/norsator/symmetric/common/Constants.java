// Stand-in for the host engine's constants: the built-in channel ids and a few fixed values the engine and console share.
package org.norsator.symmetric.common;

public final class Constants {

    public static final String CHANNEL_CONFIG = "config";

    public static final String CHANNEL_RELOAD = "reload";

    public static final String CHANNEL_HEARTBEAT = "heartbeat";

    public static final String CHANNEL_DEFAULT = "default";

    public static final String CHANNEL_DYNAMIC = "dynamic";

    public static final String CHANNEL_FILESYNC = "filesync";

    public static final String CHANNEL_FILESYNC_RELOAD = "filesync_reload";

    public static final String CHANNEL_MONITOR = "monitor";

    public static final String QUEUE_DEFAULT = "default";

    public static final String ALWAYS_TRUE_CONDITION = "1=1";

    public static final String SYSTEM_USER = "system";

    public static final String UNROUTED_NODE_ID = "-1";

    public static final String UNKNOWN_STRING = "unknown";

    public static final String DEFAULT_TABLE_PREFIX = "sym";

    private Constants() {
    }
}
