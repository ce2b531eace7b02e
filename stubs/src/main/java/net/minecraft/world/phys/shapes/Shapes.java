// Stand-in for Minecraft blocks: net.minecraft.world.phys.shapes.Shapes, holding only what the mod calls.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.AABB;

public final class Shapes {
    private static final VoxelShape EMPTY = new VoxelShape(List.of());
    private static final VoxelShape BLOCK = new VoxelShape(List.of(new AABB(0, 0, 0, 1, 1, 1)));

    private Shapes() {
    }

    public static VoxelShape m_83040_() { // empty
        return EMPTY;
    }

    public static VoxelShape block() {
        return BLOCK;
    }

    /** A single box, in block units (0..1). */
    public static VoxelShape box(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        // AABB swaps reversed corners here, while Minecraft throws IllegalArgumentException when a
        // min exceeds its max.
        return new VoxelShape(List.of(new AABB(minX, minY, minZ, maxX, maxY, maxZ)));
    }

    public static VoxelShape or(VoxelShape first, VoxelShape second) {
        // Boxes are only concatenated, not merged as Minecraft does.
        List<AABB> boxes = new ArrayList<>(first.boxes());
        boxes.addAll(second.boxes());
        return new VoxelShape(boxes);
    }
}
