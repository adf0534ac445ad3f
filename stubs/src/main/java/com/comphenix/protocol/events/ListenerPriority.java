// Stand-in for ProtocolLib at run time (its real classes need a Minecraft server): only what BoneAntiCheat calls.
package com.comphenix.protocol.events;

public enum ListenerPriority {
    LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR
}
