package main.walksy.lib.core.hud;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import main.walksy.lib.api.config.Config;
import main.walksy.lib.api.config.PathUtils;
import main.walksy.lib.api.config.option.Option;
import main.walksy.lib.api.hud.HudElement;
import main.walksy.lib.core.WalksyLib;
import main.walksy.lib.core.config.serialization.JsonFiles;
import main.walksy.lib.core.render.WLGraphics2D;
import main.walksy.lib.core.render.WLRenderSystem;

/**
 * Registry of bound spaces, saved under the "hud" key of the shared library file. The map and the
 * saved state are only touched under this object's lock.
 */
public final class HudSpaces {

    private static final String KEY = "hud";

    /**
     * Insertion order makes drawing and saving follow registration order.
     */
    private final Map<String, HudSpace> spaces = new LinkedHashMap<>();

    /** Spaces from {@link #create}, kept until {@link #warnUnregistered} checks that something bound them. */
    private final List<HudSpace> created = new ArrayList<>();
    private boolean dirty;
    private boolean loaded;
    private JsonObject saved;

    private static Path file() {
        return PathUtils.ofLibraryDir("walksylib");
    }

    /**
     * Creates an unbound space; it is registered once an {@link Option} is given it.
     */
    public HudSpace create(String name, HudElement element) {
        HudSpace hudSpace = new HudSpace(null, name, element);
        synchronized (this) {
            this.created.add(hudSpace);
        }
        return hudSpace;
    }

    /** Logs every created space that no option bound, then forgets the created spaces. */
    public synchronized void warnUnregistered() {
        for (var hudSpace : this.created) {
            if (hudSpace.isBound()) continue;

            WalksyLib.getLogger().err("HUD element \"" + hudSpace.name() + "\" was created with " +
                    "HudSpaces.create(...) but never given to an option, so nothing registered it: it is not in Edit HUD, " +
                    "it is not drawn and its position is not saved. " +
                    "Pass it to Options.ofHudSpace(space), or to OptionBuilder#hudSpace(space) on an option you already have.");
        }
        // Cleared so each unbound space is reported at most once.
        this.created.clear();
    }

    /** Draws every visible element of mods the server has not disabled; nothing while the Edit HUD screen is open. */
    public synchronized void renderAll(WLGraphics2D graphics) {
        if (HudEditScreen.isOpen()) return;

        ensureLoaded();
        // The finally block ends the HUD pass and flushes even if an element's render throws.
        WLRenderSystem.beginHud();
        try {
            for (var hudSpace : this.spaces.values())
                if (hudSpace.element().visible()
                        && !WalksyLib.getInstance().getServerOptOuts()
                                .isModDisabled(ownerOf(hudSpace.id())))
                    hudSpace.render(graphics, false);
        } finally {
            WLRenderSystem.endHud();
            graphics.context().flushHud();
        }
    }

    /** The mod id a space id "mod_id:save_key:hud_name" begins with; empty for a null id. */
    private static String ownerOf(String spaceId) {
        // For example, "foo:pos:hud" gives "foo". An id without a colon is its own mod id.
        if (spaceId == null) return "";
        int colon = spaceId.indexOf(':');
        return colon < 0 ? spaceId : spaceId.substring(0, colon);
    }

    /**
     * Registers a new space under {@code id}, keeping the placement of one already registered there,
     * or else the saved one.
     */
    public synchronized HudSpace register(String id, String name, HudElement element) {
        ensureLoaded();
        var existing = this.spaces.get(id);
        // The new space replaces any existing one in the map. The old object is no longer drawn or
        // saved.
        var hudSpace = new HudSpace(id, name, element);
        if (existing != null) {
            hudSpace.setAnchored(existing.anchorX(), existing.anchorY(), existing.offsetX(), existing.offsetY());
            // Re-snapped to the new element's step grid, and the layout is marked dirty.
            hudSpace.setScale(existing.scale());
        } else {
            applySaved(hudSpace); // otherwise load this space's saved placement from disk
        }
        this.spaces.put(id, hudSpace);
        return hudSpace;
    }

    /**
     * Registers a space for every {@link Option} of {@code config} that carries a HUD element, keyed
     * {@code modId:save_key:hud_name}. A space the option holds is bound to that id unless it is
     * already bound.
     */
    public void registerFrom(String modId, Config config) {
        if (config == null) return;
        config.options().forEach(option -> registerOption(modId, option));
    }

    private synchronized void registerOption(String modId, Option<?> option) {
        HudElement element = option.getHudElement();
        if (element == null) return;

        // For example, "foo:pos:Timer". Options sharing a save key and HUD name map to one id, and
        // the later one replaces the earlier.
        String id = modId + ":" + option.getSaveKey() + ":" + option.getHudName();
        HudSpace held = option.getHudSpace();
        if (held == null) {
            option.bindHudSpace(register(id, option.getHudName(), element));

            return;
        }

        // A space that is already bound keeps its id.
        if (held.isBound()) return;

        // The saved file must be read before applySaved looks the id up.
        ensureLoaded();
        // Bound before applySaved because the saved entry is found by id.
        held.bind(id);
        applySaved(held);
        this.spaces.put(id, held);
    }

    public synchronized List<HudSpace> all() {
        ensureLoaded();
        // A copy, so callers iterate without holding the lock.
        return List.copyOf(this.spaces.values());
    }

    /** Spaces whose id starts with the given mod id. */
    public List<HudSpace> forMod(String modId) {
        // The trailing colon keeps "foo" from matching "foobar:…" ids.
        String prefix = modId + ":";
        List<HudSpace> mine = new ArrayList<>();
        for (var hudSpace : all())
            if (hudSpace.id() != null && hudSpace.id().startsWith(prefix))
                mine.add(hudSpace);

        return mine;
    }

    /** Spaces whose elements are currently visible. */
    public List<HudSpace> visible() {
        List<HudSpace> shown = new ArrayList<>();
        for (var hudSpace : all())
            if (hudSpace.element().visible())
                shown.add(hudSpace);

        return shown;
    }

    public boolean isEmpty() {
        return all().isEmpty();
    }

    synchronized void markDirty() {
        this.dirty = true;
    }

    public synchronized void save() {
        if (!this.dirty) return;
        // Cleared before writing, so a failed write is not retried until another change marks the
        // layout dirty.
        this.dirty = false;

        // The file is re-read so its other top-level keys survive. Only "hud" is replaced, and
        // only currently registered spaces are written to it.
        var root = JsonFiles.read(file());
        if (root == null) root = new JsonObject();

        var hud = new JsonObject();
        for (var hudSpace : this.spaces.values()) {
            var entry = new JsonObject();
            // An unresolved position is written back as its fraction. The anchor getters are not
            // called here, because they could resolve it.
            if (hudSpace.isLegacy()) {
                entry.addProperty("x", hudSpace.legacyX());
                entry.addProperty("y", hudSpace.legacyY());
            } else {
                entry.addProperty("anchorX", hudSpace.anchorX());
                entry.addProperty("anchorY", hudSpace.anchorY());
                entry.addProperty("offsetX", hudSpace.offsetX());
                entry.addProperty("offsetY", hudSpace.offsetY());
            }
            entry.addProperty("scale", hudSpace.scale());

            hud.add(hudSpace.id(), entry);
        }
        root.add(KEY, hud);

        JsonFiles.write(file(), root, "hud layout");
    }

    private void ensureLoaded() {
        if (this.loaded) return;
        // Set before reading, so a missing or unreadable file is not read again. saved then stays
        // null and applySaved does nothing.
        this.loaded = true;
        this.saved = JsonFiles.read(file());
    }

    /** Loads one element's saved position and scale. */
    private void applySaved(HudSpace hudSpace) {
        JsonElement hud = this.saved == null ? null : this.saved.get(KEY);
        if (hud == null || !hud.isJsonObject()) return;

        var entry = hud.getAsJsonObject().get(hudSpace.id());
        if (entry == null || !entry.isJsonObject()) return;

        var entryObject = entry.getAsJsonObject();
        // Entries without anchor or offset keys hold only a fractional screen position.
        if (entryObject.has("anchorX") || entryObject.has("offsetX"))
            hudSpace.setAnchored(
                    number(entryObject, "anchorX", .5f),
                    number(entryObject, "anchorY", .5f),
                    number(entryObject, "offsetX", 0),
                    number(entryObject, "offsetY", 0));
        else
            hudSpace.setLegacyFraction(
                    number(entryObject, "x", .5f),
                    number(entryObject, "y", .5f));
        // resize marks the layout dirty, so the flag is put back as it was after this call.
        boolean wasDirty = this.dirty;
        hudSpace.resize(number(entryObject, "scale", 1f));
        this.dirty = wasDirty; // reading it back is not a change worth rewriting
    }

    // A missing, null or non-numeric value reads as the fallback.
    private static float number(JsonObject entry, String key, float fallback) {
        JsonElement element = entry.get(key);

        try {
            // getAsFloat throws for arrays, objects and non-numeric strings. Those are caught
            // below.
            return element != null && !element.isJsonNull() ? element.getAsFloat() : fallback;
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /** Forget loaded state so it is re-read from disk. */
    public synchronized void reset() {
        // Spaces already handed out keep their ids, but they are neither drawn nor saved until
        // registered again.
        this.spaces.clear();
        this.created.clear();
        this.loaded = false;
        this.dirty = false;
        this.saved = null;
    }
}
