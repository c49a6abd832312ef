package main.walksy.lib.api.config.option;

/** How an option shows while it is unavailable. */
public enum AvailabilityMode {
    /** Still listed, drawn grayed out and not editable. */
    GRAY_OUT
}
