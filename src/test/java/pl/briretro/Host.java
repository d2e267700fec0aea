package pl.briretro;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import stubs.TinyModel;

/**
 * Drives the app as a person would: the host starts MainActivity, and the tests find views by
 * their text or description and click them.
 */
final class Host {
    static MainActivity activity;

    static MainActivity start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        return activity;
    }

    /**
     * Runs the main thread's posts until the worker has finished.
     */
    static void settle() throws InterruptedException {
        for (long end = System.currentTimeMillis() + 120_000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!activity.app.busy) return;
        }
        fail("Still busy: " + activity.app.status);
    }

    static View find(String label) {
        return find(label, View.class);
    }

    /**
     * A view of that type showing this text or hint, or described by it, in the newest open dialog
     * first.
     */
    static <T extends View> T find(String label, Class<T> type) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        T found = dialog != null && dialog.isShowing() ? find(dialog.getWindow().getDecorView(), label, type) : null;
        return found != null ? found : find(activity.getWindow().getDecorView(), label, type);
    }

    static <T extends View> T find(View view, String label, Class<T> type) {
        TextView text = view instanceof TextView ? (TextView) view : null;
        if (type.isInstance(view) && (label.contentEquals(String.valueOf(view.getContentDescription()))
                || text != null && (label.contentEquals(text.getText()) || label.contentEquals(String.valueOf(text.getHint()))))) return type.cast(view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), label, type);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Clicks the clickable view that holds the label, as a tap on it would.
     */
    static void click(String label) {
        View view = find(label);
        assertNotNull(label, view);
        while (!view.isClickable()) view = (View) view.getParent();
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A catalog entry for a tiny model, as the tests' download stand-in serves it.
     */
    static ModelCatalog tinyEntry(File file, String name) throws IOException {
        return new ModelCatalog("Test · " + name, "test/tiny", "main", name, file.length(), sha256(file), "Plik testowy", false);
    }

    /**
     * Places the tiny model under the entry's file name and selects it, as a finished download does.
     */
    static void useTinyModel(ModelCatalog model) throws IOException {
        TinyModel.write(activity.app.modelFile(model));
        activity.app.select(model);
    }

    static void ask(String question) {
        activity.input.setText(question);
        click("Wyślij wiadomość");
    }

    static String sha256(File file) throws IOException {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file.toPath()))) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new AssertionError(e);
        }
    }
}
