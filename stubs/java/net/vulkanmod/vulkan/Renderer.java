// Stand-in for VulkanMod's renderer (VulkanMod, the game's Vulkan backend mod, is not available here):
// endFrame() ends the frame's main pass, the call WalksyLib's VulkanModPresentMixin hooks. No Vulkan runs.
package net.vulkanmod.vulkan;

import net.vulkanmod.vulkan.pass.MainPass;

public class Renderer {
    private final MainPass mainPass = new MainPass();

    public void endFrame() {
        this.mainPass.end(null);
    }
}
