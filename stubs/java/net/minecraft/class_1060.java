// Stand-in for the game's texture manager (class_1060): registered textures by id; an unknown id loads the PNG at
// /assets/<namespace>/<path> on the class path, or gets a blank 16x16 placeholder when there is none.
package net.minecraft;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

public class class_1060 {

    private final Map<class_2960, class_1044> textures = new HashMap<>();

    /** Registers a texture under an id, replacing any earlier one. */
    public void method_4616(class_2960 id, class_1044 texture) {
        textures.put(id, texture);
    }

    /** The texture registered for id, loading (and registering) it on first use. */
    public class_1044 method_4619(class_2960 id) {
        return textures.computeIfAbsent(id, this::load);
    }

    private class_1044 load(class_2960 id) {
        String path = "/assets/" + id.method_12836() + "/" + id.method_12832();
        try (InputStream in = class_1060.class.getResourceAsStream(path)) {
            BufferedImage png = in == null ? null : ImageIO.read(in);
            if (png == null) return new class_1043(() -> "missing " + id, new class_1011(class_1011.class_1012.field_4997, 16, 16, true));
            class_1011 image = new class_1011(class_1011.class_1012.field_4997, png.getWidth(), png.getHeight(), false);
            for (int y = 0; y < png.getHeight(); y++)
                for (int x = 0; x < png.getWidth(); x++) image.method_61941(x, y, png.getRGB(x, y));
            return new class_1043(id::toString, image);
        } catch (IOException e) {
            throw new UncheckedIOException(path, e);
        }
    }
}
