// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.world.entity;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {
    public float yBodyRot, yBodyRotO;
    public int hurtTime, deathTime;
    public final WalkAnimationState walkAnimation = new WalkAnimationState();
    private float yHeadRot, health = 20f;
    private ItemStack mainHand = ItemStack.EMPTY, offHand = ItemStack.EMPTY;
    private BlockPos sleepingPos;

    protected LivingEntity(EntityType<?> type, Level level) { super(type, level); }

    public ItemStack getMainHandItem() { return mainHand; }
    public ItemStack getOffhandItem() { return offHand; }
    public void setItemInHand(boolean offhand, ItemStack stack) { if (offhand) offHand = stack; else mainHand = stack; }

    // Nothing hands out effects in the stand-in.
    public Collection<MobEffectInstance> getActiveEffects() { return List.of(); }
    public MobEffectInstance getEffect(Holder<MobEffect> effect) { return null; }

    public float getYHeadRot() { return yHeadRot; }
    public void setYHeadRot(float yaw) { yHeadRot = yaw; }
    public float getHealth() { return health; }
    /**
     * Fixed at 20 for every type, whereas the game reads the max-health attribute; isBaby is
     * likewise always false.
     */
    public float getMaxHealth() { return 20f; }
    public boolean isDeadOrDying() { return health <= 0f; }
    public boolean isBaby() { return false; }
    // Nothing swings an arm in the stand-in.
    public float getSwingAnimation(float partialTick) { return 0f; }
    public boolean isSleeping() { return sleepingPos != null; }
    public Optional<BlockPos> getSleepingPos() { return Optional.ofNullable(sleepingPos); }

    @Override public void snapTo(double x, double y, double z, float yaw, float pitch) {
        super.snapTo(x, y, z, yaw, pitch);
        yBodyRot = yBodyRotO = yHeadRot = yaw;
    }

    @Override public void tick() {
        yBodyRotO = yBodyRot;
        super.tick();
        double dx = getX() - xo, dz = getZ() - zo;
        walkAnimation.update((float) Math.sqrt(dx * dx + dz * dz) * 4f);
    }
}
