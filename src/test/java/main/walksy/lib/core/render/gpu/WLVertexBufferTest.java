/*
 * Maps a WLVertexBuffer several times on the recording device and checks when its backing
 * GpuBuffer is replaced and which bytes get uploaded. Each closed mapping is expected to add one
 * entry to device.writes, in order, so later checks read entries by position. Clearing the device
 * first leaves only this test's buffers and writes on record.
 */
package main.walksy.lib.core.render.gpu;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Path;
import java.util.List;

import main.walksy.lib.core.TestGame;

import net.minecraft.class_10865;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WLVertexBufferTest {

    private static ByteBuffer read(GpuBuffer buffer) {
        // Casts to the recording device's buffer type to reach its bytes, and reads them in native
        // order, the order the floats written through the mapping are expected in.
        return ByteBuffer.wrap(((class_10865.Buffer) buffer).bytes()).order(ByteOrder.nativeOrder());
    }

    @Test
    void mapGrowsOnlyAndUploadsOnlyTheBytesNeeded(@TempDir Path tmp) {
        TestGame.start(tmp);
        class_10865 device = (class_10865) RenderSystem.getDevice();
        device.clear();
        WLVertexBuffer verts = new WLVertexBuffer("test verts");

        try (WLMapping map = verts.map(48)) {
            for (int i = 0; i < 12; i++) map.data().putFloat(i + 0.5f);
        }
        GpuBuffer first = verts.buffer();
        assertEquals(65_536, first.size(), "allocation floor");
        // 12 floats of 4 bytes make 48, so there is one write of just those bytes at offset 0, not
        // of the whole 65,536.
        assertEquals(List.of(new class_10865.Write((class_10865.Buffer) first, 0, 48)), device.writes("test verts"));
        // The last float, 11 + 0.5 = 11.5, sits at byte 11 * 4 = 44.
        assertEquals(11.5f, read(first).getFloat(44));
        // Quad indices cover the most 12-byte vertices the buffer holds.
        assertTrue(WLGpu.quadIndices().size() >= 65_536 / 12 / 4 * 6 * 4);

        // Zero bytes: no upload; a later map starts writing at byte 0 again.
        verts.map(0).close();
        assertEquals(1, device.writes("test verts").size());
        try (WLMapping map = verts.map(4)) {
            map.data().putFloat(7f);
        }
        // 4 bytes fit in 65,536, so no new buffer is made.
        assertSame(first, verts.buffer());
        assertEquals(7f, read(first).getFloat(0));
        assertEquals(4, device.writes("test verts").get(1).length());

        // Past the capacity: a new buffer of exactly that size, the old one closed; it never shrinks.
        verts.map(70_000).close();
        assertTrue(first.isClosed());
        assertEquals(70_000, verts.buffer().size());
        verts.map(100).close();
        assertEquals(70_000, verts.buffer().size());
        // Entry 3 follows the 48-, 4- and 70,000-byte maps; only the 100 mapped bytes go up,
        // though the buffer holds 70,000.
        assertEquals(100, device.writes("test verts").get(3).length());

        verts.close();
        assertNull(verts.buffer());
        assertTrue(device.buffer("test verts").isClosed());
    }
}
