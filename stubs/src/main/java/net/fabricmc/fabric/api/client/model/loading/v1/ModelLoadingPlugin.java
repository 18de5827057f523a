// Stand-in for Fabric API (model loading), written from GalneFen's callers; not Fabric's code.
package net.fabricmc.fabric.api.client.model.loading.v1;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.fabricmc.fabric.api.event.Event;

/** Registered once; initialised again each time the models bake, with a fresh context. */
@FunctionalInterface
public interface ModelLoadingPlugin {
    /** The registered plugins, in order; read by the model manager when models bake. */
    List<ModelLoadingPlugin> REGISTERED = new CopyOnWriteArrayList<>();

    static void register(ModelLoadingPlugin plugin) {
        REGISTERED.add(plugin);
    }

    void initialize(Context pluginContext);

    interface Context {
        /** Modifiers run on each block state's model after it bakes, in registration order. */
        Event<ModelModifier.AfterBakeBlock> modifyBlockModelAfterBake();
    }
}
