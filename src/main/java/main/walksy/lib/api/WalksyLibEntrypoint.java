package main.walksy.lib.api;

import main.walksy.lib.api.config.Config;

/**
 * Implemented by a mod built on the library and named under the {@code "walksylib"} entrypoint of its
 * {@code fabric.mod.json}; the library lists the mod and registers the HUD elements of its config.
 */
public interface WalksyLibEntrypoint {

    /** The mod's settings, or null for none. Asked once, at start. */
    Config getConfig();
}
