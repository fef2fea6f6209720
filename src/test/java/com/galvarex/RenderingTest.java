/*
 * Drives MabRenderer's GL callbacks by hand on the test thread, passing a proxy GL10 whose only
 * active method is glReadPixels. Each test checks the ordered engine calls in the inherited calls
 * list after the splash, graphics init and per-frame steps, and one test also checks the
 * screenshot that reading pixels produces.
 */
package com.galvarex;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Rect;
import java.lang.reflect.Proxy;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;
import javax.microedition.khronos.opengles.GL10;
import org.junit.Test;

/** The test plays the GL thread, driving MabRenderer with a GL10 of its own. */
public class RenderingTest extends Engine {
    /**
     * One entry per glReadPixels call, in the form "x,y wxh", so a test can check which rectangle
     * was read and when.
     */
    final List<String> reads = new ArrayList<>();
    /** glReadPixels answers RGBA pixels (as little-endian ints) with red = i and blue = 100 + i. */
    final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class}, (p, m, a) -> {
        // Every other GL method falls through and does nothing.
        if (m.getName().equals("glReadPixels")) {
            reads.add(a[0] + "," + a[1] + " " + a[2] + "x" + a[3]);
            IntBuffer b = (IntBuffer) a[6];
            // Fills the target buffer until it is full, so the size of the request decides how
            // many pixels are written; the top byte 0xff is alpha. For example, pixel i = 2
            // becomes 0xff660002.
            for (int i = 0; b.hasRemaining(); i++) b.put(0xff000000 | (100 + i) << 16 | i);
        }
        return null;
    });

    /**
     * The first frame only shows the splash, the second drops it and initialises graphics, and
     * from the third frame on OnDrawFrame listeners run before render.
     */
    @Test public void splashThenInitGraphicsThenFrames() throws Exception {
        start();
        Object frames = new Object() {
            public void frame() { rec("frame"); }
        };
        MabRenderer.OnDrawFrame.add(frames, "frame");
        MabRenderer r = new MabRenderer(act);
        r.onSurfaceCreated(gl, null);
        assertFalse(act.isLoadingWheelVisible());
        r.onSurfaceChanged(gl, 4, 3);
        r.onDrawFrame(gl);
        assertNotNull(r.splash_renderer);
        // After one frame the engine has only been acquired and resized; initGraphics has not run
        // yet.
        assertEquals(asList("[acquired, true]", "[resize, 4, 3]"), calls);
        r.onDrawFrame(gl);
        assertNull(r.splash_renderer);
        r.onDrawFrame(gl);
        // The listener list is static, so it is unregistered here to keep it from firing in later
        // tests.
        MabRenderer.OnDrawFrame.remove(frames, "frame");
        assertEquals(asList("[acquired, true]", "[resize, 4, 3]", "[initGraphics, 4, 3]", "[frame]", "[render]"), calls);
    }

    @Test public void screenshotIsFlippedSwappedAndClippedThenCleanUpStopsFrames() throws Exception {
        start();
        MabRenderer r = act.mGLView.mRenderer;
        r.onSurfaceChanged(gl, 4, 3);
        Bitmap[] shot = new Bitmap[1];
        // Requests (1,1)-(9,9) on a 4x3 surface, so the read is clipped to 3x2: width 4 - 1 = 3
        // and height 3 - 1 = 2.
        act.takeScreenshot(new Rect(1, 1, 9, 9), b -> shot[0] = b); // before graphics init: it waits for it
        flush();
        // These four frames cover the splash and graphics init, so nothing is read yet.
        for (int i = 0; i < 4; i++) r.onDrawFrame(gl);
        assertTrue(reads.isEmpty());
        r.onDrawFrame(gl);
        assertEquals(asList("1,1 3x2"), reads);
        assertEquals(3, shot[0].getWidth());
        assertEquals(2, shot[0].getHeight());
        for (int y = 0; y < 2; y++) {
            for (int x = 0; x < 3; x++) {
                // GL rows come bottom-up, so bitmap row y takes buffer row 1 - y, and the red and
                // blue bytes trade places. For example, x = 0, y = 0 reads buffer pixel 3 and
                // expects red 3 and blue 103.
                int i = (1 - y) * 3 + x;
                assertEquals(0xff000000 | i << 16 | (100 + i), shot[0].getPixel(x, y));
            }
        }
        r.onDrawFrame(gl);
        r.cleanUp();
        r.onDrawFrame(gl);
        // Seven frames give three render calls, and the frame after cleanUp, which records done,
        // renders nothing.
        assertEquals(asList("[resize, 4, 3]", "[initGraphics, 4, 3]", "[render]", "[render]", "[render]", "[done]"), calls);
    }
}
