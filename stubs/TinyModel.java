/*
 * Stand-in for the Qwen model files, which are gigabytes on Hugging Face and can't be had here.
 * Writes a tiny GGUF that the real llama.cpp binding loads: llama architecture, one block, 32
 * dimensions, a byte-level vocabulary plus the ChatML control tokens, a ChatML chat template and
 * F32 weights from a fixed seed. Its answers are noise, but they are computed by the real engine.
 *
 * By hand: java stubs/TinyModel.java OUT.gguf
 */
package stubs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public final class TinyModel {
    static final int EMBED = 32, HEADS = 4, FEED_FORWARD = 64, CONTEXT = 4096, ALIGN = 32;
    static final String TEMPLATE = "{% for message in messages %}{{'<|im_start|>' + message['role'] + '\\n' + message['content'] + '<|im_end|>' + '\\n'}}{% endfor %}"
            + "{% if add_generation_prompt %}{{'<|im_start|>assistant\\n'}}{% endif %}";
    // GGUF value types.
    static final int U32 = 4, I32 = 5, F32 = 6, BOOL = 7, STRING = 8, ARRAY = 9;
    // llama.cpp token types.
    static final int UNKNOWN = 2, CONTROL = 3, BYTE = 6;

    private final ByteBuffer out = ByteBuffer.allocate(1 << 20).order(ByteOrder.LITTLE_ENDIAN);
    private long keys;

    public static void main(String[] args) throws IOException {
        write(new File(args[0]));
    }

    public static void write(File file) throws IOException {
        List<String> tokens = new ArrayList<>(List.of("<unk>", "<s>", "</s>"));
        List<Integer> types = new ArrayList<>(List.of(UNKNOWN, CONTROL, CONTROL));
        for (int b = 0; b < 256; b++) { tokens.add(String.format("<0x%02X>", b)); types.add(BYTE); }
        tokens.add("<|im_start|>"); types.add(CONTROL);
        tokens.add("<|im_end|>"); types.add(CONTROL);
        int vocab = tokens.size();

        Map<String, long[]> shapes = new LinkedHashMap<>();
        shapes.put("token_embd.weight", new long[]{EMBED, vocab});
        shapes.put("output_norm.weight", new long[]{EMBED});
        shapes.put("output.weight", new long[]{EMBED, vocab});
        shapes.put("blk.0.attn_norm.weight", new long[]{EMBED});
        shapes.put("blk.0.attn_q.weight", new long[]{EMBED, EMBED});
        shapes.put("blk.0.attn_k.weight", new long[]{EMBED, EMBED});
        shapes.put("blk.0.attn_v.weight", new long[]{EMBED, EMBED});
        shapes.put("blk.0.attn_output.weight", new long[]{EMBED, EMBED});
        shapes.put("blk.0.ffn_norm.weight", new long[]{EMBED});
        shapes.put("blk.0.ffn_gate.weight", new long[]{EMBED, FEED_FORWARD});
        shapes.put("blk.0.ffn_up.weight", new long[]{EMBED, FEED_FORWARD});
        shapes.put("blk.0.ffn_down.weight", new long[]{FEED_FORWARD, EMBED});

        TinyModel g = new TinyModel();
        g.out.put("GGUF".getBytes(StandardCharsets.US_ASCII)).putInt(3).putLong(shapes.size()).putLong(0);
        g.text("general.architecture", "llama");
        g.text("general.name", "TinyModel");
        g.u32("llama.context_length", CONTEXT);
        g.u32("llama.embedding_length", EMBED);
        g.u32("llama.block_count", 1);
        g.u32("llama.feed_forward_length", FEED_FORWARD);
        g.u32("llama.attention.head_count", HEADS);
        g.u32("llama.attention.head_count_kv", HEADS);
        g.u32("llama.rope.dimension_count", EMBED / HEADS);
        g.key("llama.attention.layer_norm_rms_epsilon").type(F32).out.putFloat(1e-5f);
        g.text("tokenizer.ggml.model", "llama");
        g.key("tokenizer.ggml.tokens").type(ARRAY).type(STRING).out.putLong(vocab);
        for (String token : tokens) g.string(token);
        g.key("tokenizer.ggml.scores").type(ARRAY).type(F32).out.putLong(vocab);
        for (int i = 0; i < vocab; i++) g.out.putFloat(0f);
        g.key("tokenizer.ggml.token_type").type(ARRAY).type(I32).out.putLong(vocab);
        for (int type : types) g.out.putInt(type);
        g.u32("tokenizer.ggml.unknown_token_id", 0);
        g.u32("tokenizer.ggml.bos_token_id", 1);
        g.u32("tokenizer.ggml.eos_token_id", vocab - 1);
        g.key("tokenizer.ggml.add_bos_token").type(BOOL).out.put((byte) 0);
        g.text("tokenizer.chat_template", TEMPLATE);

        g.out.putLong(16, g.keys);
        long offset = 0;
        for (Map.Entry<String, long[]> tensor : shapes.entrySet()) {
            g.string(tensor.getKey()).out.putInt(tensor.getValue().length);
            for (long dim : tensor.getValue()) g.out.putLong(dim);
            g.out.putInt(0).putLong(offset); // type F32, offset in the data section
            offset += align(4 * count(tensor.getValue()));
        }
        g.pad();
        // Dimension 0 of the residual stream carries a constant that only the embedding writes, and
        // the output reads it to push the control tokens far below the bytes: an answer never ends
        // early and is never empty.
        Random random = new Random(42);
        for (Map.Entry<String, long[]> tensor : shapes.entrySet()) {
            String name = tensor.getKey();
            long[] shape = tensor.getValue();
            for (long i = 0; i < count(shape); i++) {
                long row = i / shape[0], column = i % shape[0];
                float value = shape.length == 1 ? 1f : (float) (random.nextGaussian() * 0.3);
                if (name.equals("token_embd.weight") && column == 0) value = 10f;
                if ((name.endsWith("attn_output.weight") || name.endsWith("ffn_down.weight")) && row == 0) value = 0f;
                boolean control = name.equals("output.weight") && types.get((int) row) != BYTE;
                if (name.equals("output.weight") && column == 0) value = control ? -20f : 0f;
                else if (control) value = 0f;
                g.out.putFloat(value);
            }
            g.pad();
        }
        try (OutputStream stream = new FileOutputStream(file)) {
            stream.write(g.out.array(), 0, g.out.position());
        }
    }

    private static long count(long[] shape) {
        long n = 1;
        for (long dim : shape) n *= dim;
        return n;
    }

    private static long align(long n) {
        return (n + ALIGN - 1) / ALIGN * ALIGN;
    }

    private void pad() {
        while (out.position() % ALIGN != 0) out.put((byte) 0);
    }

    /**
     * Starts a metadata entry; the header's count of entries is filled in at the end.
     */
    private TinyModel key(String key) {
        keys++;
        return string(key);
    }

    private TinyModel string(String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        out.putLong(bytes.length).put(bytes);
        return this;
    }

    private TinyModel type(int type) {
        out.putInt(type);
        return this;
    }

    private void u32(String key, int value) {
        key(key).type(U32).out.putInt(value);
    }

    private void text(String key, String value) {
        key(key).type(STRING).string(value);
    }
}
