// Stand-in for ProtocolLib at run time (its real classes need a Minecraft server): only what BoneAntiCheat calls.
package com.comphenix.protocol;

public class PacketType {
    private final String name;
    private final boolean client;

    private PacketType(String name, boolean client) {
        this.name = name;
        this.client = client;
    }

    public boolean isClient() { return client; }

    @Override
    public String toString() { return name; }

    public static class Play {
        public static class Client {
            public static final PacketType USE_ENTITY = new PacketType("USE_ENTITY", true);
            public static final PacketType POSITION = new PacketType("POSITION", true);
            public static final PacketType POSITION_LOOK = new PacketType("POSITION_LOOK", true);
            public static final PacketType LOOK = new PacketType("LOOK", true);
        }
    }
}
