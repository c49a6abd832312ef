// Stand-in for the game's dynamic texture (class_1043): a device texture of the image's size, uploaded from it.
package net.minecraft;

import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.function.Supplier;

public class class_1043 extends class_1044 {

    public class_1043(Supplier<String> label, class_1011 image) {
        GpuDevice device = RenderSystem.getDevice();
        this.texture = device.createTexture(label.get(), image.method_4307(), image.method_4323());
        this.view = device.createTextureView(this.texture);
        device.createCommandEncoder().writeToTexture(this.texture, image);
    }
}
