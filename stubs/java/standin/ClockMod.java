// The example's dependent mod (not a stand-in for a product): a mod built on WalksyLib, named under the
// "walksylib" entrypoint of its fabric.mod.json, whose config places one HUD element, a clock.
package standin;

import main.walksy.lib.api.WalksyLibEntrypoint;
import main.walksy.lib.api.config.Config;
import main.walksy.lib.api.config.option.Category;
import main.walksy.lib.api.config.option.OptionGroup;
import main.walksy.lib.api.config.option.Options;
import main.walksy.lib.api.hud.HudElement;
import main.walksy.lib.core.WalksyLib;
import main.walksy.lib.core.render.WLGraphics2D;
import main.walksy.lib.core.render.font.Fonts;

/**
 * Draws a fixed "12:00" label on a rounded dark panel, 48 by 16 units times the scale; unlike a
 * clock, the text never changes.
 */
public final class ClockMod implements WalksyLibEntrypoint {
    @Override
    public Config getConfig() {
        HudElement clock = new HudElement() {
            public float defaultOffsetX() { return 4f; }
            public float defaultOffsetY() { return 4f; }
            public float width(float scale) { return 48 * scale; }
            public float height(float scale) { return 16 * scale; }
            public void render(WLGraphics2D g, float x, float y, float scale, boolean editing) {
                g.fillRoundedGradient(x, y, x + width(scale), y + height(scale),
                        0xC0202020, 0xC0202020, 0xC0101010, 0xC0101010, 4 * scale);
                Fonts.SFPRO_DISPLAY.extract(g, "12:00", x + 6 * scale, y + 3 * scale, 10 * scale, 0xFFFFFFFF);
            }
        };
        return Config.builder()
                .category(Category.builder("Clock").group(OptionGroup.builder("HUD")
                        .option(Options.ofHudSpace(WalksyLib.getInstance().getHudSpaces().create("Clock", clock)).build())
                        .build()).build())
                .build();
    }
}
