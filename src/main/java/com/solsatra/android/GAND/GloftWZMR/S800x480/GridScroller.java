/*
 * Tracks a scroll offset over a grid of equally sized cells and turns touch positions into item
 * indices. Callers set the item and column counts, then move the view either with scrollBy
 * directly or with fling followed by repeated update calls, which let the velocity decay frame by
 * frame. Offsets are zero or negative, and scrollBy clamps them so the last row or column can
 * reach the view's top or left edge. draw paints a vertical scroll bar from the same offsets. The
 * static isMoved flag reports whether the latest update changed the offset of the instance that
 * made that call.
 */
package com.solsatra.android.GAND.GloftWZMR.S800x480;

import platform.ui.gfx.GraphicsContext;

final class GridScroller {
   /**
    * Shared by every instance and written only by update, so it reflects whichever instance was
    * updated last.
    */
   private static boolean isMoved = false;
   int itemCount = 0;
   int cellWidth = 0;
   int cellHeight = 0;
   int columns = 0;
   int viewWidth = 0;
   int viewHeight = 0;
   boolean lockX = false;
   boolean lockY = false;
   int offsetX = 0;
   int offsetY = 0;
   private int lastOffsetX = 0;
   private int lastOffsetY = 0;
   /**
    * Decay divisor for fling velocity: each update keeps (friction - 1) / friction of it. It
    * starts at 2, and fling raises it to 4.
    */
   private int friction = 2;
   private int velocityX = 0;
   private int velocityY = 0;

   public GridScroller(int id, int viewWidth, int viewHeight, int cellWidth, int cellHeight) {
      // Columns start at 1 so the divisions in the other methods have a non-zero divisor until
      // setColumns is called.
      this.columns = 1;
      this.viewWidth = viewWidth;
      this.viewHeight = viewHeight;
      this.cellWidth = cellWidth;
      this.cellHeight = cellHeight;
   }

   public static boolean isMoved() {
      return isMoved;
   }

   private int getContentWidth() {
      return this.cellWidth * this.columns;
   }

   private int getContentHeight() {
      // Rows are rounded up: 7 items in 3 columns gives (7 + 2) / 3 = 3 rows.
      return this.cellHeight * ((this.itemCount + (this.columns - 1)) / this.columns);
   }

   // Draws the scroll bar track and the thumb for the visible part
   public final void draw(GraphicsContext g, int originX, int originY, int x, int y, int width, int height, int visibleWidth, int visibleHeight) {
      // The current clip is saved here and restored at the end, because the bar is drawn under a
      // clip narrowed to the 7-pixel-wide strip at x, y.
      int clipX = GLLib.getClipX(GLLib.graphics, true);
      int clipY = GLLib.getClipY(GLLib.graphics, true);
      int clipWidth = GLLib.getClipWidth(GLLib.graphics, true);
      int clipHeight = GLLib.getClipHeight(GLLib.graphics, true);
      GLLib.setClip(GLLib.graphics, x, y, 7, height, true);
      int trackColor = GLLib.mapColor(-10806272);
      GLLib.graphics.setColor(trackColor);
      GLLib.fillRect(g, x, y, 7, height, true);
      int thumbColor = GLLib.mapColor(-1121583);
      GLLib.graphics.setColor(thumbColor);
      // Thumb position and size are proportional to offset and visible size over content size.
      // With height 100, content height 800, offsetY -200 and visibleHeight 400, the thumb starts
      // 26 pixels below y and is 49 pixels tall. Content width and height must be non-zero, since
      // they are divisors.
      GLLib.fillRect(
         g,
         -this.offsetX * 7 / this.getContentWidth() + x + 1,
         -this.offsetY * height / this.getContentHeight() + y + 1,
         visibleWidth * 7 / this.getContentWidth() + 1 - 2,
         visibleHeight * height / this.getContentHeight() + 1 - 2,
         true
      );
      GLLib.setClip(GLLib.graphics, clipX, clipY, clipWidth, clipHeight, true);
   }

   public final void resetOffset() {
      this.offsetX = this.offsetY = 0;
   }

   public final void scrollBy(int dx, int dy) {
      if (this.lockX) {
         dx = 0;
      }

      if (this.lockY) {
         dy = 0;
      }

      this.offsetX += dx;
      this.offsetY += dy;
      // The lowest offset puts the last row at the top: 10 items in 3 columns with cellHeight 50
      // give -50 * (9 / 3) = -150.
      int limit = -this.cellHeight * ((this.itemCount - 1) / this.columns);
      if (this.offsetY > 0) {
         this.offsetY = 0;
      } else if (this.offsetY < limit) {
         this.offsetY = limit;
      }

      // Likewise, the last column may reach the left edge, and the offset never goes right of
      // zero.
      limit = -this.cellWidth * (this.columns - 1);
      if (this.offsetX > 0) {
         this.offsetX = 0;
      } else if (this.offsetX < limit) {
         this.offsetX = limit;
      }
   }

   public final int indexAt(int x, int y) {
      // Offsets are zero or negative, so subtracting them maps a view point into content
      // coordinates.
      int localX = x - this.offsetX;
      int localY = y - this.offsetY;
      int column = localX / this.cellWidth;
      int row = localY / this.cellHeight;
      // A hit needs a strictly positive local point inside the grid's columns and rows, at a spot
      // within its cell that is smaller than viewWidth by viewHeight. For example, cellWidth 100,
      // cellHeight 50, 3 columns, offsetY -50 and a touch at (120, 30) give local (120, 80),
      // column 1, row 1 and index 4.
      if (localX > 0
         && column < this.columns
         && localY > 0
         && row < this.itemCount / this.columns + 1
         && localX % this.cellWidth < this.viewWidth
         && localY % this.cellHeight < this.viewHeight) {
         int index = this.columns * row + column;
         // The last row may be only partly filled, so an index at or past itemCount still returns
         // -1.
         return index < this.itemCount ? index : -1;
      } else {
         return -1;
      }
   }

   public final void setItemCount(int count) {
      this.itemCount = count;
   }

   public final void setColumns(int columns) {
      this.columns = columns;
   }

   public final void setOffsetY(int offsetY) {
      this.offsetY = offsetY;
   }

   public final int getItemY(int index) {
      // The result is relative to the view's top, so rows scrolled above the view give negative
      // values.
      return index / this.columns * this.cellHeight + this.offsetY;
   }

   public final void update() {
      int dx;
      int dy;
      if (this.velocityX != 0) {
         // Velocity decays before it is applied: with friction 4, a fling of 100 moves 75, then
         // 56, then 42, and integer division eventually brings it to 0.
         this.velocityX = this.velocityX * (this.friction - 1) / this.friction;
         dx = this.velocityX;
      } else {
         dx = 0;
      }

      if (this.velocityY != 0) {
         this.velocityY = this.velocityY * (this.friction - 1) / this.friction;
         dy = this.velocityY;
      } else {
         dy = 0;
      }

      // scrollBy still clamps the move, so a fling stops at either end while its velocity keeps
      // decaying.
      this.scrollBy(dx, dy);
      // This compares against the offsets saved on the previous update, so scrollBy or setOffsetY
      // calls made between updates also count as movement.
      isMoved = this.lastOffsetX != this.offsetX || this.lastOffsetY != this.offsetY;
      this.lastOffsetX = this.offsetX;
      this.lastOffsetY = this.offsetY;
   }

   public final void clearVelocity() {
      this.velocityX = this.velocityY = 0;
   }

   public final int getColumns() {
      return this.columns;
   }

   public final int getCellHeight() {
      return this.cellHeight;
   }

   /**
    * Only the starting velocity and a friction of 4 are set here. The movement happens in later
    * update calls, and friction stays at 4 afterwards.
    */
   public final void fling(int velocityX, int velocityY, int time) {
      this.velocityX = velocityX;
      this.velocityY = velocityY;
      this.friction = 4;
   }
}
