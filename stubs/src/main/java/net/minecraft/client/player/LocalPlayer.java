// Stand-in for Minecraft client: net.minecraft.client.player.LocalPlayer, holding only what the mod calls.
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * The client's copy of the local player. Without movement packets it follows the server player's
 * position each tick; rotation goes the way MC's packets take it: the server's new angles (a teleport)
 * reach the client, otherwise the client's own angles (e.g. a turned camera) are sent to the server.
 */
public class LocalPlayer extends net.minecraft.world.entity.player.Player {
    /** The movement keys of this tick, handed to MovementInputUpdateEvent. */
    public final Input input = new Input();
    private final ServerPlayer serverPlayer;
    private float sentYRot;
    private float sentXRot;

    public LocalPlayer(ClientLevel level, ServerPlayer serverPlayer) {
        super(level, serverPlayer.m_20183_(), serverPlayer.m_146908_(), serverPlayer.m_36316_());
        this.serverPlayer = serverPlayer;
        takeServerRotation();
        followServerPlayer();
    }

    public ServerPlayer serverPlayer() {
        return serverPlayer;
    }

    /** Host client tick, before the mod's tick handlers: takes the server player's state. */
    public void followServerPlayer() {
        m_6034_(serverPlayer.m_20182_().f_82479_, serverPlayer.m_20182_().f_82480_, serverPlayer.m_20182_().f_82481_);
        if (serverPlayer.m_146908_() != sentYRot || serverPlayer.m_146909_() != sentXRot) {
            takeServerRotation();
        } else {
            serverPlayer.m_146922_(m_146908_());
            serverPlayer.m_146926_(m_146909_());
            serverPlayer.m_5616_(f_20885_);
        }
        sentYRot = serverPlayer.m_146908_();
        sentXRot = serverPlayer.m_146909_();
    }

    private void takeServerRotation() {
        m_146922_(serverPlayer.m_146908_());
        m_146926_(serverPlayer.m_146909_());
        m_5616_(serverPlayer.f_20885_);
        sentYRot = serverPlayer.m_146908_();
        sentXRot = serverPlayer.m_146909_();
    }

    @Override
    public boolean m_21224_() { // isDeadOrDying: health is kept by the server player
        return serverPlayer.m_21224_();
    }

    @Override
    public boolean m_6084_() { // isAlive
        return serverPlayer.m_6084_();
    }

    @Override
    public boolean m_5833_() { // isSpectator: the game mode is the server player's
        return serverPlayer.m_5833_();
    }
}
