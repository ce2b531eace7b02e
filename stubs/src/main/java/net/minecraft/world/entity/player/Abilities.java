// Stand-in for Minecraft entities: net.minecraft.world.entity.player.Abilities, holding only what the mod calls.
package net.minecraft.world.entity.player;

/** What a player's game mode allows; set with the game mode. */
public class Abilities {
    public boolean f_35934_; // invulnerable
    public boolean f_35935_; // flying
    public boolean f_35936_; // mayfly
}
