// Stand-in for Minecraft client: net.minecraft.client.CameraType, holding only what the mod calls.
package net.minecraft.client;

public enum CameraType {
    FIRST_PERSON, THIRD_PERSON_BACK, THIRD_PERSON_FRONT;
}
