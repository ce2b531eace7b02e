// Stand-in for Forge registries: net.minecraftforge.registries.ForgeRegistries, holding only what the mod calls.
package net.minecraftforge.registries;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.Block;

/** Forge's views of the game's built-in registries; registering through one fills the game registry. */
public class ForgeRegistries {
    public static final IForgeRegistry<Block> BLOCKS = of(BuiltInRegistries.f_256975_);
    public static final IForgeRegistry<EntityType<?>> ENTITY_TYPES = of(BuiltInRegistries.f_256780_);
    public static final IForgeRegistry<SoundEvent> SOUND_EVENTS = of(BuiltInRegistries.f_256894_);

    private static <T> IForgeRegistry<T> of(Registry<T> registry) {
        return registry::register;
    }
}
