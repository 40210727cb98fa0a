/*
 * Animates one seasonal preset at a time over the screen. start() stores the preset and accent
 * colours, shows the view and, once the view has a size, seed() sizes parallel per-particle arrays
 * and init() places every particle. Each onDraw() moves particles by the elapsed time and respawns
 * any that leave the screen through init(). It also paints backdrops for some presets and
 * fireworks sparks, then schedules the next frame with postInvalidateDelayed. stop() clears the
 * running flag, so the next onDraw returns without rescheduling and the loop ends. One Paint and
 * one Path are shared by all drawing.
 */
package de.priletix.radio;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;

import java.util.Arrays;
import java.util.Random;

/**
 * Lightweight in-app seasonal effects (particles / shapes / shimmer) drawn over the whole
 * screen. Non-interactive (touches pass through to the app underneath). start() takes a
 * {@link Seasons.Event} and idles on unknown presets.
 *
 * <p>Battery/perf: the frame loop self-invalidates at ~30fps and self-terminates when
 * stopped, onWindowVisibilityChanged restarts it when the window becomes visible again,
 * particle count halves on low-RAM devices and scales gently with screen width.
 */
final class SeasonFx extends View {

    /**
     * onDraw subtracts its own drawing time from this period when scheduling the next frame, e.g.
     * a 10 ms frame posts the next invalidate 23 ms later.
     */
    private static final int FRAME_MS = 33;           // ~30 fps — particles, not video
    /**
     * The rainbow preset gives particle i the colour PRIDE[i % 9], so consecutive particles cycle
     * through all nine entries.
     */
    private static final int[] PRIDE = {
            0xFFE40303, 0xFFFF8C00, 0xFFFFED00, 0xFF2FBF5A,   // red, orange, yellow, green
            0xFF3D7BFF, 0xFFA24BD6, 0xFF5BCEFA, 0xFFF5A9B8,   // blue, violet, light blue, pink
            0xFFFFFFFF};                                      // white

    private final Random rnd = new Random();
    /**
     * Shared by every particle and helper; callers set colour then alpha before each shape, and
     * onDraw resets style, shader and transfer mode at the start of each frame.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Kept separate from paint so the rainbow shader, SCREEN blending and low alpha are set once
     * and never affect particle drawing.
     */
    private final Paint shimmer = new Paint();
    /**
     * Reused by drawHeart and drawBat, each of which resets it before building its shape.
     */
    private final Path path = new Path();
    private final RectF oval = new RectF();
    private final boolean lowEnd;
    /**
     * Screen density; sizes are given in dp and multiplied by it, and speeds in pv are pixels per
     * second.
     */
    private final float dens;
    private final Matrix mat = new Matrix();

    /**
     * When false, onDraw draws nothing and posts no further frame.
     */
    private boolean running;
    /**
     * Matched by the switch statements in seed, init and onDraw; a value none of them handles
     * yields no particles.
     */
    private String preset = "none";
    private int accent, accent2, topInset;

    // particles — per-array primitives (n allocated once per start/resize)
    private int n;
    /**
     * Parallel arrays indexed by particle: position, speed, size, wobble phase in radians, alpha
     * from 0 to 1, rotation and rotation speed in radians per second.
     */
    private float[] px, py, pv, pr, pph, pa, prot, pvr;
    /**
     * An ARGB colour, except for bats where 1 marks a bat and 0 an ember.
     */
    private int[] pc;
    /**
     * Picks the alternate shape: a dot instead of a heart for rainbow, and which note glyph for
     * notes.
     */
    private boolean[] pdot;

    // fireworks pool
    private float[] sx = new float[0], sy = new float[0], svx = new float[0], svy = new float[0], st = new float[0], sl = new float[0];
    private int[] sc = new int[0];
    /**
     * Number of live sparks; only indices below sn are valid.
     */
    private int sn;

    private LinearGradient rainbow;
    private int shaderW;
    /**
     * last is the previous frame time in ms, with 0 meaning none yet; start anchors the animation
     * clock t; nextBurst is when the next firework may fire.
     */
    private long last, start, nextBurst;

    /**
     * Reads density and the low-RAM flag once, keeps the view out of clicks, focus and
     * accessibility, and starts GONE so it costs nothing until start().
     */
    SeasonFx(Context c) {
        super(c);
        dens = c.getResources().getDisplayMetrics().density;
        ActivityManager am = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
        lowEnd = am != null && am.isLowRamDevice();
        setClickable(false);
        setFocusable(false);
        setWillNotDraw(false);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        setVisibility(GONE);
    }

    /** Top offset for the row of lights, e.g. the status bar height. */
    void setTopInset(int px) { topInset = px; }

    /**
     * A null preset becomes "none", which calls stop(). If the view is not laid out yet, seeding
     * waits for onSizeChanged, which seeds because running is already true.
     */
    void start(Seasons.Event ev) {
        preset = ev.preset != null ? ev.preset : "none";
        accent = ev.accent;
        accent2 = ev.accent2;
        if ("none".equals(preset)) { stop(); return; }
        running = true;
        last = 0;
        start = System.currentTimeMillis();
        nextBurst = 0;
        // Clearing both counts first means a deferred seed leaves no stale particles or sparks to
        // draw.
        sn = n = 0;
        setVisibility(VISIBLE);
        // fill=true spreads particles over the whole height so the effect does not begin with an
        // empty screen.
        if (getWidth() > 0) seed(true);
        invalidate();
    }

    /**
     * The arrays stay allocated, but zero counts mean nothing is drawn if start() runs again
     * before seeding.
     */
    void stop() {
        running = false;
        n = sn = 0;
        setVisibility(GONE);
    }

    @Override protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        rainbow = null;                       // shader cache is width-dependent
        // Reseeding is needed because count() depends on width and init spreads positions over the
        // current size.
        if (running && w > 0) seed(true);
    }

    @Override protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (visibility == VISIBLE && running) {
            last = 0;                         // don't spend the whole time we were off screen in one dt
            invalidate();
        }
    }

    /**
     * Uniform random float from lo up to, but not including, hi.
     */
    private float rr(float lo, float hi) { return lo + rnd.nextFloat() * (hi - lo); }

    /** Width-scaled particle count, halved on low-end. */
    private int count(int base) {
        // Width in dp over 360, clamped to 0.6..1.4; a 411 dp wide screen gives 1.14, so base 60
        // becomes 69 particles, or 34 on a low-RAM device, and never fewer than 4.
        float ws = Math.max(0.6f, Math.min(1.4f, (getWidth() / dens) / 360f));
        return Math.max(4, Math.round(base * (ws * (lowEnd ? 0.5f : 1f))));
    }

    /**
     * Replaces every particle array with new ones of length cnt, so each seed allocates afresh.
     */
    private void alloc(int cnt) {
        n = cnt;
        px = new float[n]; py = new float[n]; pv = new float[n]; pr = new float[n];
        pph = new float[n]; pa = new float[n]; prot = new float[n]; pvr = new float[n];
        pc = new int[n]; pdot = new boolean[n];
    }

    /**
     * Returns unchanged while the view has no size. Fireworks and unknown presets set n to 0
     * because they have no particles. For bats the bat and ember counts are scaled separately and
     * summed.
     */
    private void seed(boolean fill) {
        int w = getWidth(), h = getHeight();
        if (w <= 0 || h <= 0) return;
        switch (preset) {
            case "hearts":   alloc(count(24)); break;
            case "petals":   alloc(count(30)); break;
            case "confetti": alloc(count(60)); break;
            case "bats": {   // first quarter = bats (flying), rest = ember motes
                int bats = count(7);
                alloc(bats + count(18));
                break;
            }
            case "snow":     alloc(count(60)); break;
            case "notes":    alloc(count(20)); break;
            case "rainbow":  alloc(count(30)); break;
            default: n = 0; return;
        }
        for (int i = 0; i < n; i++) init(i, fill);
    }

    /**
     * Used for seeding (fill true puts y anywhere on screen) and for respawn (fill false puts y
     * just past the edge the particle enters from: below for rising presets, above for falling
     * ones).
     */
    private void init(int i, boolean fill) {
        int w = getWidth(), h = getHeight();
        float d = dens;
        px[i] = rr(0, w);
        pph[i] = rr(0, 6.28f);
        // Cleared first because a reused slot may still hold the flag from a previous preset.
        pdot[i] = false;
        switch (preset) {
            case "hearts":
            case "rainbow":
                py[i] = fill ? rr(0, h) : h + 20 * d;
                pr[i] = rr(7, 17) * d;
                pv[i] = rr(25, 70) * d;
                pa[i] = rr(0.4f, 0.85f);
                // Hearts alternate accent and accent2 by index parity; rainbow cycles the PRIDE
                // palette.
                pc[i] = "rainbow".equals(preset) ? PRIDE[i % PRIDE.length]
                        : (i % 2 == 0 ? accent : accent2);
                // Indices 2, 5, 8 and so on draw as dots.
                pdot[i] = "rainbow".equals(preset) && (i % 3 == 2); // interleave a few dots into hearts
                break;
            case "petals":
                py[i] = fill ? rr(0, h) : -10 * d;
                pr[i] = rr(4, 9) * d;
                pv[i] = rr(18, 48) * d;
                pa[i] = 0.85f;
                prot[i] = rr(0, 6.28f);
                pvr[i] = rr(-2, 2);
                pc[i] = new int[]{0xFFFFC8DD, 0xFFFFF2B3, 0xFFFFFFFF, 0xFFBDE8A5}[i % 4];
                break;
            case "confetti":
                py[i] = fill ? rr(0, h) : -10 * d;
                pr[i] = rr(5, 10) * d;
                pv[i] = rr(40, 110) * d;
                pa[i] = 0.9f;
                prot[i] = rr(0, 6.28f);
                pvr[i] = rr(-4, 4);
                pc[i] = new int[]{accent, accent2, 0xFFFFFFFF, 0xFFFFD23F,
                        0xFF35D07F, 0xFF4DABFF}[i % 6];
                break;
            case "bats": {
                // Indices below max(1, n/4) are bats; e.g. n=25 gives bats 0..5 and embers from 6
                // on.
                int bats = Math.max(1, n / 4);
                if (i < bats) {            // fly horizontally in the upper sky
                    float dir = rnd.nextBoolean() ? 1 : -1;
                    // The sign of dir is stored in pv, which both moves the bat and tells drawBat
                    // whether to mirror it; respawns enter 40 dp outside the side the bat flies
                    // away from.
                    px[i] = fill ? rr(0, w) : (dir > 0 ? -40 * d : w + 40 * d);
                    py[i] = rr(40 * d, h * 0.55f);
                    pv[i] = dir * rr(60, 120) * d;
                    pr[i] = rr(18, 32) * d;          // wing span
                    pa[i] = 0.9f;
                    pc[i] = 1;                       // flag: this particle is a bat
                } else {                   // ember motes rising
                    py[i] = fill ? rr(0, h) : h + 6 * d;
                    pr[i] = rr(1, 2.6f) * d;
                    pv[i] = rr(10, 32) * d;
                    pa[i] = rr(0.3f, 0.8f);
                    pc[i] = 0;
                }
                break;
            }
            case "snow":
                py[i] = fill ? rr(0, h) : -10 * d;
                pr[i] = rr(1.3f, 4) * d;
                pv[i] = rr(22, 60) * d;
                pa[i] = rr(0.5f, 0.95f);
                pc[i] = 0xFFFFFFFF;
                break;
            case "notes":
                py[i] = fill ? rr(0, h) : h + 30 * d;
                pr[i] = rr(16, 30) * d;
                pv[i] = rr(28, 70) * d;
                pa[i] = rr(0.4f, 0.85f);
                pc[i] = new int[]{accent, accent2, 0xFFFFFFFF}[i % 3];
                pdot[i] = (i % 2 == 0);          // flag 1 → ♪ , 0 → ♫
                break;
            default: break;
        }
    }

    /**
     * Grows the spark arrays with 40 slots of slack when the pool is too small, keeping live
     * sparks, then appends count(40) sparks from one random centre in one colour.
     */
    private void burst() {
        int w = getWidth(), h = getHeight();
        int want = count(40);
        if (sx.length < sn + want) {
            int cap = sn + want + 40;
            sx = Arrays.copyOf(sx, cap); sy = Arrays.copyOf(sy, cap);
            svx = Arrays.copyOf(svx, cap); svy = Arrays.copyOf(svy, cap);
            st = Arrays.copyOf(st, cap); sl = Arrays.copyOf(sl, cap);
            sc = Arrays.copyOf(sc, cap);
        }
        float cx = rr(w * 0.15f, w * 0.85f), cy = rr(h * 0.12f, h * 0.5f);
        int color = new int[]{accent, accent2, 0xFFFFD23F, 0xFF4DABFF, 0xFFFF4F9A,
                0xFF35D07F}[rnd.nextInt(6)];
        float d = dens;
        for (int i = 0; i < want; i++) {
            // Angles are spread evenly round the circle with a small jitter; with 40 sparks they
            // are 9 degrees apart, give or take about 3.
            float a = (float) (i * 2 * Math.PI / want) + rr(-0.05f, 0.05f);
            float sp = rr(60, 190) * d;
            sx[sn] = cx; sy[sn] = cy;
            svx[sn] = (float) Math.cos(a) * sp;
            svy[sn] = (float) Math.sin(a) * sp;
            st[sn] = 0;
            // Lifetime in seconds; drawFireworks fades the spark over this span and removes it
            // after.
            sl[sn] = rr(0.9f, 1.6f);
            sc[sn] = color;
            sn++;
        }
    }

    @Override protected void onDraw(Canvas canvas) {
        if (!running || getWidth() <= 0) return;
        long now = System.currentTimeMillis();
        // Seconds since the last frame, capped at 0.06 so a stall cannot make particles jump; with
        // no previous frame the nominal 0.033 is used, and a 250 ms gap counts as 0.06.
        float dt = last == 0 ? 0.033f : Math.min(0.06f, (now - last) / 1000f);
        last = now;
        // Seconds since start; drives the wobble, flicker, blinking and shimmer phases.
        float t = (now - start) / 1000f;
        int w = getWidth(), h = getHeight();

        paint.setStyle(Paint.Style.FILL);
        paint.setShader(null);
        paint.setXfermode(null);

        // Backdrops are drawn before the particles so the particles appear on top.
        if ("rainbow".equals(preset)) drawShimmer(canvas, t, w, h);
        if ("snow".equals(preset)) drawLights(canvas, t, w);
        if ("bats".equals(preset)) drawFog(canvas, t, w, h);

        for (int i = 0; i < n; i++) {
            switch (preset) {
                case "hearts":
                case "rainbow": {
                    py[i] -= pv[i] * dt;
                    // The sine sets a sideways speed of up to 24 dp/s, which at 1.3 rad/s gives a
                    // sway of about 18 dp each side.
                    px[i] += (float) Math.sin(t * 1.3f + pph[i]) * 24f * dens * dt;
                    if (py[i] < -24 * dens) init(i, false);
                    paint.setColor(pc[i]);
                    // setColor also sets alpha from the colour, so the particle alpha must be
                    // applied afterwards.
                    paint.setAlpha((int) (pa[i] * 255));
                    if (pdot[i]) canvas.drawCircle(px[i], py[i], pr[i] * 0.45f, paint);
                    else drawHeart(canvas, px[i], py[i], pr[i]);
                    break;
                }
                case "petals":
                case "confetti": {
                    py[i] += pv[i] * dt;
                    px[i] += (float) Math.sin(t * 1.2f + pph[i]) * 28f * dens * dt;
                    prot[i] += pvr[i] * dt;
                    if (py[i] > h + 10 * dens) init(i, false);
                    paint.setColor(pc[i]);
                    paint.setAlpha((int) (pa[i] * 255));
                    // The shape is drawn around the origin after translate and rotate; restore
                    // undoes both for the next particle.
                    canvas.save();
                    canvas.translate(px[i], py[i]);
                    canvas.rotate((float) Math.toDegrees(prot[i]));
                    if ("confetti".equals(preset)) {
                        // Confetti is a strip pr wide and two thirds of pr tall; petals are ovals
                        // 2pr wide and 1.1pr tall.
                        float hw = pr[i], hh = pr[i] / 3f;
                        canvas.drawRect(-hw / 2, -hh, hw / 2, hh, paint);
                    } else {
                        oval.set(-pr[i], -pr[i] * 0.55f, pr[i], pr[i] * 0.55f);
                        canvas.drawOval(oval, paint);
                    }
                    canvas.restore();
                    break;
                }
                case "bats": {
                    if (pc[i] == 1) {      // bat: flies across, wings flapping via quad path
                        px[i] += pv[i] * dt;
                        py[i] += (float) Math.sin(t * 2.0f + pph[i]) * 28f * dens * dt;
                        // init places bats 40 dp outside, so the 60 dp respawn limit leaves 20 dp
                        // before an incoming bat could be reset.
                        if (px[i] < -60 * dens || px[i] > w + 60 * dens) init(i, false);
                        drawBat(canvas, i, t);
                    } else {               // ember mote: rises with a wobble
                        py[i] -= pv[i] * dt;
                        px[i] += (float) Math.sin(pph[i] + t) * 10f * dens * dt;
                        if (py[i] < -6 * dens) init(i, false);
                        paint.setColor(0xFFFF9A2E);
                        // Flicker factor runs from 0.2 to 1.0 and scales the ember's own alpha.
                        paint.setAlpha((int) ((Math.sin(t * 3 + pph[i]) * 0.4f + 0.6f) * pa[i] * 255.0));
                        canvas.drawCircle(px[i], py[i], pr[i], paint);
                    }
                    break;
                }
                case "snow": {
                    py[i] += pv[i] * dt;
                    px[i] += (float) Math.sin(t * 1.1f + pph[i]) * 22f * dens * dt;
                    if (py[i] > h + 8 * dens) init(i, false);
                    paint.setColor(0xFFFFFFFF);
                    paint.setAlpha((int) (pa[i] * 255));
                    canvas.drawCircle(px[i], py[i], pr[i], paint);
                    break;
                }
                case "notes": {
                    py[i] -= pv[i] * dt;
                    px[i] += (float) Math.sin(t * 1.1f + pph[i]) * 26f * dens * dt;
                    // The glyph's baseline is at py, so at -34 dp even a 30 dp glyph lies above
                    // the top edge.
                    if (py[i] < -34 * dens) init(i, false);
                    paint.setColor(pc[i]);
                    paint.setAlpha((int) (pa[i] * 255));
                    paint.setTextSize(pr[i]);
                    canvas.drawText(pdot[i] ? "♪" : "♫", px[i], py[i], paint);
                    break;
                }
                default: break;
            }
        }

        // Fireworks has no particles; only the spark pool draws.
        if ("fireworks".equals(preset)) drawFireworks(canvas, now, dt);

        paint.setAlpha(255);
        long frameCost = System.currentTimeMillis() - now;
        // Waits at least 1 ms even when the frame took longer than FRAME_MS.
        postInvalidateDelayed(Math.max(1, FRAME_MS - frameCost));   // self-throttled, self-terminating via stop()
    }

    // ---- draw helpers ----

    /** Bat silhouette built from quad curves, flap angle driven by frame time. */
    private void drawBat(Canvas canvas, int i, float t) {
        // |sin| at 10.8 rad/s repeats every 0.29 s, about 3.4 wing beats per second.
        float flap = Math.abs((float) Math.sin(t * 9f * 1.2f + pph[i]));   // 0..1 wing tip height
        float s = pr[i];
        canvas.save();
        canvas.translate(px[i], py[i]);
        // Flipping x makes a leftward bat (negative pv) face its direction of flight.
        if (pv[i] < 0) canvas.scale(-1, 1);     // mirror for leftward flight
        path.reset();
        // Traced from the head along the right wing's top edge to the tip, back under the body
        // along scalloped edges, then mirrored on the left; the flap raises the top control point
        // by up to 0.45 of the span.
        path.moveTo(0, -s * 0.12f);
        // right wing
        path.quadTo(s * 0.5f, -s * (0.1f + flap * 0.45f), s, -s * 0.05f);
        path.quadTo(s * 0.55f, s * 0.1f, s * 0.3f, s * 0.05f);
        path.quadTo(0, s * 0.3f, -s * 0.3f, s * 0.05f);
        // left wing
        path.quadTo(-s * 0.55f, s * 0.1f, -s, -s * 0.05f);
        path.quadTo(-s * 0.5f, -s * (0.1f + flap * 0.45f), 0, -s * 0.12f);
        paint.setColor(0xFF8A5BD6);
        paint.setAlpha(230);
        canvas.drawPath(path, paint);
        canvas.restore();
    }

    /**
     * Two cubic curves run from the bottom point at y+0.35s to the notch at y-0.4s, with lobes
     * bulging to x±s; colour and alpha come from the caller.
     */
    private void drawHeart(Canvas c, float x, float y, float s) {
        path.reset();
        path.moveTo(x, y + s * 0.35f);
        path.cubicTo(x - s, y - s * 0.5f, x - s * 0.2f, y - s * 1.1f, x, y - s * 0.4f);
        path.cubicTo(x + s * 0.2f, y - s * 1.1f, x + s, y - s * 0.5f, x, y + s * 0.35f);
        c.drawPath(path, paint);
    }

    private void drawFireworks(Canvas canvas, long now, float dt) {
        // A burst fires when nextBurst has passed and fewer than 400 sparks are live; the next one
        // waits 0.9 to 1.8 s.
        if (now > nextBurst && sn < 400) {
            burst();
            nextBurst = now + 900 + rnd.nextInt(900);
        }
        // Going backwards means the spark swapped in from the end was already updated and drawn
        // this frame, so skipping it with continue loses nothing.
        for (int i = sn - 1; i >= 0; i--) {
            st[i] += dt;
            // Gravity adds 90 dp/s² of downward speed; horizontal speed loses 1.5% per frame.
            svy[i] += 90f * dens * dt;
            sx[i] += svx[i] * dt;
            sy[i] += svy[i] * dt;
            svx[i] *= 0.985f;
            if (st[i] > sl[i]) {               // swap-remove dead spark
                sn--;
                sx[i] = sx[sn]; sy[i] = sy[sn];
                svx[i] = svx[sn]; svy[i] = svy[sn];
                st[i] = st[sn]; sl[i] = sl[sn];
                sc[i] = sc[sn];
                continue;
            }
            paint.setColor(sc[i]);
            // Alpha falls linearly with age, e.g. 127 at half the lifetime.
            paint.setAlpha((int) (255 * (1f - st[i] / sl[i])));
            canvas.drawCircle(sx[i], sy[i], 2.2f * dens, paint);
        }
    }

    /** Coloured bulbs along the top edge; alternate bulbs blink in turn. */
    private void drawLights(Canvas canvas, float t, int w) {
        float d = dens;
        float spacing = 24 * d, y = topInset + 4 * d;
        int[] cols = {0xFFFF3B4A, 0xFFFFD23F, 0xFF35D07F, 0xFF4DABFF};
        // One bulb per 24 dp slot, centred in the slot, plus one extra so the row reaches the
        // right edge.
        int steps = (int) (w / spacing) + 1;
        int phase = ((int) (t / 0.8f)) % 2;
        for (int i = 0; i < steps; i++) {
            // phase flips every 0.8 s; even bulbs are bright in one phase and odd bulbs in the
            // other, and odd bulbs sit 2 dp lower.
            boolean bright = (i % 2 == 0) == (phase == 0);
            paint.setColor(cols[i % cols.length]);
            paint.setAlpha(bright ? 255 : 90);
            canvas.drawCircle(i * spacing + spacing / 2f, y + (i % 2 == 0 ? 0 : 2 * d), 2.6f * d, paint);
        }
    }

    /** Ground fog: a vertical gradient along the bottom edge breathing slowly. */
    private void drawFog(Canvas canvas, float t, int w, int h) {
        // a swings between 0.35 and 0.7 about every 7 s, so the fog's bottom alpha reaches at most
        // 84 of 255.
        float a = 0.35f + 0.35f * (float) (0.5 + 0.5 * Math.sin(t * 0.9f));
        int col = accent2;
        int c0 = Color.argb(0, Color.red(col), Color.green(col), Color.blue(col));
        int c1 = Color.argb((int) (a * 120), Color.red(col), Color.green(col), Color.blue(col));
        // The gradient runs from fully clear 140 dp above the bottom to the tinted colour at the
        // bottom edge; the shader is cleared afterwards so later shapes use plain colour.
        paint.setShader(new LinearGradient(0, h - 140 * dens, 0, h, c0, c1, Shader.TileMode.CLAMP));
        canvas.drawRect(0, h - 140 * dens, w, h, paint);
        paint.setShader(null);
    }

    private void drawShimmer(Canvas canvas, float t, int w, int h) {
        // Rebuilt only when width changes; the gradient spans exactly w with the same colour at
        // both ends, so REPEAT tiling has no visible seam.
        if (rainbow == null || shaderW != w) {
            shaderW = w;
            rainbow = new LinearGradient(0, 0, w, 0, new int[]{0xFFE40303, 0xFFFF8C00, 0xFFFFED00,
                    0xFF008026, 0xFF004DFF, 0xFF750787, 0xFFE40303}, null, Shader.TileMode.REPEAT);
            shimmer.setShader(rainbow);
            shimmer.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SCREEN));
            shimmer.setAlpha(34);
        }
        // Scrolls w/40 pixels per second and wraps every 40 s; the modulo keeps the offset inside
        // one gradient tile.
        mat.setTranslate((t * w / 40f) % w, 0);
        rainbow.setLocalMatrix(mat);
        canvas.drawRect(0, 0, w, h, shimmer);
    }
}
