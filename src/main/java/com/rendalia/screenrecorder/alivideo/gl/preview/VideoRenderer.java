/*
 * Sets up its own EGL context on a HandlerThread, with a window surface over the output
 * SurfaceTexture and an external OES texture wrapped in the input SurfaceTexture that the player
 * writes to. Each new input frame calls onFrameAvailable on that same thread, which latches the
 * frame, works out the crop's texture coordinates and a centred viewport with the crop's aspect
 * ratio, and draws one textured quad. The crop rect and video size are read on every frame. start
 * must come before getSurfaceTexture returns anything, and release posts the teardown to the same
 * thread.
 */
package com.rendalia.screenrecorder.alivideo.gl.preview;

import android.content.Context;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Shows only the crop rectangle of a video. The player draws into getSurfaceTexture(); on each
 * frame a GL thread draws the crop part of it onto the output texture, letterboxed with the crop's
 * shape. onRenderReady comes on the main thread once the input texture exists.
 */
public class VideoRenderer implements SurfaceTexture.OnFrameAvailableListener {
    public interface RenderListener {
        void onRenderReady();
    }

    /**
     * Passes the quad's corners through and multiplies each texture coordinate by the
     * SurfaceTexture's transform before the fragment shader samples it.
     */
    private static final String VERTEX_SHADER = "attribute vec4 aPosition;\n"
            + "attribute vec4 aTexCoord;\n"
            + "uniform mat4 uTexMatrix;\n"
            + "varying vec2 vTexCoord;\n"
            + "void main() {\n"
            + "  gl_Position = aPosition;\n"
            + "  vTexCoord = (uTexMatrix * aTexCoord).xy;\n"
            + "}\n";
    /**
     * Samples the external texture, the kind a SurfaceTexture fills.
     */
    private static final String FRAGMENT_SHADER = "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\n"
            + "varying vec2 vTexCoord;\n"
            + "uniform samplerExternalOES sTexture;\n"
            + "void main() {\n"
            + "  gl_FragColor = texture2D(sTexture, vTexCoord);\n"
            + "}\n";
    /**
     * Four corners drawn as a triangle strip covering the whole viewport: bottom-left,
     * bottom-right, top-left, top-right.
     */
    private static final float[] QUAD = {-1, -1, 1, -1, -1, 1, 1, 1};

    private final SurfaceTexture outputTexture;
    private final int surfaceWidth;
    private final int surfaceHeight;
    /**
     * Refilled from the input texture on every frame.
     */
    private final float[] texMatrix = new float[16];
    private final FloatBuffer quad = floats(QUAD);
    private RectF cropRect;
    private int videoWidth;
    private int videoHeight;
    private RenderListener listener;
    private HandlerThread thread;
    private Handler handler;
    private EGLDisplay display;
    private EGLContext eglContext;
    private EGLSurface eglSurface;
    private SurfaceTexture inputTexture;
    private int program;

    public VideoRenderer(Context context, SurfaceTexture outputTexture, int surfaceWidth, int surfaceHeight) {
        this.outputTexture = outputTexture;
        this.surfaceWidth = surfaceWidth;
        this.surfaceHeight = surfaceHeight;
    }

    /** In video pixels. */
    public void setCropRect(RectF cropRect) {
        this.cropRect = cropRect;
    }

    public void setVideoSize(int width, int height) {
        this.videoWidth = width;
        this.videoHeight = height;
    }

    public void setRenderListener(RenderListener listener) {
        this.listener = listener;
    }

    /**
     * Null until setUp has run on the GL thread; callers wait for onRenderReady.
     */
    public SurfaceTexture getSurfaceTexture() {
        return inputTexture;
    }

    public void start() {
        thread = new HandlerThread("VideoRenderer");
        thread.start();
        handler = new Handler(thread.getLooper());
        // All EGL and GL work happens on this thread, since the context is made current only
        // there.
        handler.post(this::setUp);
    }

    public void release() {
        if (thread != null) {
            handler.post(this::tearDown);
            // quitSafely lets messages already due finish, so the tearDown posted just before
            // still runs before the looper stops.
            thread.quitSafely();
        }
    }

    private void setUp() {
        display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        // The major and minor EGL version are written into the two slots of one array.
        EGL14.eglInitialize(display, version, 0, version, 1);
        int[] attributes = {EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL14.EGL_NONE};
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        // Asks for at most one config with 8-bit RGB that supports OpenGL ES 2, and uses the
        // first.
        EGL14.eglChooseConfig(display, attributes, 0, configs, 0, 1, count, 0);
        eglContext = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT,
                new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
        // Rendering into the output SurfaceTexture as a window surface puts the frames wherever
        // that texture is shown.
        eglSurface = EGL14.eglCreateWindowSurface(display, configs[0], outputTexture, new int[]{EGL14.EGL_NONE}, 0);
        EGL14.eglMakeCurrent(display, eglSurface, eglSurface, eglContext);

        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        // A SurfaceTexture's image needs an external texture; clamping keeps sampling at the
        // crop's edge from wrapping to the other side.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textures[0]);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, shader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, shader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(program);

        // Wrapping the new texture id makes it the image that updateTexImage fills; frame
        // callbacks are delivered on the GL thread's handler.
        inputTexture = new SurfaceTexture(textures[0]);
        inputTexture.setOnFrameAvailableListener(this, handler);
        // The ready callback goes to the main thread after the input texture exists, so
        // getSurfaceTexture can be handed to the player from there.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) {
                listener.onRenderReady();
            }
        });
    }

    @Override
    public void onFrameAvailable(SurfaceTexture texture) {
        // Latches the newest frame into the external texture; this must run on the thread whose
        // context is current.
        texture.updateTexImage();
        texture.getTransformMatrix(texMatrix);
        // A size of at least 1 keeps the divisions below finite before setVideoSize is called.
        float width = Math.max(1, videoWidth);
        float height = Math.max(1, videoHeight);
        // Without a crop rect the whole frame is shown.
        RectF crop = cropRect != null ? cropRect : new RectF(0, 0, width, height);
        // Fits the crop inside the surface keeping its shape: a 1080x1920 surface and a 720x720
        // crop give scale 1.5, a 1080x1080 picture.
        float scale = Math.min(surfaceWidth / crop.width(), surfaceHeight / crop.height());
        int w = (int) (crop.width() * scale);
        int h = (int) (crop.height() * scale);

        GLES20.glClearColor(0, 0, 0, 1);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        // Centres that picture; in the example the viewport starts at (0, 420), and the clear
        // leaves black bands above and below.
        GLES20.glViewport((surfaceWidth - w) / 2, (surfaceHeight - h) / 2, w, h);
        GLES20.glUseProgram(program);
        // Texture y runs upwards, picture y downwards.
        float l = crop.left / width;
        float r = crop.right / width;
        float t = 1 - crop.top / height;
        float b = 1 - crop.bottom / height;
        // The order matches QUAD, so each corner of the viewport gets the same corner of the crop.
        FloatBuffer texCoords = floats(new float[]{l, b, r, b, l, t, r, t});
        int position = GLES20.glGetAttribLocation(program, "aPosition");
        int texCoord = GLES20.glGetAttribLocation(program, "aTexCoord");
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, quad);
        GLES20.glEnableVertexAttribArray(texCoord);
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 0, texCoords);
        // The SurfaceTexture's own transform is applied on top of the crop coordinates, inside the
        // vertex shader.
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uTexMatrix"), 1, false, texMatrix, 0);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        // Presents the drawn frame to the output texture.
        EGL14.eglSwapBuffers(display, eglSurface);
    }

    private void tearDown() {
        if (inputTexture != null) {
            inputTexture.release();
        }
        if (display != null) {
            // The context is detached from the thread before the surface and context are destroyed
            // and the display terminated.
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroySurface(display, eglSurface);
            EGL14.eglDestroyContext(display, eglContext);
            EGL14.eglTerminate(display);
        }
    }

    private static int shader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    private static FloatBuffer floats(float[] values) {
        // A direct buffer in native byte order, 4 bytes per float, as glVertexAttribPointer reads
        // it; the position is reset to 0 so GL reads from the first value.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }
}
