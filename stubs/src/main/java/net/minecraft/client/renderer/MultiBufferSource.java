// Stand-in for Minecraft client rendering: net.minecraft.client.renderer.MultiBufferSource, holding only what the mod calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexRecorder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public interface MultiBufferSource {
    VertexConsumer m_6299_(RenderType renderType); // getBuffer

    /**
     * Keeps an open buffer per render type; ending a batch moves its vertices to the drawn list, which
     * stands for what reached the screen (no pixels).
     */
    class BufferSource implements MultiBufferSource {
        /** Vertices of one render type sent to the screen together. */
        public record Batch(RenderType renderType, List<VertexRecorder.Vertex> vertices) {
        }

        private final Map<RenderType, VertexRecorder> open = new LinkedHashMap<>();
        private final List<Batch> drawn = new ArrayList<>();

        @Override
        public VertexConsumer m_6299_(RenderType renderType) {
            return open.computeIfAbsent(renderType, type -> new VertexRecorder());
        }

        public void m_109912_(RenderType renderType) { // endBatch
            VertexRecorder recorder = open.remove(renderType);
            if (recorder != null && !recorder.vertices().isEmpty()) {
                drawn.add(new Batch(renderType, List.copyOf(recorder.vertices())));
            }
        }

        /** Ends every open batch, as the end of a frame does. */
        public void endBatch() {
            for (RenderType type : List.copyOf(open.keySet())) {
                m_109912_(type);
            }
        }

        public List<Batch> drawn() {
            return Collections.unmodifiableList(drawn);
        }

        /** Forgets what was drawn, e.g. at the start of a frame. */
        public void clearDrawn() {
            drawn.clear();
        }
    }
}
