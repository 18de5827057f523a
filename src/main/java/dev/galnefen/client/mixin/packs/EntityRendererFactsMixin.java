package dev.galnefen.client.mixin.packs;

import dev.galnefen.client.packs.entity.EntityFacts;
import dev.galnefen.client.packs.entity.FactsHolder;
import dev.galnefen.client.packs.entity.RandomTextures;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.animal.bee.Bee;
import net.minecraft.world.entity.animal.equine.Llama;
import net.minecraft.world.entity.animal.feline.Cat;
import net.minecraft.world.entity.animal.golem.SnowGolem;
import net.minecraft.world.entity.animal.sheep.Sheep;
import net.minecraft.world.entity.animal.wolf.Wolf;
import net.minecraft.world.entity.monster.Phantom;
import net.minecraft.world.entity.monster.Shulker;
import net.minecraft.world.entity.monster.cubemob.AbstractCubeMob;
import net.minecraft.world.entity.npc.villager.VillagerData;
import net.minecraft.world.entity.npc.villager.VillagerDataHolder;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.MoonPhase;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Fills the render state's {@link EntityFacts} at the end of the entity extract step,
 * the one point that still holds the live {@link Entity}. Every field is re-derived
 * each time from the live entity, so values never leak between subjects.
 */
@Mixin(EntityRenderer.class)
@SuppressWarnings("deprecation")
public abstract class EntityRendererFactsMixin {

    /**
     * First-seen mode: block-dependent inputs - {@code blockY}, {@code biome}, surround blocks -
     * are captured the first time an entity is seen and then reused, so a randomized texture
     * doesn't change as the entity moves. On by default: disable with
     * {@code -Dgalnefen.randomFirstSeen=false}.
     */
    @Unique
    private static final boolean GALNEFEN$FIRST_SEEN =
        !"false".equals(System.getProperty("galnefen.randomFirstSeen"));

    /** {blockY, biome, below, at} captured at an entity's first sight; cleared wholesale
     *  (cheap, and re-sighting just recaptures) once it grows past a sane bound. */
    @Unique
    private static final Map<Long, Object[]> GALNEFEN$SEEN = new HashMap<>();

    /**
     * Derive an entity's {@code id} from its UUID instead of the per-load network id, so seeded
     * variation stays the same across world loads. On by default: disable with
     * {@code -Dgalnefen.cem.stableId=false}.
     */
    @Unique
    private static final boolean GALNEFEN$STABLE_ID =
        !"false".equals(System.getProperty("galnefen.cem.stableId"));

    /** Emit yaw and pitch as radians (interpolated for the frame); otherwise vanilla's raw
     *  degrees. On by default: disable with {@code -Dgalnefen.cem.rotRadians=false}. */
    @Unique
    private static final boolean GALNEFEN$ROT_RADIANS =
        !"false".equals(System.getProperty("galnefen.cem.rotRadians"));

    @Inject(method = "extractRenderState(Lnet/minecraft/world/entity/Entity;Lnet/minecraft/client/renderer/entity/state/EntityRenderState;F)V", at = @At("TAIL"))
    private void galnefen$facts(Entity e, EntityRenderState state, float pt, CallbackInfo ci) {
        final EntityFacts f = ((FactsHolder) state).galnefen$facts();
        final UUID id = e.getUUID();
        f.valid = true;
        // Folds both UUID halves into one 64-bit seed; also the key for the first-seen cache.
        f.seed = id.getMostSignificantBits() ^ id.getLeastSignificantBits();
        // UUID-derived stable id unless disabled, then the per-load network id.
        f.entityId = GALNEFEN$STABLE_ID
            ? (int) ((id.getLeastSignificantBits() & 0x7fffffffL) % 27720L) : e.getId();
        f.onGround = e.onGround();
        f.inWater = e.isInWater();
        f.inLava = e.isInLava();
        f.wet = e.isInWaterOrRain();
        f.burning = e.isOnFire();
        f.sneaking = e.isCrouching();
        f.sprinting = e.isSprinting();
        f.riding = e.isPassenger();
        f.ridden = e.isVehicle();
        f.invisible = e.isInvisible();
        f.glowing = e.isCurrentlyGlowing();
        f.posX = e.getX(); f.posY = e.getY(); f.posZ = e.getZ();
        // Facing angles: radians when ROT_RADIANS is on, raw degrees otherwise.
        if (GALNEFEN$ROT_RADIANS) {
            // Living entities use the interpolated body yaw, others the frame-interpolated head
            // yaw.
            f.yaw = (float) Math.toRadians(e instanceof LivingEntity lr
                ? Mth.rotLerp(pt, lr.yBodyRotO, lr.yBodyRot) : e.getYRot(pt));
            f.pitch = (float) Math.toRadians(e.getXRot(pt));
        } else {
            f.yaw = e.getYRot();
            f.pitch = e.getXRot();
        }
        f.age = e.tickCount + pt;     // fractional, per-frame
        final Level lvl = e.level();
        f.dimension = lvl.dimension() == Level.NETHER ? -1
            : lvl.dimension() == Level.END ? 1 : 0;
        if (e instanceof LivingEntity le) {
            f.health = le.getHealth(); f.maxHealth = le.getMaxHealth();
            // Fractional, per-frame hurt and death counters; 0 when not active.
            f.hurtTime = le.hurtTime > 0 ? le.hurtTime - pt : 0f;
            f.hurt = le.hurtTime > 0;
            // Counts up with partial tick: deathTime 3 at pt 0.5 gives 3.5.
            f.deathTime = le.deathTime > 0 ? le.deathTime + pt : 0f;
            f.child = le.isBaby();
            // Body yaw is the smoothed torso yaw; head yaw is relative to it.
            f.bodyYaw = le.yBodyRot;
            // Relative yaw: head 100 and body 90 give 10 (degrees, not converted).
            f.headYaw = le.getYHeadRot() - le.yBodyRot;
            f.headPitch = e.getXRot();
            f.swingProgress = le.getSwingAnimation(pt);
            // Walk cycle position (sped up for babies) and speed, capped at 1.
            f.limbSwing = le.walkAnimation.position(pt) * (le.isBaby() ? 3f : 1f);
            // Capped so fast movement can't push the speed input past 1.
            f.limbSpeed = Math.min(1.0F, le.walkAnimation.speed(pt));
        } else {
            // Non-living entities get neutral values for the living-only inputs, so no
            // stale values from another subject remain.
            f.maxHealth = 1f; f.health = 1f;
            f.deathTime = 0f; f.hurtTime = 0f; f.hurt = false; f.child = false;
            f.bodyYaw = e.getYRot(); f.headYaw = 0f; f.headPitch = e.getXRot();
            f.swingProgress = 0f;
            f.limbSpeed = 0f; f.limbSwing = 0f;
        }
        f.tamed = e instanceof TamableAnimal ta && ta.isTame();
        f.sitting = e instanceof TamableAnimal ta && ta.isInSittingPose();
        f.aggressive = e instanceof Mob m && m.isAggressive();

        // Per-entity texture (random/emissive) inputs.
        final RandomTextures.Facts t = f.texture;
        t.seed = f.seed;
        final BlockPos bp = e.blockPosition();
        t.blockY = bp.getY();
        t.baby = f.child;
        t.health = f.health; t.maxHealth = f.maxHealth;
        // A custom-name flag with a null component still yields null.
        t.name = e.hasCustomName() && e.getCustomName() != null ? e.getCustomName().getString() : null;
        // Vanilla biomes use the bare path; others keep namespace:path so names from different
        // mods can't collide.
        t.biome = lvl.getBiome(bp).unwrapKey()
            .map(k -> "minecraft".equals(k.identifier().getNamespace())
                ? k.identifier().getPath() : k.identifier().toString())
            .orElse(null);
        // First-seen mode: freeze the block-dependent inputs the first time this entity is
        // observed. {blockY, biome, below, at} are captured once; later frames reuse them.
        if (GALNEFEN$FIRST_SEEN) {
            // Keyed by seed, so two UUIDs that fold to the same value share one capture.
            Object[] seen = GALNEFEN$SEEN.get(f.seed);
            if (seen == null) {
                // Cleared wholesale past 8192 entries; affected entities simply recapture at their
                // current position.
                if (GALNEFEN$SEEN.size() > 8192) GALNEFEN$SEEN.clear();
                seen = new Object[]{t.blockY, t.biome,
                    lvl.getBlockState(bp.below()), lvl.getBlockState(bp)};
                GALNEFEN$SEEN.put(f.seed, seen);
            }
            // Cached values overwrite the live blockY and biome set just above.
            t.blockY = (Integer) seen[0];
            t.biome = (String) seen[1];
            t.below = (BlockState) seen[2];
            t.at = (BlockState) seen[3];
        } else {
            final BlockState below = lvl.getBlockState(bp.below());
            final BlockState at = lvl.getBlockState(bp);
            t.below = below;
            t.at = at;
        }
        // Variant sources: per-type attributes, -1 / null = none. color is the dye name of
        // the sheep's wool, a tame wolf's or cat's collar, or the shulker.
        t.size = e instanceof AbstractCubeMob cm ? cm.getSize() - 1
               : e instanceof Phantom ph ? ph.getPhantomSize() : -1;
        final DyeColor dye = e instanceof Sheep sh ? sh.getColor()
                           : e instanceof Wolf wo
                             ? (wo.isTame() ? wo.getCollarColor() : null)
                           : e instanceof Cat ca
                             ? (ca.isTame() ? ca.getCollarColor() : null)
                           : e instanceof Shulker su ? su.getColor() : null;
        t.color = dye != null ? dye.getSerializedName() : null;
        // A llama's color is taken from the carpet in its body armor slot, if any.
        if (e instanceof Llama ll) {
            // Empty body armor resolves to a non-carpet item key, so color becomes null.
            final String it = BuiltInRegistries.ITEM.getKey(ll.getBodyArmorItem().getItem()).getPath();
            // Replaces any color chosen above: "red_carpet" gives "red".
            t.color = it.endsWith("_carpet") ? it.substring(0, it.length() - "_carpet".length()) : null;
        }
        if (e instanceof VillagerDataHolder vd) {
            final VillagerData vdata = vd.getVillagerData();
            t.profession = vdata.profession().unwrapKey().map(k -> k.identifier().getPath()).orElse(null);
            t.professionLevel = vdata.level();
        } else {
            t.profession = null; t.professionLevel = -1;
        }
        t.nectar = e instanceof Bee bee ? (bee.hasNectar() ? 1 : 0) : -1;
        // Snow golem pumpkin: 1 = has pumpkin, 0 = sheared, -1 = not a snow golem.
        t.pumpkin = e instanceof SnowGolem sg ? (sg.hasPumpkin() ? 1 : 0) : -1;
        // 1 while a sleeping position is set, 0 awake, -1 for non-living entities.
        t.sleeping = e instanceof LivingEntity ls ? (ls.getSleepingPos().isPresent() ? 1 : 0) : -1;
        // World clock and weather: time of day wrapped to one day (floorMod keeps negative
        // clock times in range), the moon phase index, and thunder / rain / clear.
        t.dayTime = (int) Math.floorMod(lvl.getOverworldClockTime(), 24000L);
        // Day 2 of 50000 ticks gives phase 2; floorMod keeps negative days in range.
        t.moonPhase = (int) Math.floorMod(lvl.getOverworldClockTime() / 24000L, MoonPhase.COUNT);
        t.weather = lvl.isThundering() ? "thunder" : lvl.isRaining() ? "rain" : "clear";
    }

}
