package main.walksy.lib.core.gui.widget.options;

import main.walksy.lib.core.gui.WLScreen;
import main.walksy.lib.core.gui.style.Theme;
import main.walksy.lib.core.gui.style.Type;
import main.walksy.lib.core.gui.widget.ResetButton;
import main.walksy.lib.core.gui.widget.WLButton;
import main.walksy.lib.core.gui.widget.WLWidget;
import main.walksy.lib.core.mods.remote.ModUpdate;
import main.walksy.lib.core.platform.WLClient;
import main.walksy.lib.core.render.WLGraphics2D;
import main.walksy.lib.core.render.font.Fonts;
import main.walksy.lib.core.render.font.msdf.MsdfFont;
import main.walksy.lib.core.render.glass.api.GlassStyle;
import main.walksy.lib.core.render.texture.Icons;
import main.walksy.lib.core.utils.ColorUtils;

import net.minecraft.class_11909;

/**
 * A glass banner announcing an available mod update. Draws nothing while its
 * {@link #method_75798() alpha} is zero. A card with a green update glyph on a tinted well,
 * the eyebrow with its status, the version line, and the install and Modrinth buttons in a
 * right-hand column -- the install one tinted green.
 */
public final class ModUpdateBanner extends WLWidget {

	private static final float PAD = 12.0F;
	private static final float CARD_CORNER = 12.0F;

	private static final float WELL_SIZE = 34.0F;
	private static final float WELL_CORNER = 10.0F;
	private static final float WELL_ICON = 16.0F;
	private static final float WELL_GAP = 10.0F;
	private static final float WELL_FILL_ALPHA = 0.16F;

	private static final float META_GAP = 8.0F;

	private static final float BUTTON_H = 20.0F;
	private static final float PRIMARY_W = 104.0F;
	private static final float SECONDARY_W = 104.0F;
	private static final float BUTTON_GAP = 6.0F;
	private static final float TEXT_GAP = 12.0F;

	private static final float PRIMARY_TINT = 1.25F;

	/**
	 * Index of the green in the theme's system palette, and how far it is darkened
	 * toward black by {@link #GREEN_DARKEN}.
	 */
	private static final int GREEN_INDEX = 3;
	private static final float GREEN_DARKEN = 0.22F;

	private final ModUpdate update;
	private final float uiScale = WLScreen.uiScaleFactor();

	private final GlassStyle cardStyle = ResetButton.knobStyle(10);

	private final WLButton installButton;
	private final WLButton modrinthButton;

	public ModUpdateBanner(ModUpdate update, int x, int y, int width) {
		super(x, y, width, 1);
		this.update = update;

		// Buttons start at a 1x1 size at the origin; layOut sets their real bounds on every frame
		// before they are drawn.
		this.installButton = new WLButton(0, 0, 1, 1, "",
				press -> update.installLatest());
		this.installButton.setTextColor(Theme.get().onAccent());
		this.installButton.style().layer(12);

		this.modrinthButton = new WLButton(0, 0, 1, 1, "View on Modrinth",
				press -> WLClient.openUri(update.pageUrl()));
		this.modrinthButton.style().layer(12);

		// The height passed to super is replaced here by 58 * uiScale, for example 87 at uiScale
		// 1.5.
		method_53533(Math.round(preferredHeight(this.uiScale)));
	}

	public static float preferredHeight(float uiScale) {
		return 58.0F * uiScale;
	}

	private float s(float design) {
		return design * this.uiScale;
	}

	@Override
	protected void extract(WLGraphics2D graphics, int mouseX, int mouseY, float partialTick) {
		// Alpha is clamped to 0..1, and anything at or below 0.001 counts as invisible, so a fully
		// faded banner skips all drawing, including the buttons.
		float alpha = Math.max(0.0F, Math.min(1.0F, method_75798()));
		if (alpha <= 0.001F) {
			return;
		}

		float x = method_46426();
		float y = method_46427();
		float w = method_25368();
		float h = method_25364();

		// The glass card carries the whole banner; content is laid on top of it.
		graphics.glass().dimensions(x, y, w, h).cornerRadius(s(CARD_CORNER))
				.style(this.cardStyle.scaled(this.uiScale).opacity(alpha).fadeKey(265977346L)).extract();
		float headingLeft = x + s(PAD);
		float availableRight = x + w - s(PAD);
		// Both buttons plus their gap, 104 + 6 + 104 = 214 at uiScale 1. It is subtracted from
		// availableRight to find where the buttons start.
		float buttonsWidth = s(PRIMARY_W + BUTTON_GAP + SECONDARY_W);
		// Text must end TEXT_GAP before the buttons. At scale 1 that is 226 px left of
		// availableRight.
		float headingRight = availableRight - buttonsWidth - s(TEXT_GAP);
		float centerY = y + h / 2.0F;

		ResetButton.lift(false,
				() -> extractHeading(graphics, headingLeft, headingRight, centerY - s(WELL_SIZE) / 2.0F, alpha));
		extractButtons(graphics, availableRight - buttonsWidth, centerY - s(BUTTON_H) / 2.0F, mouseX, mouseY,
				partialTick, alpha);
	}

	private void extractHeading(WLGraphics2D graphics, float headingLeft, float headingRight, float wellY, float alpha) {
		float wellSize = s(WELL_SIZE);
		int green = green();

		// The icon well tints itself from the green, then the glyph goes on top of it.
		int well = ColorUtils.withAlpha(ColorUtils.withAlpha(green, WELL_FILL_ALPHA), alpha);
		graphics.fillRoundedGradient(headingLeft, wellY, headingLeft + wellSize, wellY + wellSize, well, well, well, well,
				s(WELL_CORNER));
		Icons.UPDATE.extractCentered(graphics, headingLeft + wellSize / 2.0F, wellY + wellSize / 2.0F, s(WELL_ICON),
				ColorUtils.withAlpha(green, alpha), 0.0F);

		float textX = headingLeft + wellSize + s(WELL_GAP);
		// With no room for text, only the well and its glyph are drawn.
		if (headingRight <= textX) {
			return;
		}

		float eyebrowPx = Type.CAPTION1.size() * this.uiScale;
		float titlePx = Type.TITLE3.size() * this.uiScale;
		// The two lines sit in the upper and lower parts of the well's height.
		float eyebrowY = wellY + wellSize * 0.27F;
		float nameY = wellY + wellSize * 0.68F;

		// The status rides beside the eyebrow rather than under it.
		String eyebrow = eyebrow();
		String eyebrowLine = Fonts.SFPRO_DISPLAY_MEDIUM.truncate(eyebrow, eyebrowPx, headingRight - textX);
		drawText(graphics, Fonts.SFPRO_DISPLAY_MEDIUM, eyebrowLine, textX, eyebrowY, eyebrowPx,
				ColorUtils.withAlpha(eyebrowColor(), alpha));
		String status = statusText();
		float statusX = textX + Fonts.SFPRO_DISPLAY_MEDIUM.width(eyebrowLine, eyebrowPx) + s(META_GAP);
		// Status is skipped when empty (DOWNLOADING and DONE) or when the eyebrow already reaches
		// the text limit.
		if (!status.isEmpty() && statusX < headingRight) {
			String statusLine = Fonts.SFPRO_DISPLAY.truncate(status, eyebrowPx, headingRight - statusX);
			drawText(graphics, Fonts.SFPRO_DISPLAY, statusLine, statusX, eyebrowY, eyebrowPx,
					ColorUtils.withAlpha(statusColor(), alpha));
		}

		String namePlate = update.displayName() + " " + update.latestVersion();
		String nameText = Fonts.SFPRO_DISPLAY_BOLD.truncate(namePlate, titlePx, headingRight - textX);
		drawText(graphics, Fonts.SFPRO_DISPLAY_BOLD, nameText, textX, nameY, titlePx,
				ColorUtils.withAlpha(Theme.get().label(), alpha));
	}

	private void extractButtons(WLGraphics2D graphics, float x, float y, int mouseX, int mouseY, float partialTick,
			float alpha) {
		float h = s(BUTTON_H);

		layOut(this.installButton, x, y, s(PRIMARY_W), h, alpha);
		// Label and field_22763 are set every frame, so the button follows installState as it
		// changes.
		this.installButton.setLabel(installLabel());
		this.installButton.field_22763 = canInstall();
		// Only the installer carries the green tint.
		this.installButton.style().tint(green() & 0x00FFFFFF, PRIMARY_TINT);

		layOut(this.modrinthButton, x + s(PRIMARY_W) + s(BUTTON_GAP), y, s(SECONDARY_W), h, alpha);

		graphics.widget(this.installButton, mouseX, mouseY, partialTick);
		graphics.widget(this.modrinthButton, mouseX, mouseY, partialTick);
	}

	private void layOut(WLButton button, float x, float y, float w, float h, float alpha) {
		button.method_46421(Math.round(x));
		button.method_46419(Math.round(y));
		button.method_25358(Math.round(w));
		button.method_53533(Math.round(h));
		// Half the height as radius gives fully rounded, pill-shaped ends.
		button.setCornerRadius(h / 2.0F);
		button.method_25350(alpha);
	}

	private boolean canInstall() {
		// FAILED is left installable, which is what lets "Try Again" start a new install.
		return this.update.blockedReason() == null
				&& this.update.installState() != ModUpdate.Install.DOWNLOADING
				&& this.update.installState() != ModUpdate.Install.DONE;
	}

	private String eyebrow() {
		return switch (this.update.installState()) {
			case NONE -> "UPDATE AVAILABLE";
			case DOWNLOADING -> "DOWNLOADING";
			case DONE -> "READY AFTER RESTART";
			case FAILED -> "INSTALL FAILED";
		};
	}

	private int eyebrowColor() {
		return switch (this.update.installState()) {
			case FAILED -> Theme.get().destructive();
			case DOWNLOADING -> Theme.get().accent();
			default -> green();
		};
	}

	private String installLabel() {
		return switch (this.update.installState()) {
			case NONE -> "Install " + this.update.latestVersion();
			case DOWNLOADING -> "Downloading...";
			case DONE -> "Installed";
			case FAILED -> "Try Again";
		};
	}

	/** The eyebrow's trailing detail: the current version, why an install can't happen, or the install error. */
	private String statusText() {
		return switch (this.update.installState()) {
			case NONE -> {
				String blocked = this.update.blockedReason();
				yield blocked != null ? blocked : "You have " + this.update.currentVersion();
			}
			case FAILED -> this.update.installError();
			case DOWNLOADING, DONE -> "";
		};
	}

	private int statusColor() {
		return switch (this.update.installState()) {
			case FAILED -> Theme.get().destructive();
			default -> Theme.get().tertiaryLabel();
		};
	}

	private static void drawText(WLGraphics2D graphics, MsdfFont font, String text, float x, float centerY, float px,
			int color) {
		// Centers the cap height on centerY by placing the baseline half a cap height below it.
		float capHeight = px * 0.59043F;
		float top = font.topForBaseline(centerY + capHeight * 0.5F, px);
		font.extract(graphics, text, x, top, px, color);
	}

	/**
	 * The palette's green at {@link #GREEN_INDEX}, darkened toward opaque black; falls back to
	 * the label color when the palette is too short.
	 */
	public static int green() {
		int[] palette = Theme.get().systemPalette();
		// The green is read from the theme on every call, so a theme change shows up on the next
		// frame.
		if (palette.length > GREEN_INDEX) {
			// 0xFF000000 is opaque black, so the green moves 22% of the way toward black.
			return ColorUtils.lerpColor(palette[GREEN_INDEX], 0xFF000000, GREEN_DARKEN);
		}
		return Theme.get().label();
	}

	@Override
	public boolean method_25402(class_11909 click, boolean doubled) {
		// A press goes only to the button under the pointer, and the install button is checked
		// first.
		if (this.installButton.method_25405(click.comp_4798(), click.comp_4799())) {
			return this.installButton.method_25402(click, doubled);
		}
		if (this.modrinthButton.method_25405(click.comp_4798(), click.comp_4799())) {
			return this.modrinthButton.method_25402(click, doubled);
		}
		return false;
	}

	@Override
	public boolean method_25406(class_11909 click) {
		// Both releases run before the results are combined, so a short-circuit can never stop the
		// second button from seeing the release.
		boolean install = this.installButton.method_25406(click);
		boolean modrinth = this.modrinthButton.method_25406(click);
		return install || modrinth;
	}
}
