// The example host (not a stand-in for a product): plays the loader, the game loop and Mixin around WalksyLib.
// It sets up a temporary game, one dependent mod and the Modrinth stand-in, starts the mod through its
// entrypoint as Fabric Loader does, runs a few frames through the merged mixins, and prints what happened.
package standin;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import com.mojang.blaze3d.opengl.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.terraformersmc.modmenu.gui.ModsScreen;

import main.walksy.lib.core.WalksyLib;
import main.walksy.lib.core.gui.widget.options.ModUpdateBanner;
import main.walksy.lib.core.mods.remote.ModUpdate;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.minecraft.class_10219;
import net.minecraft.class_10865;
import net.minecraft.class_11228;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.vulkanmod.vulkan.Renderer;
import net.vulkanmod.vulkan.pass.MainPass;

public final class Example {
    private static final int FRAMES = 3;
    private static ModUpdateBanner banner;

    /** Runs {@link #run()} inside the merging class loader, as the game runs inside Fabric's. */
    public static void main(String[] args) throws Exception {
        MixinLoader loader = new MixinLoader(Example.class.getClassLoader(), "walksylib.mixins.json");
        Thread.currentThread().setContextClassLoader(loader);
        loader.loadClass(Example.class.getName()).getMethod("run").invoke(null);
    }

    public static void run() throws Exception {
        // The game: a temporary game dir, a window, the game version.
        Path tmp = Files.createTempDirectory("walksylib-example");
        Path gameDir = tmp.resolve("game");
        System.setProperty("stub.gameDir", gameDir.toString());
        System.setProperty("walksylib.globalDir", tmp.resolve("global").toString());
        System.setProperty("stub.windowWidth", "1280");
        System.setProperty("stub.windowHeight", "720");
        System.setProperty("stub.guiScale", "2");
        System.setProperty("stub.minecraftVersion", "1.21.11");
        modJar(gameDir.resolve("mods").resolve("clockmod-1.0.0.jar"), """
                {"schemaVersion": 1, "id": "clockmod", "version": "1.0.0", "name": "Clock Mod", "authors": ["Walksy"],
                 "entrypoints": {"walksylib": ["standin.ClockMod"]}, "depends": {"walksylib": "*"}}""");
        ModrinthServer modrinth = ModrinthServer.start(Path.of("stubs", "modrinth"));
        System.setProperty("walksylib.modrinth", modrinth.baseUrl());
        try {
            // The loader: find the mods, then start every client entrypoint (WalksyLib's among them).
            System.out.println("Mods found:");
            for (ModContainer mod : FabricLoader.getInstance().getAllMods()) {
                System.out.println("  " + mod.getMetadata().getId() + " " + mod.getMetadata().getVersion().getFriendlyString()
                        + "  (" + mod.getOrigin().getKind() + " " + mod.getOrigin().getPaths() + ")");
            }
            for (var entry : FabricLoader.getInstance().getEntrypointContainers("client", ClientModInitializer.class)) {
                entry.getEntrypoint().onInitializeClient();
            }
            WalksyLib lib = WalksyLib.getInstance();
            System.out.println("Mods on WalksyLib: " + lib.getModEntryPointList().getMods().stream()
                    .map(m -> m.getContainer().getMetadata().getId()).toList());
            System.out.println("HUD spaces: " + lib.getHudSpaces().all().stream().map(s -> s.id()).toList());

            // The update check runs off-thread against the Modrinth stand-in: wait briefly for it.
            printUpdates(lib);
            System.out.println("Update toast queued: " + lib.getToastManager().hasCards());
            // A screen showing the update banner of the outdated dependent mod, drawn in each frame's GUI pass.
            ModUpdate clockUpdate = lib.getModUpdates().of("clockmod");
            if (clockUpdate != null && clockUpdate.isOutdated()) banner = new ModUpdateBanner(clockUpdate, 20, 200, 420);

            // The game loop: HUD, a Mod Menu screen's background, the GUI render, then present.
            class_310 client = class_310.method_1551();
            class_11228 guiRenderer = new class_11228();
            ModsScreen modsScreen = new ModsScreen(null);
            class_10865 device = (class_10865) RenderSystem.getDevice();
            for (int frame = 1; frame <= FRAMES; frame++) {
                frame("Frame " + frame, client, guiRenderer, modsScreen, device, () -> {});
            }

            // Under VulkanMod the present hook draws the top layer only until VulkanMod's frame-end hook
            // has been seen; from then on that hook draws it, before the main pass ends.
            modJar(gameDir.resolve("mods").resolve("vulkanmod-0.5.0.jar"), """
                    {"schemaVersion": 1, "id": "vulkanmod", "version": "0.5.0", "name": "VulkanMod"}""");
            FabricLoader.reset();
            Renderer vulkanRenderer = new Renderer();
            frame("VulkanMod frame 1 (frame-end hook not seen yet)", client, guiRenderer, modsScreen, device, () -> {});
            frame("VulkanMod frame 2", client, guiRenderer, modsScreen, device, vulkanRenderer::endFrame);
        } finally {
            modrinth.stop();
            try (Stream<Path> files = Files.walk(tmp)) {
                files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
    }

    /** One frame of the game loop: HUD, a Mod Menu screen's background, the GUI render, {@code endFrame}, then present. */
    private static void frame(String name, class_310 client, class_11228 guiRenderer, ModsScreen modsScreen, class_10865 device,
                              Runnable endFrame) throws InterruptedException {
        Thread.sleep(100);
        class_332 context = new class_332(client);
        client.field_1705.method_1753(context, 1f);
        modsScreen.method_25420(context, 0, 0, 1f);
        if (banner != null) banner.method_25394(context, 0, 0, 1f);
        guiRenderer.add("vanilla GUI element");
        guiRenderer.method_71291();
        guiRenderer.clear();
        endFrame.run();
        client.method_22683().method_15998(new class_10219());

        System.out.println(name + " (presented frames: " + RenderSystem.frames() + ", VulkanMod main passes ended: " + MainPass.ended + ")");
        if (banner != null) System.out.println("  Update banner: " + banner.method_25368() + "x" + banner.method_25364() + " at alpha " + banner.method_75798());
        System.out.println("  Mod Menu background steps: " + modsScreen.steps
                + ", HUD renders: " + client.field_1705.renders + ", method_72738 calls: " + client.field_1705.method72738Calls);
        System.out.println("  GL calls: " + GlStateManager.CALLS);
        System.out.print(device.describe().indent(2));
        modsScreen.steps.clear();
        GlStateManager.CALLS.clear();
        device.clear();
    }

    private static void printUpdates(WalksyLib lib) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < deadline && lib.getModUpdates().trackedIds().stream().map(lib.getModUpdates()::of)
                .anyMatch(u -> u == null || u.state() == ModUpdate.State.IDLE || u.state() == ModUpdate.State.CHECKING)) {
            Thread.sleep(50);
        }
        System.out.println("Update check:");
        for (String id : new TreeSet<>(lib.getModUpdates().trackedIds())) {
            ModUpdate u = lib.getModUpdates().of(id);
            if (u == null) System.out.println("  " + id + ": not published on Modrinth");
            else System.out.println("  " + id + ": " + u.state() + ", installed " + u.currentVersion()
                    + (u.latestVersion().isEmpty() ? "" : ", latest " + u.latestVersion()) + (u.error().isEmpty() ? "" : " (" + u.error() + ")"));
        }
    }

    /** A mod's jar holding only its fabric.mod.json (the dependent mod's names {@link ClockMod} under "walksylib"). */
    private static void modJar(Path jar, String json) throws Exception {
        Files.createDirectories(jar.getParent());
        try (OutputStream out = Files.newOutputStream(jar); JarOutputStream zip = new JarOutputStream(out)) {
            zip.putNextEntry(new JarEntry("fabric.mod.json"));
            zip.write(json.getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
    }
}
