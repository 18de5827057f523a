// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.world.entity;

public class WalkAnimationState {
    private float speedOld, speed, position;

    void update(float target) {
        speedOld = speed;
        speed += (Math.min(target, 1f) - speed) * 0.4f;
        position += speed;
    }

    public float speed() { return speed; }
    public float speed(float pt) { return speedOld + (speed - speedOld) * pt; }
    public float position(float pt) { return position - speed * (1f - pt); }
}
