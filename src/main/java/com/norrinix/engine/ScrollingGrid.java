/*
 * Scrolls the grid image downward by 2 pixels per draw, clipped to rows above y 378. The image
 * appears as two columns, one at the left edge and one at the right edge of a 480-wide screen.
 * Each column uses two copies stacked one tile apart that leapfrog each other, so the scroll never
 * shows a gap.
 */
package com.norrinix.engine;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScrollingGrid {
   private int offsetA = 0;
   private int offsetB = 0;
   private int tileHeight = 0;
   private int tileWidth = 0;
   private int scrollSpeed = 2;
   private Image tileImage;

   public ScrollingGrid() {
      this.tileImage = GraphicsUtil.loadImage("grid");
      this.tileWidth = this.tileImage.getWidth();
      this.tileHeight = this.tileImage.getHeight();
      this.offsetA = 0;
      // The second copy starts one tile above the first, so together they cover a full tile
      // height.
      this.offsetB = this.offsetA - this.tileImage.getHeight();
   }

   public final void draw(Graphics g) {
      if (this.tileImage != null) {
         g.setClip(0, 0, this.tileImage.getWidth(), 378);
         this.offsetA += this.scrollSpeed;
         this.offsetB += this.scrollSpeed;
         // A copy that scrolls past the bottom jumps to one tile above the other. With height 100,
         // offsetA starts at 0 and offsetB at -100; after 50 draws offsetA reaches 100 and becomes
         // 0 - 100 = -100.
         if (this.offsetA >= this.tileHeight) {
            this.offsetA = this.offsetB - this.tileHeight;
         }

         if (this.offsetB >= this.tileHeight) {
            this.offsetB = this.offsetA - this.tileHeight;
         }

         g.drawImage(this.tileImage, 0, this.offsetA, Graphics.TOP | Graphics.LEFT);
         g.drawImage(this.tileImage, 0, this.offsetB, Graphics.TOP | Graphics.LEFT);
         // The clip is reset to the full 480x800 screen between the two columns and again after
         // them, so later painting is not clipped.
         g.setClip(0, 0, 480, 800);
         g.setClip(480 - this.tileWidth, 0, this.tileImage.getWidth(), 378);
         g.drawImage(this.tileImage, 480 - this.tileWidth, this.offsetA, Graphics.TOP | Graphics.LEFT);
         g.drawImage(this.tileImage, 480 - this.tileWidth, this.offsetB, Graphics.TOP | Graphics.LEFT);
         g.setClip(0, 0, 480, 800);
      }

   }
}
