// Stand-in for Forge network: net.minecraftforge.network.simple.SimpleChannel, holding only what the mod calls.
package net.minecraftforge.network.simple;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import io.netty.buffer.Unpooled;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * Messages sent to a player are encoded into bytes (the message id as a var-int, then the encoder's output) and queued;
 * the host's client tick calls deliverToClient, which decodes each and queues its consumer.
 */
public class SimpleChannel {
    private record Message<M>(int id, NetworkDirection direction, BiConsumer<M, FriendlyByteBuf> encoder,
            Function<FriendlyByteBuf, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> consumer) {}

    private record Sent(SimpleChannel channel, ServerPlayer player, FriendlyByteBuf bytes) {}

    private static final Queue<Sent> TO_CLIENT = new ConcurrentLinkedQueue<>();

    private final ResourceLocation name;
    private final Supplier<String> networkProtocolVersion;
    private final Predicate<String> clientAcceptedVersions;
    private final Predicate<String> serverAcceptedVersions;
    private final Map<Integer, Message<?>> byId = new HashMap<>();
    private final Map<Class<?>, Message<?>> byType = new LinkedHashMap<>();

    public SimpleChannel(ResourceLocation name, Supplier<String> networkProtocolVersion,
            Predicate<String> clientAcceptedVersions, Predicate<String> serverAcceptedVersions) {
        this.name = name;
        this.networkProtocolVersion = networkProtocolVersion;
        this.clientAcceptedVersions = clientAcceptedVersions;
        this.serverAcceptedVersions = serverAcceptedVersions;
    }

    public ResourceLocation name() {
        return name;
    }

    /** Both sides offer this channel's version to the other side's predicate. */
    public boolean acceptsOwnVersion() {
        String version = networkProtocolVersion.get();
        return clientAcceptedVersions.test(version) && serverAcceptedVersions.test(version);
    }

    public <M> MessageBuilder<M> messageBuilder(Class<M> type, int id, NetworkDirection direction) {
        return new MessageBuilder<>(this, type, id, direction);
    }

    public <M> void send(PacketDistributor.PacketTarget target, M message) {
        Message<M> registered = messageOf(message);
        FriendlyByteBuf bytes = new FriendlyByteBuf(Unpooled.buffer());
        bytes.m_130130_(registered.id()); // writeVarInt
        registered.encoder().accept(message, bytes);
        TO_CLIENT.add(new Sent(this, target.player(), bytes));
    }

    @SuppressWarnings("unchecked")
    private <M> Message<M> messageOf(M message) {
        Message<?> registered = byType.get(message.getClass());
        if (registered == null) {
            throw new IllegalArgumentException("Message of unregistered type " + message.getClass().getName() + " on channel " + name);
        }
        return (Message<M>) registered;
    }

    /**
     * The client side, called by the host each client tick before Minecraft.tick (which runs the queued work):
     * decodes every message sent to the local player and queues its consumer as the client's main-thread work.
     * Messages to other players have no client here and are dropped. Returns how many were delivered.
     */
    public static int deliverToClient(ServerPlayer localPlayer) {
        int delivered = 0;
        for (Sent sent = TO_CLIENT.poll(); sent != null; sent = TO_CLIENT.poll()) {
            if (sent.player().m_20148_().equals(localPlayer.m_20148_())) { // getUUID
                sent.channel().receive(sent.bytes());
                delivered++;
            }
        }
        return delivered;
    }

    private void receive(FriendlyByteBuf bytes) {
        int id = bytes.m_130242_(); // readVarInt
        Message<?> registered = byId.get(id);
        if (registered == null) {
            throw new IllegalStateException("Unknown message id " + id + " on channel " + name);
        }
        if (registered.direction() != null && registered.direction() != NetworkDirection.PLAY_TO_CLIENT) {
            throw new IllegalStateException("Message id " + id + " on channel " + name + " is not meant for the client");
        }
        handle(registered, bytes);
    }

    private static <M> void handle(Message<M> registered, FriendlyByteBuf bytes) {
        M message = registered.decoder().apply(bytes);
        NetworkEvent.Context context = new NetworkEvent.Context();
        context.enqueueWork(() -> registered.consumer().accept(message, () -> context));
    }

    public static class MessageBuilder<M> {
        private final SimpleChannel channel;
        private final Class<M> type;
        private final int id;
        private final NetworkDirection direction;
        private BiConsumer<M, FriendlyByteBuf> encoder;
        private Function<FriendlyByteBuf, M> decoder;
        private BiConsumer<M, Supplier<NetworkEvent.Context>> consumer;

        private MessageBuilder(SimpleChannel channel, Class<M> type, int id, NetworkDirection direction) {
            this.channel = channel;
            this.type = type;
            this.id = id;
            this.direction = direction;
        }

        public MessageBuilder<M> encoder(BiConsumer<M, FriendlyByteBuf> encoder) {
            this.encoder = encoder;
            return this;
        }

        public MessageBuilder<M> decoder(Function<FriendlyByteBuf, M> decoder) {
            this.decoder = decoder;
            return this;
        }

        /** The consumer runs on the client's main thread: it is queued, and the host's client tick runs it. */
        public MessageBuilder<M> consumerMainThread(BiConsumer<M, Supplier<NetworkEvent.Context>> consumer) {
            this.consumer = consumer;
            return this;
        }

        public void add() {
            if (channel.byId.containsKey(id) || channel.byType.containsKey(type)) {
                throw new IllegalStateException("Message id " + id + " or type " + type.getName() + " already used on " + channel.name);
            }
            Message<M> message = new Message<>(id, direction, encoder, decoder, consumer);
            channel.byId.put(id, message);
            channel.byType.put(type, message);
        }
    }
}
