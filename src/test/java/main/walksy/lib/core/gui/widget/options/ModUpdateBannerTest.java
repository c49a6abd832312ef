/*
 * Renders a ModUpdateBanner for an outdated mod and records, frame by frame, which pipelines,
 * vertex colours and queued text runs reach the render device as the install state moves from none
 * through downloading and failed to done. Each test starts the test game against a local Modrinth
 * server fed from files in the temporary folder. Presses and releases are sent at fixed points
 * over the two buttons. The install button's label and active flag are read by reflection, since
 * the banner does not expose that button. The server is stopped after each test, so every test
 * must start one.
 */
package main.walksy.lib.core.gui.widget.options;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.systems.RenderSystem;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import main.walksy.lib.core.TestGame;
import main.walksy.lib.core.gui.style.Theme;
import main.walksy.lib.core.gui.widget.WLButton;
import main.walksy.lib.core.mods.remote.ModUpdate;
import main.walksy.lib.core.mods.remote.ModUpdate.Install;
import main.walksy.lib.core.mods.remote.ModUpdates;
import main.walksy.lib.core.render.WLRenderSystem;
import main.walksy.lib.core.render.font.msdf.BitmapTextRenderQueue;

import net.minecraft.class_10865;
import net.minecraft.class_11909;
import net.minecraft.class_156;
import net.minecraft.class_310;
import net.minecraft.class_332;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.ModrinthServer;

/** A 400-wide banner at the origin, scale 1: Install spans x 174..278, View on Modrinth 284..388, y 19..39. */
class ModUpdateBannerTest {
    /**
     * The page registered for clockmod, which the View on Modrinth button is expected to open.
     */
    private static final String PAGE = "https://modrinth.com/mod/clockmod";
    @TempDir
    Path tmp;
    /**
     * Set by each test; stop() calls modrinth.stop() unconditionally, so a test that never starts
     * one fails there.
     */
    private ModrinthServer modrinth;

    /** What one drawn frame reached the stand-in device: each draw's pipeline, every vertex colour, the text runs. */
    record Frame(List<String> pipelines, Set<Integer> colours, int texts) {}

    /**
     * Pending work is settled before the server goes away.
     */
    @AfterEach
    void stop() {
        TestGame.settle();
        modrinth.stop();
    }

    /** clockmod 1.0.0 is installed and 2.0.0 is on the stand-in Modrinth; checked until it is outdated. */
    private ModUpdate outdated() throws Exception {
        Path data = Files.createDirectories(tmp.resolve("modrinth/clockmod"));
        Files.writeString(data.resolve("project.json"),
                "{\"id\":\"CLK\",\"slug\":\"clockmod\",\"title\":\"Clock\",\"project_type\":\"mod\",\"author\":\"someone\"}");
        // A newer release than the installed 1.0.0, with a primary jar file to download.
        Files.writeString(data.resolve("2.0.0.json"), "{\"id\":\"V2\",\"version_number\":\"2.0.0\",\"version_type\":\"release\","
                + "\"date_published\":\"2025-01-01T00:00:00Z\",\"game_versions\":[\"1.21.11\"],\"loaders\":[\"fabric\"],"
                + "\"changelog\":\"Faster\",\"files\":[{\"filename\":\"clockmod-2.0.0.jar\",\"primary\":true}]}");
        modrinth = ModrinthServer.start(tmp.resolve("modrinth"));
        // The jar makes clockmod 1.0.0 the installed version and gives it no entrypoint.
        TestGame.modJar(tmp, "clockmod", "1.0.0", null);
        ModUpdates updates = TestGame.start(tmp, modrinth.baseUrl()).getModUpdates();
        updates.register("clockmod", PAGE);
        ModUpdate update = updates.of("clockmod");
        // isOutdated is only asserted after TestGame.settle() has run.
        updates.checkAll(null);
        TestGame.settle();
        assertTrue(update.isOutdated());
        return update;
    }

    /**
     * Polls every 25 ms up to 400 times, about 10 seconds, then asserts once more so a timeout
     * fails the test.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) Thread.sleep(25);
        assertTrue(done.getAsBoolean());
    }

    /** Draws the banner through the game's render call, then ends the GUI pass as the game does. */
    private static Frame draw(ModUpdateBanner banner) {
        class_10865 device = (class_10865) RenderSystem.getDevice();
        // Clearing the device's recorded passes and noting the text queue's count first make the
        // frame hold only what this draw adds.
        device.clear();
        int queued = BitmapTextRenderQueue.queuedCount();
        banner.method_25394(new class_332(class_310.method_1551()), 0, 0, 0f);
        // Text runs are counted from the queue before flushText, then the flushed draws are read
        // with the rest.
        int texts = BitmapTextRenderQueue.queuedCount() - queued;
        WLRenderSystem.flushText();
        List<String> pipelines = new ArrayList<>();
        Set<Integer> colours = new HashSet<>();
        for (class_10865.Pass pass : device.passes()) {
            for (class_10865.Draw d : pass.draws) {
                // The shared pipeline prefix is stripped so the names compare as short strings.
                pipelines.add(d.pipeline().getLocation().replace("walksylib:pipeline/", ""));
                ByteBuffer v = d.vertexData();
                // Each vertex is 24 bytes with its colour at byte 20, stored as red, green, blue,
                // alpha; they are packed into one ARGB int, so bytes 0x11, 0x22, 0x33, 0xFF give
                // 0xFF112233.
                for (int i = 20; i + 4 <= v.limit(); i += 24)
                    colours.add((v.get(i + 3) & 0xFF) << 24 | (v.get(i) & 0xFF) << 16 | (v.get(i + 1) & 0xFF) << 8 | v.get(i + 2) & 0xFF);
            }
        }
        return new Frame(pipelines, colours, texts);
    }

    /** The install button's label and whether it takes presses. */
    private static String install(ModUpdateBanner banner) throws Exception {
        Field field = ModUpdateBanner.class.getDeclaredField("installButton");
        field.setAccessible(true);
        WLButton button = (WLButton) field.get(banner);
        Field label = WLButton.class.getDeclaredField("label");
        label.setAccessible(true);
        // An inactive button gets " (inactive)" appended, so one string checks both the label and
        // the flag.
        return label.get(button) + (button.field_22763 ? "" : " (inactive)");
    }

    private static boolean press(ModUpdateBanner banner, double x) {
        // y 29 is the middle of the buttons' 19..39 band, so x alone picks the button.
        return banner.method_25402(new class_11909(x, 29, 0), false);
    }

    @Test
    void theBannerDrawsEachInstallStateAndNothingWhenFaded() throws Exception {
        ModUpdate update = outdated();
        ModUpdateBanner banner = new ModUpdateBanner(update, 0, 0, 400);
        // The five draws the card starts with; later frames are checked to start with them too.
        List<String> card = List.of("liquid_glass_standin", "rounded_fill", "textured", "liquid_glass_standin",
                "liquid_glass_standin");

        Frame none = draw(banner);
        assertEquals(card, none.pipelines().subList(0, 5));
        // Eyebrow, "You have 1.0.0", name plate and the two labels.
        assertEquals(5, none.texts());
        assertEquals("Install 2.0.0", install(banner));
        assertTrue(none.colours().containsAll(List.of(ModUpdateBanner.green(), Theme.get().tertiaryLabel(), Theme.get().label())));

        // The download waits on a Modrinth that answers only when let go, then fails.
        CountDownLatch let = new CountDownLatch(1);
        HttpServer held = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        held.createContext("/", exchange -> {
            try { let.await(); } catch (InterruptedException ignored) { }
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        held.start();
        // The property points the download at the held server; it stays set until reassigned
        // further down.
        System.setProperty("walksylib.modrinth", "http://127.0.0.1:" + held.getAddress().getPort());
        // x 200 falls inside Install's 174..278 span.
        assertTrue(press(banner, 200));
        Frame downloading = draw(banner);
        assertEquals("Downloading... (inactive)", install(banner));
        // The downloading frame draws four text runs instead of five and uses the accent colour.
        assertEquals(4, downloading.texts());
        assertTrue(downloading.colours().contains(Theme.get().accent()));

        // Releasing the latch lets the handler answer 503, which fails the download.
        let.countDown();
        waitFor(() -> update.installState() == Install.FAILED);
        held.stop(0);
        Frame failed = draw(banner);
        assertEquals("Try Again", install(banner));
        assertEquals(5, failed.texts());
        assertTrue(failed.colours().contains(Theme.get().destructive()));

        // Pointing back at the working server lets Try Again succeed.
        System.setProperty("walksylib.modrinth", modrinth.baseUrl());
        assertTrue(press(banner, 200));
        waitFor(() -> update.installState() == Install.DONE);
        Frame done = draw(banner);
        assertEquals("Installed (inactive)", install(banner));
        assertEquals(card, done.pipelines().subList(0, 5));

        // After method_25350(0f) the banner adds no draws and no text, so the frame equals an
        // empty one.
        banner.method_25350(0f);
        assertEquals(new Frame(List.of(), Set.of(), 0), draw(banner));
    }

    @Test
    void pressesReachTheButtonUnderThePointerAndAReleaseReachesBoth() throws Exception {
        ModUpdate update = outdated();
        ModUpdateBanner banner = new ModUpdateBanner(update, 0, 0, 400);
        draw(banner);
        // OPENED's size before the presses, so only new entries are compared.
        int opened = class_156.class_158.OPENED.size();

        // x 50 lies left of both buttons, so the press is not taken and nothing opens.
        assertFalse(press(banner, 50));
        assertEquals(opened, class_156.class_158.OPENED.size());
        // x 300 is inside View on Modrinth's 284..388 span; it opens PAGE and leaves the install
        // state untouched.
        assertTrue(press(banner, 300));
        assertEquals(List.of(PAGE), class_156.class_158.OPENED.subList(opened, opened + 1));
        assertEquals(Install.NONE, update.installState());
        // Both buttons are held now: one release lets both go.
        assertTrue(press(banner, 200));
        assertTrue(update.installState() != Install.NONE);
        // The first release reports it was handled; a second finds nothing held and returns false.
        assertTrue(banner.method_25406(new class_11909(0, 0, 0)));
        assertFalse(banner.method_25406(new class_11909(0, 0, 0)));
        // Waiting here lets the started install finish before stop() shuts the server down.
        waitFor(() -> update.installState() == Install.DONE);
    }

    @Test
    void aBlockedUpdateCannotInstallAndTheWellNestsItsAlphas() throws Exception {
        // The server is rooted at the bare temporary folder, with no project files in it.
        modrinth = ModrinthServer.start(tmp);
        TestGame.start(tmp, modrinth.baseUrl());
        // Never checked: Modrinth published no file for it.
        ModUpdate blocked = new ModUpdate("ghost", "ghost", "https://modrinth.com/mod/ghost");
        ModUpdateBanner banner = new ModUpdateBanner(blocked, 0, 0, 400);
        // Half alpha for the whole banner, which the expected well colour depends on.
        banner.method_25350(0.5f);
        // 255 × 0.16 = 40.8 rounds to 41, and 41 × 0.5 = 20.5 rounds to 21, the alpha expected
        // over green's RGB below.
        Frame frame = draw(banner);
        // Nothing follows Install because the never-checked update has no version to show, and the
        // button is inactive.
        assertEquals("Install  (inactive)", install(banner));
        // The press at x 200 lands on the inactive button, is refused, and starts no install.
        assertFalse(press(banner, 200));
        assertEquals(Install.NONE, blocked.installState());
        // The well is 16% of the green, then half of that for the banner's alpha: round(round(255 * 0.16) * 0.5).
        assertTrue(frame.colours().contains(21 << 24 | ModUpdateBanner.green() & 0xFFFFFF));
    }
}
