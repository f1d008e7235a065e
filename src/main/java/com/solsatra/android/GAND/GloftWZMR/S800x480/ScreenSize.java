/*
 * Exposes the canvas width and height as constants, read once when the interface initialises.
 */
package com.solsatra.android.GAND.GloftWZMR.S800x480;

public interface ScreenSize {
   int screenWidth = GLLib.canvas.getWidth();
   int screenHeight = GLLib.canvas.getHeight();
}
