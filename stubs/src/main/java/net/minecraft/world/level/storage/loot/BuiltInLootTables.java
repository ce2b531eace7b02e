// Stand-in for Minecraft world: net.minecraft.world.level.storage.loot.BuiltInLootTables, holding only what the mod calls.
package net.minecraft.world.level.storage.loot;

import net.minecraft.resources.ResourceLocation;

public class BuiltInLootTables {
    public static final ResourceLocation f_78712_ = new ResourceLocation("minecraft", "empty"); // EMPTY: no drops
}
