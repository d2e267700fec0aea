package pl.briretro;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * The screen's shared helpers. Every view is built in code, so these keep the sizes, colours and
 * shapes in one place.
 */
final class Ui {
    private Ui() {}

    static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    static TextView text(Context context, String text, int sp, int color, boolean bold) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextSize(sp);
        view.setTextColor(color);
        view.setTypeface(Typeface.create("sans-serif", bold ? Typeface.BOLD : Typeface.NORMAL));
        return view;
    }

    /**
     * The primary button is filled with the accent and carries dark text; the other is outlined on
     * the dark surface. Both keep the 48 dp touch height.
     */
    static TextView button(Context context, String label, boolean primary, View.OnClickListener listener) {
        TextView button = text(context, label, 15, primary ? 0xFF10121C : 0xFFF3F2FC, true);
        button.setGravity(Gravity.CENTER);
        button.setMinHeight(dp(context, 48));
        button.setPadding(dp(context, 16), 0, dp(context, 16), 0);
        button.setClickable(true);
        button.setFocusable(true);
        button.setOnClickListener(listener);
        surface(button, primary ? 0xFFC4B5FD : 0xFF202536, 16, primary ? 0 : 0xFF30364B, true);
        return button;
    }

    /**
     * Replaces the background each time, so update() can restyle the same chip on every refresh.
     */
    static void surface(View view, int color, int radiusDp, int strokeColor, boolean pressable) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        shape.setCornerRadius(dp(view.getContext(), radiusDp));
        if (strokeColor != 0) shape.setStroke(dp(view.getContext(), 1), strokeColor);
        view.setBackground(pressable ? new RippleDrawable(ColorStateList.valueOf(0x40FFFFFF), shape, null) : shape);
    }

    /**
     * A placeholder for the missing icon art: one solid shape in the caller's colour. The icons
     * that stand alone on a button carry a short word on it, so the button can be read.
     */
    static class Icon extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final int color;
        private final String word;

        Icon(Context context, String name, int color) {
            super(context);
            this.color = color;
            switch (name) {
                case "plus": word = "Dodaj"; break;
                case "menu": word = "Menu"; break;
                case "close": word = "Zamknij"; break;
                case "trash": word = "Usuń"; break;
                default: word = "";
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float w = getWidth(), h = getHeight();
            paint.setColor(color);
            if (word.isEmpty()) { canvas.drawCircle(w / 2, h / 2, Math.min(w, h) / 2, paint); return; }
            // A word gets the whole square, so every letter stands on the light shape.
            canvas.drawRoundRect(0, 0, w, h, h / 4, h / 4, paint);
            paint.setColor(0xFF10121C);
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(h / 2);
            paint.setTextSize(Math.min(h / 2, h / 2 * w * 0.92f / paint.measureText(word)));
            canvas.drawText(word, w / 2, h / 2 - (paint.descent() + paint.ascent()) / 2, paint);
        }
    }

    /**
     * A placeholder for the welcome card's glow: one faint oval in the corner, pale enough that the
     * card's text stays readable over it.
     */
    static class Glow extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        Glow(Context context) {
            super(context);
            paint.setColor(0x335B4C7D);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawOval(getWidth() * 0.45f, -getHeight() * 0.3f, getWidth() * 1.2f, getHeight() * 0.6f, paint);
        }
    }

    /**
     * Wraps its content but stops at 70% of the screen's height, so a sheet's title and close
     * button stay on screen above a long list.
     */
    static class SheetScroll extends ScrollView {
        SheetScroll(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
            int max = Math.round(getResources().getDisplayMetrics().heightPixels * 0.7f);
            int size = MeasureSpec.getSize(heightSpec);
            if (MeasureSpec.getMode(heightSpec) != MeasureSpec.UNSPECIFIED) max = Math.min(max, size);
            super.onMeasure(widthSpec, MeasureSpec.makeMeasureSpec(max, MeasureSpec.AT_MOST));
        }
    }
}
