package main.walksy.lib.core.mods;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;

import main.walksy.lib.api.WalksyLibEntrypoint;
import main.walksy.lib.api.config.Config;
import main.walksy.lib.core.TestGame;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ModEntryPointListTest {

    public static final class WithConfig implements WalksyLibEntrypoint {
        public Config getConfig() {
            return Config.builder().build();
        }
    }

    public static final class WithoutConfig implements WalksyLibEntrypoint {
        public Config getConfig() {
            return null;
        }
    }

    @Test
    void dependentModsAreListedInEntryPointOrder(@TempDir Path tmp) throws Exception {
        TestGame.modJar(tmp, "beta", "1.0.0", WithoutConfig.class.getName());
        TestGame.modJar(tmp, "alpha", "2.0.0", WithConfig.class.getName());

        List<Mod> mods = TestGame.start(tmp).getModEntryPointList().getMods();

        // The loader reads <gameDir>/mods in name order: alpha before beta.
        assertEquals(List.of("alpha", "beta"), mods.stream().map(Mod::getDisplayName).toList());
        assertEquals("2.0.0", mods.get(0).getContainer().getMetadata().getVersion().getFriendlyString());
        assertEquals(List.of(true, false), mods.stream().map(Mod::hasConfig).toList());
    }
}
