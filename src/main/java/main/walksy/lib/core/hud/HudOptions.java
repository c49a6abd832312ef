package main.walksy.lib.core.hud;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import main.walksy.lib.api.config.option.Category;
import main.walksy.lib.api.config.option.Option;
import main.walksy.lib.api.config.option.OptionGroup;
import main.walksy.lib.core.WalksyLib;
import main.walksy.lib.core.mods.Mod;

import net.fabricmc.loader.api.FabricLoader;

import org.jetbrains.annotations.Nullable;

/**
 * The options a HUD element's settings page shows, taken from the config of the first mod with a
 * category that places the element. When the element names options by save key, only those are shown.
 */
record HudOptions(String owner, List<OptionGroup> groups) {

    /**
     * Looks for the first mod, in entry-point order, with a category that places this space. Later
     * mods are never consulted. When the element names save keys, they are matched across every
     * category of that mod, not only the matching one.
     */
    static HudOptions of(HudSpace space) {
        var hudOptions = space.element().hudOptions();

        for (Mod mod : WalksyLib.getInstance().getModEntryPointList().getMods()) {
            if (!mod.hasConfig()) continue;
            var categories = mod.getConfig().categories();

            for (Category category : categories) {
                List<OptionGroup> groups = groupsFor(space, category);
                // Null means this category neither holds the space nor has loose options placing
                // it.
                if (groups != null)
                    return new HudOptions(mod.getDisplayName(),
                            hudOptions == null || hudOptions.isEmpty() ? groups
                                    : chosen(categories, Set.copyOf(hudOptions)));
            }
        }

        // No mod's config places the space, so the page has no options and is titled from the id.
        return new HudOptions(ownerName(space), List.of());
    }

    /**
     * The options whose save keys are in {@code keys}, in config order.
     */
    private static List<OptionGroup> chosen(List<Category> categories, Set<String> keys) {
        // Each category adds its named groups first, then its loose options as one unnamed group.
        // Groups left with no matching option are dropped.
        List<OptionGroup> groups = new ArrayList<>();
        for (Category category : categories) {
            for (var group : category.groups())
                add(groups, group.getName(), group.getOptions(), keys);
            add(groups, "", category.options(), keys);
        }
        return groups;
    }

    /**
     * Groups of the category owned by {@code space}; catch-all options that name no element are
     * added to every page. Null for categories this element has none in.
     */
    @Nullable
    private static List<OptionGroup> groupsFor(HudSpace space, Category category) {
        // Only the first group placing the space counts as its own.
        OptionGroup own = null;
        for (var group : category.groups()) {
            if (places(space, group.getOptions())) {
                own = group;
                break;
            }
        }
        boolean loose = places(space, category.options());

        if (own == null && !loose) return null;

        List<OptionGroup> groups = new ArrayList<>();
        // The page's own options come first. Without an own group, the loose options are the ones
        // placing the space.
        if (own != null) add(groups, own.getName(), own.getOptions(), null);
        else add(groups, "", category.options(), null);

        // Groups that place no element at all are shared by every page of the category.
        for (var group : category.groups())
            // a group targeting another element belongs to that element's page
            if (group != own && !placesAny(group.getOptions()))
                add(groups, group.getName(), group.getOptions(), null);
        // Loose options are added here only when none of them place any element.
        if (!loose && !placesAny(category.options()))
            add(groups, "", category.options(), null);

        return groups;
    }

    /**
     * Compares by identity, so only this exact space object matches.
     */
    private static boolean places(HudSpace space, List<Option<?>> options) {
        for (var option : options)
            if (option.getHudSpace() == space)
                return true;

        return false;
    }

    private static boolean placesAny(List<Option<?>> options) {
        for (var option : options)
            if (option.getHudSpace() != null || option.getHudElement() != null)
                return true;

        return false;
    }

    /**
     * Adds a group of {@code options} unless none remain. Runnable options carrying a HUD element are
     * skipped; {@code keys} restricts the options kept by save key, and null keeps all of them.
     */
    private static void add(List<OptionGroup> groups, String name, List<Option<?>> options, @Nullable Set<String> keys) {
        var builder = OptionGroup.builder(name);
        boolean any = false;
        for (var option : options) {
            // A Runnable option that carries a HUD element is never listed, whatever the keys.
            if (option.getType() == Runnable.class && option.getHudElement() != null) continue;
            if (keys != null && !keys.contains(option.getSaveKey())) continue;
            builder.option(option);
            any = true;
        }
        // An empty group is never added, so a page never shows a heading without options.
        if (any) groups.add(builder.build());
    }

    /**
     * Takes the mod id before the first colon, e.g. "foo:pos:hud" gives "foo". It uses the loaded
     * mod's display name when there is one, the bare id otherwise, and an empty string for an
     * unbound space.
     */
    private static String ownerName(HudSpace space) {
        String id = space.id();
        if (id == null) return "";
        int colon = id.indexOf(':');
        String modId = colon < 0 ? id : id.substring(0, colon);
        return FabricLoader.getInstance().getModContainer(modId)
                .map(container -> container.getMetadata().getName())
                .orElse(modId);
    }
}
