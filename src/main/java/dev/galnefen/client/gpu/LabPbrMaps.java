/*
 * Finds LabPBR normal (_n) and specular (_s) maps in the resource packs and builds GPU companion
 * textures that match the game's texture atlases texel for texel, so a shader can sample them with
 * the albedo's UVs. rescan runs against a ResourceManager and publishes an immutable
 * albedo-to-maps table and a generation counter. update is called repeatedly: it compares each
 * atlas's texture and that generation with what it last saw, starts a background build of full mip
 * chains, uploads the result once the worker is done, and then steps animated sprites' maps along
 * with the albedo. Textures outside any atlas are matched by their label and get their maps read
 * at their own size, uploaded when prepareEntities first meets them. bindTerrain and bindEntity
 * bind either the built views or 1x1 sentinel textures, which update, prepare or prepareEntities
 * must have created first.
 */
package dev.galnefen.client.gpu;

import static dev.galnefen.client.GalneFenClient.LOG;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import dev.galnefen.client.packs.ctm.CtmRegistry;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.data.AtlasIds;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.Util;

import org.jspecify.annotations.Nullable;
import org.lwjgl.system.MemoryUtil;

public final class LabPbrMaps implements AutoCloseable {
  /**
   * Atlas companions are built unless this system property is exactly "false". With it off, start
   * releases and returns, so atlas sprites bind the sentinels while plain entity textures still
   * get their maps.
   */
  private static final boolean ATLASES = !"false".equals(System.getProperty("galnefen.labpbr.atlases"));

  // LabPBR _n and _s maps, keyed by the albedo they belong to
  public record Companion(@Nullable Identifier normal, @Nullable Identifier specular) {}

  /**
   * Replaced whole by rescan with an immutable copy, so a reader sees either the old table or the
   * new one and never a half-filled one.
   */
  private static volatile Map<Identifier, Companion> companions = Map.of();
  private static volatile String sourcePacks = "";
  /**
   * Moves on once per rescan; update and prepareEntities compare it with their own saved values to
   * drop state built from an older scan.
   */
  private static volatile int scanGeneration;

  /**
   * Only these top-level directories of each namespace are listed, so maps stored elsewhere are
   * never found.
   */
  private static final String[] SCAN_DIRS = {"textures", "optifine"};

  /**
   * Zero, so levels can leave fresh int arrays as they are. combine nudges a real normal average
   * that lands on zero to 1, so a texel that has a normal never reads as missing.
   */
  private static final int NO_NORMAL = 0;
  /**
   * Written into the specular sentinel and used to fill every specular level before sprites are
   * blitted over it.
   */
  private static final int NO_SPECULAR = 0xFE00;

  /**
   * The atlases update walks, in this order; one that getAtlasOrThrow cannot supply is skipped on
   * that call.
   */
  private static final Identifier[] ATLAS_IDS = {AtlasIds.BLOCKS, AtlasIds.ITEMS, AtlasIds.CHESTS,
      AtlasIds.SHULKER_BOXES, AtlasIds.BANNER_PATTERNS, AtlasIds.SHIELD_PATTERNS, AtlasIds.DECORATED_POT,
      AtlasIds.PAINTINGS};

  /**
   * True once the latest rescan kept at least one albedo with a resolvable map; it says nothing
   * about whether textures were built.
   */
  public static boolean present() {
    return !companions.isEmpty();
  }

  public static String sourcePacks() {
    return sourcePacks;
  }

  /**
   * Synchronized so two reloads cannot interleave their publishing. For example,
   * textures/block/stone_n.png in some pack becomes slot 0 of the entry keyed
   * textures/block/stone.png, and is kept only if that albedo resolves too.
   */
  public static synchronized void rescan(ResourceManager manager) {
    long started = System.nanoTime();
    Map<Identifier, Identifier[]> found = new HashMap<>();

    try {
      manager.listPacks().forEach(pack -> scanPack(pack, found));
    } catch (RuntimeException e) {
      // A failing pack ends the scan; the reload goes on without maps
      LOG.warn("labpbr: the resource pack scan failed ({}); no maps this session", e.toString());
      found.clear();
    }

    Map<Identifier, Companion> result = new HashMap<>();
    // Sorted and deduplicated, so the sourcePacks string is stable across scans.
    Set<String> packs = new TreeSet<>();

    int normal = 0;
    int specular = 0;

    for (var entry : found.entrySet()) {
      // A _n or _s without an albedo under the same name has nothing to light
      if (manager.getResource(entry.getKey()).isEmpty()) {
        continue;
      }

      // Each map is resolved again through the whole pack stack, so the pack id recorded is the
      // one whose file wins. That may differ from the pack where scanPack first saw the name.
      Identifier normalSidecar = resolve(manager, entry.getValue()[0], packs);
      Identifier specularSidecar = resolve(manager, entry.getValue()[1], packs);

      // An albedo whose maps no longer resolve gets no entry at all, rather than an entry with two
      // nulls.
      if (normalSidecar == null && specularSidecar == null) {
        continue;
      }

      result.put(entry.getKey(), new Companion(normalSidecar, specularSidecar));

      if (normalSidecar != null) {
        normal++;
      }

      if (specularSidecar != null) {
        specular++;
      }
    }

    // Published before the generation moves on, so code that reads the new generation and then the
    // table gets the new table.
    companions = Map.copyOf(result);
    sourcePacks = packs.isEmpty() ? "no pack" : String.join(", ", packs);
    scanGeneration++;

    LOG.info("labpbr: the resource packs hold {} normal and {} specular maps with an albedo ({}; {} ms)", normal,
             specular, sourcePacks, (System.nanoTime() - started) / 1_000_000L);
  }

  /**
   * Runs once per pack and writes every hit into the shared found map. The same name found in
   * several packs yields the same id, so a later pack only rewrites an identical slot value.
   */
  private static void scanPack(PackResources pack, Map<Identifier, Identifier[]> found) {
    if ("vanilla".equals(pack.packId())) {
      return;
    }

    for (String namespace : pack.getNamespaces(PackType.CLIENT_RESOURCES)) {
      for (String dir : SCAN_DIRS) {
        pack.listResources(PackType.CLIENT_RESOURCES, namespace, dir, (id, supplier) -> {
          String path = id.getPath();

          int slot;

          if (path.endsWith("_n.png")) {
            slot = 0;
          } else if (path.endsWith("_s.png")) {
            slot = 1;
          } else {
            return;
          }

          // Strips the six characters of "_n.png" or "_s.png": textures/block/stone_s.png gives
          // textures/block/stone.png.
          Identifier albedo =
              Identifier.fromNamespaceAndPath(id.getNamespace(), path.substring(0, path.length() - 6) + ".png");

          // Both suffixes share one two-slot array per albedo: slot 0 holds the normal map, slot 1
          // the specular map.
          found.computeIfAbsent(albedo, key -> new Identifier[2])[slot] = id;
        });
      }
    }
  }

  /**
   * Returns the id only when the manager can still supply it, and records the pack that supplies
   * it.
   */
  private static @Nullable Identifier resolve(ResourceManager manager, @Nullable Identifier id,
                                              Set<String> packs) {
    if (id == null) {
      return null;
    }

    Optional<Resource> resource = manager.getResource(id);
    if (resource.isEmpty()) {
      return null;
    }

    packs.add(resource.get().sourcePackId());

    return id;
  }

  /**
   * Delegates to GalneFenPipelines; update releases everything built here as soon as this turns
   * false.
   */
  public static boolean active() {
    return GalneFenPipelines.labpbrMapsBuilt();
  }

  /**
   * Order matters: the sentinels come first so a later bind never throws. placed resets for a new
   * scan, then each atlas is polled, finished, rebuilt or animated.
   */
  public void update() {
    if (!active()) {
      // anyBuilt makes the release run once after the pipelines go away, not on every call.
      if (anyBuilt) {
        release();
      }

      return;
    }

    anyBuilt = true;
    sentinels();

    // Read once so every atlas in this pass is judged against the same generation, even if a
    // rescan lands mid-loop.
    int generation = scanGeneration;

    if (placedGen != generation) {
      placedGen = generation;
      // start refills placed as atlases rebuild under the new scan, so the summary counts only
      // what this scan placed.
      placed.clear();
    }

    // Set while any atlas still builds; the summary waits for all of them
    boolean pending = false;

    for (Identifier id : ATLAS_IDS) {
      final TextureAtlas atlas;
      final GpuTexture texture;
      try {
        // getAtlasOrThrow throws for an atlas that is absent; that atlas is skipped and tried
        // again on a later call.
        atlas = Minecraft.getInstance().getAtlasManager().getAtlasOrThrow(id);
        texture = atlas.getTexture();
      } catch (RuntimeException e) {
        continue; // Not materialised yet, or not part of this game
      }

      // Created on first sight and kept in insertion order.
      AtlasCompanion atlasCompanion = atlases.computeIfAbsent(id, AtlasCompanion::new);

      if (atlasCompanion.pending != null) {
        if (atlasCompanion.pending.isDone()) {
          // After finish, the check below still runs: if the atlas and scan are unchanged it
          // animates in the same call, otherwise start rebuilds at once.
          finish(atlasCompanion, texture, generation);
        } else {
          pending = true;

          continue; // Nothing to step: the companion textures do not exist yet
        }
      }

      // Identity comparison: a reload that makes a new GpuTexture for the atlas, or a new scan,
      // triggers a rebuild.
      if (texture == atlasCompanion.albedoSeen && generation == atlasCompanion.genSeen) {
        atlasCompanion.animate(this);
      } else {
        atlasCompanion.albedoSeen = texture;
        atlasCompanion.genSeen = generation;

        // start releases the old companions first, so the textures built for an earlier atlas
        // never outlive it here.
        start(atlasCompanion, atlas, texture, generation);

        if (atlasCompanion.pending != null) {
          pending = true;
        }
      }
    }

    // The summary logs once per generation, and only on a call where no atlas is still building.
    if (!pending && loggedGen != generation) {
      loggedGen = generation;

      logSummary();
    }
  }

  /**
   * Makes only the sentinels, so a pass can bind before update has run.
   */
  public void prepare() {
    if (active()) {
      sentinels();
    }
  }

  /**
   * Binds the block atlas companions, falling back per map to the sentinels when an atlas or one
   * of its two textures does not exist.
   */
  public void bindTerrain(RenderPass pass) {
    // Always bound: the sentinels stand in for missing maps
    sentinelsOrThrow();

    AtlasCompanion atlasCompanion = atlases.get(AtlasIds.BLOCKS);
    GpuSampler sampler = atlasSampler();

    pass.setUniform(
        "NormalAtlas", atlasCompanion != null && atlasCompanion.normalView != null ? atlasCompanion.normalView : noNormal,
        sampler);
    pass.setUniform("SpecularAtlas", atlasCompanion != null && atlasCompanion.specularView != null ?
        atlasCompanion.specularView :
        noSpecular, sampler);
  }

  // Loads the maps of the plain textures this batch draws
  public void prepareEntities(List<EntityDraws.Draw> batch) {
    if (!active()) {
      return;
    }

    sentinels();

    // A draw binds only through these, so a freed view may not outlive a rescan
    if (resolvedGen != scanGeneration || resolved.size() > 1024) {
      // Only a new scan closes the plain textures, since their maps may have changed. The
      // 1024-entry bound only empties the lookup cache so it cannot grow without end; Plain
      // entries stay and are found again by label.
      if (resolvedGen != scanGeneration) {
        for (Plain p : plain.values()) {
          p.close();
        }

        plain.clear();
      }

      resolved.clear();
      resolvedGen = scanGeneration;
    }

    for (EntityDraws.Draw draw : batch) {
      if (draw.texture() == null) {
        continue;
      }

      // A Plain uploads once its worker is done; until then it keeps binding the sentinels and is
      // tried again with the next batch.
      if (resolve(draw.texture().texture()) instanceof Plain p) {
        p.finish(this);
      }
    }
  }

  public void bindEntity(RenderPass pass, @Nullable GpuTextureView albedo, @Nullable GpuSampler sampler) {
    sentinelsOrThrow();

    // Looks only in the cache filled by prepareEntities, so a texture that never went through it
    // binds the sentinels.
    Object companion = albedo == null ? NONE : resolved.getOrDefault(albedo.texture(), NONE);

    GpuTextureView normal = noNormal;
    GpuTextureView specular = noSpecular;

    // Atlas maps use the atlas sampler; everything else uses the albedo's sampler when one is given
    GpuSampler boundSampler = sampler != null ? sampler : atlasSampler();

    if (companion instanceof AtlasCompanion atlas) {
      if (atlas.normalView != null) {
        normal = atlas.normalView;
      }

      if (atlas.specularView != null) {
        specular = atlas.specularView;
      }

      // An atlas companion always uses the atlas sampler, whatever sampler came with the albedo.
      boundSampler = atlasSampler();
    } else if (companion instanceof Plain p) {
      if (p.normalView != null) {
        normal = p.normalView;
      }

      if (p.specularView != null) {
        specular = p.specularView;
      }
    }

    pass.setUniform("NormalSampler", normal, boundSampler);
    pass.setUniform("SpecularSampler", specular, boundSampler);
  }

  /**
   * Caches every answer, including NONE, so each texture is matched once per cache lifetime. Atlas
   * textures are compared by identity; any other texture's label is parsed as an identifier and
   * looked up in the scanned table.
   */
  private Object resolve(GpuTexture texture) {
    Object hit = resolved.get(texture);

    if (hit != null) {
      return hit;
    }

    Object result = NONE;

    // Atlas textures first, then plain textures by their label
    for (AtlasCompanion atlasCompanion : atlases.values()) {
      if (atlasCompanion.albedoSeen == texture) {
        result = atlasCompanion;

        break;
      }
    }

    if (result == NONE) {
      Identifier id = Identifier.tryParse(String.valueOf(texture.getLabel()));
      // An unparseable label, or one with no maps in the table, leaves NONE.
      Companion companion = id == null ? null : companions.get(id);

      if (companion != null) {
        // One Plain per albedo id; its constructor starts reading the maps on a worker.
        result = plain.computeIfAbsent(id, key -> new Plain(key, companion));
      }
    }

    resolved.put(texture, result);

    return result;
  }

  /**
   * Nearest filtering with clamp to edge, the sampling the companion atlases are bound with.
   */
  private static GpuSampler atlasSampler() {
    return RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST, true);
  }

  /**
   * Runs at most once per instance, since noNormal stays set until close. Each sentinel is a 1x1
   * texture holding its constant.
   */
  private void sentinels() {
    if (noNormal != null) {
      return;
    }

    GpuDevice device = RenderSystem.getDevice();

    noNormalTex = device.createTexture(() -> "galnefen/labpbr_no_normal", 5, GpuFormat.RGBA8_UNORM, 1, 1, 1, 1);
    noSpecularTex = device.createTexture(() -> "galnefen/labpbr_no_specular", 5, GpuFormat.RGBA8_UNORM, 1, 1, 1,
        1);

    write(noNormalTex, 0, new int[] {NO_NORMAL}, 0, 0, 1, 1);
    write(noSpecularTex, 0, new int[] {NO_SPECULAR}, 0, 0, 1, 1);

    noNormal = device.createTextureView(noNormalTex);
    noSpecular = device.createTextureView(noSpecularTex);
  }

  /**
   * Binding throws rather than passing a null view to a pass.
   */
  private void sentinelsOrThrow() {
    if (noNormal == null || noSpecular == null) {
      throw new IllegalStateException("labpbr: the sentinel textures are made in update(), before any pass opens");
    }
  }

  /**
   * Uploads a w by h block of packed texels through a reused native buffer that grows to at least
   * 64 KiB. The ints are written little endian, so rgba(r, g, b, a) lands as the bytes r, g, b, a
   * that RGBA8 expects.
   */
  private void write(GpuTexture texture, int mip, int[] texels, int originX, int originY, int w, int h) {
    int bytes = w * h * 4;

    if (scratch == null || scratch.capacity() < bytes) {
      if (scratch != null) {
        MemoryUtil.memFree(scratch);
      }

      scratch = MemoryUtil.memAlloc(Math.max(bytes, 64 * 1024));
    }

    ByteBuffer buf = scratch;
    buf.clear();

    // The int view writes through to the buffer without moving its position, which stays at 0 for
    // the upload; the limit then cuts the upload to w * h texels.
    buf.order(ByteOrder.LITTLE_ENDIAN).asIntBuffer().put(texels, 0, w * h);
    buf.limit(bytes);

    RenderSystem.getDevice().createCommandEncoder().writeToTexture(texture, buf, mip, 0, originX, originY, w, h);
  }

  // Frees a scratch buffer that grew past 1 MiB
  private void trimScratch() {
    // Called after each atlas upload and on release, so one large atlas does not keep several
    // megabytes of native memory.
    if (scratch != null && scratch.capacity() > 1024 * 1024) {
      MemoryUtil.memFree(scratch);

      scratch = null;
    }
  }

  /**
   * Sprite counts cover every atlas; the size list and byte total cover only atlases that got a
   * texture. The last figure counts scanned albedos that no atlas sprite took, which are left to
   * the plain path.
   */
  private void logSummary() {
    int normalSprites = 0;
    int specularSprites = 0;
    long bytes = 0;

    StringBuilder sizes = new StringBuilder();

    for (AtlasCompanion atlasCompanion : atlases.values()) {
      normalSprites += atlasCompanion.normalSprites;
      specularSprites += atlasCompanion.specularSprites;

      if (atlasCompanion.normal == null && atlasCompanion.specular == null) {
        continue;
      }

      bytes += atlasCompanion.bytes;

      if (!sizes.isEmpty()) {
        sizes.append(", ");
      }

      sizes.append(atlasCompanion.id.getPath()).append(' ').append(atlasCompanion.width).append('x')
           .append(atlasCompanion.height).append('x').append(atlasCompanion.mips).append(
              atlasCompanion.normal != null && atlasCompanion.specular != null ?
                  " normal+specular" :
                  atlasCompanion.normal != null ? " normal" : " specular");
    }

    LOG.info("labpbr: {} normal and {} specular sprites from {}", normalSprites, specularSprites, sourcePacks);
    LOG.info(
        "labpbr: companion atlases {} MiB ({}); {} more maps belong to plain entity textures, read at their own size " +
            "on first draw", String.format(java.util.Locale.ROOT, "%.1f", bytes / (1024.0 * 1024.0)),
        sizes.isEmpty() ? "none" : sizes, companions.keySet().stream().filter(id -> !placed.contains(id)).count());
  }

  // Collects the atlas's sprites that have maps and builds their companion levels on a worker
  private void start(AtlasCompanion go, TextureAtlas atlas, GpuTexture albedo, int generation) {
    // Releasing first drops the old textures and any pending build, even when the new build is
    // turned off or finds no sprites.
    go.release();

    if (!ATLASES) {
      return;
    }

    // Size and mip count come from the albedo, so every companion level lines up with the atlas
    // level of the same index.
    int w = albedo.getWidth(0);
    int h = albedo.getHeight(0);

    int mips = albedo.getMipLevels();

    List<SpriteJob> jobs = new ArrayList<>();

    // Read lazily, and only once per build, when the first animated sprite turns up.
    Map<SpriteContents, Object> states = null;
    TextureAtlasSprite missing = atlas.missingSprite();

    // Each sprite gets one job, from the first name that reaches it
    Set<TextureAtlasSprite> seen = Collections.newSetFromMap(new IdentityHashMap<>());

    for (var entry : companions.entrySet()) {
      Identifier name = spriteName(entry.getKey());

      if (name == null) {
        continue;
      }

      // A name the atlas lacks comes back as its missing sprite and is skipped.
      TextureAtlasSprite sprite = atlas.getSprite(name);

      if (sprite == missing || !seen.add(sprite)) {
        continue;
      }

      if (sprite.contents().isAnimated() && states == null) {
        states = animationStates(atlas);
      }

      jobs.add(job(sprite, entry.getValue(), states, w));

      // Marks the albedo as covered by an atlas, so the summary does not count it among the plain
      // textures.
      placed.add(entry.getKey());
    }

    // CTM tiles are sprites of their own; their maps come from the texture each tile belongs to
    if (AtlasIds.BLOCKS.equals(go.id)) {
      for (var entry : CtmRegistry.tiles().entrySet()) {
        // Each tile's key is its own sprite; its value is the texture whose scanned maps it uses.
        Companion companion = companions.get(entry.getValue());

        if (companion == null) {
          continue;
        }

        TextureAtlasSprite sprite = atlas.getSprite(entry.getKey());

        if (sprite == missing || !seen.add(sprite)) {
          continue;
        }

        if (sprite.contents().isAnimated() && states == null) {
          states = animationStates(atlas);
        }

        jobs.add(job(sprite, companion, states, w));

        placed.add(entry.getValue());
      }

      // Built-in tiles are synthesised from one texture; its maps are synthesised the same way
      for (var entry : CtmRegistry.builtinTiles().entrySet()) {
        // The builtin entry supplies both the source texture and the synthesis kind, which frames
        // later applies to the map.
        Companion companion = companions.get(entry.getValue().texture());

        if (companion == null) {
          continue;
        }

        TextureAtlasSprite sprite = atlas.getSprite(entry.getKey());

        if (sprite == missing || !seen.add(sprite)) {
          continue;
        }

        if (sprite.contents().isAnimated() && states == null) {
          states = animationStates(atlas);
        }

        jobs.add(job(sprite, companion, states, w, entry.getValue().kind()));

        placed.add(entry.getValue().texture());
      }
    }

    // Stored before the empty check; finish and logSummary read them later.
    go.width = w;
    go.height = h;
    go.mips = mips;

    if (jobs.isEmpty()) {
      return; // No sprite of this atlas has maps
    }

    // Taken on the calling thread; the worker only reads files through it and makes no GPU calls.
    ResourceManager manager = Minecraft.getInstance().getResourceManager();

    // Remembered so finish can drop a result built for an atlas texture or scan that has since
    // been replaced.
    go.pendingAlbedo = albedo;
    go.pendingGen = generation;
    go.pending = CompletableFuture.supplyAsync(() -> build(manager, jobs, w, h, mips), Util.backgroundExecutor());
  }

  /**
   * Turns a scanned texture path into an atlas sprite name: textures/block/stone.png becomes
   * block/stone, after dropping the 9 characters of "textures/" and the 4 of ".png". Paths outside
   * textures/, such as optifine ones, give null.
   */
  private static @Nullable Identifier spriteName(Identifier file) {
    String path = file.getPath();

    if (!path.startsWith("textures/") || !path.endsWith(".png")) {
      return null;
    }

    return Identifier.tryBuild(file.getNamespace(), path.substring(9, path.length() - 4));
  }

  private static SpriteJob job(TextureAtlasSprite sprite, Companion companion,
                               @Nullable Map<SpriteContents, Object> states, int atlasWidth) {
    return job(sprite, companion, states, atlasWidth, -1);
  }

  /**
   * ctmKind is -1 for an ordinary sprite; frames synthesises a tile only for a non-negative kind.
   */
  private static SpriteJob job(TextureAtlasSprite sprite, Companion companion,
                               @Nullable Map<SpriteContents, Object> states, int atlasWidth, int ctmKind) {
    SpriteContents contents = sprite.contents();

    int w = contents.width();
    int h = contents.height();

    // Texels between the sprite's slot and where its UVs begin
    int pad = Math.max(0, Math.round(sprite.getU0() * atlasWidth) - sprite.getX());

    Object state = contents.isAnimated() && states != null ? states.get(contents) : null;
    Anim anim = anim();

    if (state != null && anim != null) {
      try {
        Object info = anim.info.get(state);
        // Each entry of the frame list gives the strip index shown and how long it lasts.
        List<?> list = (List<?>) anim.frames.get(info);

        int[] all = new int[list.size()];
        int[] duration = new int[all.length];

        for (int i = 0; i < all.length; i++) {
          all[i] = anim.frameIndex.getInt(list.get(i));
          duration[i] = anim.frameTime.getInt(list.get(i));
        }

        if (all.length > 0) {
          // Each distinct strip index is read once, however often the animation shows it.
          int[] strip = Arrays.stream(all).distinct().toArray();

          // The current frame counter wraps onto the list: counter 5 with three entries shows the
          // index of entry 2.
          int shown = all[Math.floorMod(anim.frame.getInt(state), all.length)];

          // A file is carved into rows of frameRowSize sprites: the maps slice by the same rows
          int rowSize = anim.rowSize.getInt(info);

          return new SpriteJob(contents.name(), companion.normal(), companion.specular(), sprite.getX(), sprite.getY(),
                               w, h, pad, rowSize, strip, shown, state, all, duration,
                               anim.interpolate.getBoolean(info), ctmKind);
        }
      } catch (ReflectiveOperationException | RuntimeException e) {
        // Any reflective failure falls through to the static job below, which blits only the first
        // strip frame.
        animFailed(e);
      }
    }

    // A static job: one strip frame at index 0 and no state, so build never keeps it as animated.
    return new SpriteJob(contents.name(), companion.normal(), companion.specular(), sprite.getX(), sprite.getY(), w, h,
                         pad, 1, new int[] {0}, 0, null, new int[] {0}, new int[] {1}, false, ctmKind);
  }

  /**
   * Walks the atlas's animation states and keys each by the SpriteContents that owns its animation
   * info, matched by identity.
   */
  private static @Nullable Map<SpriteContents, Object> animationStates(TextureAtlas atlas) {
    Anim anim = anim();

    if (anim == null) {
      return null;
    }

    Map<SpriteContents, Object> states = new IdentityHashMap<>();

    try {
      for (Object state : (List<?>) anim.states.get(atlas)) {
        if (anim.outer.get(anim.info.get(state)) instanceof SpriteContents contents) {
          states.put(contents, state);
        }
      }

      return states;
    } catch (ReflectiveOperationException | RuntimeException e) {
      animFailed(e);

      return null;
    }
  }

  /**
   * Runs on a worker. Each job's maps are read and cut into strip frames, and the frame shown now
   * is blitted at the sprite's slot in every mip level.
   */
  private static Built build(ResourceManager manager, List<SpriteJob> jobs, int atlasW, int atlasH, int mips) {
    long started = System.nanoTime();

    // Levels are only allocated once a sprite has that kind of map
    int[][] normal = null;
    int[][] specular = null;

    int normalSprites = 0;
    int specularSprites = 0;

    int failures = 0;

    List<Animated> animated = new ArrayList<>();

    for (SpriteJob go : jobs) {
      try {
        // Both maps are read before anything is blitted, so if either throws the whole sprite is
        // skipped and leaves its slot at the fill value.
        Map<Integer, int[][]> normalFrames = go.normal() != null ? frames(manager, go.normal(), go, mips, false) : null;
        Map<Integer, int[][]> specularFrames = go.specular() != null ? frames(manager, go.specular(), go, mips, true) : null;

        if (normalFrames != null) {
          if (normal == null) {
            normal = levels(atlasW, atlasH, mips, NO_NORMAL);
          }

          blit(normal, normalFrames.get(go.shownFrame()), go, atlasW, atlasH, mips);
          normalSprites++;
        }

        if (specularFrames != null) {
          if (specular == null) {
            specular = levels(atlasW, atlasH, mips, NO_SPECULAR);
          }

          blit(specular, specularFrames.get(go.shownFrame()), go, atlasW, atlasH, mips);
          specularSprites++;
        }

        // One frame needs neither writing again nor keeping: it stays in the atlas as blitted
        if (go.state() != null && (normalFrames != null || specularFrames != null) && go.frameIndex().length > 1) {
          animated.add(new Animated(go, mips, normalFrames, specularFrames));
        }
      } catch (Exception e) {
        // Every failure is counted, but only the first eight are logged.
        if (failures++ < 8) {
          LOG.warn("labpbr: {} skipped: {}", go.name(), e.toString());
        }
      }
    }

    return new Built(normal, specular, normalSprites, specularSprites, animated, failures,
                     (System.nanoTime() - started) / 1_000_000L);
  }

  /**
   * Runs where the device can be used. The future is cleared before joining, so a failed or
   * cancelled build is dropped once and the atlas binds the sentinels until the next rebuild.
   */
  private void finish(AtlasCompanion go, GpuTexture texture, int generation) {
    CompletableFuture<Built> future = go.pending;
    go.pending = null;

    Built built;
    try {
      // join reports a cancelled or failed build as an unchecked exception, which the catch below
      // handles.
      built = future.join();
    } catch (RuntimeException e) {
      LOG.warn("labpbr: the {} companions were not built ({})", go.id, e.toString());

      return;
    }

    if (go.pendingAlbedo != texture || go.pendingGen != generation || texture.isClosed()) {
      return; // The atlas or the scan changed while this built: the result no longer fits
    }

    long started = System.nanoTime();
    GpuDevice device = RenderSystem.getDevice();
    String name = go.id.getPath();

    if (built.normalLevels() != null) {
      // One texture with the albedo's size and mip count; level mip is uploaded at width and
      // height shifted right by mip.
      go.normal = device.createTexture(() -> "galnefen/labpbr_normal/" + name, 5, GpuFormat.RGBA8_UNORM,
          go.width, go.height, 1, go.mips);

      for (int mip = 0; mip < go.mips; mip++) {
        write(go.normal, mip, built.normalLevels()[mip], 0, 0, go.width >> mip, go.height >> mip);
      }

      go.normalView = device.createTextureView(go.normal);
    }

    if (built.specularLevels() != null) {
      go.specular = device.createTexture(() -> "galnefen/labpbr_specular/" + name, 5, GpuFormat.RGBA8_UNORM,
          go.width, go.height, 1, go.mips);

      for (int mip = 0; mip < go.mips; mip++) {
        write(go.specular, mip, built.specularLevels()[mip], 0, 0, go.width >> mip, go.height >> mip);
      }

      go.specularView = device.createTextureView(go.specular);
    }

    trimScratch();

    go.normalSprites = built.normalSprites();
    go.specularSprites = built.specularSprites();
    // Animated sprites are kept from here on, so animate can rewrite their slots in these
    // textures.
    go.animated = built.animated();

    long bytes = 0;
    // For example, 1024x1024 with 5 levels comes to 5,586,944 bytes, about 5.3 MiB per built
    // texture.
    for (int mip = 0; mip < go.mips; mip++) {
      bytes += (long) (go.width >> mip) * (go.height >> mip) * 4;
    }

    go.bytes = bytes * ((go.normal != null ? 1 : 0) + (go.specular != null ? 1 : 0));

    LOG.info(
        "labpbr: {} companions built, {} normal and {} specular sprites ({} animated, {} skipped), {}x{} with {} " +
            "mips: {} ms on a worker, {} ms to upload", go.id, built.normalSprites(), built.specularSprites(),
        built.animated().size(), built.failures(), go.width, go.height, go.mips, built.workMs(),
        (System.nanoTime() - started) / 1_000_000L);
  }

  /**
   * One array per level, at least 1x1. Because NO_NORMAL is zero, normal levels keep Java's zero
   * fill; any other fill is written in.
   */
  private static int[][] levels(int atlasW, int atlasH, int mips, int fill) {
    int[][] result = new int[mips][];

    for (int mip = 0; mip < mips; mip++) {
      result[mip] = new int[Math.max(1, atlasW >> mip) * Math.max(1, atlasH >> mip)];

      if (fill != NO_NORMAL) {
        Arrays.fill(result[mip], fill);
      }
    }

    return result;
  }

  /**
   * frame[mip] holds the padded sprite level with a row stride of sw. Rows are clipped at the
   * atlas's right and bottom edges. For example, at mip 2 a sprite at x 32 with w 16 and pad 4
   * copies rows of 6 texels to x 8.
   */
  private static void blit(int[][] into, int[][] frame, SpriteJob go, int atlasW, int atlasH, int mips) {
    for (int mip = 0; mip < mips; mip++) {
      int lw = atlasW >> mip;
      int lh = atlasH >> mip;
      int sw = (go.w() + 2 * go.pad()) >> mip;
      int sh = (go.h() + 2 * go.pad()) >> mip;
      int x = go.x() >> mip;
      int y = go.y() >> mip;

      // Whatever runs past the atlas is cut off
      int run = Math.min(sw, lw - x);

      if (run <= 0) {
        continue;
      }

      for (int row = 0; row < sh && y + row < lh; row++) {
        // The source keeps its full stride while only run texels are copied, so a clipped row
        // still reads from the right place.
        System.arraycopy(frame[mip], row * sw, into[mip], (y + row) * lw + x, run);
      }
    }
  }

  // Reads a map and cuts, scales, mips and pads each strip frame the job needs
  private static Map<Integer, int[][]> frames(ResourceManager manager, Identifier file, SpriteJob go, int mips,
                                              boolean linear) throws IOException {
    int sheetW;
    int sheetH;
    int[] pixels;

    try (InputStream in = manager.getResource(file).orElseThrow(() -> new FileNotFoundException(file.toString()))
                                 .open(); NativeImage sheet = NativeImage.read(in)) {
      sheetW = sheet.getWidth();
      sheetH = sheet.getHeight();

      // CTM tiles are synthesised from the map the same way as from the albedo
      if (go.ctmKind() >= 0) {
        try (NativeImage built = CtmRegistry.synthesiseTile(sheet, go.ctmKind(), false)) {
          pixels = built.getPixelsABGR();
        }
      } else {
        pixels = sheet.getPixelsABGR();
      }
    }

    // columns is the width in texels of one frame cell: the sheet split into rowSize frames
    // across. For a 32x128 sheet with rowSize 1 and a square sprite, columns is 32, frameH is 32,
    // frameW is 1 and count is 4.
    int columns = Math.max(1, sheetW / Math.max(1, go.rowSize()));
    int frameH = (int) Math.round(columns * (double) go.h() / go.w());

    // A height of zero or taller than the sheet makes the whole sheet one frame.
    if (frameH <= 0 || frameH > sheetH) {
      frameH = sheetH;
    }

    int frameW = Math.max(1, sheetW / columns);

    // frameW is frames per row here, so count is the number of cells; a frame number past it
    // wraps.
    int count = frameW * Math.max(1, sheetH / frameH);

    Map<Integer, int[][]> result = new HashMap<>();
    // 257 slots hold every G class (230 to 256) and both A classes for majority.
    int[] colours = new int[256 + 1];

    for (int frame : go.stripFrames()) {
      // With the 32x128 example, frame 5 gives cell 1, so fx 0 and fy 32.
      int cell = Math.floorMod(frame, count);
      int fx = (cell % frameW) * columns;
      int fy = (cell / frameW) * frameH;

      int[] resized = resample(pixels, sheetW, fx, fy, columns, frameH, go.w(), go.h(), linear, colours);

      // Each strip frame is resized to the sprite, given a full mip chain, then padded to the slot
      // size blit expects.
      result.put(frame, padded(mipChain(resized, go.w(), go.h(), mips, linear, colours), go, mips));
    }

    return result;
  }

  // Scales a frame to the sprite's size: a straight copy, a block combine on whole-number reductions, otherwise nearest
  private static int[] resample(int[] pixels, int stride, int fx, int fy, int frameW, int frameH, int spriteW,
                                int spriteH, boolean linear, int[] colours) {
    int[] out = new int[spriteW * spriteH];

    if (frameW == spriteW && frameH == spriteH) {
      for (int y = 0; y < spriteH; y++) {
        System.arraycopy(pixels, (fy + y) * stride + fx, out, y * spriteW, spriteW);
      }

      return out;
    }

    // For example, a 64x64 frame into a 16x16 sprite combines 4x4 blocks of 16 texels each.
    if (frameW >= spriteW && frameH >= spriteH && frameW % spriteW == 0 && frameH % spriteH == 0) {
      // Whole-number reduction: every source texel of the block takes part
      int bw = frameW / spriteW;
      int bh = frameH / spriteH;
      int[] block = new int[bw * bh];

      for (int y = 0; y < spriteH; y++) {
        for (int x = 0; x < spriteW; x++) {
          int n = 0;

          for (int j = 0; j < bh; j++) {
            int row = (fy + y * bh + j) * stride + fx + x * bw;

            for (int i = 0; i < bw; i++) {
              block[n++] = pixels[row + i];
            }
          }

          out[y * spriteW + x] = combine(block, n, linear, colours);
        }
      }

      return out;
    }

    for (int y = 0; y < spriteH; y++) {
      // Samples the source texel under each target texel's centre: with frameW 24 and spriteW 16,
      // x 0 reads column 0 and x 1 reads column 2.
      int py = fy + Math.min(frameH - 1, (int) ((y + 0.5) * frameH / spriteH));

      for (int x = 0; x < spriteW; x++) {
        int px = fx + Math.min(frameW - 1, (int) ((x + 0.5) * frameW / spriteW));

        out[y * spriteW + x] = pixels[py * stride + px];
      }
    }

    return out;
  }

  /**
   * Each level folds 2x2 texels of the one above through combine. Indices clamp at the far edge,
   * so an odd or single row or column is reused instead of read past.
   */
  private static int[][] mipChain(int[] base, int w, int h, int mips, boolean linear, int[] colours) {
    int[][] result = new int[mips][];
    result[0] = base;

    int[] fold = new int[4];

    for (int mip = 1; mip < mips; mip++) {
      int pw = Math.max(1, w >> (mip - 1));
      int ph = Math.max(1, h >> (mip - 1));
      int lw = Math.max(1, w >> mip);
      int lh = Math.max(1, h >> mip);

      int[] above = result[mip - 1];
      int[] level = new int[lw * lh];

      for (int y = 0; y < lh; y++) {
        int row0 = Math.min(2 * y, ph - 1) * pw;
        int row1 = Math.min(2 * y + 1, ph - 1) * pw;

        for (int x = 0; x < lw; x++) {
          int x0 = Math.min(2 * x, pw - 1);
          int x1 = Math.min(2 * x + 1, pw - 1);

          fold[0] = above[row0 + x0];
          fold[1] = above[row0 + x1];
          fold[2] = above[row1 + x0];
          fold[3] = above[row1 + x1];

          level[y * lw + x] = combine(fold, 4, linear, colours);
        }
      }

      result[mip] = level;
    }

    return result;
  }

  // Stretches each level over the sprite's padding; samples past the edge clamp
  private static int[][] padded(int[][] levels, SpriteJob go, int mips) {
    if (go.pad() == 0) {
      return levels;
    }

    int[][] result = new int[mips][];

    // The padded level maps its inner part exactly onto the sprite. With w 16 and pad 4, x 4 gives
    // 0.5/16 and reads texel 0, while x 0 falls below zero and clamps to texel 0.
    double u = (double) go.pad() / go.w();
    double v = (double) go.pad() / go.h();

    for (int mip = 0; mip < mips; mip++) {
      int sw = Math.max(1, go.w() >> mip);
      int sh = Math.max(1, go.h() >> mip);
      int ow = (go.w() + 2 * go.pad()) >> mip;
      int oh = (go.h() + 2 * go.pad()) >> mip;

      int[] level = new int[ow * oh];

      for (int y = 0; y < oh; y++) {
        double fv = (y + 0.5) / oh;
        int sy = (int) Math.clamp(Math.floor((fv + v * (2 * fv - 1)) * sh), 0, sh - 1);

        for (int x = 0; x < ow; x++) {
          double fu = (x + 0.5) / ow;
          int sx = (int) Math.clamp(Math.floor((fu + u * (2 * fu - 1)) * sw), 0, sw - 1);

          level[y * ow + x] = levels[mip][sy * sw + sx];
        }
      }

      result[mip] = level;
    }

    return result;
  }

  // Normals average over the texels that hold one. Specular averages R and B; G and A first take the majority class
  // (G below 230 is one class, every higher value its own; A is 255 or not) and average only within it.
  static int combine(int[] pixels, int n, boolean linear, int[] colours) {
    // The normal path: a zero texel means no normal and is left out of the average, and if every
    // texel is zero the result stays zero.
    if (!linear) {
      int r = 0;
      int g = 0;
      int b = 0;
      int a = 0;
      int alphaN = 0;
      for (int i = 0; i < n; i++) {
        int p = pixels[i];
        if (p == 0) {
          continue;
        }
        r += p & 255;
        g += (p >>> 8) & 255;
        b += (p >>> 16) & 255;
        a += (p >>> 24) & 255;
        ++alphaN;
      }
      if (alphaN == 0) {
        return 0;
      }
      r = div(r, alphaN);
      g = div(g, alphaN);
      b = div(b, alphaN);
      a = div(a, alphaN);
      // 0 means "no normal": an average landing on it is nudged off
      int avg = rgba(r, g, b, a);
      return avg == NO_NORMAL ? 1 : avg;
    }

    // R and B are averaged over all n texels, rounded.
    int against = 0;
    int halfOpper = 0;
    for (int i = 0; i < n; i++) {
      against += pixels[i] & 0xFF;
      halfOpper += (pixels[i] >>> 16) & 0xFF;
    }

    // For G values 240, 240, 100, 120 the classes are 240, 240, 256, 256. The tie goes to 240,
    // which reached two first, so G averages only the two 240s.
    int gClass = majority(pixels, n, colours, true);
    int aClass = majority(pixels, n, colours, false);

    int halfRefl = 0;
    int gKept = 0;
    int aTimes = 0;
    int alphaKept = 0;

    for (int i = 0; i < n; i++) {
      int c = (pixels[i] >>> 8) & 255;
      int d = (pixels[i] >>> 24) & 255;

      if (gClass(c) == gClass) {
        halfRefl += c;
        gKept++;
      }

      if (aClass(d) == aClass) {
        aTimes += d;
        alphaKept++;
      }
    }

    // The max guards only the division; a majority class always has at least one member.
    return rgba(div(against, n), div(halfRefl, Math.max(1, gKept)), div(halfOpper, n), div(aTimes, Math.max(1, alphaKept)));
  }

  private static int gClass(int c) {
    // 256 lies outside the byte range, so the class for values below 230 cannot collide with a
    // kept value.
    return c < 230 ? 256 : c;
  }

  private static int aClass(int a) {
    return a == 255 ? 1 : 0;
  }

  // The most frequent class among the n texels; counts go into the scratch array, which is zeroed again afterwards
  private static int majority(int[] pixels, int n, int[] colours, boolean rough) {
    int best = -1;
    int bestN = 0;

    for (int i = 0; i < n; i++) {
      int c = rough ? gClass((pixels[i] >>> 8) & 255) : aClass((pixels[i] >>> 24) & 255);
      int seen = ++colours[c];

      if (seen > bestN) {
        best = c;
        bestN = seen;
      }
    }

    for (int i = 0; i < n; i++) {
      colours[rough ? gClass((pixels[i] >>> 8) & 255) : aClass((pixels[i] >>> 24) & 255)] = 0;
    }

    return best;
  }

  private static int div(int sum, int n) {
    // Rounds half up for non-negative sums: 5 over 2 gives 3.
    return (sum + n / 2) / n;
  }

  private static int rgba(int r, int g, int b, int a) {
    // R sits in the lowest byte, matching the little-endian upload in write.
    return (r & 255) | ((g & 255) << 8) | ((b & 255) << 16) | ((a & 255) << 24);
  }

  // Writes one frame into the companion, blended toward the next when t > 0
  private void writeFrame(GpuTexture texture, Animated go, Map<Integer, int[][]> frames, int previous, int next, float t, boolean linear) {
    int[][] from = frames.get(previous);
    int[][] to = frames.get(next);

    // Only strip frames were read, so a missing frame leaves the slot as it is.
    if (from == null) {
      return;
    }

    for (int mip = 0; mip < go.mips; mip++) {
      int[] level = from[mip];

      // to equals from when the next index is the same one, as for sprites that do not
      // interpolate; then the stored level is written without a copy.
      if (to != null && to != from && t > 0) {
        level = new int[from[mip].length];

        for (int i = 0; i < level.length; i++) {
          level[i] = mix(from[mip][i], to[mip][i], t, linear);
        }
      }

      // Writes the padded rectangle at the sprite's slot in each level, the same area blit filled.
      write(texture, mip, level, go.x >> mip, go.y >> mip, go.dw[mip], go.dh[mip]);
    }
  }

  /**
   * For example, 100 toward 200 at t 0.25 gives 125; a specular G or A stays 100 until t reaches
   * 0.5.
   */
  private static int mix(int a, int b, float t, boolean linear) {
    int result = 0;

    for (int channel = 0; channel < 4; channel++) {
      int shift = channel * 8;
      int ca = (a >>> shift) & 255;
      int cb = (b >>> shift) & 255;

      // Specular G and A are classes, not values: they switch at the midpoint instead of blending
      int value = linear && (channel == 1 || channel == 3) ? t < 0.5f ? ca : cb : Math.round(ca + (cb - ca) * t);

      result |= (value & 255) << shift;
    }

    return result;
  }

  /**
   * Per-sprite data kept after an atlas build so animate can rewrite just that sprite's slot.
   */
  private static final class Animated {
    final Object state;
    final Identifier name;

    final int x;
    final int y;
    final int mips;
    final int[] dw;
    final int[] dh;

    final int[] frameIndex;
    final int[] frameTime;

    final boolean interpolate;
    final @Nullable Map<Integer, int[][]> normal;
    final @Nullable Map<Integer, int[][]> specular;

    /**
     * Key of the last frame written; Long.MIN_VALUE matches no real key, so the first animate call
     * always writes.
     */
    long shown = Long.MIN_VALUE;
    int steps;

    Animated(SpriteJob go, int mips, @Nullable Map<Integer, int[][]> normal, @Nullable Map<Integer, int[][]> specular) {
      this.state = go.state();
      this.name = go.name();
      this.x = go.x();
      this.y = go.y();
      this.mips = mips;

      dw = new int[mips];
      dh = new int[mips];

      for (int mip = 0; mip < mips; mip++) {
        // Padded level sizes, matching the rectangles blit wrote.
        dw[mip] = (go.w() + 2 * go.pad()) >> mip;
        dh[mip] = (go.h() + 2 * go.pad()) >> mip;
      }

      frameIndex = go.frameIndex();
      frameTime = go.frameTime();
      interpolate = go.interpolate();
      this.normal = normal;
      this.specular = specular;

      // A sprite that does not interpolate starts at the index already blitted, so nothing is
      // written until that index changes.
      this.shown = interpolate ? Long.MIN_VALUE : go.shownFrame();
    }
  }

  /**
   * x and y are the sprite's slot in the atlas, w and h its unpadded size; stripFrames lists each
   * distinct index to read, while frameIndex and frameTime follow the animation entry by entry.
   */
  private record SpriteJob(Identifier name, @Nullable Identifier normal,
                           @Nullable Identifier specular, int x, int y, int w, int h, int pad, int rowSize,
                           int[] stripFrames, int shownFrame, @Nullable Object state, int[] frameIndex, int[] frameTime,
                           boolean interpolate, int ctmKind) {}

  /**
   * A level array is null when no sprite in the atlas had that kind of map.
   */
  private record Built(int[][] normalLevels, int[][] specularLevels, int normalSprites, int specularSprites,
                       List<Animated> animated, int failures, long workMs) {}

  /**
   * Per-atlas state kept across update calls: what was last built, the textures, and any pending
   * build.
   */
  private static final class AtlasCompanion {
    final Identifier id;

    @Nullable GpuTexture albedoSeen;
    /**
     * Integer.MIN_VALUE matches no generation, so the first update always starts a build.
     */
    int genSeen = Integer.MIN_VALUE;

    @Nullable GpuTexture normal;
    @Nullable GpuTexture specular;

    @Nullable GpuTextureView normalView;
    @Nullable GpuTextureView specularView;

    @Nullable CompletableFuture<Built> pending;

    @Nullable GpuTexture pendingAlbedo;
    int pendingGen;

    List<Animated> animated = List.of();

    int normalSprites;
    int specularSprites;

    int width;
    int height;
    int mips;
    long bytes;

    AtlasCompanion(Identifier id) {
      this.id = id;
    }

    // Steps the animated sprites' maps to the frame the albedo shows
    void animate(LabPbrMaps owner) {
      if (animated.isEmpty()) {
        return;
      }

      Anim refl = anim();

      if (refl == null) {
        return;
      }

      for (Animated go : animated) {
        final int frame;
        final int subFrame;

        try {
          frame = refl.frame.getInt(go.state);
          subFrame = refl.subFrame.getInt(go.state);
        } catch (ReflectiveOperationException | RuntimeException e) {
          animFailed(e);

          // A failure stops this call for every sprite; animFailed clears the cached access, so
          // later calls return at the null check.
          return;
        }

        int frames = go.frameIndex.length;
        int cycled = Math.floorMod(frame, frames);
        int index = go.frameIndex[cycled];

        // Interpolated sprites change with every sub-frame; the others only when the frame index does
        long key = go.interpolate ? ((long) cycled << 32) | (subFrame & 0xFFFFFFFFL) : index;

        if (key == go.shown) {
          continue;
        }

        go.shown = key;

        // Interpolation blends toward the next entry, wrapping from the last to the first; t is
        // sub-frame over duration, so 2 of 4 gives 0.5.
        int nextIndex = go.interpolate ? go.frameIndex[(cycled + 1) % frames] : index;
        float t = go.interpolate ? (float) subFrame / Math.max(1, go.frameTime[cycled]) : 0;

        if (normal != null && go.normal != null) {
          owner.writeFrame(normal, go, go.normal, index, nextIndex, t, false);
        }

        if (specular != null && go.specular != null) {
          owner.writeFrame(specular, go, go.specular, index, nextIndex, t, true);
        }

        // Logs the first two steps of each sprite, and no more than 12 steps overall.
        if (go.steps++ < 2 && stepLogs++ < 12) {
          LOG.info("labpbr: {} maps stepped with the albedo to strip frame {}", go.name, index);
        }
      }
    }

    void release() {
      if (pending != null) {
        // Cancelling does not interrupt the worker; clearing pending is what keeps its result from
        // being used.
        pending.cancel(false);
      }

      pending = null;

      if (normalView != null) {
        normalView.close();
      }

      if (normal != null) {
        normal.close();
      }

      if (specularView != null) {
        specularView.close();
      }

      if (specular != null) {
        specular.close();
      }

      // Nulled so a second release does not close them again.
      normalView = null;
      normal = null;
      specularView = null;
      specular = null;

      animated = List.of();
      normalSprites = specularSprites = 0;
      bytes = 0;

    }
  }

  // Reflective access to the atlas's animation state
  private static final class Anim {
    final Field states;
    final Field frame;
    final Field subFrame;
    final Field info;
    final Field outer;

    final Field frames;
    final Field rowSize;
    final Field interpolate;

    final Field frameIndex;
    final Field frameTime;

    /**
     * The classes are looked up without initialising them. Any missing field throws here, and
     * anim() then returns null for the rest of the session.
     */
    Anim() throws ReflectiveOperationException {
      ClassLoader loader = SpriteContents.class.getClassLoader();

      Class<?> stateType = SpriteContents.AnimationState.class;
      Class<?> infoType = Class.forName("net.minecraft.client.renderer.texture.SpriteContents$AnimatedTexture", false,
          loader);
      Class<?> frameType = Class.forName("net.minecraft.client.renderer.texture.SpriteContents$FrameInfo", false, loader);

      states = open(TextureAtlas.class, "animatedTexturesStates");

      frame = open(stateType, "frame");
      subFrame = open(stateType, "subFrame");
      info = open(stateType, "animationInfo");
      outer = open(infoType, "this$0");

      frames = open(infoType, "frames");
      rowSize = open(infoType, "frameRowSize");
      interpolate = open(infoType, "interpolateFrames");

      frameIndex = open(frameType, "index");
      frameTime = open(frameType, "time");
    }

    private static Field open(Class<?> type, String name) throws NoSuchFieldException {
      Field field = type.getDeclaredField(name);

      field.setAccessible(true);

      return field;
    }
  }

  /**
   * Filled by the first anim() call and cleared by animFailed; animTried stops any further attempt
   * either way.
   */
  private static @Nullable Anim anim;
  private static boolean animTried;
  private static boolean animWarned;
  private static int plainLogged;
  private static int stepLogs;

  // Looked up once; null when the fields cannot be reached
  private static @Nullable Anim anim() {
    if (!animTried) {
      animTried = true;

      try {
        anim = new Anim();
      } catch (ReflectiveOperationException | RuntimeException e) {
        animFailed(e);
      }
    }

    return anim;
  }

  /**
   * Marks the lookup as tried so it is never retried, and warns only once.
   */
  private static void animFailed(Throwable e) {
    anim = null;
    animTried = true;

    if (!animWarned) {
      animWarned = true;

      LOG.warn("labpbr: animated sprites keep their maps' first frame: the atlas's animation state is not readable ({})",
               e.toString());
    }
  }

  // Maps of a texture outside any atlas, read at their own size on a worker and uploaded on its first draw
  private static final class Plain {
    final Identifier albedo;

    @Nullable CompletableFuture<NativeImage[]> pending;

    @Nullable GpuTexture normal;
    @Nullable GpuTexture specular;
    @Nullable GpuTextureView normalView;
    @Nullable GpuTextureView specularView;

    Plain(Identifier albedo, Companion companion) {
      this.albedo = albedo;

      ResourceManager manager = Minecraft.getInstance().getResourceManager();

      // Both maps are read in one task, so finish waits for the slower of the two.
      pending = CompletableFuture.supplyAsync(
          () -> new NativeImage[] {read(manager, companion.normal()), read(manager, companion.specular())},
          Util.backgroundExecutor());
    }

    /**
     * A missing or unreadable map is logged and gives null; the other map can still load.
     */
    private static @Nullable NativeImage read(ResourceManager manager, @Nullable Identifier id) {
      if (id == null) {
        return null;
      }

      try {
        Resource resource = manager.getResource(id).orElse(null);

        if (resource == null) {
          return null;
        }

        try (InputStream in = resource.open()) {
          return NativeImage.read(in);
        }
      } catch (Exception e) {
        LOG.warn("labpbr: {} not read: {}", id, e.toString());

        return null;
      }
    }

    /**
     * Does nothing until the worker is done. pending is cleared either way, so the upload happens
     * at most once, and a failed read leaves the sentinels bound.
     */
    void finish(LabPbrMaps owner) {
      if (pending == null || !pending.isDone()) {
        return;
      }

      final NativeImage[] images;

      try {
        images = pending.join();
      } catch (RuntimeException e) {
        pending = null;

        return;
      }

      pending = null;

      GpuDevice device = RenderSystem.getDevice();
      String name = albedo.toString();

      if (images[0] != null) {
        NativeImage source = images[0];

        normal = device.createTexture(() -> name + " (labpbr normal)", 5, GpuFormat.RGBA8_UNORM, source.getWidth(),
            source.getHeight(), 1, 1);
        device.createCommandEncoder().writeToTexture(normal, source);
        normalView = device.createTextureView(normal);

        // The image is closed once its pixels are on the GPU.
        source.close();
      }

      if (images[1] != null) {
        NativeImage source = images[1];

        specular = device.createTexture(() -> name + " (labpbr specular)", 5, GpuFormat.RGBA8_UNORM, source.getWidth(),
            source.getHeight(), 1, 1);
        device.createCommandEncoder().writeToTexture(specular, source);
        specularView = device.createTextureView(specular);

        source.close();
      }

      if (plainLogged++ < 16) {
        LOG.info("labpbr: {} maps loaded for its first draw: normal {}, specular {}", albedo,
                 normal != null ? normal.getWidth(0) + "x" + normal.getHeight(0) : "none",
                 specular != null ? specular.getWidth(0) + "x" + specular.getHeight(0) : "none");
      }
    }

    void close() {
      if (pending != null) {
        // Images still loading are closed once they arrive
        pending.thenAccept(done -> {
          for (NativeImage image : done) {
            if (image != null) {
              image.close();
            }
          }
        });

        // Cleared at once; the callback above closes whatever the worker still delivers.
        pending = null;
      }

      if (normalView != null) {
        normalView.close();
      }

      if (normal != null) {
        normal.close();
      }

      if (specularView != null) {
        specularView.close();
      }

      if (specular != null) {
        specular.close();
      }

      normal = null;
      normalView = null;
      specular = null;
      specularView = null;
    }
  }

  /**
   * The 1x1 sentinels, created by sentinels() and freed only by close.
   */
  private @Nullable GpuTexture noNormalTex;
  private @Nullable GpuTexture noSpecularTex;
  private @Nullable GpuTextureView noNormal;
  private @Nullable GpuTextureView noSpecular;

  /**
   * Native memory outside the garbage collector, freed by trimScratch and close.
   */
  private @Nullable ByteBuffer scratch;

  /**
   * Keyed by atlas id; held only by update's loop, lookups and logSummary.
   */
  private final Map<Identifier, AtlasCompanion> atlases = new LinkedHashMap<>();
  private final Map<Identifier, Plain> plain = new HashMap<>();
  /**
   * Keyed by texture identity; each value is an AtlasCompanion, a Plain, or NONE for a texture
   * without maps.
   */
  private final Map<GpuTexture, Object> resolved = new IdentityHashMap<>();
  private static final Object NONE = new Object();
  private int resolvedGen = Integer.MIN_VALUE;
  /**
   * Albedo ids that some atlas sprite took under the current generation.
   */
  private final Set<Identifier> placed = new HashSet<>();

  private int placedGen = Integer.MIN_VALUE;
  private int loggedGen = Integer.MIN_VALUE;
  private boolean anyBuilt;

  /**
   * Keeps the sentinels and the generation markers other than loggedGen. That is reset so the
   * summary logs again if the maps come back.
   */
  private void release() {
    for (AtlasCompanion go : atlases.values()) {
      go.release();
    }

    atlases.clear();

    for (Plain entry : plain.values()) {
      entry.close();
    }

    plain.clear();
    resolved.clear();

    loggedGen = Integer.MIN_VALUE;
    anyBuilt = false;

    trimScratch();
  }

  @Override
  public void close() {
    // Everything release frees, plus the sentinels and the scratch buffer. Since noNormal ends
    // null, a later update would create new sentinels.
    release();

    if (noNormal != null) {
      noNormal.close();
    }

    if (noNormalTex != null) {
      noNormalTex.close();
    }

    if (noSpecular != null) {
      noSpecular.close();
    }

    if (noSpecularTex != null) {
      noSpecularTex.close();
    }

    noSpecular = noNormal = null;
    noSpecularTex = noNormalTex = null;

    if (scratch != null) {
      MemoryUtil.memFree(scratch);
    }

    scratch = null;
  }
}
