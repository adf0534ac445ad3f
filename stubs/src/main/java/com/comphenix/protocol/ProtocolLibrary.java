// Stand-in for ProtocolLib at run time (its real classes need a Minecraft server): only what BoneAntiCheat calls.
package com.comphenix.protocol;

public class ProtocolLibrary {
    private static volatile ProtocolManager manager;

    public static ProtocolManager getProtocolManager() { return manager; }

    /** Stand-in only: the stand-in server installs its manager here. */
    public static void setProtocolManager(ProtocolManager protocolManager) { manager = protocolManager; }
}
