/*
 * Scrolls two images sideways in opposite directions. The top layer is drawn at y 0 and moves
 * right one pixel per draw; the bottom layer sits along the bottom edge of an 800-high screen and
 * moves left. Each layer uses two copies one image width apart, and a copy that leaves the
 * 480-wide screen jumps behind the other. After releaseImages, draw paints nothing.
 */
package com.norrinix.engine;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class WindLayers {
   private int topX1 = 0;
   private int topX2 = 0;
   private int topWidth = 0;
   private int topSpeed = 1;
   private int bottomX1 = 0;
   private int bottomX2 = 0;
   private int bottomWidth = 0;
   private int bottomHeight = 0;
   private int bottomSpeed = -1;
   private Image topImage;
   private Image bottomImage;

   public WindLayers() {
      this.topImage = GraphicsUtil.loadImage("top_wind");
      this.bottomImage = GraphicsUtil.loadImage("bottom_wind");
      this.topWidth = this.topImage.getWidth();
      // The first top copy starts flush with the right edge and the second sits directly to its
      // left.
      this.topX1 = 480 - this.topWidth;
      this.topX2 = this.topX1 - this.topWidth;
      this.bottomWidth = this.bottomImage.getWidth();
      this.bottomHeight = this.bottomImage.getHeight();
      this.bottomX1 = 0;
      this.bottomX2 = this.bottomWidth;
   }

   public final void releaseImages() {
      this.bottomImage = null;
      this.topImage = null;
   }

   public final void draw(Graphics g) {
      if (this.topImage != null) {
         this.topX1 += this.topSpeed;
         this.topX2 += this.topSpeed;
         // With width 480, topX1 starts at 0 and topX2 at -480. After 480 draws topX1 reaches 480
         // and jumps to 0 - 480 = -480, one width left of topX2.
         if (this.topX1 >= 480) {
            this.topX1 = this.topX2 - this.topWidth;
         }

         if (this.topX2 >= 480) {
            this.topX2 = this.topX1 - this.topWidth;
         }

         g.drawImage(this.topImage, this.topX1, 0, Graphics.TOP | Graphics.LEFT);
         g.drawImage(this.topImage, this.topX2, 0, Graphics.TOP | Graphics.LEFT);
      }

      if (this.bottomImage != null) {
         this.bottomX1 += this.bottomSpeed;
         this.bottomX2 += this.bottomSpeed;
         // The bottom layer mirrors this: a copy fully past the left edge jumps to one width right
         // of the other.
         if (this.bottomX1 <= -this.bottomWidth) {
            this.bottomX1 = this.bottomX2 + this.bottomWidth;
         }

         if (this.bottomX2 <= -this.bottomWidth) {
            this.bottomX2 = this.bottomX1 + this.bottomWidth;
         }

         g.drawImage(this.bottomImage, this.bottomX1, 800 - this.bottomHeight, Graphics.TOP | Graphics.LEFT);
         g.drawImage(this.bottomImage, this.bottomX2, 800 - this.bottomHeight, Graphics.TOP | Graphics.LEFT);
      }

   }
}
