/*
 * A highlight spot that fades out, polled once per frame through advance. The animated constructor
 * sets the color's alpha to 102 and posts message 1 on the main looper after the given duration.
 * Until that message arrives alpha holds at 1.0; after it, each advance lowers alpha by 0.2 until
 * the spot hides itself. reset restarts both the fade and the delay.
 */
package com.norsalix.game.colorfy.painting.highlight;

import android.graphics.Color;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.common.os.handler.MessageTimer;

public final class HintSpot
{
  public int color;
  public boolean animated = false;
  public MessageTimer timer;
  public boolean visible = false;
  public boolean waiting = true;
  public Point position;
  public double alpha = 1.0D;
  private int duration;
  private int red;
  private int green;
  private int blue;
  
  public HintSpot(Point spotPosition, int spotColor)
  {
    initialize(spotPosition, spotColor);
  }
  
  public HintSpot(Point spotPosition, int baseColor, int spotDuration)
  {
    animated = true;
    duration = spotDuration;
    initialize(spotPosition, Color.argb(102, Color.red(baseColor), Color.green(baseColor), Color.blue(baseColor)));
  }
  
  private void initialize(Point spotPosition, int spotColor)
  {
    position = spotPosition;
    color = spotColor;
    red = Color.red(color);
    green = Color.green(color);
    blue = Color.blue(color);
    timer = new MessageTimer(Looper.getMainLooper(), new Handler.Callback()
    {
      @Override
      public final boolean handleMessage(Message message)
      {
        // Message 1 ends the waiting period and lets the spot start fading.
        if (message.what == 1) {
          HintSpot.this.waiting = false;
        }
        return true;
      }
    });
    // A static spot starts hidden and never gets message 1, so advance shows it at alpha 102 but
    // never fades it.
    visible = animated;
    if (animated) {
      timer.sendEmptyMessageDelayed(1, duration);
    }
  }
  
  public final boolean advance()
  {
    if (alpha < 0.0D)
    {
      visible = false;
      color = 0;
    }
    else
    {
      if (!waiting) {
        // 0.2F is slightly above 0.2, so the fifth step leaves alpha just under zero. That frame
        // draws at alpha 0, and the next call hides the spot.
        alpha -= 0.2F;
      }
      color = Color.argb((int)(102.0D * alpha), red, green, blue);
      visible = true;
    }
    return visible;
  }
  
  public final void reset()
  {
    alpha = 1.0D;
    visible = true;
    color = Color.argb(102, red, green, blue);
    // Removing the pending message first means a reset during the wait restarts the whole delay.
    timer.removeMessages(1);
    timer.sendEmptyMessageDelayed(1, duration);
    waiting = true;
  }
}
