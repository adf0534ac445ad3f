// Stand-in for ProtocolLib at run time (its real classes need a Minecraft server): only what BoneAntiCheat calls.
package com.comphenix.protocol.events;

import com.comphenix.protocol.PacketType;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class ListeningWhitelist {
    private final ListenerPriority priority;
    private final Set<PacketType> types;

    /** Stand-in constructor (ProtocolLib builds these with a builder). */
    public ListeningWhitelist(ListenerPriority priority, Collection<PacketType> types) {
        this.priority = priority;
        this.types = Collections.unmodifiableSet(new LinkedHashSet<>(types));
    }

    public ListenerPriority getPriority() { return priority; }
    public Set<PacketType> getTypes() { return types; }
}
