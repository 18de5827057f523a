/*
 * Plain mutable per-entity data holder; a render state exposes it through FactsHolder, and
 * EmissiveLayer passes its texture field to RandomTextures.pick when choosing which texture's
 * emissive twin to draw.
 */
package dev.galnefen.client.packs.entity;

/**
 * Per-entity condition and per-frame data for entity random textures.
 */
public final class EntityFacts {
    public boolean valid;
    public long seed;
    public int entityId;
    /**
     * Both default to 1, so until filled in the holder reports health equal to its maximum.
     */
    public float health = 1f, maxHealth = 1f;
    public float hurtTime;
    public float deathTime;
    public boolean onGround, inWater, inLava, wet, burning, sneaking, sprinting,
            riding, ridden, child, tamed, sitting, hurt, invisible, aggressive, glowing;
    public double posX, posY, posZ;
    public float yaw, pitch;
    public float bodyYaw, headYaw, headPitch;
    public float swingProgress;
    public float limbSwing, limbSpeed, age;
    public int dimension;
    /** Random-texture data of the entity. */
    public final RandomTextures.Facts texture = new RandomTextures.Facts();
}
