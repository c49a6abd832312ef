// Stand-in for the game's com.mojang.blaze3d.textures.FilterMode: how a sampler filters.
package com.mojang.blaze3d.textures;

public enum FilterMode {
    NEAREST,
    LINEAR
}
