package pl.briretro;

import android.util.AtomicFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The long-term notes, which outlive chats. They are kept in memory and written whole to
 * memory.json on every change; the list changes only after the write succeeded.
 */
final class MemoryStore {
    /**
     * One note is one fact; longer text belongs in an attachment.
     */
    static final int MAX_NOTE = 400;
    private final AtomicFile file;
    private List<String> notes = new ArrayList<>();

    MemoryStore(File dir) throws IOException {
        file = new AtomicFile(new File(dir, "memory.json"));
        try {
            JSONArray stored = new JSONArray(new String(file.readFully(), StandardCharsets.UTF_8));
            for (int i = 0; i < stored.length(); i++) notes.add(stored.getString(i));
        } catch (FileNotFoundException e) {
            // No notes were stored yet.
        } catch (JSONException e) {
            throw new IOException("Nie udało się odczytać pamięci długotrwałej.", e);
        }
    }

    /**
     * Returns false when the note is already stored.
     */
    synchronized boolean add(String note) throws IOException {
        String text = note.trim();
        if (text.isEmpty()) throw new IllegalArgumentException("Wpisz informację do zapamiętania.");
        if (text.length() > MAX_NOTE) throw new IllegalArgumentException("Jedna informacja może mieć do " + MAX_NOTE + " znaków.");
        if (notes.contains(text)) return false;
        List<String> next = new ArrayList<>(notes);
        next.add(text);
        write(next);
        return true;
    }

    synchronized List<String> snapshot() {
        return new ArrayList<>(notes);
    }

    synchronized void remove(String note) throws IOException {
        List<String> next = new ArrayList<>(notes);
        next.remove(note);
        write(next);
    }

    /**
     * If the write fails, AtomicFile keeps the previous memory.json and the notes stay as they were.
     */
    private void write(List<String> next) throws IOException {
        FileOutputStream out = file.startWrite();
        try {
            out.write(new JSONArray(next).toString().getBytes(StandardCharsets.UTF_8));
            file.finishWrite(out);
        } catch (IOException e) {
            file.failWrite(out);
            throw e;
        }
        notes = next;
    }
}
