/*
 * Builds two mod jars whose entrypoints create HUD spaces through the library and place them with
 * options; each start then registers the placed spaces under ids such as hudmod:Clock:Clock. Box
 * elements record every render call into the shared drawn list, which the render test clears
 * before each pass. The tests save positions and scales to the hud object of the library file and
 * read them back on the next start, including an older fraction-based entry. A single HudSpace on
 * the 854 × 480 screen is used to check anchoring, snapping, clamping and the scale grid. Another
 * test checks which mod's options form a space's settings page.
 */
package main.walksy.lib.core.hud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import main.walksy.lib.api.WalksyLibEntrypoint;
import main.walksy.lib.api.config.Config;
import main.walksy.lib.api.config.PathUtils;
import main.walksy.lib.api.config.option.Category;
import main.walksy.lib.api.config.option.OptionGroup;
import main.walksy.lib.api.config.option.Options;
import main.walksy.lib.api.hud.HudElement;
import main.walksy.lib.core.TestGame;
import main.walksy.lib.core.WalksyLib;
import main.walksy.lib.core.render.WLGraphics2D;

import net.minecraft.class_310;
import net.minecraft.class_332;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HudTest {

    /**
     * Shared across Box instances and tests; entries read name@x,y in render order.
     */
    static final List<String> drawn = new ArrayList<>();

    /** An element of a fixed size per unit of scale that records where it was drawn. */
    static final class Box implements HudElement {
        final String name;
        final float w, h;
        /**
         * shown drives visible(), while snap and step feed the scale rules and are set per test.
         */
        boolean shown = true, snap;
        float step;

        Box(String name, float w, float h) {
            this.name = name;
            this.w = w;
            this.h = h;
        }

        public boolean visible() { return shown; }
        public float scaleStep() { return step; }
        public boolean snapScale() { return snap; }
        public float width(float scale) { return w * scale; }
        public float height(float scale) { return h * scale; }
        public void render(WLGraphics2D g, float x, float y, float scale, boolean editing) {
            drawn.add(name + "@" + x + "," + y);
        }
    }

    /** Places Clock (with a setting beside it) and Bar (a name and an element alone); Orphan goes to no option. */
    public static final class HudMod implements WalksyLibEntrypoint {
        /**
         * Static so Late can place the same space; it must be set by HudMod's getConfig before
         * Late's runs.
         */
        static HudSpace clock;

        public Config getConfig() {
            var spaces = WalksyLib.getInstance().getHudSpaces();
            var bar = new Box("Bar", 100, 20);
            bar.step = .25f; // on a grid, but resized freely
            clock = spaces.create("Clock", new Box("Clock", 40, 10));
            // Orphan is created but bound to no option, which is what the warning test expects to
            // report.
            spaces.create("Orphan", new Box("Orphan", 5, 5));
            return Config.builder().category(Category.builder("Hud")
                    .group(OptionGroup.builder("Clock").option(Options.ofHudSpace(clock).build())
                            .option(Options.ofBoolean("Seconds", () -> true, true, v -> {}).build()).build())
                    .option(Options.ofButton("Bar", () -> {}).saveKey("bar")
                            .hudSpace(new HudSpace(null, "Bar", bar)).build())
                    .build()).build();
        }
    }

    /** A later mod placing HudMod's Clock too, and its own Dot. */
    public static final class Late implements WalksyLibEntrypoint {
        public Config getConfig() {
            return Config.builder().category(Category.builder("Late")
                    .option(Options.ofHudSpace(HudMod.clock).build())
                    .option(Options.ofHudSpace(new HudSpace(null, "Dot", new Box("Dot", 40, 10))).build())
                    .build()).build();
        }
    }

    /**
     * Both jars go into the same temporary folder, so a second start in one test sees what the
     * first saved.
     */
    private static WalksyLib start(Path tmp) throws Exception {
        TestGame.modJar(tmp, "hudmod", "1.0.0", HudMod.class.getName());
        TestGame.modJar(tmp, "late", "1.0.0", Late.class.getName());
        return TestGame.start(tmp);
    }

    private static HudSpace space(WalksyLib lib, String id) {
        // orElseThrow fails the test when no registered space has that id.
        return lib.getHudSpaces().all().stream().filter(s -> s.id().equals(id)).findFirst().orElseThrow();
    }

    private static JsonObject hudFile() throws Exception {
        // Read fresh on each call, since a save rewrites the file.
        return JsonParser.parseString(Files.readString(PathUtils.ofLibraryDir("walksylib"))).getAsJsonObject();
    }

    @Test
    void startRegistersEachPlacedElementAndWarnsOnceOfAnUnboundOne(@TempDir Path tmp) throws Exception {
        var err = new ByteArrayOutputStream();
        PrintStream old = System.err;
        // System.err is captured around the start and the warning pass, and restored in finally.
        System.setErr(new PrintStream(err, true));
        WalksyLib lib;
        try {
            lib = start(tmp);
            lib.getHudSpaces().warnUnregistered();
        } finally {
            System.setErr(old);
        }
        assertEquals(List.of("hudmod:Clock:Clock", "hudmod:bar:Bar", "late:Dot:Dot"),
                lib.getHudSpaces().all().stream().map(HudSpace::id).toList());
        // Splitting on the quoted name gives one more piece than there are matches, so exactly one
        // warning names Orphan.
        assertEquals(1, err.toString().split("\"Orphan\"", -1).length - 1);
        assertFalse(err.toString().contains("\"Clock\""));
    }

    @Test
    void placementIsSavedAndPutBackOnTheNextStart(@TempDir Path tmp) throws Exception {
        var lib = start(tmp);
        HudSpace clock = space(lib, "hudmod:Clock:Clock"), bar = space(lib, "hudmod:bar:Bar"), dot = space(lib, "late:Dot:Dot");
        // Each space is moved, nudged or scaled and the results are snapshotted; the next start
        // must reproduce them exactly.
        clock.setScreenPosition(700, 20);
        clock.nudge(-10.3f, 3);
        clock.setScale(2);
        bar.resize(1.3f);
        dot.setScreenPosition(100, 100);
        // reset puts Dot back to its defaults, so its saved offsetX is 0.
        dot.reset();
        lib.getHudSpaces().save();
        List<Float> before = List.of(clock.screenX(), clock.screenY(), clock.scale(), bar.screenX(), bar.scale());

        // Dot's entry in the older form: its top-left as a fraction of the screen.
        JsonObject root = hudFile();
        assertEquals(Set.of("hudmod:Clock:Clock", "hudmod:bar:Bar", "late:Dot:Dot"), root.getAsJsonObject("hud").keySet());
        assertEquals(0f, root.getAsJsonObject("hud").getAsJsonObject("late:Dot:Dot").get("offsetX").getAsFloat());
        root.getAsJsonObject("hud").add("late:Dot:Dot", JsonParser.parseString("{\"x\":0.5,\"y\":0.25}"));
        Files.writeString(PathUtils.ofLibraryDir("walksylib"), root.toString());

        // A second start over the same folder reads the saved file back.
        lib = start(tmp);
        clock = space(lib, "hudmod:Clock:Clock");
        bar = space(lib, "hudmod:bar:Bar");
        assertEquals(before, List.of(clock.screenX(), clock.screenY(), clock.scale(), bar.screenX(), bar.scale()));
        dot = space(lib, "late:Dot:Dot");
        // 0.5 × 854 and 0.25 × 480, now held against the centre.
        assertEquals(List.of(427f, 120f, .5f, .5f), List.of(dot.screenX(), dot.screenY(), dot.anchorX(), dot.anchorY()));
    }

    @Test
    void renderAllDrawsVisibleElementsOfEnabledModsOutsideEditHud(@TempDir Path tmp) throws Exception {
        var lib = start(tmp);
        ((Box) space(lib, "hudmod:bar:Bar").element()).shown = false;
        var g = WLGraphics2D.of(new class_332(class_310.method_1551()));
        drawn.clear();
        lib.getHudSpaces().renderAll(g);
        assertEquals(List.of("Clock@0.0,0.0", "Dot@0.0,0.0"), drawn);

        drawn.clear();
        // Marking late as disabled drops Dot from the pass.
        lib.getServerOptOuts().setDisabled(List.of("late"));
        lib.getHudSpaces().renderAll(g);
        assertEquals(List.of("Clock@0.0,0.0"), drawn);

        drawn.clear();
        // While the edit screen is open renderAll draws nothing; setOpen is undone in finally so
        // later tests still render.
        HudEditScreen.setOpen(true);
        try {
            lib.getHudSpaces().renderAll(g);
        } finally {
            HudEditScreen.setOpen(false);
        }
        assertEquals(List.of(), drawn);
    }

    @Test
    void settingsPageTakesTheFirstModPlacingTheElement(@TempDir Path tmp) throws Exception {
        var lib = start(tmp);
        // Clock is placed by both mods, and its settings page comes from hudmod, the first to
        // place it.
        var options = HudOptions.of(space(lib, "hudmod:Clock:Clock"));
        assertEquals("hudmod", options.owner());
        // The placing button itself is left out; the setting beside it stays.
        assertEquals(List.of("Clock"), options.groups().stream().map(OptionGroup::getName).toList());
        // Seconds stays beside the placing option, which is dropped.
        assertEquals("Seconds", options.groups().get(0).getOptions().get(0).getName());
    }

    @Test
    void placementRules(@TempDir Path tmp) throws Exception {
        TestGame.start(tmp); // screen 854 × 480
        var box = new Box("b", 100, 20);
        // Built directly, without registering, to check placement on its own.
        var s = new HudSpace("t:k:b", "b", box);

        // Anchor: nearest edge, the centre winning a tie (188.5 is as far from the left as from the centre).
        s.setScreenPosition(10.3f, 300);
        assertEquals(List.of(0f, 10.5f, .5f, 70f), List.of(s.anchorX(), s.offsetX(), s.anchorY(), s.offsetY()));
        // The box centre 188.5 + 50 = 238.5 is 188.5 from both the left edge and the centre 427.
        s.setScreenPosition(188.5f, 0);
        assertEquals(.5f, s.anchorX());
        // Snap: within 2.5 px of the anchor the offset is zero; a nudge is not snapped.
        s.setScreenPosition(752.3f, 2);
        assertEquals(List.of(1f, 0f, 0f, 0f), List.of(s.anchorX(), s.offsetX(), s.anchorY(), s.offsetY()));
        assertTrue(s.isOnAnchorX() && s.isOnAnchorY());
        s.nudge(-1.3f, 0);
        // The nudge moves −1.3 from the snapped position and rounds to the half pixel −1.5 without
        // snapping back.
        assertEquals(-1.5f, s.offsetX());

        // Clamp: kept on screen; one wider than the screen keeps covering it.
        s.setScreenPosition(-50, 900);
        // x −50 clamps to 0, and y 900 to 480 − 20 = 460.
        assertEquals(List.of(0f, 460f), List.of(s.screenX(), s.screenY()));
        s.nudge(0, 40);
        assertEquals(460f, s.screenY());
        var wide = new HudSpace("t:k:w", "w", new Box("w", 1000, 20));
        wide.setScreenPosition(-200, 0);
        // A box wider than the screen is kept between 854 − 1000 = −146 and 0, so −200 clamps to
        // −146.
        assertEquals(-146f, wide.screenX());

        // Scale grid: step 0.5 rounds, never below one step nor above 8; free resizing only clamps.
        box.step = .5f;
        s.setScale(1.3f);
        // 1.3 rounds to the nearest 0.5, giving 1.5; below, 0.1 rises to one step and 20 falls to
        // the cap of 8.
        assertEquals(1.5f, s.scale());
        s.setScale(.1f);
        assertEquals(.5f, s.scale());
        s.setScale(20);
        assertEquals(8f, s.scale());
        // resize keeps 1.3 off the grid until snap is set, then rounds it like setScale does.
        s.resize(1.3f);
        assertEquals(1.3f, s.scale());
        box.snap = true;
        s.resize(1.3f);
        assertEquals(1.5f, s.scale());
        s.reset();
        assertTrue(s.isDefault());
    }

    @Test
    void saveAndLoadPaths(@TempDir Path tmp) throws Exception {
        // Only reset, not start, so the file is written before the first start reads it.
        TestGame.reset(tmp);
        Path file = PathUtils.ofLibraryDir("walksylib");
        Files.createDirectories(file.getParent());
        // Bad values read as their fallbacks; an entry for no registered space is dropped on save.
        String text = "{\"Changelog\":{\"seen\":1},\"hud\":{\"gone:a:b\":{\"scale\":2},"
                + "\"hudmod:Clock:Clock\":{\"anchorX\":1,\"anchorY\":\"bad\",\"offsetX\":-4,\"scale\":\"x\"},"
                + "\"late:Pin:Pin\":{\"scale\":2}}}";
        Files.writeString(file, text);

        var lib = start(tmp);
        var clock = space(lib, "hudmod:Clock:Clock");
        // anchorX 1 and offsetX −4 load as written; the bad anchorY and scale read as 0.5 and 1,
        // and the missing offsetY as 0.
        assertEquals(List.of(1f, .5f, -4f, 0f, 1f),
                List.of(clock.anchorX(), clock.anchorY(), clock.offsetX(), clock.offsetY(), clock.scale()));
        lib.getHudSpaces().save(); // nothing changed: the file is left alone
        assertEquals(text, Files.readString(file));

        // Changing Clock's scale gives this save something to write.
        clock.setScale(3);
        // A space with a saved entry registered before the save keeps the change pending.
        lib.getHudSpaces().register("late:Pin:Pin", "Pin", new Box("Pin", 5, 5));
        lib.getHudSpaces().save();
        JsonObject root = hudFile();
        // The Changelog part outside hud survives the rewrite.
        assertEquals(1, root.getAsJsonObject("Changelog").get("seen").getAsInt());
        // gone:a:b matches no registered space, so the save drops it.
        assertFalse(root.getAsJsonObject("hud").has("gone:a:b"));
        assertEquals(3f, root.getAsJsonObject("hud").getAsJsonObject("hudmod:Clock:Clock").get("scale").getAsFloat());
    }
}
