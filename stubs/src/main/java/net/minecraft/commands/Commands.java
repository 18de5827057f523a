// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.commands;

import java.util.List;
import java.util.Locale;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gamerules.GameRule;
import net.minecraft.world.level.gamerules.GameRules;

// The commands GalneFen's debug tools send and a player types: tp, gamemode, time, weather, gamerule,
// forceload, fill, setblock and summon, and give to put an item in a player's hand. Anything else fails
// as an unknown command. Relative coordinates (~) are from the player running the command, or from the
// spawn for the console. Blocks carry no states in the stand-in, so a block's [properties] and {data}
// are read past; a summoned entity's data gives an item entity its item and any entity {Glowing:1b}.
public class Commands {
    /**
     * The fill limit is a fixed constant here, where the game reads it from a game rule.
     */
    private static final int FILL_LIMIT = 32768, FORCELOAD_LIMIT = 256;

    private static final class Failure extends RuntimeException {
        Failure(String message) { super(message, null, false, false); }
    }

    public void performPrefixedCommand(CommandSourceStack source, String command) {
        String line = command.startsWith("/") ? command.substring(1) : command;
        int result;
        try {
            // Splitting on whitespace, unlike the game's parser, breaks quoted strings and data
            // containing spaces into separate arguments; summon joins its data back from the sixth
            // word on.
            result = run(source, line.trim().split("\\s+"));
        } catch (Failure e) {
            source.sendFailure(e.getMessage());
            source.onCommandComplete(false, 0);
            return;
        }
        source.onCommandComplete(true, result);
    }

    private int run(CommandSourceStack src, String[] a) {
        return switch (a[0]) {
            case "tp", "teleport" -> teleport(src, a);
            case "gamemode" -> gamemode(src, a);
            case "time" -> time(src, a);
            case "weather" -> weather(src, a);
            case "gamerule" -> gamerule(src, a);
            case "forceload" -> forceload(src, a);
            case "fill" -> fill(src, a);
            case "setblock" -> setblock(src, a);
            case "summon" -> summon(src, a);
            case "give" -> give(src, a);
            default -> throw new Failure("Unknown or incomplete command, see below for error: " + String.join(" ", a));
        };
    }

    private static String arg(String[] a, int i) {
        if (i >= a.length) throw new Failure("Unknown or incomplete command, see below for error: " + String.join(" ", a));
        return a[i];
    }

    private static List<ServerPlayer> players(CommandSourceStack src, String selector) {
        List<ServerPlayer> all = src.getServer().getPlayerList().getPlayers();
        List<ServerPlayer> found = switch (selector) {
            case "@s" -> src.getEntity() instanceof ServerPlayer self ? List.of(self) : List.of();
            case "@a", "@e" -> all;
            case "@p", "@r" -> all.isEmpty() ? all : all.subList(0, 1);
            default -> List.of();
        };
        if (found.isEmpty()) throw new Failure(selector.startsWith("@") ? "No entity was found" : "No player was found");
        return found;
    }

    /**
     * Absolute numbers are used as given, unlike the game, which centres whole x and z values on
     * the block (+0.5) for positions such as tp and summon; local ^ coordinates are not read and
     * fail as a bad number.
     */
    private static double coord(String s, double base) {
        try {
            if (s.startsWith("~")) return base + (s.length() > 1 ? Double.parseDouble(s.substring(1)) : 0);
            return Double.parseDouble(s);
        } catch (NumberFormatException e) {
            throw new Failure("Expected a number but found '" + s + "'");
        }
    }

    private static int blockCoord(String s, int base) {
        double v = coord(s, base);
        if (v != Math.floor(v)) throw new Failure("Expected an integer but found '" + s + "'");
        return (int) v;
    }

    private static BlockPos origin(CommandSourceStack src) {
        return src.getEntity() != null ? src.getEntity().blockPosition() : src.getLevel().getRespawnData().globalPos().pos();
    }

    private int teleport(CommandSourceStack src, String[] a) {
        // A player naming no target moves itself: tp X Y Z [yaw pitch].
        if (src.getEntity() != null && !arg(a, 1).startsWith("@")) {
            String[] self = new String[a.length + 1];
            self[0] = a[0];
            self[1] = "@s";
            System.arraycopy(a, 1, self, 2, a.length - 1);
            a = self;
        }
        // Targets can only be players moved to coordinates; the game's form that teleports to
        // another entity has no counterpart here.
        List<ServerPlayer> targets = players(src, arg(a, 1));
        int n = 0;
        for (ServerPlayer p : targets) {
            double x = coord(arg(a, 2), p.getX()), y = coord(arg(a, 3), p.getY()), z = coord(arg(a, 4), p.getZ());
            float yaw = a.length > 5 ? (float) coord(a[5], p.getYRot()) : p.getYRot();
            float pitch = a.length > 6 ? (float) coord(a[6], p.getXRot()) : p.getXRot();
            p.teleportTo(x, y, z, yaw, pitch);
            n++;
        }
        src.sendSuccess("Teleported " + n + " entities");
        return n;
    }

    private int gamemode(CommandSourceStack src, String[] a) {
        GameType mode = GameType.byName(arg(a, 1));
        if (mode == null) throw new Failure("Unknown game mode: " + a[1]);
        List<ServerPlayer> targets = players(src, a.length > 2 ? a[2] : "@s");
        for (ServerPlayer p : targets) p.setGameMode(mode);
        src.sendSuccess("Set " + targets.size() + " players' game mode to " + mode.getName());
        return targets.size();
    }

    private int time(CommandSourceStack src, String[] a) {
        ServerLevel level = src.getLevel();
        long t = switch (arg(a, 1)) {
            case "set" -> switch (arg(a, 2)) {
                case "day" -> 1000;
                case "noon" -> 6000;
                case "night" -> 13000;
                case "midnight" -> 18000;
                default -> ticks(a[2]);
            };
            case "add" -> level.getOverworldClockTime() + ticks(arg(a, 2));
            case "query" -> switch (arg(a, 2)) {
                case "gametime" -> level.getGameTime();
                case "day" -> level.getOverworldClockTime() / 24000;
                default -> level.getOverworldClockTime() % 24000;
            };
            default -> throw new Failure("Unknown time operation: " + a[1]);
        };
        if (!a[1].equals("query")) level.setDayTime(t);
        src.sendSuccess((a[1].equals("query") ? "The time is " : "Set the time to ") + t);
        return (int) (t % Integer.MAX_VALUE);
    }

    // A duration in ticks: plain, or with d (days), s (seconds) or t.
    private static int ticks(String s) {
        try {
            if (s.endsWith("d")) return (int) (Double.parseDouble(s.substring(0, s.length() - 1)) * 24000);
            if (s.endsWith("s")) return (int) (Double.parseDouble(s.substring(0, s.length() - 1)) * 20);
            if (s.endsWith("t")) return Integer.parseInt(s.substring(0, s.length() - 1));
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            throw new Failure("Invalid time: '" + s + "'");
        }
    }

    private int weather(CommandSourceStack src, String[] a) {
        ServerLevel level = src.getLevel();
        var random = java.util.concurrent.ThreadLocalRandom.current();
        switch (arg(a, 1)) {
            case "clear" -> level.setWeatherParameters(a.length > 2 ? ticks(a[2]) : random.nextInt(12000, 180001), 0, false, false);
            case "rain" -> level.setWeatherParameters(0, a.length > 2 ? ticks(a[2]) : random.nextInt(12000, 24001), true, false);
            case "thunder" -> level.setWeatherParameters(0, a.length > 2 ? ticks(a[2]) : random.nextInt(3600, 15601), true, true);
            default -> throw new Failure("Unknown weather: " + a[1]);
        }
        src.sendSuccess("Set the weather to " + a[1]);
        return 1;
    }

    private int gamerule(CommandSourceStack src, String[] a) {
        GameRule<?> rule = GameRules.byId(arg(a, 1));
        if (rule == null) throw new Failure("Unknown game rule: " + a[1]);
        GameRules rules = src.getServer().getGameRules();
        if (a.length < 3) {
            src.sendSuccess("Gamerule " + rule.id() + " is currently set to: " + rules.get(rule));
            return 1;
        }
        try {
            Object v = rules.setFromString(rule, a[2]);
            src.sendSuccess("Gamerule " + rule.id() + " is now set to: " + v);
            return v instanceof Integer i ? i : 1;
        } catch (IllegalArgumentException e) {
            throw new Failure(e.getMessage());
        }
    }

    private int forceload(CommandSourceStack src, String[] a) {
        ServerLevel level = src.getLevel();
        String op = arg(a, 1);
        if (op.equals("query")) {
            int n = level.getChunkSource().forcedChunks().size();
            src.sendSuccess(n + " force loaded chunks");
            return n;
        }
        if (!op.equals("add") && !op.equals("remove")) throw new Failure("Unknown forceload operation: " + op);
        if (op.equals("remove") && a.length > 2 && a[2].equals("all")) {
            for (long key : level.getChunkSource().forcedChunks()) level.getChunkSource().updateChunkForced(new ChunkPos(ChunkPos.getX(key), ChunkPos.getZ(key)), false);
            src.sendSuccess("Unmarked all force loaded chunks");
            return 0;
        }
        BlockPos o = origin(src);
        int x1 = blockCoord(arg(a, 2), o.getX()) >> 4, z1 = blockCoord(arg(a, 3), o.getZ()) >> 4;
        int x2 = a.length > 5 ? blockCoord(a[4], o.getX()) >> 4 : x1, z2 = a.length > 5 ? blockCoord(a[5], o.getZ()) >> 4 : z1;
        int minX = Math.min(x1, x2), maxX = Math.max(x1, x2), minZ = Math.min(z1, z2), maxZ = Math.max(z1, z2);
        long count = (long) (maxX - minX + 1) * (maxZ - minZ + 1);
        if (count > FORCELOAD_LIMIT) throw new Failure("Too many chunks in the specified area (maximum " + FORCELOAD_LIMIT + ", specified " + count + ")");
        int changed = 0;
        for (int x = minX; x <= maxX; x++) for (int z = minZ; z <= maxZ; z++)
            if (level.getChunkSource().updateChunkForced(new ChunkPos(x, z), op.equals("add"))) changed++;
        if (changed == 0) throw new Failure("No chunks were " + (op.equals("add") ? "marked for force loading" : "removed from force loading"));
        src.sendSuccess((op.equals("add") ? "Marked " : "Unmarked ") + changed + " chunks to be force loaded");
        return changed;
    }

    private static BlockState block(String s) {
        int cut = s.length();
        for (char c : new char[] {'[', '{'}) if (s.indexOf(c) >= 0) cut = Math.min(cut, s.indexOf(c));
        Identifier id = Identifier.tryParse(s.substring(0, cut));
        Block block = id == null ? null : BuiltInRegistries.BLOCK.getOptional(id).orElse(null);
        if (block == null) throw new Failure("Unknown block type '" + s + "'");
        return block.defaultBlockState();
    }

    private int fill(CommandSourceStack src, String[] a) {
        ServerLevel level = src.getLevel();
        BlockPos o = origin(src);
        int x1 = blockCoord(arg(a, 1), o.getX()), y1 = blockCoord(arg(a, 2), o.getY()), z1 = blockCoord(arg(a, 3), o.getZ());
        int x2 = blockCoord(arg(a, 4), o.getX()), y2 = blockCoord(arg(a, 5), o.getY()), z2 = blockCoord(arg(a, 6), o.getZ());
        BlockState state = block(arg(a, 7));
        // Only keep is read; any other mode word (replace, destroy, hollow or outline in the game)
        // fills like a plain replace.
        boolean keep = a.length > 8 && a[8].equals("keep");
        int minX = Math.min(x1, x2), maxX = Math.max(x1, x2), minY = Math.min(y1, y2), maxY = Math.max(y1, y2), minZ = Math.min(z1, z2), maxZ = Math.max(z1, z2);
        long volume = (long) (maxX - minX + 1) * (maxY - minY + 1) * (maxZ - minZ + 1);
        if (volume > FILL_LIMIT) throw new Failure("Too many blocks in the specified area (maximum " + FILL_LIMIT + ", specified " + volume + ")");
        checkLoaded(level, minX, minY, minZ, maxX, maxY, maxZ);
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        int changed = 0;
        for (int x = minX; x <= maxX; x++) for (int y = minY; y <= maxY; y++) for (int z = minZ; z <= maxZ; z++) {
            p.set(x, y, z);
            if (keep && !level.getBlockState(p).isAir()) continue;
            if (level.setBlock(p, state, 2)) changed++;
        }
        if (changed == 0) throw new Failure("No blocks were filled");
        src.sendSuccess("Successfully filled " + changed + " block(s)");
        return changed;
    }

    private int setblock(CommandSourceStack src, String[] a) {
        ServerLevel level = src.getLevel();
        BlockPos o = origin(src);
        BlockPos p = new BlockPos(blockCoord(arg(a, 1), o.getX()), blockCoord(arg(a, 2), o.getY()), blockCoord(arg(a, 3), o.getZ()));
        BlockState state = block(arg(a, 4));
        checkLoaded(level, p.getX(), p.getY(), p.getZ(), p.getX(), p.getY(), p.getZ());
        if (a.length > 5 && a[5].equals("keep") && !level.getBlockState(p).isAir() || !level.setBlock(p, state, 2))
            throw new Failure("Could not set the block");
        src.sendSuccess("Changed the block at " + p.toShortString());
        return 1;
    }

    private int summon(CommandSourceStack src, String[] a) {
        ServerLevel level = src.getLevel();
        Identifier id = Identifier.tryParse(arg(a, 1));
        EntityType<?> type = id == null ? null : BuiltInRegistries.ENTITY_TYPE.getOptional(id).orElse(null);
        BlockPos o = origin(src);
        Entity self = src.getEntity();
        double ox = self != null ? self.getX() : o.getX() + 0.5, oy = self != null ? self.getY() : o.getY(), oz = self != null ? self.getZ() : o.getZ() + 0.5;
        double x = a.length > 4 ? coord(a[2], ox) : ox, y = a.length > 4 ? coord(a[3], oy) : oy, z = a.length > 4 ? coord(a[4], oz) : oz;
        String data = a.length > 5 ? String.join(" ", java.util.Arrays.copyOfRange(a, 5, a.length)) : "";
        // An item entity carries the item its data names: {Item:{id:"minecraft:glowstone"}}.
        Entity entity = type == EntityTypes.ITEM && !data.isEmpty() ? new ItemEntity(level, x, y, z, new ItemStack(item(dataId(data)), 1))
                : type == null ? null : type.create(level);
        if (entity == null) throw new Failure("Unknown entity: " + a[1]);
        if (!level.hasChunkAt(BlockPos.containing(x, y, z))) throw new Failure("Invalid position for summon");
        entity.snapTo(x, y, z, 0f, 0f);
        entity.setGlowingTag(data.matches(".*\\bGlowing:\\s*(1b|true).*"));
        level.addFreshEntity(entity);
        src.sendSuccess("Summoned new " + type);
        return 1;
    }

    private static String dataId(String data) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("id:\\s*\"?([a-z0-9_:./-]+)").matcher(data);
        if (!m.find()) throw new Failure("Item entity has no item");
        return m.group(1);
    }

    private static Item item(String s) {
        Identifier id = Identifier.tryParse(s);
        Item item = id == null ? null : BuiltInRegistries.ITEM.getOptional(id).orElse(null);
        if (item == null || item == Items.AIR) throw new Failure("Unknown item '" + s + "'");
        return item;
    }

    // The item goes into the hand when it is empty (the selected hotbar slot of a fresh player).
    private int give(CommandSourceStack src, String[] a) {
        List<ServerPlayer> targets = players(src, arg(a, 1));
        Item item = item(arg(a, 2));
        int count = a.length > 3 ? Integer.parseInt(a[3]) : 1;
        // Unlike the game, which adds the stack to the inventory and drops any overflow, a player
        // already holding something gets nothing, yet still counts in the total returned.
        for (ServerPlayer p : targets) if (p.getMainHandItem().isEmpty()) p.setItemInHand(false, new ItemStack(item, count));
        src.sendSuccess("Gave " + count + " [" + item + "] to " + targets.size() + " players");
        return targets.size();
    }

    private static void checkLoaded(ServerLevel level, int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        if (level.isOutsideBuildHeight(minY) || level.isOutsideBuildHeight(maxY)) throw new Failure("That position is out of this world!");
        for (int cx = minX >> 4; cx <= maxX >> 4; cx++) for (int cz = minZ >> 4; cz <= maxZ >> 4; cz++)
            if (level.getChunkNow(cx, cz) == null) throw new Failure("That position is not loaded");
    }
}
