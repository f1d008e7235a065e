/*
 * Runnable that clears the shared GameEngine flag; its engine argument is not kept.
 */
package com.solsatra.android.GAND.GloftWZMR.S800x480;

final class FlagResetTask implements Runnable {
   FlagResetTask(GameEngine engine) {
   }

   @Override
   public final void run() {
      GameEngine.setFlag(false);
   }
}
