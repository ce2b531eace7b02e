// Stand-in for Minecraft entities: net.minecraft.network.syncher.EntityDataSerializers, holding only what the mod calls.
package net.minecraft.network.syncher;

import java.util.Optional;

import net.minecraft.core.BlockPos;

public class EntityDataSerializers {
    public static final EntityDataSerializer<Integer> f_135028_ = () -> "int"; // INT
    public static final EntityDataSerializer<Float> f_135029_ = () -> "float"; // FLOAT
    public static final EntityDataSerializer<Boolean> f_135035_ = () -> "boolean"; // BOOLEAN
    public static final EntityDataSerializer<Optional<BlockPos>> f_135039_ = () -> "optional_block_pos"; // OPTIONAL_BLOCK_POS
    public static final EntityDataSerializer<Long> f_244073_ = () -> "long"; // LONG
}
