/*
 * Plays a two-phase transition with four images. In the first phase the images slide in from the
 * top, bottom, left and right edges, hold for a while, then slide back out. drawPanels advances
 * one step per call and returns true once the panels have left. While paused, nothing moves or
 * draws and the result is false.
 */
package com.norrinix.engine;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SlidingPanels {
   /**
    * Pixels each panel moves per unpaused call.
    */
   int speed = 60;
   /**
    * Counts calls once the top panel has reached y 0. At 60 the panels start opening on the next
    * call, so they hold closed for 60 calls.
    */
   int counter = 0;
   public boolean opening = false;
   private Image upImage;
   private Image downImage;
   private Image leftImage;
   private Image rightImage;
   /**
    * upX and downX are never assigned, so they stay 0 and the top and bottom panels are drawn at
    * the left edge.
    */
   private int upX;
   private int upY;
   private int downX;
   private int downY;
   private int leftX;
   private int leftY;
   private int rightX;
   private int rightY;
   public boolean paused = false;
   private boolean finished = false;

   public SlidingPanels() {
      this.upImage = GraphicsUtil.loadImage("up");
      this.downImage = GraphicsUtil.loadImage("down");
      this.leftImage = GraphicsUtil.loadImage("left");
      this.rightImage = GraphicsUtil.loadImage("right");
      // Each panel starts just off its edge: the top panel ends above y 0, the bottom panel starts
      // at y 800, and the left panel ends left of x 0.
      this.upY = -this.upImage.getHeight();
      this.downY = 800;
      this.leftX = -this.leftImage.getWidth();
      this.leftY = (800 - this.leftImage.getHeight()) / 2;
      this.rightY = this.leftY;
      // With left and right widths both 200, rightX starts at 480, just past the right edge.
      // Closing clamps it at 480 minus the right width.
      this.rightX = 480 - (this.rightImage.getWidth() - this.leftImage.getWidth());
      this.opening = false;
      this.counter = 0;
   }

   public final boolean isFinished() {
      return this.finished;
   }

   public final boolean drawPanels(Graphics g) {
      boolean result = false;
      if (!this.paused) {
         if (!this.opening) {
            this.upY += this.speed;
            this.downY -= this.speed;
            this.leftX += this.speed;
            this.rightX -= this.speed;
            // Only the top panel's arrival drives the hold counter; the other panels just clamp at
            // their on-screen stops. For example, with a top height of 300 the top panel reaches 0
            // after 5 calls.
            if (this.upY >= 0) {
               this.upY = 0;
               ++this.counter;
               if (this.counter == 60) {
                  this.opening = true;
               }
            }

            if (this.downY <= 800 - this.downImage.getHeight()) {
               this.downY = 800 - this.downImage.getHeight();
            }

            if (this.leftX >= 0) {
               this.leftX = 0;
            }

            if (this.rightX <= 480 - this.rightImage.getWidth()) {
               this.rightX = 480 - this.rightImage.getWidth();
            }
         } else {
            this.upY -= this.speed;
            this.downY += this.speed;
            this.leftX -= this.speed;
            this.rightX += this.speed;
            // finished is set when the top panel is fully off screen again. The other panels clamp
            // at their starting positions.
            if (this.upY <= -this.upImage.getHeight()) {
               this.upY = -this.upImage.getHeight();
               this.finished = true;
            }

            if (this.downY >= 800) {
               this.downY = 800;
            }

            if (this.leftX <= -this.leftImage.getWidth()) {
               this.leftX = -this.leftImage.getWidth();
            }

            if (this.rightX >= 480 - (this.rightImage.getWidth() - this.leftImage.getWidth())) {
               this.rightX = 480 - (this.rightImage.getWidth() - this.leftImage.getWidth());
            }
         }

         // Nothing is drawn once finished, including on the call that sets it.
         if (!this.finished) {
            g.drawImage(this.upImage, this.upX, this.upY, Graphics.TOP | Graphics.LEFT);
            g.drawImage(this.downImage, this.downX, this.downY, Graphics.TOP | Graphics.LEFT);
            g.drawImage(this.leftImage, this.leftX, this.leftY, Graphics.TOP | Graphics.LEFT);
            g.drawImage(this.rightImage, this.rightX, this.rightY, Graphics.TOP | Graphics.LEFT);
         }

         result = this.finished;
      }

      return result;
   }
}
