// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.client.server;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.gamerules.GameRule;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.WorldDimensions;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.storage.LevelResource;

// The single-player server. A world is a folder: level.dat (seed, time, weather, rules, spawn, the
// player, the other entities that can be summoned) and region/ (the chunks). When level.dat exists
// it wins over the settings passed in.
public class IntegratedServer extends MinecraftServer {
    private final String levelName;
    private final long seed;
    private final GameType gameType;
    private CompoundTag playerData;

    public IntegratedServer(Path worldDir, LevelSettings settings, WorldOptions options, WorldDimensions dimensions) {
        super(worldDir);
        ensureDir(worldDir);
        CompoundTag data = readLevelData();
        levelName = data != null ? data.getStringOr("LevelName", settings.levelName()) : settings.levelName();
        seed = data != null ? data.getLongOr("Seed", options.seed()) : options.seed();
        GameType saved = data != null ? GameType.byName(data.getStringOr("GameType", "")) : null;
        gameType = saved != null ? saved : settings.gameType();
        NoiseBasedChunkGenerator generator = dimensions.overworld();
        RandomState random = RandomState.create(seed);
        // Only the overworld is created; the game's server also creates the nether and the end.
        ServerLevel overworld = new ServerLevel(this, Level.OVERWORLD, DimensionType.OVERWORLD, worldDir.resolve("region"), generator, random);
        levels.put(Level.OVERWORLD, overworld);
        if (data == null) {
            overworld.setDefaultSpawnPos(generator.findSpawn(random));
            overworld.setDayTime(0);
        } else {
            overworld.setDefaultSpawnPos(new BlockPos(data.getIntOr("SpawnX", 0), data.getIntOr("SpawnY", 64), data.getIntOr("SpawnZ", 0)));
            overworld.setDayTime(data.getLongOr("DayTime", 0));
            overworld.setWeatherParameters(data.getIntOr("clearWeatherTime", 0), data.getIntOr("rainTime", 0),
                data.getBooleanOr("raining", false), data.getBooleanOr("thundering", false));
            CompoundTag rules = data.getCompound("GameRules").orElse(new CompoundTag());
            for (String id : rules.entries().keySet()) {
                GameRule<?> rule = GameRules.byId(id);
                if (rule != null) getGameRules().setFromString(rule, rules.getStringOr(id, ""));
            }
            playerData = data.getCompound("Player").orElse(null);
            ListTag entities = data.getListOrEmpty("Entities");
            for (int i = 0; i < entities.size(); i++) entities.getCompound(i).ifPresent(t -> loadEntity(overworld, t));
        }
        LOG.info("Starting integrated server for '{}' (seed {}) in {}", levelName, seed, worldDir);
        startThread();
    }

    private CompoundTag readLevelData() {
        Path file = getWorldPath(LevelResource.LEVEL_DATA_FILE);
        if (!Files.exists(file)) return null;
        try {
            return NbtIo.readCompressed(file);
        } catch (IOException e) {
            LOG.warn("Could not read {}; starting from the settings", file, e);
            return null;
        }
    }

    @Override
    protected void saveLevelData() {
        ServerLevel overworld = overworld();
        CompoundTag data = new CompoundTag();
        data.putString("LevelName", levelName);
        data.putLong("Seed", seed);
        data.putString("GameType", gameType.getName());
        data.putLong("DayTime", overworld.getOverworldClockTime());
        BlockPos spawn = overworld.getRespawnData().globalPos().pos();
        data.putInt("SpawnX", spawn.getX());
        data.putInt("SpawnY", spawn.getY());
        data.putInt("SpawnZ", spawn.getZ());
        overworld.saveWeather(data);
        CompoundTag rules = new CompoundTag();
        // Only these five rules are written, where the game saves every game rule.
        for (String id : new String[] {"advance_time", "advance_weather", "spawn_mobs", "send_command_feedback", "random_tick_speed"})
            rules.putString(id, String.valueOf(getGameRules().get(GameRules.byId(id))));
        data.put("GameRules", rules);
        for (ServerPlayer p : getPlayerList().getPlayers()) playerData = savePlayer(p);
        if (playerData != null) data.put("Player", playerData);
        ListTag entities = new ListTag();
        // Entities go into level.dat here; the game keeps them in the world's entities folder, not
        // in level.dat.
        for (Entity e : overworld.getAllEntities()) if (!(e instanceof Player)) entities.add(saveEntity(e));
        data.put("Entities", entities);
        try {
            NbtIo.writeCompressed(data, getWorldPath(LevelResource.LEVEL_DATA_FILE));
        } catch (IOException e) {
            LOG.warn("Could not save level.dat", e);
        }
    }

    private static CompoundTag savePlayer(ServerPlayer p) {
        CompoundTag t = savePosition(p);
        t.putString("GameType", p.gameMode().getName());
        return t;
    }

    // An entity keeps its type, place, UUID and glowing.
    private static CompoundTag saveEntity(Entity e) {
        CompoundTag t = savePosition(e);
        t.putString("id", BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()).toString());
        // The UUID is stored as two longs here; the game stores it as an int array under UUID.
        t.putLong("UUIDMost", e.getUUID().getMostSignificantBits());
        t.putLong("UUIDLeast", e.getUUID().getLeastSignificantBits());
        t.putBoolean("Glowing", e.isCurrentlyGlowing());
        return t;
    }

    private static void loadEntity(ServerLevel level, CompoundTag t) {
        Identifier id = Identifier.tryParse(t.getStringOr("id", ""));
        EntityType<?> type = id == null ? null : BuiltInRegistries.ENTITY_TYPE.getOptional(id).orElse(null);
        Entity e = type == null ? null : type.create(level);
        if (e == null) return;
        loadPosition(e, t);
        e.setUUID(new UUID(t.getLongOr("UUIDMost", 0L), t.getLongOr("UUIDLeast", 0L)));
        e.setGlowingTag(t.getBooleanOr("Glowing", false));
        level.addFreshEntity(e);
    }

    private static CompoundTag savePosition(Entity e) {
        CompoundTag t = new CompoundTag();
        // Position and rotation are strings under x, y, z, yaw and pitch, unlike the game's Pos
        // and Rotation number lists.
        t.putString("x", Double.toString(e.getX()));
        t.putString("y", Double.toString(e.getY()));
        t.putString("z", Double.toString(e.getZ()));
        t.putString("yaw", Float.toString(e.getYRot()));
        t.putString("pitch", Float.toString(e.getXRot()));
        return t;
    }

    private static void loadPosition(Entity e, CompoundTag t) {
        e.snapTo(Double.parseDouble(t.getStringOr("x", "0")), Double.parseDouble(t.getStringOr("y", "64")),
            Double.parseDouble(t.getStringOr("z", "0")), Float.parseFloat(t.getStringOr("yaw", "0")), Float.parseFloat(t.getStringOr("pitch", "0")));
    }

    // Joins the local player: the server places it (where it left, or at the spawn), sends it the
    // world's entities and starts sending the chunks within viewDistance of it.
    public ClientPacketListener connect(int viewDistance) {
        return CompletableFuture.supplyAsync(() -> {
            ServerLevel overworld = overworld();
            ServerPlayer player = new ServerPlayer(overworld);
            BlockPos spawn = overworld.getRespawnData().globalPos().pos();
            GameType mode = gameType;
            if (playerData != null) {
                loadPosition(player, playerData);
                GameType savedMode = GameType.byName(playerData.getStringOr("GameType", ""));
                if (savedMode != null) mode = savedMode;
            } else {
                player.snapTo(spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5, 0f, 0f);
            }
            player.setViewDistance(viewDistance);
            ClientPacketListener connection = new ClientPacketListener(this, player);
            player.connection = connection;
            // The world's entities show on the joining client.
            for (Entity e : overworld.getAllEntities()) connection.send(c -> c.handleAddEntity(e));
            player.setGameMode(mode);
            getPlayerList().getPlayers().add(player);
            overworld.addFreshEntity(player);
            return connection;
        }, this).join();
    }

    // The player left: its state is kept for level.dat.
    public void disconnect(ServerPlayer player) {
        execute(() -> {
            playerData = savePlayer(player);
            getPlayerList().getPlayers().remove(player);
            player.level().removeEntity(player);
        });
    }
}
