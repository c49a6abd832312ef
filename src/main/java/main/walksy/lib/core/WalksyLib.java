/*
 * Starts the library when the client starts. It stores itself as the shared instance, builds each
 * part, and loads the Appearance settings. It then walks the mods from the entrypoint list: each
 * mod with a config has its HUD spaces registered, and every mod is offered to update tracking.
 * Other code reaches the parts through the static instance and its getters, which give null before
 * onInitializeClient runs.
 */
package main.walksy.lib.core;

import main.walksy.lib.core.config.internal.AppearanceConfig;
import main.walksy.lib.core.hud.HudSpaces;
import main.walksy.lib.core.mods.Mod;
import main.walksy.lib.core.mods.ModEntryPointList;
import main.walksy.lib.core.mods.ServerOptOuts;
import main.walksy.lib.core.mods.remote.Changelog;
import main.walksy.lib.core.mods.remote.ModUpdates;
import main.walksy.lib.core.mods.remote.SupersededJars;
import main.walksy.lib.core.toast.ToastManager;
import main.walksy.lib.core.toast.WLToast;

import net.fabricmc.api.ClientModInitializer;

/**
 * The client entrypoint. Creates the library's parts, registers the mods built on it and starts the
 * update checks and the sweep of superseded jars.
 */
public final class WalksyLib implements ClientModInitializer {

    private static final Logger LOGGER = new Logger();
    /**
     * Null until onInitializeClient runs. It is set before any part is built, so calls made while
     * the parts are built already find it.
     */
    private static WalksyLib instance;

    private AppearanceConfig appearancePage;
    private Changelog changelog;
    private ModUpdates modUpdates;
    private HudSpaces hudSpaces;
    private ToastManager toastManager;
    private ServerOptOuts serverOptOuts;
    private ModEntryPointList modEntryPointList;

    public static WalksyLib getInstance() {
        return instance;
    }

    public static Logger getLogger() {
        return LOGGER;
    }

    @Override
    public void onInitializeClient() {
        instance = this;
        // Every part exists before the Appearance settings load, since their setters reach the others.
        this.changelog = new Changelog();
        this.modUpdates = new ModUpdates();
        this.hudSpaces = new HudSpaces();
        this.toastManager = new ToastManager();
        this.serverOptOuts = new ServerOptOuts();
        this.appearancePage = new AppearanceConfig();
        this.appearancePage.config();

        this.modEntryPointList = new ModEntryPointList();
        for (Mod mod : this.modEntryPointList.getMods()) {
            String modId = mod.getContainer().getMetadata().getId();
            // Only a mod with a config has HUD spaces registered. Every mod, with or without a
            // config, is still passed to update registration.
            if (mod.hasConfig()) this.hudSpaces.registerFrom(modId, mod.getConfig());
            this.modUpdates.registerIfPublished(modId);
        }
        // Runs after the loop, so every mod's spaces have been registered before it looks.
        this.hudSpaces.warnUnregistered();
        this.modUpdates.library();

        applyUpdateChecks();
        // The tracked ids are read only after every registration above, including the library's
        // own, so the sweep gets the full set.
        SupersededJars.sweepAsync(this.modUpdates.trackedIds());
    }

    /** Starts or stops the update checks, following the Appearance page's hidden switch. */
    public void applyUpdateChecks() {
        // With the switch off, stopChecking is called instead of simply returning. This halts
        // checks started by an earlier call, since the method runs again when the setting changes.
        if (!this.appearancePage.checksForUpdates()) {
            this.modUpdates.stopChecking();
            return;
        }
        // Each reported update becomes an info toast keyed by its mod id. For example, display
        // name Foo, latest 2.0 and current 1.0 give the title "Foo has an update" and the body
        // "2.0 is out, you have 1.0."
        this.modUpdates.checkAll(update -> this.toastManager.submit(
                WLToast.of(update.displayName() + " has an update",
                                update.latestVersion() + " is out, you have " + update.currentVersion() + ".")
                        .id(update.modId()).info()));
    }

    public AppearanceConfig getAppearancePage() {
        return this.appearancePage;
    }

    public Changelog getChangelog() {
        return this.changelog;
    }

    public ModUpdates getModUpdates() {
        return this.modUpdates;
    }

    public HudSpaces getHudSpaces() {
        return this.hudSpaces;
    }

    public ToastManager getToastManager() {
        return this.toastManager;
    }

    public ServerOptOuts getServerOptOuts() {
        return this.serverOptOuts;
    }

    public ModEntryPointList getModEntryPointList() {
        return this.modEntryPointList;
    }

    /** The library's log: information to standard output, errors to standard error. */
    public static final class Logger {
        public void info(String message) {
            System.out.println("[WalksyLib] " + message);
        }

        public void err(String message) {
            System.err.println("[WalksyLib] " + message);
        }
    }
}
