package main.walksy.lib.api.hud;

/** Where the library put an element on screen, in GUI pixels. */
public interface HudPlacement {

    /** {@code modId:saveKey:hudName}, or null while nothing registered it. */
    String id();

    boolean visible();

    float screenX();

    float screenY();

    float width();

    float height();
}
