package com.norsalix.game.colorfy.painting.render;

import android.graphics.Canvas;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.base.render.RenderConfig;
import com.norsalix.game.colorfy.painting.PaintLayer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Base of the items of the scene a PaintLayer holds. The layer sets the place of the picture's
 * top-left corner (offsetX, offsetY in GL units) and the size of one cell in pixels (scale); a
 * locked item keeps its place. Items draw through GL with the program compiled here, or on a
 * Canvas when a software scene (PaintCanvas) holds them.
 */
public class PaintItem {
    public PaintLayer paintLayer;
    public boolean locked = false;
    public boolean hidden = false;
    public float offsetX;
    public float offsetY;
    public float scale = 1.0f;
    /** 0 to 1, handed to the shaders. */
    public float alpha = 1.0f;
    protected int programId;
    /**
     * Column-major GL matrix, the identity until updateTransform runs.
     */
    protected final float[] matrix = new float[16];

    public PaintItem() {
        Matrix.setIdentityM(matrix, 0);
    }

    public void init() {
    }

    public void setAlpha(int alpha) {
        // 0 to 255 becomes 0 to 1: 128 gives about 0.502.
        this.alpha = alpha / 255.0f;
    }

    public void updateTransform() {
        Matrix.setIdentityM(matrix, 0);
        Matrix.translateM(matrix, 0, offsetX, offsetY, 0);
        // Y is scaled by halfWidth / halfHeight so cells stay square on a non-square surface: 540
        // / 960 gives 0.5625.
        Matrix.scaleM(matrix, 0, scale, scale * RenderConfig.halfWidth / RenderConfig.halfHeight, 1);
    }

    public void draw() {
        // The base item draws nothing; it only binds its program and matrix.
        useProgram();
    }

    private void useProgram() {
        GLES20.glUseProgram(programId);
        GLES20.glUniformMatrix4fv(getUniformLocation("u_Matrix"), 1, false, matrix, 0);
    }

    public void draw(Canvas canvas) {
    }

    public void release() {
        // programId 0 means there is no program, so a second release does nothing. Deleting needs
        // the GL context current on this thread.
        if (programId != 0) {
            GLES20.glDeleteProgram(programId);
            programId = 0;
        }
    }

    /** Program for items drawn as square points, one per cell: (x, y) in cells and an ARGB colour. */
    protected static final String POINT_VERTEX_SHADER = "uniform mat4 u_Matrix;uniform float u_Size;attribute vec2 a_Position;attribute vec4 a_Color;varying vec4 v_Color;void main() {v_Color = a_Color;gl_PointSize = u_Size;gl_Position = u_Matrix * vec4(a_Position.x + 0.5, -a_Position.y - 0.5, 0.0, 1.0);}";
    /**
     * Each point's alpha is multiplied by the item's alpha, so fading an item fades every point it
     * draws.
     */
    protected static final String POINT_FRAGMENT_SHADER = "precision mediump float;uniform float colorAlpha;varying vec4 v_Color;void main() {gl_FragColor = v_Color;gl_FragColor.a = gl_FragColor.a * colorAlpha;}";

    /** Draws count points of the program above; points holds x, y, r, g, b, a for each. */
    protected final void drawPoints(FloatBuffer points, int count, float size) {
        useProgram();
        GLES20.glUniform1f(getUniformLocation("u_Size"), size);
        GLES20.glUniform1f(getUniformLocation("colorAlpha"), alpha);
        int position = getAttribLocation("a_Position");
        int color = getAttribLocation("a_Color");
        points.position(0);
        // 24-byte stride: six floats of 4 bytes each.
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 24, points);
        GLES20.glEnableVertexAttribArray(position);
        // The colour starts at the third float of each point.
        points.position(2);
        GLES20.glVertexAttribPointer(color, 4, GLES20.GL_FLOAT, false, 24, points);
        GLES20.glEnableVertexAttribArray(color);
        // count must not exceed the number of points written into the buffer.
        GLES20.glDrawArrays(GLES20.GL_POINTS, 0, count);
    }

    /** Writes one point of drawPoints' layout at index i. */
    protected static void putPoint(float[] points, int i, float x, float y, int argb) {
        // Point i takes floats 6i to 6i+5. Colour channels are scaled to 0 to 1.
        points[i * 6] = x;
        points[i * 6 + 1] = y;
        points[i * 6 + 2] = android.graphics.Color.red(argb) / 255f;
        points[i * 6 + 3] = android.graphics.Color.green(argb) / 255f;
        points[i * 6 + 4] = android.graphics.Color.blue(argb) / 255f;
        points[i * 6 + 5] = android.graphics.Color.alpha(argb) / 255f;
    }

    protected final void compileProgram(String vertexShader, String fragmentShader) {
        // Needs a GL context current on the calling thread.
        programId = GLES20.glCreateProgram();
        GLES20.glAttachShader(programId, compileShader(GLES20.GL_VERTEX_SHADER, vertexShader));
        GLES20.glAttachShader(programId, compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentShader));
        GLES20.glLinkProgram(programId);
    }

    private static int compileShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    protected final int getUniformLocation(String name) {
        return GLES20.glGetUniformLocation(programId, name);
    }

    protected final int getAttribLocation(String name) {
        return GLES20.glGetAttribLocation(programId, name);
    }

    protected static FloatBuffer toFloatBuffer(float[] values) {
        // GL reads the data outside the Java heap, so the buffer is direct, in native byte order,
        // at 4 bytes per float. A new buffer is made on every call.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        // Rewound so that GL reads from the first value.
        buffer.put(values).position(0);
        return buffer;
    }
}
