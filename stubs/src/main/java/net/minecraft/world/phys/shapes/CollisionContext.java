// Stand-in for Minecraft blocks: net.minecraft.world.phys.shapes.CollisionContext, holding only what the mod calls.
package net.minecraft.world.phys.shapes;

/** Who asks for a shape; the stand-in's shapes are the same for everyone, so it carries nothing. */
public interface CollisionContext {
    CollisionContext EMPTY = new CollisionContext() {
    };

    static CollisionContext empty() {
        return EMPTY;
    }
}
