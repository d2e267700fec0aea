package pl.briretro;

import java.io.File;

/**
 * The downloadable models. Each URL is pinned to the revision whose size and SHA-256 are given
 * here, so a changed file upstream fails the checks instead of loading something else.
 */
final class ModelCatalog {
    /**
     * The models sheet indexes its tiers, descriptions and colours by position in this array.
     */
    static final ModelCatalog[] ALL = {
            new ModelCatalog("Lekka i szybka · Qwen3 0.6B", "Qwen/Qwen3-0.6B-GGUF", "23749fefcc72300e3a2ad315e1317431b06b590a",
                    "Qwen3-0.6B-Q8_0.gguf", 639446688L, "9465e63a22add5354d9bb4b99e90117043c7124007664907259bd16d043bb031",
                    "Plik 0,64 GB · potrzebuje ok. 2 GB RAM", false),
            new ModelCatalog("Złoty środek · Qwen3 1.7B", "Qwen/Qwen3-1.7B-GGUF", "90862c4b9d2787eaed51d12237eafdfe7c5f6077",
                    "Qwen3-1.7B-Q8_0.gguf", 1834426016L, "061b54daade076b5d3362dac252678d17da8c68f07560be70818cace6590cb1a",
                    "Plik 1,83 GB · potrzebuje ok. 4 GB RAM", false),
            new ModelCatalog("Więcej możliwości · Qwen3 4B", "Qwen/Qwen3-4B-GGUF", "bc640142c66e1fdd12af0bd68f40445458f3869b",
                    "Qwen3-4B-Q4_K_M.gguf", 2497280256L, "7485fe6f11af29433bc51cab58009521f205840f5b4ae3a32fa7f92e8534fdf5",
                    "Plik 2,50 GB · potrzebuje ok. 6 GB RAM", false),
            new ModelCatalog("Jeszcze krok dalej · Qwen3 8B", "Qwen/Qwen3-8B-GGUF", "7c41481f57cb95916b40956ab2f0b139b296d974",
                    "Qwen3-8B-Q4_K_M.gguf", 5027783488L, "d98cdcbd03e17ce47681435b5150e34c1417f50b5c0019dd560e4882c5745785",
                    "Plik 5,03 GB · potrzebuje ok. 8 GB RAM", false),
            new ModelCatalog("Programista · Qwen2.5-Coder 7B", "Qwen/Qwen2.5-Coder-7B-Instruct-GGUF", "13fb94bfda8c8cf22497dc57b78f391a9acb426a",
                    "qwen2.5-coder-7b-instruct-q4_k_m.gguf", 4683073536L, "509287f78cb4d4cf6b3843734733b914b2c158e43e22a7f4bf5e963800894d3c",
                    "Plik 4,68 GB · potrzebuje ok. 8 GB RAM", true)};

    final String name;
    final String repo;
    final String revision;
    final String file;
    final long size;
    final String sha;
    final String hint;
    final boolean codingOnly;

    ModelCatalog(String name, String repo, String revision, String file, long size, String sha, String hint, boolean codingOnly) {
        this.name = name;
        this.repo = repo;
        this.revision = revision;
        this.file = file;
        this.size = size;
        this.sha = sha;
        this.hint = hint;
        this.codingOnly = codingOnly;
    }

    String url() {
        return "https://huggingface.co/" + repo + "/resolve/" + revision + "/" + file;
    }

    /**
     * The stored selection is a path, so the coding model is recognised by its file name.
     */
    static boolean isCodingModel(String path) {
        String fileName = new File(path).getName();
        for (ModelCatalog model : ALL) if (model.codingOnly && model.file.equals(fileName)) return true;
        return false;
    }
}
