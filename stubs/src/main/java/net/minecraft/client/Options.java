// Stand-in for Minecraft client: net.minecraft.client.Options, holding only what the mod calls.
package net.minecraft.client;

public class Options {
    private CameraType cameraType = CameraType.FIRST_PERSON;

    public CameraType m_92176_() { // getCameraType
        return cameraType;
    }

    public void m_92157_(CameraType cameraType) { // setCameraType
        this.cameraType = cameraType;
    }
}
