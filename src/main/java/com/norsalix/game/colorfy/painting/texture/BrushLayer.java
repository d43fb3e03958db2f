/*
 * Draws a bitmap as a textured rectangle with OpenGL ES 2.0, faded by the inherited alpha.
 * setupProgram must run before draw. It compiles the shaders, uploads the bitmap and copies
 * positions and texture coordinates into one vertex buffer that draw reads. setBitmap stores a new
 * image under the object's lock, and the next draw uploads it into the existing texture.
 */
package com.norsalix.game.colorfy.painting.texture;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;

import com.base.render.RenderConfig;
import com.norsalix.game.colorfy.painting.render.PaintItem;

import java.nio.FloatBuffer;

public class BrushLayer
  extends PaintItem
{
  private Bitmap pendingBitmap;
  protected FloatBuffer positionBuffer;
  /**
   * Six vertices of two triangles, two floats each: bottom-left, top-left, top-right, then
   * bottom-left, top-right, bottom-right. By default this is a unit square below the origin.
   */
  protected float[] positionCoords = { 0.0F, -1.0F, 0.0F, 0.0F, 1.0F, 0.0F, 0.0F, -1.0F, 1.0F, 0.0F, 1.0F, -1.0F };
  /**
   * Texture coordinates for the same six vertices, with v = 0 at the top edge so the bitmap's
   * first row lands at the top.
   */
  protected float[] texCoords = { 0.0F, 1.0F, 0.0F, 0.0F, 1.0F, 0.0F, 0.0F, 1.0F, 1.0F, 0.0F, 1.0F, 1.0F };
  protected FloatBuffer texCoordBuffer;
  protected Bitmap bitmap;
  private int textureId;
  private int textureUnitLocation;
  private int alphaLocation;
  private int texCoordSize = 2;
  private int coordsPerVertex = 2;
  private String vertexShader = "uniform mat4 u_Matrix;attribute vec4 a_Position;attribute vec2 a_TexCoord;attribute vec2 a_TexCoord2;varying vec2 v_TexCoord;void main() {v_TexCoord = a_TexCoord;gl_Position = u_Matrix * a_Position;}";
  private String fragmentShader = "precision mediump float;varying vec2 v_TexCoord;uniform sampler2D u_TextureUnit;uniform float colorAlpha;void main() {gl_FragColor = texture2D(u_TextureUnit, v_TexCoord) * colorAlpha;}";
  int vertexBuffer;
  
  public BrushLayer()
  {
    texCoordBuffer = toFloatBuffer(texCoords);
    positionBuffer = toFloatBuffer(positionCoords);
  }
  
  public BrushLayer(Bitmap source)
  {
    bitmap = source;
    texCoordBuffer = toFloatBuffer(texCoords);
    positionBuffer = toFloatBuffer(positionCoords);
  }
  
  private void uploadTexture(Bitmap source)
  {
    int[] textureIds = new int[1];
    int uploadedId;
    // An existing texture id is reused, so a new bitmap replaces the image in place instead of
    // allocating another texture.
    if (textureId == 0) {
      GLES20.glGenTextures(1, textureIds, 0);
    } else {
      textureIds[0] = textureId;
    }
    if (textureIds[0] == 0)
    {
      Log.e("CGOPENGL", "gen texture failed");
      uploadedId = 0;
    }
    else
    {
      // GL_TEXTURE_2D with nearest-neighbour filtering and clamped edges, so pixels stay sharp and
      // the border does not wrap.
      GLES20.glBindTexture(3553, textureIds[0]);
      GLES20.glTexParameterf(3553, 10241, 9728.0F);
      GLES20.glTexParameterf(3553, 10240, 9728.0F);
      GLES20.glTexParameteri(3553, 10242, 33071);
      GLES20.glTexParameteri(3553, 10243, 33071);
      GLUtils.texImage2D(3553, 0, source, 0);
      GLES20.glGenerateMipmap(3553);
      GLES20.glBindTexture(3553, 0);
      uploadedId = textureIds[0];
    }
    textureId = uploadedId;
  }
  
  public final void setupProgram()
  {
    // Freeing the previous texture and buffer first means a repeat call to setupProgram does not
    // leave the old ones allocated.
    release();
    compileProgram(vertexShader, fragmentShader);
    GLES20.glUseProgram(programId);
    textureUnitLocation = getUniformLocation("u_TextureUnit");
    alphaLocation = getUniformLocation("colorAlpha");
    uploadTexture(bitmap);
    int positionLocation = getAttribLocation("a_Position");
    int texCoordLocation = getAttribLocation("a_TexCoord");
    GLES20.glEnableVertexAttribArray(positionLocation);
    GLES20.glEnableVertexAttribArray(texCoordLocation);
    int[] bufferIds = new int[1];
    GLES20.glGenBuffers(1, bufferIds, 0);
    vertexBuffer = bufferIds[0];
    GLES20.glBindBuffer(34962, vertexBuffer);
    // One GL_STATIC_DRAW buffer holds the 12 position floats at byte 0, followed by the 12 texture
    // floats at byte 48.
    GLES20.glBufferData(34962, positionCoords.length * 4 + texCoords.length * 4, null, 35044);
    GLES20.glBufferSubData(34962, 0, positionCoords.length * 4, positionBuffer);
    GLES20.glBufferSubData(34962, positionCoords.length * 4, texCoords.length * 4, texCoordBuffer);
    GLES20.glBindBuffer(34962, 0);
    GLES20.glEnable(3042);
    // GL_ONE with GL_ONE_MINUS_SRC_ALPHA treats colors as premultiplied, which matches the shader
    // scaling all four channels by colorAlpha.
    GLES20.glBlendFunc(1, 771);
  }
  
  // Converts a size in pixels to the quad corners in GL units.
  public final void updatePositions(int width, int height)
  {
    // Example: if RenderConfig.scale were 100, a size of 200 by 50 gives x from 0 to 2 and y from
    // 0 to -0.5.
    PointF topLeft = new PointF(0.0F, 0.0F);
    PointF bottomLeft = new PointF(0.0F, (float)(height * -1) / RenderConfig.scale);
    PointF topRight = new PointF((float)width / RenderConfig.scale, 0.0F);
    PointF bottomRight = new PointF((float)width / RenderConfig.scale, (float)(height * -1) / RenderConfig.scale);
    positionCoords[0] = bottomLeft.x;
    positionCoords[6] = bottomLeft.x;
    positionCoords[1] = bottomLeft.y;
    positionCoords[7] = bottomLeft.y;
    positionCoords[2] = topLeft.x;
    positionCoords[3] = topLeft.y;
    positionCoords[4] = topRight.x;
    positionCoords[8] = topRight.x;
    positionCoords[5] = topRight.y;
    positionCoords[9] = topRight.y;
    positionCoords[10] = bottomRight.x;
    positionCoords[11] = bottomRight.y;
    // Only this client-side buffer changes. draw reads the vertex buffer filled in setupProgram,
    // so new corners take effect once setupProgram runs again.
    positionBuffer = toFloatBuffer(positionCoords);
  }
  
  public final void setBitmap(Bitmap source)
  {
    synchronized (this)
    {
      pendingBitmap = source;
      bitmap = source;
    }
  }
  
  @Override
  public final void draw()
  {
    super.draw();
    synchronized (this)
    {
      // Uploading here keeps the GL calls on the drawing thread. The lock pairs with setBitmap, so
      // a bitmap set mid-draw waits for the next frame instead of being lost.
      if (pendingBitmap != null)
      {
        uploadTexture(pendingBitmap);
        pendingBitmap = null;
      }
    }
    GLES20.glBindBuffer(34962, vertexBuffer);
    int positionLocation = getAttribLocation("a_Position");
    int texCoordLocation = getAttribLocation("a_TexCoord");
    // A stride of 8 bytes is two floats; texture coordinates start after the 12 position floats,
    // at byte 48.
    GLES20.glVertexAttribPointer(positionLocation, coordsPerVertex, 5126, false, 8, 0);
    GLES20.glVertexAttribPointer(texCoordLocation, texCoordSize, 5126, false, 8, positionCoords.length * 4);
    GLES20.glBindBuffer(34962, 0);
    GLES20.glActiveTexture(33984);
    GLES20.glBindTexture(3553, textureId);
    GLES20.glUniform1i(textureUnitLocation, 0);
    GLES20.glUniform1f(alphaLocation, alpha);
    GLES20.glDrawArrays(4, 0, positionCoords.length / coordsPerVertex);
    GLES20.glBindTexture(3553, 0);
  }
  
  @Override
  public final void release()
  {
    super.release();
    // Zeroing the ids turns a second release into a no-op and makes the next upload generate a
    // fresh texture.
    if (textureId != 0)
    {
      GLES20.glDeleteTextures(1, new int[] { textureId }, 0);
      textureId = 0;
    }
    if (vertexBuffer != 0)
    {
      GLES20.glDeleteBuffers(1, new int[] { vertexBuffer }, 0);
      vertexBuffer = 0;
    }
  }
}
