package main.walksy.lib.core.mods;

import java.util.Collection;
import java.util.Set;

/** Mod ids the connected server disabled; their HUD elements are not drawn. Empty when none said so. */
public final class ServerOptOuts {

    private volatile Set<String> disabled = Set.of();

    public boolean isModDisabled(String modId) {
        return this.disabled.contains(modId);
    }

    /** Replaces the ids the server disabled (empty on leaving it). */
    public void setDisabled(Collection<String> modIds) {
        this.disabled = Set.copyOf(modIds);
    }
}
