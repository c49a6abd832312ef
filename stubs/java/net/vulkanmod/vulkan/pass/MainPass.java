// Stand-in for VulkanMod's main render pass: end() closes it; here it only counts the passes ended.
package net.vulkanmod.vulkan.pass;

import org.lwjgl.vulkan.VkCommandBuffer;

public class MainPass {
    public static int ended;

    public void end(VkCommandBuffer commandBuffer) {
        ended++;
    }
}
