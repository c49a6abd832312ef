// Stand-in for Fabric Loader's client entrypoint interface (entrypoint key "client").
package net.fabricmc.api;

public interface ClientModInitializer {
    void onInitializeClient();
}
