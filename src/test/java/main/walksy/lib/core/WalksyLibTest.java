/*
 * Builds a jar for a dependent mod, resets the test game onto a temporary folder, then runs each
 * client entrypoint the loader lists and calls TestGame.settle() before inspecting the library's
 * singleton. Dependent's getConfig must run during that start, because its space only shows up in
 * the HUD registry if it does. It calls back into the singleton to create its HUD space and binds
 * that space to an option. The assertions then expect the space under the id clockmod:Clock:Clock,
 * clockmod as the only listed dependent, and both mods among the update-tracked ids.
 */
package main.walksy.lib.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import main.walksy.lib.api.WalksyLibEntrypoint;
import main.walksy.lib.api.config.Config;
import main.walksy.lib.api.config.option.Category;
import main.walksy.lib.api.config.option.OptionGroup;
import main.walksy.lib.api.config.option.Options;
import main.walksy.lib.api.hud.HudElement;
import main.walksy.lib.core.hud.HudSpace;
import main.walksy.lib.core.render.WLGraphics2D;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.api.FabricLoader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WalksyLibTest {

    /** A dependent mod: its config places one HUD element. */
    public static final class Dependent implements WalksyLibEntrypoint {
        @Override
        public Config getConfig() {
            // The element measures 40 by 10 per unit of scale and draws nothing, so only its
            // registration is under test.
            HudElement clock = new HudElement() {
                public float width(float scale) { return 40 * scale; }
                public float height(float scale) { return 10 * scale; }
                public void render(WLGraphics2D g, float x, float y, float scale, boolean editing) {}
            };
            // The space is created through the singleton, so this only works after the library has
            // started; binding it to an option below is what places it.
            HudSpace space = WalksyLib.getInstance().getHudSpaces().create("Clock", clock);
            return Config.builder()
                    .category(Category.builder("Clock").group(OptionGroup.builder("General")
                            .option(Options.ofHudSpace(space).build()).build()).build())
                    .build();
        }
    }

    @Test
    void theLoaderStartsTheModWhichRegistersADependentModsHudSpace(@TempDir Path tmp) throws Exception {
        // The jar names Dependent's class as its entrypoint, so Dependent is among the entrypoints
        // the loop below runs.
        TestGame.modJar(tmp, "clockmod", "1.0.0", Dependent.class.getName());
        TestGame.reset(tmp);
        // As the loader does: every client entrypoint of every mod, walksylib's among them.
        for (var container : FabricLoader.getInstance().getEntrypointContainers("client", ClientModInitializer.class))
            container.getEntrypoint().onInitializeClient();
        TestGame.settle();

        WalksyLib lib = WalksyLib.getInstance();
        assertNotNull(lib.getAppearancePage().config());
        assertNotNull(lib.getChangelog());
        assertNotNull(lib.getToastManager());
        // The list holds only clockmod, so the library's own mod is not counted among its
        // dependents.
        assertEquals(List.of("clockmod"), lib.getModEntryPointList().getMods().stream()
                .map(mod -> mod.getContainer().getMetadata().getId()).toList());
        assertEquals(List.of("clockmod:Clock:Clock"), lib.getHudSpaces().all().stream().map(HudSpace::id).toList());
        // containsAll rather than equality, so other tracked ids do not fail the check.
        assertTrue(lib.getModUpdates().trackedIds().containsAll(List.of("walksylib", "clockmod")));
    }
}
