// Stand-in for Forge network: net.minecraftforge.network.NetworkRegistry, holding only what the mod calls.
package net.minecraftforge.network;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.simple.SimpleChannel;

public class NetworkRegistry {
    private static final List<SimpleChannel> CHANNELS = new ArrayList<>();

    public static synchronized SimpleChannel newSimpleChannel(ResourceLocation name, Supplier<String> networkProtocolVersion,
            Predicate<String> clientAcceptedVersions, Predicate<String> serverAcceptedVersions) {
        SimpleChannel channel = new SimpleChannel(name, networkProtocolVersion, clientAcceptedVersions, serverAcceptedVersions);
        CHANNELS.add(channel);
        return channel;
    }

    /**
     * The join handshake: client and server run the same build, so each channel's version is offered to the
     * other side's predicate. Returns the names of the channels that refuse; an empty list lets the player join.
     */
    public static synchronized List<ResourceLocation> checkVersions() {
        List<ResourceLocation> refused = new ArrayList<>();
        for (SimpleChannel channel : CHANNELS) {
            if (!channel.acceptsOwnVersion()) {
                refused.add(channel.name());
            }
        }
        return refused;
    }
}
