/*
 * Shows one short text message at a time in a translucent strip near the bottom of a 480-wide
 * screen. All state is static and shared: show starts a banner and records its start time, and
 * paint draws the banner and hides it once 2000 ms have passed.
 */
package com.norrinix.engine;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class MessageBanner {
   public static int displayDuration = 0;
   public static boolean visible = false;
   public static String message;
   public static long startTime = 0L;

   public static final void show(String text) {
      // A call made while a banner is showing is ignored, because displayDuration stays at 2000
      // until paint expires the banner.
      if (displayDuration == 0) {
         MessageBanner.displayDuration = 2000;
         MessageBanner.message = text;
         MessageBanner.visible = true;
         MessageBanner.startTime = System.currentTimeMillis();
      }

   }

   public static final void paint(Graphics g) {
      if (visible) {
         // x, y, width, height of the banner
         int[] clip = new int[]{0, 380, 480, 40};
         // The corners run clockwise from top-left: x is 0, 480, 480, 0 and y is 380, 380, 420,
         // 420.
         int[] xPoints = new int[]{clip[0], clip[0] + clip[2], clip[0] + clip[2], clip[0]};
         int[] yPoints = new int[]{clip[1], clip[1], clip[1] + clip[3], clip[1] + clip[3]};
         DirectGraphics dg = DirectUtils.getDirectGraphics(g);
         // Black at half alpha, drawn over the scene.
         dg.fillPolygon(xPoints, 0, yPoints, 0, 4, 0x80000000);
         // Two cyan lines, each two pixels tall, mark the strip's top edge at 380 and its bottom
         // edge at 420.
         g.setColor(0x00FCFF);
         g.fillRect(0, 380, 480, 2);
         g.fillRect(0, 420, 480, 2);
         g.setColor(0xFFFFFF);
         g.setFont(Font.getFont(32, 0, 0));
         // Centres the text at the strip's middle: 240, 400.
         g.drawString(message, 240, 400, Graphics.HCENTER | Graphics.VCENTER);
         // Expiry is checked only here, after drawing, so a banner stays up until the first paint
         // more than 2000 ms after show. Setting displayDuration back to 0 lets show accept the
         // next message.
         if (System.currentTimeMillis() - startTime > displayDuration) {
            visible = false;
            startTime = 0L;
            displayDuration = 0;
         }

      }
   }
}
