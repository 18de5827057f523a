// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.client;

import com.mojang.blaze3d.platform.FramerateLimitTracker;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.device.BackendCreationException;

import java.nio.file.Path;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.debug.DebugScreenEntryList;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.worldselection.WorldOpenFlows;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.model.AtlasManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.packs.resources.ReloadableResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;

/**
 * The client: its options, GUI, input, renderers and the world it shows. It is the client thread's executor:
 * {@link #execute} queues a task and {@link #runTick} runs the queue. A start drives it with {@link #runTick},
 * {@link #renderFrame} and the input methods ({@link #keyPress}, {@link #keyRelease}, {@link #typeChar} and
 * the {@link MouseHandler}), enters a world with {@link #joinWorld} and leaves it with {@link #disconnect}.
 */
public class Minecraft implements Executor {
    private static Minecraft instance;

    public final Options options;
    public final Font font = new Font();
    public final MouseHandler mouseHandler;
    public final DebugScreenEntryList debugEntries = new DebugScreenEntryList();
    public final Gui gui;
    public final GameRenderer gameRenderer;
    public LevelRenderer levelRenderer;
    public LevelRenderer levelExtractor;
    public ClientLevel level;
    public LocalPlayer player;
    private IntegratedServer singleplayerServer;
    private ClientPacketListener connection;
    private final BackendCreationException backendCreationException;
    private final Path gameDir;
    /**
     * A fixed 1280 by 720 window at GUI scale 2; the game takes the GUI scale from its options.
     */
    private final Window window = new Window(1280, 720, 2);
    /**
     * A fixed limit of 120; the game takes it from the framerate option.
     */
    private final FramerateLimitTracker framerateLimitTracker = new FramerateLimitTracker(120);
    private final DeltaTracker deltaTracker = new DeltaTracker();
    private final PackRepository resourcePackRepository;
    private final ReloadableResourceManager resourceManager = new ReloadableResourceManager();
    private final TextureManager textureManager = new TextureManager();
    private final AtlasManager atlasManager = new AtlasManager(textureManager);
    private final ModelManager modelManager = new ModelManager(atlasManager);
    private final BlockEntityRenderDispatcher blockEntityRenderDispatcher = new BlockEntityRenderDispatcher(modelManager::entityModels);
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher(modelManager::entityModels);
    private final BlockColors blockColors = new BlockColors();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private volatile boolean running = true;
    private long lastFrameNs;
    private GuiGraphicsExtractor frame;

    /**
     * @param gameDir                   the game folder (options.txt, resourcepacks/)
     * @param backendCreationException  why the preferred graphics backend could not start, or null
     */
    public Minecraft(Path gameDir, BackendCreationException backendCreationException) {
        instance = this;
        this.backendCreationException = backendCreationException;
        this.gameDir = gameDir;
        this.options = new Options(gameDir);
        this.resourcePackRepository = new PackRepository(gameDir.resolve("resourcepacks"));
        // A reload stitches the atlases, bakes the block models (then the entity model set), then makes the renderers;
        // last, the level's sections are meshed again.
        resourceManager.registerReloadListener(atlasManager);
        resourceManager.registerReloadListener(modelManager);
        resourceManager.registerReloadListener(blockEntityRenderDispatcher);
        resourceManager.registerReloadListener(entityRenderDispatcher);
        this.mouseHandler = new MouseHandler(this);
        this.gui = new Gui(this);
        this.gameRenderer = new GameRenderer(this);
        this.levelRenderer = new LevelRenderer(this, textureManager, new RenderBuffers(1));
        this.levelExtractor = levelRenderer;
        resourceManager.registerReloadListener(levelRenderer);
    }

    public static Minecraft getInstance() {
        return instance;
    }

    @Override
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** One client tick: the queued tasks, the GUI (screen, HUD, toasts), then the END_CLIENT_TICK listeners. */
    public void runTick() {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
        deltaTracker.onTick();
        gui.tick();
        if (connection != null && !isPaused()) connection.tick();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }

    /** One frame: turns the player by the mouse, renders the level, then the GUI into a kept frame. */
    public GuiGraphicsExtractor renderFrame() {
        long now = System.nanoTime();
        deltaTracker.onFrame();
        mouseHandler.handleAccumulatedMovement();
        gameRenderer.render(deltaTracker, true);
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(window.getGuiScaledWidth(), window.getGuiScaledHeight());
        gui.extractRenderState(graphics, deltaTracker, (int) mouseHandler.guiX(), (int) mouseHandler.guiY());
        if (lastFrameNs != 0L) gui.debugOverlay.logFrameDuration(now - lastFrameNs);
        lastFrameNs = now;
        frame = graphics;
        if (RenderSystem.tryGetDevice() != null) RenderSystem.flipFrame();
        return graphics;
    }

    /** What the last frame drew. */
    public GuiGraphicsExtractor frame() {
        return frame;
    }

    /** A key goes down: to the open screen, or else F1, F3 and the key mappings. */
    public void keyPress(int key) {
        InputConstants.setKeyDown(key, true);
        framerateLimitTracker.onInputReceived();
        KeyEvent event = new KeyEvent(key, 0, 0);
        Screen screen = gui.screen();
        if (screen != null) {
            screen.keyPressed(event);
            return;
        }
        if (key == InputConstants.KEY_F3) debugEntries.toggleOverlay();
        else if (options.keyToggleGui.matches(event)) gui.hud.toggle();
        InputConstants.Key k = new InputConstants.Key(InputConstants.Type.KEYBOARD, key);
        KeyMapping.set(k, true);
        KeyMapping.click(k);
    }

    public void keyRelease(int key) {
        InputConstants.setKeyDown(key, false);
        KeyMapping.set(new InputConstants.Key(InputConstants.Type.KEYBOARD, key), false);
        if (gui.screen() != null) gui.screen().keyReleased(new KeyEvent(key, 0, 0));
    }

    public void typeChar(int codePoint) {
        if (gui.screen() != null) gui.screen().charTyped(codePoint);
    }

    /** Joins the integrated server's world: its level and player become the client's, the screen closes. */
    public void joinWorld(IntegratedServer server) {
        singleplayerServer = server;
        connection = server.connect(options.getEffectiveRenderDistance());
        level = connection.getLevel();
        player = connection.getPlayer();
        levelRenderer.setRenderDistance(options.getEffectiveRenderDistance());
        levelRenderer.setLevel(level);
        gui.setScreen(null);
    }

    public WorldOpenFlows createWorldOpenFlows() {
        return new WorldOpenFlows(this, gameDir.resolve("saves"));
    }

    /** Leaves the world: the DISCONNECT listeners run while it is still there, then the server stops and saves. */
    public void disconnect() {
        if (connection != null) {
            ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(connection, this);
            connection.disconnect();
        }
        if (singleplayerServer != null) singleplayerServer.halt(true);
        level = null;
        player = null;
        connection = null;
        singleplayerServer = null;
        levelRenderer.setLevel(null);
        gui.setScreen(null);
    }

    public CompletableFuture<Void> reloadResourcePacks() {
        // Reloads at once and returns a completed future, unlike the game, whose reload runs in
        // the background and finishes later.
        resourceManager.reload(resourcePackRepository.openAllSelected());
        return CompletableFuture.completedFuture(null);
    }

    public void stop() {
        running = false;
    }

    public boolean isRunning() {
        return running;
    }

    public boolean isPaused() {
        return singleplayerServer != null && gui.screen() != null && gui.screen().isPauseScreen();
    }

    public Window getWindow() {
        return window;
    }

    public FramerateLimitTracker getFramerateLimitTracker() {
        return framerateLimitTracker;
    }

    public DeltaTracker getDeltaTracker() {
        return deltaTracker;
    }

    public IntegratedServer getSingleplayerServer() {
        return singleplayerServer;
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    public Entity getCameraEntity() {
        // Always the player here; the game returns its camera entity, which differs when
        // spectating another entity.
        return player;
    }

    public boolean showOnlyReducedInfo() {
        // Always false here; the game turns it on with the reduced debug info option or game rule.
        return false;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public PackRepository getResourcePackRepository() {
        return resourcePackRepository;
    }


    public TextureManager getTextureManager() {
        return textureManager;
    }

    public AtlasManager getAtlasManager() {
        return atlasManager;
    }

    public ModelManager getModelManager() {
        return modelManager;
    }

    public EntityRenderDispatcher getEntityRenderDispatcher() {
        return entityRenderDispatcher;
    }

    public BlockEntityRenderDispatcher getBlockEntityRenderDispatcher() {
        return blockEntityRenderDispatcher;
    }

    public BlockColors getBlockColors() {
        return blockColors;
    }
}
