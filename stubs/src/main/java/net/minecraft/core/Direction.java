// Stand-in for Minecraft value types: net.minecraft.core.Direction, holding only what the mod calls.
package net.minecraft.core;

import java.util.Iterator;
import java.util.List;

public enum Direction {
    DOWN(0, -1, 0), UP(0, 1, 0), NORTH(0, 0, -1), SOUTH(0, 0, 1), WEST(-1, 0, 0), EAST(1, 0, 0);

    private final int stepX, stepY, stepZ;

    Direction(int stepX, int stepY, int stepZ) {
        this.stepX = stepX;
        this.stepY = stepY;
        this.stepZ = stepZ;
    }

    public int m_122429_() { return stepX; } // getStepX

    public int m_122430_() { return stepY; } // getStepY

    public int m_122431_() { return stepZ; } // getStepZ

    /**
     * Returns a new Vec3i on each call, whereas the game's Direction returns one normal stored per
     * constant; the values are equal.
     */
    public Vec3i m_122436_() { return new Vec3i(stepX, stepY, stepZ); } // getNormal

    public Axis m_122434_() { return stepX != 0 ? Axis.X : stepY != 0 ? Axis.Y : Axis.Z; } // getAxis

    public enum Axis {
        X, Y, Z;

        public boolean m_122479_() { return this != Y; } // isHorizontal
    }

    public enum Plane implements Iterable<Direction> {
        HORIZONTAL(List.of(NORTH, EAST, SOUTH, WEST));

        private final List<Direction> faces;

        Plane(List<Direction> faces) {
            this.faces = faces;
        }

        @Override
        public Iterator<Direction> iterator() { return faces.iterator(); }
    }
}
