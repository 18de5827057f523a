// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.world.entity;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

    private final EntityType<?> type;
    protected Level level;
    private int id = ENTITY_COUNTER.incrementAndGet();
    private UUID uuid = UUID.randomUUID();
    private boolean glowing;
    private double x, y, z;
    public double xo, yo, zo;
    private float yRot, xRot;
    public float yRotO, xRotO;
    private Vec3 deltaMovement = Vec3.ZERO;
    public int tickCount;

    protected Entity(EntityType<?> type, Level level) { this.type = type; this.level = level; }

    public EntityType<?> getType() { return type; }
    public Level level() { return level; }
    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public UUID getUUID() { return uuid; }
    public void setUUID(UUID uuid) { this.uuid = uuid; }

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public double getEyeY() { return y + type.eyeHeight; }
    public float getYRot() { return yRot; }
    public float getXRot() { return xRot; }
    public float getYRot(float partialTick) { return partialTick == 1f ? yRot : Mth.rotLerp(partialTick, yRotO, yRot); }
    public float getXRot(float partialTick) { return partialTick == 1f ? xRot : xRotO + (xRot - xRotO) * partialTick; }
    public Vec3 position() { return new Vec3(x, y, z); }
    public Vec3 getPosition(float pt) { return new Vec3(xo + (x - xo) * pt, yo + (y - yo) * pt, zo + (z - zo) * pt); }
    public Vec3 getEyePosition() { return position().add(0, type.eyeHeight, 0); }
    public Vec3 getEyePosition(float pt) { return getPosition(pt).add(0, type.eyeHeight, 0); }
    public BlockPos blockPosition() { return BlockPos.containing(x, y, z); }
    public AABB getBoundingBox() { return new AABB(x - type.width / 2, y, z - type.width / 2, x + type.width / 2, y + type.height, z + type.width / 2); }

    // The horizontal direction the entity faces.
    public Direction getDirection() {
        return switch (Math.floorMod(Mth.floor(yRot / 90.0 + 0.5), 4)) {
            case 0 -> Direction.SOUTH;
            case 1 -> Direction.WEST;
            case 2 -> Direction.NORTH;
            default -> Direction.EAST;
        };
    }

    public void setPos(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }
    public void setDeltaMovement(double dx, double dy, double dz) { deltaMovement = new Vec3(dx, dy, dz); }

    // Moves without interpolation: the previous position and rotation jump too.
    public void snapTo(double x, double y, double z, float yaw, float pitch) {
        setPos(x, y, z);
        xo = x; yo = y; zo = z;
        yRot = yRotO = yaw % 360f;
        xRot = xRotO = Math.clamp(pitch, -90f, 90f);
    }

    public void setRot(float yaw, float pitch) { yRot = yaw % 360f; xRot = Math.clamp(pitch, -90f, 90f); }

    public void tick() {
        xo = x; yo = y; zo = z;
        yRotO = yRot; xRotO = xRot;
        tickCount++;
    }

    // Glowing comes from the entity's data ({Glowing:1b}); nothing burns, hides, crouches, sprints or rides in the stand-in.
    public void setGlowingTag(boolean glowing) { this.glowing = glowing; }
    public boolean isOnFire() { return false; }
    public boolean isSpectator() { return false; }
    public boolean isInvisible() { return false; }
    public boolean isCrouching() { return false; }
    public boolean isSprinting() { return false; }
    public boolean isCurrentlyGlowing() { return glowing; }
    public boolean isPassenger() { return false; }
    public boolean isVehicle() { return false; }
    /**
     * Checks the fluid at the block position on every call, whereas the game returns a flag that
     * its tick updates, so the result here changes as soon as the fluid or the position changes.
     */
    public boolean isInWater() { return level.getFluidState(blockPosition()).is(FluidTags.WATER); }
    public boolean isInLava() { return level.getFluidState(blockPosition()).is(FluidTags.LAVA); }
    public boolean isInWaterOrRain() { return isInWater() || level.isRainingAt(blockPosition()); }
    /**
     * No name is ever set here, so these give false and null, where the game reads the custom name
     * from the entity's data.
     */
    public boolean hasCustomName() { return false; }
    public Component getCustomName() { return null; }
    /**
     * Computed from the block just below the feet, whereas the game returns a flag set when
     * movement collides with the ground.
     */
    public boolean onGround() { return level.getBlockState(BlockPos.containing(x, y - 0.01, z)).isCollisionShapeFullBlock(level, blockPosition()); }
}
