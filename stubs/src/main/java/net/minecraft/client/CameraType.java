// Stand-in for the host (Minecraft): not the real class; only what CryoCore calls.
package net.minecraft.client;

public enum CameraType {
    FIRST_PERSON, THIRD_PERSON_BACK, THIRD_PERSON_FRONT;
    public boolean isFirstPerson() { return this == FIRST_PERSON; }
}
