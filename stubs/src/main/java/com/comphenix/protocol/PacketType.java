// Stand-in for the Minecraft server: only the ProtocolLib members the plug-ins call.
package com.comphenix.protocol;

/** A packet kind, sent by the client or by the server. */
public final class PacketType {
    private final String name;
    private final boolean client;

    /**
     * No equals or hashCode is overridden here, so a set matches only the same constant;
     * ProtocolLib's PacketType compares packet types by their fields.
     */
    private PacketType(String name, boolean client) {
        this.name = name;
        this.client = client;
    }

    public boolean isClient() {
        return client;
    }

    @Override
    public String toString() {
        return name;
    }

    public static final class Play {
        private Play() {
        }

        public static final class Client {
            public static final PacketType POSITION = new PacketType("POSITION", true);
            public static final PacketType POSITION_LOOK = new PacketType("POSITION_LOOK", true);
            public static final PacketType LOOK = new PacketType("LOOK", true);
            public static final PacketType FLYING = new PacketType("FLYING", true);
            public static final PacketType ARM_ANIMATION = new PacketType("ARM_ANIMATION", true);
            public static final PacketType USE_ENTITY = new PacketType("USE_ENTITY", true);
            public static final PacketType USE_ITEM = new PacketType("USE_ITEM", true);
            public static final PacketType BLOCK_DIG = new PacketType("BLOCK_DIG", true);
            public static final PacketType BLOCK_PLACE = new PacketType("BLOCK_PLACE", true);
            public static final PacketType WINDOW_CLICK = new PacketType("WINDOW_CLICK", true);
            public static final PacketType HELD_ITEM_SLOT = new PacketType("HELD_ITEM_SLOT", true);

            private Client() {
            }
        }

        public static final class Server {
            public static final PacketType ENTITY_VELOCITY = new PacketType("ENTITY_VELOCITY", false);

            private Server() {
            }
        }
    }
}
