/*
 * Builds views and drawables in code for a dark theme: fixed ARGB colors, dp conversion, layout
 * params, text, buttons, chips, cards, rails and a small animated level meter. Clickable builders
 * wrap a rect background in ripple. The static accent, hero colors and reduceMotion are shared
 * state, read when a view is built, touched or drawn. Changes to them therefore reach only views
 * built or redrawn afterwards.
 */
package de.priletix.radio;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.util.function.Consumer;

/** Gemeinsamer UI-Baukasten: Farben des dunklen Themes, Maße und fertige Bausteine. */
final class Ui {
    static final int TEXT = 0xFFF2F5FF;
    static final int TEXT_2 = 0xFFB0B8D0;
    static final int MUTED = 0xFF7E86A6;
    static final int CYAN = 0xFF53E1FA;
    static final int LINE = 0x33ABD9FA;
    static final int LIVE = 0xFFFF3B5C;
    static final int ON_ACCENT = 0xFF06122B;
    static final int SURFACE = 0xFF111A33;
    static final int SURFACE_2 = 0xFF1A2547;

    /**
     * Mutable, unlike the constants above. button, chip, sectionHeader and Equalizer use whatever
     * value it holds when they run.
     */
    static int accent = 0xFF53E1FA;
    static int heroFrom = 0xFF15306B;
    static int heroTo = 0xFF4A1F7A;
    /** true, wenn die Systemanimationen ausgeschaltet sind (Animator-Skala 0). */
    static boolean reduceMotion = false;

    private Ui() {}

    static int dp(float v) {
        // Uses the system display density rather than a Context's and rounds to the nearest pixel:
        // 16dp at density 2.75 gives 44px.
        return Math.round(v * Resources.getSystem().getDisplayMetrics().density);
    }

    static LinearLayout vbox(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.VERTICAL);
        return l;
    }

    static LinearLayout hbox(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.HORIZONTAL);
        return l;
    }

    static LinearLayout.LayoutParams lp(int w, int h) {
        return new LinearLayout.LayoutParams(w, h);
    }

    /** Größe in px (oder -1/-2), Ränder in dp. */
    static LinearLayout.LayoutParams lp(int w, int h, float l, float t, float r, float b) {
        // w and h pass straight through, so -1 and -2 act as MATCH_PARENT and WRAP_CONTENT, while
        // only the margins go through dp.
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(w, h);
        p.setMargins(dp(l), dp(t), dp(r), dp(b));
        return p;
    }

    static LinearLayout.LayoutParams lpW(float weight) {
        // Width 0 with a weight lets the LinearLayout share out spare width. The height is
        // WRAP_CONTENT.
        return new LinearLayout.LayoutParams(0, -2, weight);
    }

    /** weight: 0 normal, 1 mittel, 2 fett; color -1 = weiß. */
    static TextView text(Context c, CharSequence s, float sp, int color, int weight) {
        TextView t = new TextView(c);
        t.setText(s);
        t.setTextSize(sp);
        t.setTextColor(color);
        // weight 1 picks the medium family in normal style, and 2 picks plain sans-serif in bold.
        // Any other value falls back to normal sans-serif.
        t.setTypeface(Typeface.create(weight == 1 ? "sans-serif-medium" : "sans-serif",
                weight == 2 ? Typeface.BOLD : Typeface.NORMAL));
        return t;
    }

    static TextView eyebrow(Context c, String s, int color) {
        // Uppercased with German rules. A null label becomes empty.
        TextView t = text(c, s == null ? "" : s.toUpperCase(java.util.Locale.GERMAN), 11, color, 2);
        t.setLetterSpacing(0.12f);
        return t;
    }

    static void ellipsize(TextView t, int lines) {
        t.setMaxLines(lines);
        t.setEllipsize(TextUtils.TruncateAt.END);
    }

    /** variant: 0 gefüllt, 1 tonal, 2 Umriss. */
    static LinearLayout button(Context c, String label, int iconRes, int variant) {
        LinearLayout b = hbox(c);
        b.setGravity(Gravity.CENTER);
        b.setPadding(dp(16), dp(10), dp(16), dp(10));
        b.setMinimumHeight(dp(44));
        int fg = variant == 0 ? ON_ACCENT : TEXT;
        // Any variant other than 0 or 1 gets the outline look. Filled buttons use ON_ACCENT for
        // the label and icon so they stand out on the accent fill.
        Drawable bg = variant == 0 ? rect(accent, 22, 0, 0)
                : variant == 1 ? rect(alpha(accent, 40), 22, 0, 0)
                : rect(Color.TRANSPARENT, 22, alpha(accent, 160), 1.5f);
        b.setBackground(ripple(bg, 22));
        b.setClickable(true);
        b.setFocusable(true);
        // The icon takes the label's color and gets an 8dp gap to its right. iconRes 0 gives a
        // text-only button.
        if (iconRes != 0) b.addView(icon(c, iconRes, fg, 18), lp(dp(18), dp(18), 0, 0, 8, 0));
        TextView t = text(c, label, 14, fg, 2);
        t.setSingleLine(true);
        b.addView(t);
        return b;
    }

    static TextView chip(Context c, String label, boolean selected) {
        TextView t = text(c, label, 13, TEXT, 1);
        t.setGravity(Gravity.CENTER);
        t.setSingleLine(true);
        t.setPadding(dp(14), dp(7), dp(14), dp(7));
        t.setClickable(true);
        t.setFocusable(true);
        setChipSelected(t, selected);
        return t;
    }

    static void setChipSelected(TextView chip, boolean on) {
        // Text color and background are rebuilt here. Calling setSelected alone would change the
        // state but keep the old look.
        chip.setSelected(on);
        chip.setTextColor(on ? ON_ACCENT : TEXT);
        chip.setBackground(ripple(on ? rect(accent, 17, 0, 0) : rect(SURFACE_2, 17, LINE, 1), 17));
    }

    static GradientDrawable rect(int fill, float radiusDp, int stroke, float strokeDp) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(fill);
        g.setCornerRadius(dp(radiusDp));
        // No stroke is set when strokeDp is 0 or less. A positive width never rounds below 1px.
        if (strokeDp > 0) g.setStroke(Math.max(1, dp(strokeDp)), stroke);
        return g;
    }

    static Drawable surface(float radiusDp) {
        return rect(SURFACE, radiusDp, LINE, 1);
    }

    static Drawable ripple(Drawable content, float radiusDp) {
        // The white rounded rect is the ripple mask, which keeps the touch wave inside the same
        // corner radius. alpha(-1, 50) is white at alpha 50.
        return new RippleDrawable(ColorStateList.valueOf(alpha(-1, 50)), content,
                rect(Color.WHITE, radiusDp, 0, 0));
    }

    static Drawable gradient(int from, int to, float radiusDp, GradientDrawable.Orientation o) {
        GradientDrawable g = new GradientDrawable(o, new int[]{from, to});
        g.setCornerRadius(dp(radiusDp));
        return g;
    }

    static Drawable oval(int color) {
        GradientDrawable g = new GradientDrawable();
        g.setShape(GradientDrawable.OVAL);
        g.setColor(color);
        return g;
    }

    /** Farbe mit neuer Deckkraft 0–255. */
    static int alpha(int color, int a) {
        // Replaces the top byte with a clamped to 0..255. alpha(0xFF53E1FA, 40) gives 0x2853E1FA,
        // and a = 300 is treated as 255.
        return (color & 0x00FFFFFF) | (Math.max(0, Math.min(255, a)) << 24);
    }

    /** Mischung: f = 0 gibt a, f = 1 gibt b. */
    static int mix(int a, int b, float f) {
        // Blends each channel separately and rounds. mix(0xFF000000, 0xFFFFFFFF, 0.5f) gives 127.5
        // per color channel, which rounds to 128, so the result is 0xFF808080.
        float g = 1f - f;
        return Color.argb(Math.round(Color.alpha(a) * g + Color.alpha(b) * f),
                Math.round(Color.red(a) * g + Color.red(b) * f),
                Math.round(Color.green(a) * g + Color.green(b) * f),
                Math.round(Color.blue(a) * g + Color.blue(b) * f));
    }

    static LinearLayout card(Context c) {
        LinearLayout l = vbox(c);
        l.setBackground(surface(20));
        return l;
    }

    /** Bildfläche mit abgerundeten Ecken (Radius in dp). */
    static ImageView cover(Context c, float radiusDp) {
        ImageView v = new ImageView(c);
        v.setScaleType(ImageView.ScaleType.CENTER_CROP);
        v.setBackground(rect(SURFACE_2, radiusDp, 0, 0));
        // Clipping to the outline makes the image follow the rounded background instead of drawing
        // square corners.
        v.setClipToOutline(true);
        return v;
    }

    static ImageView icon(Context c, int res, int color, float sizeDp) {
        ImageView v = new ImageView(c);
        v.setImageResource(res);
        v.setColorFilter(color);
        v.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // These are minimum sizes, not fixed ones, so the caller's layout params can still make
        // the view larger.
        v.setMinimumWidth(dp(sizeDp));
        v.setMinimumHeight(dp(sizeDp));
        return v;
    }

    static ImageView iconButton(Context c, int res, int tint, int bg, float sizeDp, String desc) {
        ImageView v = icon(c, res, tint, sizeDp);
        // Padding is a fifth of the size on each side, so 40dp gives 8dp. The oval's ripple radius
        // is half the size.
        int pad = dp(sizeDp / 5);
        v.setPadding(pad, pad, pad, pad);
        v.setBackground(ripple(oval(bg), sizeDp / 2));
        v.setContentDescription(desc);
        v.setClickable(true);
        v.setFocusable(true);
        return v;
    }

    /** Abschnittstitel, optional mit Aktion rechts. */
    static View sectionHeader(Context c, String title, String action, Runnable onAction) {
        LinearLayout row = hbox(c);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.addView(text(c, title, 18, TEXT, 2), lpW(1));
        // The action link appears only when both its label and its handler are given.
        if (action != null && onAction != null) {
            TextView a = text(c, action, 13, accent, 1);
            a.setOnClickListener(v -> onAction.run());
            row.addView(a);
        }
        return row;
    }

    static View liveBadge(Context c) {
        return liveBadge(c, false);
    }

    static View liveBadge(Context c, boolean pulse) {
        TextView t = text(c, "LIVE", 10, Color.WHITE, 2);
        t.setPadding(dp(7), dp(2), dp(7), dp(2));
        t.setBackground(rect(LIVE, 4, 0, 0));
        // reduceMotion is read once at build time. If it is set then, the badge never pulses and
        // its alpha stays 1.
        if (pulse && !reduceMotion) {
            ValueAnimator a = ValueAnimator.ofFloat(1f, 0.55f);
            a.setDuration(900);
            a.setRepeatMode(ValueAnimator.REVERSE);
            a.setRepeatCount(ValueAnimator.INFINITE);
            a.addUpdateListener(v -> t.setAlpha((float) v.getAnimatedValue()));
            // The endless animator starts on attach and is cancelled on detach, so it does not
            // keep running for a badge that is off screen or thrown away.
            t.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override public void onViewAttachedToWindow(View v) { a.start(); }
                @Override public void onViewDetachedFromWindow(View v) { a.cancel(); }
            });
        }
        return t;
    }

    /** Waagrechte Leiste ohne Scrollbalken, Innenabstand links und rechts in dp. */
    static HorizontalScrollView rail(Context c, float padDp) {
        HorizontalScrollView s = new HorizontalScrollView(c);
        s.setHorizontalScrollBarEnabled(false);
        s.setClipToPadding(false);
        s.setPadding(dp(padDp), 0, dp(padDp), 0);
        // railInner depends on this single LinearLayout being child 0.
        s.addView(hbox(c));
        return s;
    }

    static LinearLayout railInner(HorizontalScrollView rail) {
        // Valid only for views made by rail. Any other first child makes the cast fail.
        return (LinearLayout) rail.getChildAt(0);
    }

    /** Spaltenzahl für Kacheln von mindestens minDp Breite, höchstens max. */
    static int columns(Context c, int minDp, int max) {
        float widthDp = c.getResources().getDisplayMetrics().widthPixels
                / c.getResources().getDisplayMetrics().density;
        // Subtracts 32dp, divides, and keeps the result between 1 and max. For a width of 411dp,
        // minDp 160 and max 4: (411 - 32) / 160 = 2 columns.
        return Math.max(1, Math.min(max, (int) ((widthDp - 32) / minDp)));
    }

    /** Fokusrahmen für die Bedienung mit Fernbedienung. */
    static void tvFocus(View v) {
        // Replaces any focus listener already set on the view.
        v.setOnFocusChangeListener((view, has) -> {
            view.setScaleX(has ? 1.04f : 1f);
            view.setScaleY(has ? 1.04f : 1f);
        });
    }

    static void pressScale(View v) {
        v.setOnTouchListener((view, e) -> {
            // reduceMotion is checked on each touch. Returning false in every case leaves the
            // event to the view's own click handling, so this only adds the scale effect.
            if (reduceMotion) return false;
            int a = e.getActionMasked();
            float s = a == MotionEvent.ACTION_DOWN ? 0.97f : 1f;
            // Only down, up and cancel start an animation. Moves keep the current scale, and up or
            // cancel bring it back to 1.
            if (a == MotionEvent.ACTION_DOWN || a == MotionEvent.ACTION_UP || a == MotionEvent.ACTION_CANCEL)
                view.animate().scaleX(s).scaleY(s).setDuration(120).start();
            return false;
        });
    }

    static View switchRow(Context c, String title, String sub, boolean checked, Consumer<Boolean> cb) {
        LinearLayout row = hbox(c);
        row.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout col = vbox(c);
        col.addView(text(c, title, 15, TEXT, 1));
        col.addView(text(c, sub, 12, TEXT_2, 0));
        row.addView(col, lpW(1));
        Switch sw = new Switch(c);
        sw.setChecked(checked);
        // cb receives each later change of the switch, not the initial checked value.
        sw.setOnCheckedChangeListener((b, on) -> cb.accept(on));
        row.addView(sw);
        return row;
    }

    /** Kleine animierte Pegelbalken neben dem Sendernamen. */
    static final class Equalizer extends View {
        /**
         * One paint is shared by all three bars. Its color is accent at construction time and
         * changes afterwards only through setColor.
         */
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * While this is true, onDraw keeps scheduling itself for the next frame.
         */
        private boolean playing;

        Equalizer(Context c) {
            super(c);
            paint.setColor(accent);
        }

        void setColor(int color) {
            paint.setColor(color);
            invalidate();
        }

        void setPlaying(boolean on) {
            playing = on;
            invalidate();
        }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            int w = getWidth(), h = getHeight();
            if (w <= 0 || h <= 0) return;
            // There are three bars, each a fifth of the width. They sit at 0, 2/5 and 4/5 of the
            // width, with a bar-wide gap between them.
            float bar = w / 5f;
            long t = System.currentTimeMillis();
            for (int i = 0; i < 3; i++) {
                // Heights run from 30% to 100% of the view. Each bar has its own period and phase,
                // so they move out of step. When stopped, or with reduceMotion, all bars rest at
                // 30%.
                float k = playing && !reduceMotion
                        ? 0.3f + 0.7f * (float) Math.abs(Math.sin(t / (180.0 + i * 70) + i)) : 0.3f;
                canvas.drawRect(i * 2 * bar, h * (1 - k), i * 2 * bar + bar, h, paint);
            }
            // The redraw loop ends once the view is hidden or playback stops. setPlaying(true) or
            // any other invalidate starts it again.
            if (playing && !reduceMotion && isShown()) postInvalidateOnAnimation();
        }
    }
}
