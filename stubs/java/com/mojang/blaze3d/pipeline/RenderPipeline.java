// Stand-in for the game's com.mojang.blaze3d.pipeline.RenderPipeline: a named pipeline (shaders and state live nowhere here).
package com.mojang.blaze3d.pipeline;

public class RenderPipeline {

    private final String location;

    public RenderPipeline(String location) {
        this.location = location;
    }

    public String getLocation() {
        return location;
    }

    @Override
    public String toString() {
        return location;
    }
}
