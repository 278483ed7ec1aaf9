/*
 * Holds the GLES 2.0 pieces that draw a video: a shader program that copies an external OES
 * texture onto a full-screen quad, and helpers that make the external texture and the host's RGBA
 * texture. The program is compiled and linked once in the constructor, so an instance must be
 * built where a GL context is current. drawQuad then reuses the saved attribute and uniform
 * handles to fill whatever framebuffer is bound.
 */
package com.evvoto.nativevideo;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/** GL helper of NativeVideo; every call runs on the host's render thread, which holds the GL context. */
public class NativeVideoGL {
    /**
     * Texture coordinates come from the corners themselves: each position in -1..1 maps to 0..1,
     * so corner (-1,-1) samples (0,0) and (1,1) samples (1,1).
     */
    private static final String VERTEX_SHADER =
            "attribute vec2 aPosition;\n"
            + "varying vec2 vTexCoord;\n"
            + "void main() {\n"
            + "  vTexCoord = aPosition * 0.5 + 0.5;\n"
            + "  gl_Position = vec4(aPosition, 0.0, 1.0);\n"
            + "}\n";
    /**
     * Reading an external texture needs the OES extension and the samplerExternalOES type; a plain
     * sampler2D cannot sample it.
     */
    private static final String FRAGMENT_SHADER =
            "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\n"
            + "varying vec2 vTexCoord;\n"
            + "uniform samplerExternalOES sTexture;\n"
            + "void main() {\n"
            + "  gl_FragColor = texture2D(sTexture, vTexCoord);\n"
            + "}\n";
    /**
     * Four x,y corners make 8 floats of 4 bytes each, in strip order bottom-left, bottom-right,
     * top-left, top-right, so two triangles cover the screen. The buffer is direct and
     * native-ordered because GL reads it outside the Java heap.
     */
    private static final FloatBuffer QUAD = ByteBuffer.allocateDirect(8 * 4).order(ByteOrder.nativeOrder())
            .asFloatBuffer().put(new float[] {-1, -1, 1, -1, -1, 1, 1, 1});

    private final int program;
    private final int positionHandle;
    private final int textureHandle;

    public NativeVideoGL() {
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(program);
        positionHandle = GLES20.glGetAttribLocation(program, "aPosition");
        textureHandle = GLES20.glGetUniformLocation(program, "sTexture");
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    /** Makes the external texture that the video's SurfaceTexture fills. */
    public static int createExternalTexture() {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textures[0]);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        return textures[0];
    }

    /** Makes the host's RGBA texture of this size; 0 when there is no size yet or GL fails. */
    public int CreateTexture(int width, int height) {
        // A zero or negative size returns texture 0 before any GL object is made.
        if (width <= 0 || height <= 0) return 0;
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
        // The null data pointer allocates storage without filling it, so the contents are
        // undefined until something renders into it.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA,
                GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        // Unbinding afterwards keeps later 2D texture calls from landing on this texture.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        // glGetError reports any error flagged since the last check, including one raised before
        // this method. A pending earlier error therefore also deletes the new texture and returns
        // 0.
        if (GLES20.glGetError() != GLES20.GL_NO_ERROR) {
            DestroyTexture(textures[0]);
            return 0;
        }
        return textures[0];
    }

    public void DestroyTexture(int id) {
        GLES20.glDeleteTextures(1, new int[] {id}, 0);
    }

    /** Draws a full quad that samples the external texture on unit 0 into the bound framebuffer. */
    public void drawQuad() {
        GLES20.glUseProgram(program);
        // The sampler reads unit 0, so the external texture must be bound on GL_TEXTURE0 before
        // this call.
        GLES20.glUniform1i(textureHandle, 0);
        // The put at class load left the position at 8; rewinding makes GL read the vertices from
        // the start.
        QUAD.position(0);
        GLES20.glVertexAttribPointer(positionHandle, 2, GLES20.GL_FLOAT, false, 0, QUAD);
        GLES20.glEnableVertexAttribArray(positionHandle);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        // Disabling the attribute again keeps this program's vertex array from staying enabled for
        // later draws.
        GLES20.glDisableVertexAttribArray(positionHandle);
    }
}
