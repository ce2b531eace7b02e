// Stand-in for GeckoLib: software.bernie.geckolib.cache.object.GeoBone, holding only what the mod calls.
package software.bernie.geckolib.cache.object;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

/** A named bone of a baked model: pivot (pixels), rotation (radians), its boxes and child bones. */
public class GeoBone {
    /** A box between two corners, in model pixels (16 per block). */
    public record Cube(float minX, float minY, float minZ, float maxX, float maxY, float maxZ) {
    }

    private final String name;
    private final List<GeoBone> children = new ArrayList<>();
    private final List<Cube> cubes;
    private final float pivotX, pivotY, pivotZ;
    private final float initialRotX, initialRotY, initialRotZ;
    private float rotX, rotY, rotZ;

    public GeoBone(@Nullable GeoBone parent, String name, float pivotX, float pivotY, float pivotZ,
                   float rotX, float rotY, float rotZ, List<Cube> cubes) {
        this.name = name;
        this.pivotX = pivotX;
        this.pivotY = pivotY;
        this.pivotZ = pivotZ;
        this.initialRotX = this.rotX = rotX;
        this.initialRotY = this.rotY = rotY;
        this.initialRotZ = this.rotZ = rotZ;
        this.cubes = List.copyOf(cubes);
        if (parent != null) {
            parent.children.add(this);
        }
    }

    public String getName() {
        return name;
    }

    public List<GeoBone> getChildBones() {
        return Collections.unmodifiableList(children);
    }

    public List<Cube> getCubes() {
        return cubes;
    }

    public float getPivotX() {
        return pivotX;
    }

    public float getPivotY() {
        return pivotY;
    }

    public float getPivotZ() {
        return pivotZ;
    }

    public float getRotX() {
        return rotX;
    }

    public float getRotY() {
        return rotY;
    }

    public float getRotZ() {
        return rotZ;
    }

    public void setRotX(float rotX) {
        this.rotX = rotX;
    }

    public void setRotY(float rotY) {
        this.rotY = rotY;
    }

    public void setRotZ(float rotZ) {
        this.rotZ = rotZ;
    }

    /** Back to the rotation the model file gives, as at the start of each frame. */
    public void resetRotation() {
        rotX = initialRotX;
        rotY = initialRotY;
        rotZ = initialRotZ;
    }
}
