/*
 * Stand-in for the android-gif-drawable library (pl.droidsonroids.gif), whose native decoder can't
 * load on the JVM that runs this app's tests. Called members only.
 */
package pl.droidsonroids.gif;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Shows the GIF's first frame and plays its frames' timing as the file gives it: the delay of each
 * frame, and the loop count of the NETSCAPE2.0 block (0 for ever; once when the file has none).
 * Like the library, it starts playing when created and tells its listeners, on the main thread,
 * each time a loop ends.
 */
public class GifDrawable extends Drawable implements Animatable {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<AnimationListener> listeners = new CopyOnWriteArrayList<>();
    private final List<Integer> delays = new ArrayList<>();
    private final Bitmap firstFrame;
    private int width;
    private int height;
    private int loopCount = 1;
    private int frame;
    private int loop;
    private boolean running;

    private final Runnable nextFrame = new Runnable() {
        @Override
        public void run() {
            if (!running) return;
            frame++;
            if (frame >= delays.size()) {
                frame = 0;
                int finished = loop++;
                if (loopCount != 0 && loop >= loopCount) running = false;
                for (AnimationListener listener : listeners) listener.onAnimationCompleted(finished);
            }
            if (running) handler.postDelayed(this, delays.get(frame));
            invalidateSelf();
        }
    };

    public GifDrawable(Resources res, int id) throws IOException {
        byte[] data = read(res.openRawResource(id));
        parse(data);
        firstFrame = BitmapFactory.decodeByteArray(data, 0, data.length);
        start();
    }

    static boolean isGif(Resources res, int id) {
        try (InputStream in = res.openRawResource(id)) {
            byte[] head = new byte[3];
            return in.read(head) == 3 && head[0] == 'G' && head[1] == 'I' && head[2] == 'F';
        } catch (Exception e) {
            return false;
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = input.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return out.toByteArray();
        }
    }

    /** Reads the screen size, each frame's delay and the loop count; the pixels are not decoded. */
    private void parse(byte[] b) throws IOException {
        if (b.length < 13 || b[0] != 'G' || b[1] != 'I' || b[2] != 'F') throw new IOException("not a GIF");
        width = (b[6] & 0xff) | (b[7] & 0xff) << 8;
        height = (b[8] & 0xff) | (b[9] & 0xff) << 8;
        int p = 13;
        if ((b[10] & 0x80) != 0) p += 3 << ((b[10] & 7) + 1);
        int delay = 100;
        while (p < b.length && b[p] != 0x3b) {
            if (b[p] == 0x21) {
                int label = b[p + 1] & 0xff;
                if (label == 0xf9) {
                    delay = ((b[p + 4] & 0xff) | (b[p + 5] & 0xff) << 8) * 10;
                } else if (label == 0xff && new String(b, p + 3, 8, "US-ASCII").equals("NETSCAPE")) {
                    loopCount = (b[p + 16] & 0xff) | (b[p + 17] & 0xff) << 8;
                }
                p = skipBlocks(b, p + 2);
            } else if (b[p] == 0x2c) {
                int packed = b[p + 9] & 0xff;
                p += 10;
                if ((packed & 0x80) != 0) p += 3 << ((packed & 7) + 1);
                p = skipBlocks(b, p + 1);
                delays.add(Math.max(delay, 10));
                delay = 100;
            } else {
                throw new IOException("bad GIF block");
            }
        }
        if (delays.isEmpty()) throw new IOException("GIF without frames");
    }

    private static int skipBlocks(byte[] b, int p) {
        while (p < b.length && b[p] != 0) p += (b[p] & 0xff) + 1;
        return p + 1;
    }

    public void addAnimationListener(AnimationListener listener) {
        listeners.add(listener);
    }

    public boolean removeAnimationListener(AnimationListener listener) {
        return listeners.remove(listener);
    }

    public void setLoopCount(int loopCount) {
        this.loopCount = loopCount;
    }

    @Override
    public void start() {
        if (running) return;
        if (loopCount != 0 && loop >= loopCount) {
            loop = 0;
            frame = 0;
        }
        running = true;
        handler.postDelayed(nextFrame, delays.get(frame));
    }

    @Override
    public void stop() {
        running = false;
        handler.removeCallbacks(nextFrame);
    }

    public void pause() {
        stop();
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public void draw(Canvas canvas) {
        // This stub only ever draws the first frame, unlike the library, which draws the frame the
        // animation has reached. The frame timing and listener calls run on while the picture
        // stays the same.
        if (firstFrame != null) canvas.drawBitmap(firstFrame, null, getBounds(), null);
    }

    @Override
    public int getIntrinsicWidth() {
        return width;
    }

    @Override
    public int getIntrinsicHeight() {
        return height;
    }

    /**
     * Alpha is ignored in this stub, unlike the library, which applies it when drawing frames.
     */
    @Override
    public void setAlpha(int alpha) {
    }

    /**
     * A color filter is ignored in this stub, unlike the library, which applies it when drawing.
     */
    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
