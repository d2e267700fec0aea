package pl.briretro;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import de.kherud.llama.InferenceParameters;
import de.kherud.llama.LlamaIterator;
import de.kherud.llama.LlamaModel;
import de.kherud.llama.ModelParameters;
import de.kherud.llama.Pair;

/**
 * The local model, run by llama.cpp. LocalApp loads and generates on its worker thread only; stop()
 * is the one call that comes from the main thread, so it only sets a flag that the stream polls.
 */
final class Engine {
    /**
     * The context that the About sheet promises.
     */
    static final int CONTEXT = 4096;
    private static LlamaModel model;
    private static volatile boolean stopped;

    interface Chunks {
        void accept(byte[] utf8);
    }

    private Engine() {}

    static void load(String path, int threads) {
        unload();
        model = new LlamaModel(new ModelParameters().setModel(path).setThreads(threads).setCtxSize(CONTEXT));
    }

    static void unload() {
        if (model != null) model.close();
        model = null;
    }

    static void stop() { stopped = true; }

    static void reset() { stopped = false; }

    /**
     * roles[0] is the system message. When the prompt and the answer's budget don't fit in the
     * context, the oldest turns after it are left out; the newest question always stays.
     */
    static int generate(String[] roles, String[] contents, int maxTokens, float temperature, Chunks chunks) {
        if (model == null) throw new IllegalStateException("Model nie jest wczytany.");
        int first = 1;
        String prompt = prompt(roles, contents, first);
        while (first < roles.length - 1 && model.encode(prompt).length + maxTokens > CONTEXT) prompt = prompt(roles, contents, ++first);
        LlamaIterator stream = model.generate(new InferenceParameters(prompt).setNPredict(maxTokens).setTemperature(temperature)).iterator();
        int tokens = 0;
        while (stream.hasNext()) {
            if (stopped) { stream.cancel(); break; }
            String piece = stream.next().text;
            if (piece.isEmpty()) continue;
            tokens++;
            chunks.accept(piece.getBytes(StandardCharsets.UTF_8));
        }
        return tokens;
    }

    /**
     * Formats the turns from index first onwards with the model's own chat template.
     */
    private static String prompt(String[] roles, String[] contents, int first) {
        List<Pair<String, String>> turns = new ArrayList<>();
        for (int i = first; i < roles.length; i++) turns.add(new Pair<>(roles[i], contents[i]));
        return model.applyTemplate(new InferenceParameters("").setMessages(contents[0], turns));
    }
}
