package com.solsatra.android.GAND.GloftWZMR.S800x480;

import android.os.SystemClock;
import android.support.v4.a.ab;

import java.io.ByteArrayInputStream;

public final class SoundTilePlayer implements Runnable {
   /**
    * Scales every channel volume: setChannelVolume sends masterVolume * volume / 100 to the
    * player, and getChannelVolume divides by it again. debugPrintln and handleLostResources set it
    * to 100.
    */
   private static int masterVolume;
   private static int soundCount;
   private static boolean soundInitialized;
   private static boolean soundEnabled;
   /**
    * Raw bytes of each slot as read from the pack; loadSound drops them once a player exists, so
    * selectPlayer only builds a player from them when loadSound did not keep one.
    */
   private static byte[][] soundData;
   /**
    * Holds the pack data type of each slot (from GLLib.packLastDataType), which is passed to
    * GLLib.getMimeType; updateChannelEffects compares the result with "audio/x-wav".
    */
   private static int[] soundDataLength;
   /**
    * Player currently bound to each channel, or null when the channel is idle; stopChannel and
    * case 2 of updateSounds null it before a new one is chosen.
    */
   private static b.a.c.d[] channelPlayers;
   /**
    * Players created once per slot by loadSound and reused on every play of that slot; stopChannel
    * leaves these open because selectPlayer hands the same object out again.
    */
   private static b.a.c.d[] loadedPlayers;
   /**
    * Adjusted clock time at which each channel last started a sound, 0 after a fade-out stop.
    * playChannel prefers the earliest one when taking over a channel, and updateSounds waits until
    * the clock has moved past it before popping the next command.
    */
   private static long[] channelStartTimes;
   /**
    * Slot index playing on each channel, -1 when none; set by selectPlayer and updateSounds, reset
    * by stopChannel.
    */
   private static int[] channelSoundIndex;
   /**
    * Despite its name, updateSounds stores the priority of the started sound here.
    */
   private static int[] channelLoops;
   /**
    * Channel life cycle as the code sets it: 0 after stopChannel, 1 once selectPlayer found a
    * player or after a fade-out stop, 2 while playing, 3 while paused by command 5. updateSounds
    * does not release a channel in state 3.
    */
   private static int[] channelState;
   private static int[] channelVolume;
   /**
    * Receives the loop count of the started sound in updateSounds and is reset to 1 at init and
    * after a fade-out stop.
    */
   private static int[] channelPitch;
   /**
    * Ring queues of all channels in one array: 15 channels times 7 entries times 7 ints, which
    * gives 735. Entry e of channel c starts at c * 49 + e * 7; int 0 is the command, ints 1 to 6
    * are its arguments.
    */
   private static int[] queueData;
   private static int[] queueHead;
   private static int[] queueCount;
   /**
    * Priority of the sound last requested on each channel. A request may take over a channel only
    * when that channel holds a larger value than the request (see playChannel).
    */
   private static byte[] channelPriority;
   /**
    * Scratch entry for commandBufferFetch: ints 0 to 6 receive the popped entry and int 7 the
    * queue size before the pop, so 0 there means nothing was popped.
    */
   private static int[] commandBuffer;
   /**
    * Volume transition per channel, four ints at channel << 2: command, target volume, duration in
    * ms, and the volume at the moment the command started. Commands 0 and 1 mean no transition.
    */
   private static int[] channelCommands;
   /**
    * Tile geometry filled by initTileset: [0] and [1] view width and height, [2] tile width, [3]
    * its shift, [4] its mask, [5] tile height, [6] its shift, [7] its mask.
    */
   private static int[] tileShift;
   /**
    * Twenty ints per layer: [0] and [1] ready markers that must both be 1, [2] and [3] map size in
    * tiles, [5] and [6] map size in pixels, [7] and [8] circular buffer size, [9] to [12] first
    * column, first row, last column and last row now in the buffer (-1 when none), [13] and [14]
    * camera, [15] flag bits, [16] and [17] extra camera offsets, [18] and [19] view size.
    */
   private static int[][] layerData;
   /**
    * Per layer, [0] holds the map tiles as 16-bit values and [1] one flip byte per tile; [1] may
    * be null, which drawTiles reads as no flip.
    */
   private static byte[][][] layerTiles;
   private static GameImage[][] layerBuffers;
   /**
    * Drawing target passed to drawTiles and drawObjectInLayer for painting into the layer's
    * circular buffer; createTileBuffer sets it together with layerBuffers.
    */
   private static b.a.b.s[][] layerImages;
   /**
    * Up to 80 rectangles per layer, each {x, y, width, height} in buffer coordinates, marking
    * areas that drawTiles repainted during the current drawLayer call.
    */
   private static int[][][] layerClips;
   /**
    * Count of recorded rectangles, shared across all layers; drawLayer resets it to 0 for a layer
    * with flag 128 before redrawing that layer's tiles.
    */
   private static int clipCount;
   private static FrameSet[] layerRenderers;
   /**
    * Tempo transition per channel, four ints at channel << 2: command, target tempo and step rate
    * per second; command 1 holds the target once reached.
    */
   private static int[] channelTempoCommands;
   private static int[] channelRateCommands;
   /**
    * Set when the channel position is within the elapsed window of this update, so command 1
    * reapplies its target tempo; cleared at the end of every updateChannelEffects.
    */
   private static boolean[] channelTempoSet;
   /**
    * True while a volume transition runs; updateSounds pops no command for the channel until
    * updateChannelEffects finishes it.
    */
   private static boolean[] channelPending;
   private static boolean[] channelPaused;
   private static long[] commandStartTimes;
   private static long[] rateStartTimes;
   private static long currentTime;
   /**
    * Slot index reserved by playChannel before its queued play command runs, -1 otherwise;
    * isChannelActive counts a reserved channel as busy even without a player.
    */
   private static int[] channelOwner;
   /**
    * True while a fade-out stop (command 3 or 4) is running; blocks the queue and hides the
    * channel from isChannelActive(channel, false), so findFreeChannel may hand it out.
    */
   private static boolean[] channelHold;
   /**
    * Volume requested for the channel, set by playChannel and by command 7; command 6 fades back
    * to this value when resuming.
    */
   private static int[] channelSoundPosition;
   /**
    * Frame time from GLLib.frameDT, reset to 0 in each updateChannelEffects call, so it holds only
    * this call's elapsed milliseconds; it sizes tempo steps.
    */
   private static int tempoUpdateCounter;
   /**
    * Marks slots that play on their own player in slotPlayers instead of a channel; such slots
    * bypass the queue in playChannel and stopSound.
    */
   private static boolean[] soundSlotLoaded;
   private static b.a.c.d[] slotPlayers;
   private static int[] slotVolumeRate;
   private static int[] slotStartRate;
   private static int[] slotTargetRate;
   private static int[] slotRateDuration;
   private static long[] slotRateStart;
   /**
    * Rate ramps of slot-loaded sounds: start and target rate, duration, start time and active flag
    * per slot, advanced by updateSounds and applied once by playChannel.
    */
   private static boolean[] slotRateActive;
   /**
    * Copied into frameDuration by setSequence, where it multiplies every frame time of the
    * sequence.
    */
   private static int defaultVolume = 40;
   private static final int CHANNEL_COUNT = 15;
   private static final int DEFAULT_FADE_TIME = 50;
   private static boolean soundActive = true;
   private static boolean soundMuted = false;
   /**
    * Set only by initTileset; every layer method checks it (or asserts on it) before touching the
    * layer arrays.
    */
   private static boolean tilesetReady = false;
   /**
    * Number of layer slots; initTileset sizes every layer array by it, and drawLayer(-1) iterates
    * over it.
    */
   private static int layerCount = 5;
   private static int firstLayer = -1;
   private static int lastLayer = -1;
   private static int layerOffset = 0;
   private static final int LAYER_DATA_SIZE = 20;
   private static final int maxClipCount = 80;
   /**
    * Drawing scale in percent; any other value than 100 enables effect 18 around tile and sprite
    * painting, and drawLayer divides the view size by it.
    */
   private static int globalScale = 100;
   /**
    * When not -1, draw temporarily switches the tileset palette to this value and restores the
    * previous one afterwards.
    */
   private int delay;
   /**
    * Internal flip code; setFlipMode and getFlipMode translate to and from the external mode by
    * swapping 1 with 2, 4 with 5 and 6 with 7.
    */
   private int flipMode;
   private FrameSet tileset;
   private int sequenceIndex;
   private int frameIndex;
   protected int frameElapsed;
   /**
    * Multiplier applied to every frame time of the sequence, set to defaultVolume by setSequence.
    */
   private int frameDuration;
   /**
    * Remaining restarts of the sequence: 0 finishes at the last frame, a positive value counts
    * down, and a negative value repeats forever.
    */
   private int loopsLeft;
   private boolean finished;
   /**
    * Colour handed to effect 18 or 12 in draw; -1 means none. tintIndex below is passed to
    * GLLib.setScale, where -1 and 100 mean no scaling.
    */
   private int tintColor;
   private int tintIndex;
   protected int x;
   protected int y;

   public SoundTilePlayer() {
      resetState();
   }

   /**
    * setTileset runs setSequence(-1, -1), so the player has a tileset but no sequence; draw paints
    * nothing until setSequence selects one.
    */
   public SoundTilePlayer(FrameSet sprite, int x, int y) {
      resetState();
      this.x = x;
      this.y = y;
      setTileset(sprite);
   }

   /**
    * Returns false when sound is off or no channel matches the index through findChannel;
    * otherwise it reports whether the player returns a non-null object for "TempoControl".
    */
   private static boolean setTempo(int soundIndex, int tempo) {
      boolean result;
      if (!soundEnabled) {
         result = false;
      } else {
         int channel = findChannel(soundIndex);
         result = channel == -1 ? false : (ab) ((b.a.c.b_2) channelPlayers[channel]).cY("TempoControl") != null;
      }
      return result;
   }

   /**
    * True if any bit of the mask is set, so 273 tests bits 1, 16 and 256 together. Bits seen in
    * the code: 1 and 2 wrap the map in x and y, 4 uses the circular buffer, 8 mirrors the camera
    * y, 16 and 32 clamp the camera, 128 records redrawn areas.
    */
   private static boolean hasLayerFlag(int layer, int flag) {
      return (layerData[layer][15] & flag) != 0;
   }

   /**
    * With flag 8 the y axis runs from the map bottom: pixel height minus view height minus y.
    * Example: map 960 high, view 480, y 100 gives 380; getCameraY applies the same formula to
    * return 100.
    */
   private static final int adjustForCamera(int layer, int y) {
      return hasLayerFlag(layer, 8) ? layerData[layer][6] - tileShift[1] - y : y;
   }

   /**
    * Slot-loaded sounds play at once on their own player and return -1. Other sounds get a free
    * channel or take over a lower-priority one. The channel is reserved for the slot, a stop is
    * queued if it still plays, and a play command (2) is queued for updateSounds, which starts the
    * sound later. Returns the channel, or -1 when sound is off or no channel can be taken.
    */
   private static int playChannel(int soundIndex, int loopCount, int volume, int priority, boolean flag, int param) {
      int channel;
      if (soundEnabled && soundEnabled && soundActive) {
         b.a.c.c.ag(soundSlotLoaded[soundIndex]);
         if (soundSlotLoaded[soundIndex]) {
            // A loop count of 0 reaches the player as -1; updateSounds maps it the same way for
            // channel playback.
            if (loopCount == 0) {
               slotPlayers[soundIndex].fm(-1);
            } else {
               slotPlayers[soundIndex].fm(loopCount);
            }
            // Rate 100000 applies unless a slot rate ramp is pending; then its target is used at
            // once and the ramp record is cleared, so updateSounds does not continue it.
            int rate = 100000;
            if (slotRateActive[soundIndex]) {
               rate = slotTargetRate[soundIndex];
               slotStartRate[soundIndex] = 0;
               slotTargetRate[soundIndex] = 0;
               slotRateDuration[soundIndex] = 0;
               slotRateStart[soundIndex] = 0L;
               slotRateActive[soundIndex] = false;
            }
            try {
               // The player receives 15 - priority; any exception from it is ignored and the
               // method still returns -1.
               slotPlayers[soundIndex].B(volume, 15 - priority, rate);
            } catch (Exception e) {
            }
            channel = -1;
         } else {
            channel = findFreeChannel();
            if (channel == -1) {
               // no free channel: look for one that may be taken over
               channel = -1;
               // Picks the channel with the largest priority value above the request, and on a tie
               // the one that started earliest. Example: request 2, channel priorities 3, 5, 5
               // with start times 10, 40, 20: channel 0 is picked at 3, channel 1 replaces it at
               // 5, then channel 2 ties at 5 and wins with start 20 before 40.
               int lowest = priority;
               for (int candidate = 0; candidate < 15; candidate++) {
                  int candidatePriority = channelPriority[candidate];
                  if (lowest < candidatePriority) {
                     channel = candidate;
                  } else {
                     if (lowest != candidatePriority || lowest <= priority) {
                        continue;
                     }
                     if (channel != -1) {
                        if (candidate == -1) {
                           candidatePriority = lowest;
                        } else if (channelStartTimes[channel] <= channelStartTimes[candidate]) {
                           candidatePriority = lowest;
                        } else {
                           channel = candidate;
                           candidatePriority = lowest;
                        }
                     } else {
                        channel = candidate;
                        candidatePriority = lowest;
                     }
                  }
                  lowest = candidatePriority;
               }
               if (channel == -1) {
                  return -1;
               }
            }
            // Reserving the slot here makes findChannel and isChannelActive see the channel as
            // busy before the queued command runs; updateSounds clears the reservation once it
            // starts or drops the sound.
            channelOwner[channel] = soundIndex;
            if (loopCount < 0) {
               new StringBuffer("Snd_Play: Invalid loop number of ").append(loopCount);
               GLLib.debugAssert();
            }
            if (soundIndex < 0) {
               channel = -1;
            } else {
               channelPriority[channel] = (byte) priority;
               channelPending[channel] = false;
               // A channel still reporting state 400 and not already fading gets a stop (command
               // 4, 50 ms fade) queued before the play, so the queue stops the old sound first.
               if (channelPlayers[channel] != null && channelPlayers[channel].getState() == 400 && !channelHold[channel]) {
                  startCommand(channel, 4, -1, 50);
               }
               if (channelHold[channel]) {
                  try {
                     // The target equals the current volume, so the next updateChannelEffects
                     // finds this fade complete and stops the channel at once, freeing it for the
                     // queued play.
                     setChannelCommand(4, channel, getChannelVolume(channel), 50);
                  } catch (Exception e) {
                  }
               }
               // Entry layout read back by updateSounds: [1] slot, [2] priority, [3] volume, [4]
               // loop count, [6] fade-in time, 0 here, so the sound starts at full volume.
               // queueSoundEntry drops it if a play command is already queued on this channel.
               pushCommand(channel, 2, soundIndex, priority, volume, loopCount, -1, 0);
               channelSoundPosition[channel] = volume;
            }
         }
      } else {
         channel = -1;
      }
      return channel;
   }

   private static final void addClipRect(int layer, int x, int y, int width, int height) {
      // Storage holds 80 rectangles per layer; this count is shared, so rectangles of all layers
      // recorded since the last reset use it together.
      if (clipCount >= 80) {
         GLLib.debugAssert();
      }
      int[] clip = layerClips[layer][clipCount];
      clip[0] = x;
      clip[1] = y;
      clip[2] = width;
      clip[3] = height;
      clipCount++;
   }

   /**
    * Paints a sprite frame into a layer's circular buffer rather than onto the screen, limited to
    * the rectangles drawTiles recorded, so only freshly drawn tile areas receive the sprite. Does
    * nothing without flag 4, or when no rectangles exist and ignoreClips is false. Screen clip and
    * FrameSet view size are saved, replaced and restored around the drawing.
    */
   private static void drawObjectInLayer(int mode, int layer, Object obj, int objectType, int frame, int x, int y, int width,
         int height, int flags, boolean ignoreClips) {
      if (hasLayerFlag(layer, 4) && (clipCount != 0 || ignoreClips)) {
         int[] data = layerData[layer];
         int frameX = ((FrameSet) obj).getFrameX(frame);
         int frameY = ((FrameSet) obj).getFrameY(frame);
         int frameW = ((FrameSet) obj).getFrameWidth(frame);
         int frameH = ((FrameSet) obj).getFrameHeight(frame);
         // With effect bit 0x40000 on, frame bounds follow the scale in percent from effect 18,
         // for example an offset of 20 at scale 150 becomes 30.
         if ((GLLib.effectFlags & 0x40000) != 0) {
            int scale = GLLib.effectParams[18][1];
            frameX = frameX * scale / 100;
            frameY = frameY * scale / 100;
            frameW = frameW * scale / 100;
            frameH = frameH * scale / 100;
         }
         // Bit 1 mirrors horizontally: an offset of 4 with width 10 becomes -14, so the frame
         // extends to the left of the anchor instead.
         if ((flags & 1) != 0) {
            frameX = -frameX - frameW;
         }
         if ((flags & 2) != 0) {
            frameY = -frameY - frameH;
         }
         int offsetY;
         int extentW;
         // Bit 4 swaps the axes: width and height trade places and the x offset becomes the
         // vertical offset.
         if ((flags & 4) != 0) {
            offsetY = frameX;
            frameX = -frameY - frameH;
            extentW = frameH;
            frameH = frameW;
         } else {
            offsetY = frameY;
            extentW = frameW;
         }
         int camY = adjustForCamera(layer, y);
         int cameraX = data[13];
         int cameraY = data[14];
         int tileW = tileShift[2];
         int tileH = tileShift[5];
         int modX = cameraX % tileW;
         int modY = cameraY % tileH;
         // Rounds the camera down to a tile boundary, also for negatives: camera -5 with 16-pixel
         // tiles gives remainder -5, corrected to 11, so the aligned value is -16.
         int alignedX = cameraX - (modX < 0 ? modX + tileW : modX);
         int alignedY = cameraY - (modY < 0 ? modY + tileH : modY);
         int relX = x - alignedX;
         int relY = camY - alignedY;
         // When the layer wraps, a negative aligned camera is moved into buffer range first, so
         // the modulo below yields a non-negative buffer position.
         int wrapX = hasLayerFlag(layer, 273) && alignedX < 0 ? data[7] + alignedX % data[7] : alignedX;
         int wrapY = hasLayerFlag(layer, 290) && alignedY < 0 ? data[8] + alignedY % data[8] : alignedY;
         // bufX and bufY are where the aligned camera tile sits in the buffer; splitX and splitY
         // are the distances from there to the buffer's right and bottom edges, beyond which
         // drawing continues at 0.
         int bufX = wrapX % data[7];
         int bufY = wrapY % data[8];
         int splitX = data[7] - bufX;
         int splitY = data[8] - bufY;
         b.a.b.s g = layerImages[layer][0];
         int clipX = GLLib.getClipX(g, true);
         int clipY = GLLib.getClipY(g, true);
         int clipW = GLLib.getClipWidth(g, true);
         int clipH = GLLib.getClipHeight(g, true);
         // Without clipping the loop runs once with a null rectangle, so the object is drawn one
         // time.
         int count = !ignoreClips ? clipCount : 1;
         int bufW = data[7];
         int bufH = data[8];
         // FrameSet.viewWidth and viewHeight are set to the buffer size while painting into it and
         // restored after the loop.
         int savedViewWidth = FrameSet.viewWidth;
         int savedViewHeight = FrameSet.viewHeight;
         FrameSet.viewWidth = bufW;
         FrameSet.viewHeight = bufH;
         int left = relX + frameX;
         int top = relY + offsetY;
         int right = left + extentW;
         int bottom = top + frameH;
         for (int passX = 0; passX <= 0; passX++) {
            for (int passY = 0; passY <= 0; passY++) {
               // Skips the object entirely when its bounds relative to the aligned camera miss the
               // buffer area.
               if (left <= bufW && bottom >= 0 && right >= 0 && top <= bufH) {
                  int clipIndex = count;
                  while (true) {
                     clipIndex--;
                     if (clipIndex < 0) {
                        break;
                     }
                     int[] clip = null;
                     if (!ignoreClips) {
                        clip = layerClips[layer][clipIndex];
                        // Rectangle x is stored in buffer coordinates; a value left of bufX lies
                        // in the wrapped part, so adding the buffer width makes it comparable with
                        // the object's relative position.
                        int clipLeft = clip[0] - bufX;
                        if (clip[0] < bufX) {
                           clipLeft += data[7];
                        }
                        if (left >= clip[2] + clipLeft || right < clipLeft) {
                           continue;
                        }
                        int clipTop = clip[1] - bufY;
                        if (clip[1] < bufY) {
                           clipTop += data[8];
                        }
                        if (top >= clip[3] + clipTop || bottom < clipTop) {
                           continue;
                        }
                     }
                     // the circular buffer wraps, so the object may need up to four parts
                     if (left < splitX) {
                        if (top < splitY) {
                           drawClippedObject(g, obj, frame, flags, bufX, bufY, splitX, splitY, bufX + left - frameX,
                                 bufY + top - offsetY, width, height, 0, clipX, clipY, clipW, clipH, clip, ignoreClips);
                        }
                        if (bottom >= splitY && bufY != 0) {
                           drawClippedObject(g, obj, frame, flags, bufX, 0, splitX, bufY, bufX + left - frameX,
                                 top - offsetY - splitY, width, height, 0, clipX, clipY, clipW, clipH, clip, ignoreClips);
                        }
                     }
                     if (right >= splitX && bufX != 0) {
                        if (top < splitY) {
                           drawClippedObject(g, obj, frame, flags, 0, bufY, bufX, splitY, left - frameX - splitX,
                                 bufY + top - offsetY, width, height, 0, clipX, clipY, clipW, clipH, clip, ignoreClips);
                        }
                        if (bottom >= splitY && bufY != 0) {
                           drawClippedObject(g, obj, frame, flags, 0, 0, bufX, bufY, left - frameX - splitX,
                                 top - offsetY - splitY, width, height, 0, clipX, clipY, clipW, clipH, clip, ignoreClips);
                        }
                     }
                  }
               }
            }
         }
         // Restores the clip captured before drawing, since each drawClippedObject call narrowed
         // it.
         GLLib.setClip(g, clipX, clipY, clipW, clipH, true);
         FrameSet.viewWidth = savedViewWidth;
         FrameSet.viewHeight = savedViewHeight;
      }
   }

   private static void setLayerFlag(int layer, int flag, boolean on) {
      if (on) {
         layerData[layer][15] |= flag;
      } else {
         layerData[layer][15] &= ~flag;
      }
   }

   /**
    * Only layers with flag 4 have a buffer to draw into; other layers get nothing here.
    */
   public static final void drawSpriteFrameInLayer(int layer, FrameSet sprite, int frame, int x, int y, int flags, int param1,
         int param2, boolean ignoreClips) {
      if (hasLayerFlag(layer, 4)) {
         drawObjectInLayer(0, layer, sprite, 0, frame, x, y, 0, 0, flags, ignoreClips);
      }
   }

   /**
    * Layer 0 with a buffer receives the frame through drawObjectInLayer; otherwise the sprite
    * module is painted straight to the screen at world position minus the layer-0 camera. Scale
    * effect 18 surrounds either path when globalScale is not 100.
    */
   public static final void drawSpriteFrame(int layer, FrameSet sprite, int frame, int x, int y, int flags, boolean flag) {
      if (globalScale != 100) {
         GLLib.enableEffect(18, false);
         int scale = globalScale;
         GLLib.effectParams[18][1] = scale;
         GLLib.setEffectsOn(true);
      }
      if (hasLayerFlag(0, 4)) {
         drawObjectInLayer(0, 0, sprite, 0, frame, x, y, 0, 0, 0, false);
      } else {
         sprite.paintModule(GLLib.graphics, frame, x - getCameraX(0), y - getCameraY(0), 0);
      }
      if (globalScale != 100) {
         GLLib.setEffectsOn(false);
         GLLib.disableEffect(18, false);
      }
   }

   /**
    * The player is shifted by the offset only for this draw and shifted back afterwards.
    * FrameSet.drawFlags gets bit 0x1000000 and, when mirror is true, 0x100000 during the call.
    * Afterwards a previous value of 0 becomes 0 again; otherwise its low 16 bits and its 0x100000
    * state are restored with 0x1000000 set.
    */
   public static final void drawPlayer(int layer, SoundTilePlayer player, int offsetX, int offsetY, boolean mirror) {
      boolean hadMirror = true;
      boolean hadFlags = FrameSet.drawFlags != 0;
      if ((FrameSet.drawFlags & 0x100000) == 0) {
         hadMirror = false;
      }
      int savedFlags = FrameSet.drawFlags & 0xffff;
      FrameSet.drawFlags |= 0x1000000;
      if (mirror) {
         FrameSet.drawFlags |= 0x100000;
      }
      player.x += offsetX;
      player.y += offsetY;
      player.draw();
      player.x -= offsetX;
      player.y -= offsetY;
      if (hadFlags) {
         FrameSet.drawFlags = FrameSet.drawFlags & ~0x100000 | 0x1000000 | savedFlags & 0xffff;
         if (hadMirror) {
            FrameSet.drawFlags |= 0x100000;
         }
      } else {
         FrameSet.drawFlags = 0;
      }
   }

   /**
    * Sets up layer 0 from packed map data: mapDimensions holds columns and rows as unsigned shorts
    * at bytes 0 and 2, mapTiles the tile numbers and mapFlip optional flip bytes. Missing required
    * inputs only trigger debugAssert. Does nothing unless initTileset ran first.
    */
   public static void loadLayer(int layer, byte[] mapDimensions, byte[] mapTiles, byte[] mapFlip, FrameSet renderer,
         boolean flag, int param1, int param2, int param3) {
      if (mapDimensions == null) {
         GLLib.debugAssert();
      }
      if (mapTiles == null) {
         GLLib.debugAssert();
      }
      if (renderer == null) {
         GLLib.debugAssert();
      }
      if (mapFlip == null) {
         GLLib.debugLog("WARNING GLLibPlayer.Tileset_LoadLayer.MapFlip is null, no flip will occur");
      }
      if (tilesetReady) {
         allocLayer(0, false);
         layerData[0][18] = 0;
         layerData[0][19] = 0;
         layerData[0][18] = tileShift[0];
         layerData[0][19] = tileShift[1];
         layerTiles[0][0] = mapTiles;
         layerTiles[0][1] = mapFlip;
         layerData[0][2] = GLLib.readUnsignedShort(mapDimensions, 0);
         layerData[0][3] = GLLib.readUnsignedShort(mapDimensions, 2);
         layerData[0][5] = layerData[0][2] * tileShift[2];
         layerData[0][6] = layerData[0][3] * tileShift[5];
         layerRenderers[0] = renderer;
         int viewW = tileShift[0];
         int viewH = tileShift[1];
         int width = layerData[0][18];
         int height = layerData[0][19];
         // Buffer width is the view width rounded down to whole tiles plus one tile, plus another
         // tile if that leaves less than a tile of margin. Example: 16-pixel tiles and view 810
         // give 800 + 16 = 816, only 6 more than the view, so 832.
         layerData[0][7] = (width & ~tileShift[4]) + tileShift[2] * 1;
         layerData[0][8] = (height & ~tileShift[7]) + tileShift[5] * 1;
         if (layerData[0][7] - tileShift[0] < tileShift[2]) {
            layerData[0][7] += tileShift[2];
         }
         if (layerData[0][8] - tileShift[1] < tileShift[5]) {
            layerData[0][8] += tileShift[5];
         }
         // Recreates the buffer image only when its size differs, so reloading a map of the same
         // view size keeps the image.
         if (layerBuffers[0][0] == null || layerBuffers[0][0].image.getWidth() != layerData[0][7]
               || layerBuffers[0][0].image.getHeight() != layerData[0][8]) {
            createTileBuffer(0);
         }
         setLayerFlag(0, 64, true);
         setLayerFlag(0, 4, true);
         // Flag 64 is always set just above, so flag 128 is always set too and drawTiles records
         // redrawn areas for this layer.
         if (hasLayerFlag(0, 64)) {
            setLayerFlag(0, 128, true);
         }
         // Marking the buffered tile range as -1 makes the next drawLayer fill the whole buffer.
         layerData[0][9] = -1;
         layerData[0][10] = -1;
         layerData[0][11] = -1;
         layerData[0][12] = -1;
         layerData[0][0] = 1;
         layerData[0][1] = 1;
         layerData[0][13] = 0;
         layerData[0][14] = 0;
         layerData[0][16] = 0;
         layerData[0][17] = 0;
         setLayerFlag(0, 1, false);
         setLayerFlag(0, 16, false);
         setLayerFlag(0, 2, false);
         setLayerFlag(0, 32, false);
         setLayerFlag(0, 8, false);
      }
   }

   // pops the next queued command of a channel; out[7] receives the queue size before the pop
   private static void commandBufferFetch(int channel, int[] out) {
      // With channel 2 and head 3, the entry starts at 3 * 7 + 2 * 49 = 119; the head then moves
      // to the next entry, wrapping from 6 to 0.
      out[7] = queueCount[channel];
      if (queueCount[channel] > 0) {
         int offset = queueHead[channel] * 7 + channel * 7 * 7;
         System.arraycopy(queueData, offset, out, 0, 7);
         queueHead[channel] = wrapQueueIndex(queueHead[channel] + 1);
         queueCount[channel]--;
      }
   }

   /**
    * Copies the buffer rectangle starting at (srcX, srcY) to (dstX, dstY): the clip is narrowed to
    * the destination and the whole buffer image is drawn shifted by the source offset, so only
    * that part appears. Rectangles entirely outside the saved clip are skipped.
    */
   private static void drawClipRegion(b.a.b.s g, int layer, int srcX, int srcY, int width, int height, int dstX, int dstY,
         int clipX, int clipY, int clipW, int clipH) {
      if (dstX <= clipX + clipW && dstY <= clipY + clipH && dstX + width >= clipX && dstY + height >= clipY) {
         GLLib.clipRect(g, dstX, dstY, width, height, true);
         GLLib.drawImage(g, layerBuffers[layer][0], dstX - srcX, dstY - srcY, 20, true);
      }
   }

   /**
    * Resets the clip to the saved one, narrows it to the buffer area being filled and, unless
    * ignoreClips, to the recorded rectangle, then draws one of six object types; drawObjectInLayer
    * always passes type 0, a FrameSet frame.
    */
   private static void drawClippedObject(b.a.b.s g, Object obj, int frame, int flags, int areaX, int areaY, int areaW,
         int areaH, int drawX, int drawY, int width, int height, int type, int savedX, int savedY, int savedW, int savedH,
         int[] clip, boolean ignoreClips) {
      GLLib.setClip(g, savedX, savedY, savedW, savedH, true);
      GLLib.clipRect(g, areaX, areaY, areaW, areaH, true);
      if (!ignoreClips) {
         GLLib.clipRect(g, clip[0], clip[1], clip[2], clip[3], true);
      }
      if (type == 0) {
         ((FrameSet) obj).paintFrame(g, frame, drawX, drawY, flags);
      } else if (type == 5) {
         GLLib.drawRGB(g, (int[]) obj, 0, width, drawX, drawY, width, height, true, false, flags, -1, true);
      } else if (type == 4) {
         GLLib.drawImage(g, (GameImage) obj, drawX, drawY, 20, true);
      } else if (type == 1) {
         GLLib.fillRect(g, drawX, drawY, width, height, true);
      } else if (type == 2) {
         GLLib.drawRect(g, drawX, drawY, width, height, true);
      } else if (type == 3) {
         GLLib.drawLine(g, drawX, drawY, width, height);
      }
   }

   /**
    * Reads entry index from the named pack, keeps its data type, and builds a player for the slot
    * in loadedPlayers; the raw bytes are released afterwards, so replays reuse the player. Empty
    * or null data only logs, leaving the slot without a player.
    */
   static void loadSound(String packName, int index, boolean flag, int param) {
      if (soundEnabled) {
         if (index >= soundData.length) {
            GLLib.debugAssert();
         }
         if (index >= 0) {
            if (soundData == null) {
               GLLib.debugAssert();
            }
            GLLib.packOpen(packName);
            byte[] data = GLLib.packReadData(index);
            int dataType = GLLib.packLastDataType;
            if (soundEnabled) {
               if (data != null && data.length > 0) {
                  if (index >= soundData.length) {
                     GLLib.debugAssert();
                  }
                  soundData[index] = data;
                  soundDataLength[index] = dataType;
                  b.a.c.d[] players = loadedPlayers;
                  ByteArrayInputStream stream = new ByteArrayInputStream(soundData[index]);
                  GLLib.getMimeType(soundDataLength[index]);
                  players[index] = b.a.c.c.i(stream);
                  loadedPlayers[index].rE();
                  soundData[index] = null;
               } else {
                  GLLib.debugLog(new StringBuffer("Snd_LoadSound: soundData is null. Sound ").append(index)
                        .append(" not available.").toString());
               }
            }
         }
      }
   }

   /**
    * Brings an index into the ring range 0 to 6 by repeated adding or subtracting: 9 becomes 2 and
    * -1 becomes 6.
    */
   private static final int wrapQueueIndex(int index) {
      while (index >= 7) {
         index -= 7;
      }
      while (index < 0) {
         index += 7;
      }
      return index;
   }

   /**
    * Despite its name, this is the one-time sound setup: it allocates all channel and slot arrays,
    * clears queues and reservations and enables sound. Until it runs soundEnabled is false and
    * every sound method returns early. Later calls do nothing because soundInitialized stays true.
    */
   static void debugPrintln(int param) {
      if (!soundInitialized) {
         GLLib.debugLog("Snd_Init : JSR135");
         if ("true".equals(System.getProperty("supports.mixing"))) {
            GLLib.debugLog("    WARNING this phone support mixing, that ONLY means: ");
            GLLib.debugLog("    - Manager.playTone can play 2 tones simultaneously");
            GLLib.debugLog("    - Manager.playTone and one Player can be used at the same time");
            GLLib.debugLog("    - At least 2 Players can playback audio simultaneously");
         }
         channelPlayers = new b.a.c.d[15];
         loadedPlayers = new b.a.c.d[77];
         channelSoundPosition = new int[15];
         channelSoundIndex = new int[15];
         channelLoops = new int[15];
         channelState = new int[15];
         channelVolume = new int[15];
         GLLib.fillArray(channelPitch = new int[15], 1);
         queueData = new int[735];
         queueHead = new int[15];
         queueCount = new int[15];
         channelPriority = new byte[15];
         commandBuffer = new int[8];
         // The three transition arrays hold four ints per channel, addressed at channel << 2,
         // hence 60 entries for 15 channels.
         channelCommands = new int[60];
         channelTempoCommands = new int[60];
         channelRateCommands = new int[60];
         channelTempoSet = new boolean[15];
         channelPending = new boolean[15];
         channelPaused = new boolean[15];
         commandStartTimes = new long[15];
         rateStartTimes = new long[15];
         channelHold = new boolean[15];
         channelOwner = new int[15];
         soundSlotLoaded = new boolean[77];
         slotVolumeRate = new int[77];
         slotStartRate = new int[77];
         slotTargetRate = new int[77];
         slotRateDuration = new int[77];
         slotRateStart = new long[77];
         slotRateActive = new boolean[77];
         slotPlayers = new b.a.c.d[77];
         b.a.c.c.fl(10);
         GLLib.fillArray(channelOwner, -1);
         for (int channel = 0; channel < 15; channel++) {
            channelCommands[channel << 2] = 0;
            channelTempoCommands[channel << 2] = 0;
            channelTempoSet[channel] = false;
         }
         tempoUpdateCounter = 0;
         for (int channel = 0; channel < 15; channel++) {
            channelSoundIndex[channel] = -1;
            queueHead[channel] = 0;
            queueCount[channel] = 0;
         }
         soundCount = 77;
         soundData = new byte[77][];
         soundDataLength = new int[soundCount];
         channelStartTimes = new long[15];
         masterVolume = 100;
         soundEnabled = true;
         soundInitialized = true;
      }
   }

   /**
    * True when the slot still has raw bytes or a prepared player; false when either array is
    * missing or the index lies past its end.
    */
   static boolean debugPrintlnMemory(int index) {
      return soundData != null && index < soundData.length && soundData[index] != null
            || loadedPlayers != null && index < loadedPlayers.length && loadedPlayers[index] != null;
   }

   /**
    * Puts the master volume back to 100 and reapplies each channel's stored volume, stopping at
    * the first exception.
    */
   static void handleLostResources(int param) {
      if (soundEnabled && soundEnabled) {
         masterVolume = 100;
         int channel = 0;
         while (channel < 15) {
            try {
               setChannelVolume(channel, channelVolume[channel]);
               channel++;
            } catch (Exception e) {
               return;
            }
         }
         return;
      }
   }

   /**
    * Inverse of setChannelVolume: the player's level is scaled back by the master volume, so level
    * 20 at master 50 reads as 40. Any exception, including a missing player, yields 0.
    */
   private static int getChannelVolume(int channel) {
      int volume = 0;
      if (soundEnabled) {
         try {
            if (channelPlayers[channel] == null) {
            }
            volume = ((b.a.c.a.b_2) ((b.a.c.b_2) channelPlayers[channel]).cY("VolumeControl")).getLevel() * 100 * 100
                  / (masterVolume * 100);
         } catch (Exception e) {
         }
      }
      return volume;
   }

   /**
    * Returns the first channel reserved for the slot or playing it and still active (held channels
    * included), or -1; exceptions on one channel are ignored so the search continues.
    */
   private static int findChannel(int soundIndex) {
      for (int channel = 0; channel < 15; channel++) {
         try {
            if (channelOwner[channel] == soundIndex) {
               return channel;
            }
            if (channelSoundIndex[channel] == soundIndex && isChannelActive(channel, true)) {
               return channel;
            }
         } catch (Exception e) {
         }
      }
      return -1;
   }

   protected static boolean getChannelState(int soundIndex) {
      return soundEnabled && findChannel(soundIndex) != -1;
   }

   /**
    * Players from loadedPlayers are stopped but left open for reuse; only players built on the fly
    * by selectPlayer are closed. State and slot index are cleared even when no player was bound.
    */
   private static void stopChannel(int channel) {
      if (soundEnabled) {
         if (channelPlayers[channel] != null) {
            channelPlayers[channel].stop();
            int soundIndex = channelSoundIndex[channel];
            if (soundIndex < 0 || loadedPlayers[soundIndex] == null) {
               channelPlayers[channel].close();
            }
            channelPlayers[channel] = null;
         }
         channelState[channel] = 0;
         channelSoundIndex[channel] = -1;
      }
   }

   /**
    * Queues a stop for every slot, then runs updateSounds once so each stop is popped now rather
    * than at the next frame.
    */
   private static void stopAllSounds(int fadeTime) {
      if (soundEnabled) {
         for (int soundIndex = 0; soundIndex < soundCount; soundIndex++) {
            stopSound(soundIndex, fadeTime);
         }
         updateSounds();
      }
   }

   /**
    * -1 means sound is off, no channel matched, or reading the position failed.
    */
   private static long getChannelPosition(int soundIndex) {
      long position = -1L;
      if (soundEnabled) {
         int channel = findChannel(soundIndex);
         if (channel != -1) {
            try {
               position = channelPlayers[channel].rF();
            } catch (Exception e) {
            }
         }
      }
      return position;
   }

   /**
    * Returns -1 when there is no matching channel, no "TempoControl", or reading it fails.
    */
   private static int getTempo(int soundIndex) {
      int tempo;
      if (!soundEnabled) {
         tempo = -1;
      } else {
         int channel = findChannel(soundIndex);
         if (channel == -1) {
            tempo = -1;
         } else {
            try {
               ab tempoControl = (ab) ((b.a.c.b_2) channelPlayers[channel]).cY("TempoControl");
               if (tempoControl != null) {
                  return tempoControl.A();
               }
            } catch (Exception e) {
            }
            tempo = -1;
         }
      }
      return tempo;
   }

   /**
    * Returns -1 when the channel is -1, has no "RateControl", or reading it fails.
    */
   private static int getRate(int channel) {
      int rate = -1;
      if (soundEnabled && channel != -1) {
         try {
            b.a.c.a.a_2 rateControl = (b.a.c.a.a_2) ((b.a.c.b_2) channelPlayers[channel]).cY("RateControl");
            if (rateControl != null) {
               return rateControl.rG();
            }
         } catch (Exception e) {
         }
         rate = -1;
      }
      return rate;
   }

   // advances the volume, tempo and rate transitions of a channel
   private static void updateChannelEffects(int channel) {
      // The counter is zeroed after each read, so elapsed is only this frame's time from
      // GLLib.frameDT.
      if ((tempoUpdateCounter += GLLib.frameDT) >= 0) {
         int elapsed = tempoUpdateCounter;
         tempoUpdateCounter = 0;
         long position = getChannelPosition(channel);
         if (position >= 0L && position <= elapsed * 1000) {
            channelTempoSet[channel] = true;
         }
         int base = channel << 2;
         int volumeCommand = channelCommands[base];
         try {
            // The result is not used; an exception here ends the whole update for this channel.
            isChannelActive(channel, true);
         } catch (Exception e) {
            return;
         }
         // Volume moves linearly from the start volume to the target: with start 0, target 80,
         // duration 500 and 250 ms passed, volume is 40. Overshoot is clamped to the target, and a
         // duration of 0 jumps straight to it.
         if (volumeCommand != 0 && volumeCommand != 1) {
            boolean decreasing = channelCommands[base + 3] >= channelCommands[base + 1];
            int target = channelCommands[base + 1];
            int start = channelCommands[base + 3];
            int volume;
            try {
               int current = getChannelVolume(channel);
               System.currentTimeMillis();
               currentTime = SystemClock.elapsedRealtime() + GLLib.timeOffset - GLLib.pauseTime;
               int duration = channelCommands[base + 2];
               if (duration == 0) {
                  volume = target;
               } else {
                  // Fade-outs of WAV data drop 2 volume steps per update instead of following the
                  // clock.
                  if (volumeCommand == 3
                        && GLLib.getMimeType(soundDataLength[channelSoundIndex[channel]]).compareTo("audio/x-wav") == 0) {
                     volume = current - 2;
                  } else {
                     volume = (int) ((target - start) * (currentTime - commandStartTimes[channel]) / duration + start);
                  }
                  if (decreasing && volume < target || !decreasing && volume > target) {
                     channelVolume[channel] = target;
                     volume = target;
                  }
               }
            } catch (Exception e) {
               channelVolume[channel] = target;
               volume = target;
            }
            setChannelVolume(channel, volume);
            // Command 7 resumes: a paused player (state 3) is restarted, then the command is
            // replaced by a fade (command 2) toward the stored volume over the same duration.
            if (volumeCommand == 7) {
               if (channelState[channel] == 3) {
                  try {
                     if (channelState[channel] == 3) {
                        if (channelPlayers[channel] == null) {
                           GLLib.debugAssert();
                        }
                        if (channelPlayers[channel] != null) {
                           channelPlayers[channel].start();
                           channelState[channel] = 2;
                        }
                     }
                  } catch (Exception e) {
                  }
               }
               int resumeVolume = channelCommands[base + 1];
               int resumeTime = channelCommands[base + 2];
               if (soundEnabled) {
                  setChannelCommand(2, channel, resumeVolume, resumeTime);
                  channelSoundPosition[channel] = resumeVolume;
               }
            }
            // On completion, command 2 marks the channel playing, 3 and 4 stop it, reset it to
            // state 1 and release the hold, and 5 stops the player but keeps it in state 3 for a
            // later resume. Clearing the command and pending flag lets updateSounds pop the next
            // queued command.
            if (decreasing && volume <= target || !decreasing && volume >= target) {
               switch (volumeCommand) {
                  case 2:
                     channelState[channel] = 2;
                     break;
                  case 3:
                  case 4:
                     try {
                        if (channelPlayers[channel] != null) {
                           stopChannel(channel);
                           channelPitch[channel] = 1;
                           channelState[channel] = 1;
                           channelStartTimes[channel] = 0L;
                        }
                        channelHold[channel] = false;
                     } catch (Exception e) {
                     }
                     break;
                  case 5:
                     try {
                        if (channelPlayers[channel] == null) {
                           GLLib.debugAssert();
                        }
                        if (channelPlayers[channel] != null) {
                           if (channelPlayers[channel].getState() != 400) {
                              GLLib.debugAssert();
                           }
                           channelPlayers[channel].stop();
                           channelState[channel] = 3;
                        }
                     } catch (Exception e) {
                     }
                     break;
                  default:
                     break;
               }
               setChannelCommand(0, channel, 0, 0);
               channelPending[channel] = false;
            }
         }
         int tempoCommand = channelTempoCommands[base];
         if (tempoCommand != 0 && tempoCommand != 1) {
            int targetTempo = channelTempoCommands[base + 1];
            int tempo = -1;
            try {
               tempo = getTempo(channel);
               int step;
               // The tempo moves by rate * elapsed / 1000 per update but at least 1: rate 20000
               // over 50 ms gives a step of 1000. A step that would pass the target lands on it.
               if (1 > channelTempoCommands[base + 2] * elapsed / 1000) {
                  step = 1;
               } else {
                  step = channelTempoCommands[base + 2] * elapsed / 1000;
               }
               if (tempo < targetTempo) {
                  if (targetTempo < tempo + step) {
                     tempo = targetTempo;
                  } else {
                     tempo += step;
                  }
               } else if (targetTempo > tempo - step) {
                  tempo = targetTempo;
               } else {
                  tempo -= step;
               }
               setTempo(channel, tempo);
            } catch (Exception e) {
               setTempoCommand(0, channel, 0, 0);
            }
            // Within 500 of the target, or when the tempo cannot be read, the transition switches
            // to command 1, which holds the target.
            if (tempo < 0 || (tempo - targetTempo < 0 ? -(tempo - targetTempo) : tempo - targetTempo) < 500) {
               setTempoCommand(1, channel, 0, 0);
            }
         } else if (channelTempoSet[channel] && tempoCommand == 1) {
            try {
               int targetTempo = channelTempoCommands[base + 1];
               int tempo = getTempo(channel);
               if ((tempo - targetTempo < 0 ? -(tempo - targetTempo) : tempo - targetTempo) >= 500) {
                  setTempo(channel, targetTempo);
               }
            } catch (Exception e) {
            }
         }
         int rateCommand = channelRateCommands[base];
         if (rateCommand != 0 && rateCommand != 1) {
            boolean decreasing = channelRateCommands[base + 3] >= channelRateCommands[base + 1];
            int targetRate = channelRateCommands[base + 1];
            int startRate = channelRateCommands[base + 3];
            int rate;
            try {
               getRate(channel);
               System.currentTimeMillis();
               currentTime = SystemClock.elapsedRealtime() + GLLib.timeOffset - GLLib.pauseTime;
               int duration = channelRateCommands[base + 2];
               int newRate;
               if (duration == 0) {
                  newRate = targetRate;
               } else {
                  // Rate interpolates like volume: start 100000, target 50000, duration 1000 and
                  // 400 ms passed give 80000.
                  newRate = (int) (startRate + (targetRate - startRate) * (currentTime - rateStartTimes[channel]) / duration);
               }
               rate = decreasing && newRate < targetRate || !decreasing && newRate > targetRate ? targetRate : newRate;
            } catch (Exception e) {
               rate = targetRate;
            }
            if (channelPlayers[channel] != null) {
               b.a.c.a.a_2 rateControl = (b.a.c.a.a_2) ((b.a.c.b_2) channelPlayers[channel]).cY("RateControl");
               if (rateControl != null) {
                  rateControl.fo(rate);
               }
            }
            // On completion the command is cleared and the current rate (100000 if unreadable)
            // becomes the start of the next ramp, timed from now.
            if (decreasing && rate <= targetRate || !decreasing && rate >= targetRate) {
               int index = channel << 2;
               channelRateCommands[index] = 0;
               channelRateCommands[index + 1] = 0;
               channelRateCommands[index + 2] = 0;
               channelRateCommands[index + 3] = getRate(channel) != -1 ? getRate(channel) : 100000;
               System.currentTimeMillis();
               rateStartTimes[channel] = SystemClock.elapsedRealtime() + GLLib.timeOffset - GLLib.pauseTime;
               channelPaused[channel] = true;
               channelPaused[channel] = false;
            }
         }
         channelTempoSet[channel] = false;
      }
   }

   /**
    * Builds the layer's buffer image at its current buffer size from layerData; failure only calls
    * debugAssert, leaving the previous image in place.
    */
   private static void createTileBuffer(int layer) {
      try {
         layerBuffers[layer][0] = GameImage.createImage(layerData[layer][7], layerData[layer][8]);
         layerImages[layer][0] = layerBuffers[layer][0].image.rD();
      } catch (Exception e) {
         new StringBuffer("GLLibPlayer.Tileset_LoadLayer.pb while ceating circular buffer : ").append(e.toString());
         GLLib.debugAssert();
      }
   }

   /**
    * Wide reads take two bytes at offset index * 2, giving 0 to 65535; narrow reads take one byte
    * as 0 to 255.
    */
   private static int readTile(int layer, int table, int index, boolean wide) {
      return wide ? GLLib.readUnsignedShort(layerTiles[layer][table], index << 1) & 0xffff
            : layerTiles[layer][table][index] & 0xff;
   }

   /**
    * Stores the camera of layer 0, with y mirrored when flag 8 is set. Flags 16 and 32 clamp each
    * axis so the view stays inside the map: map 1600 wide, view 800 and x 900 give 799.
    */
   public static final void setCamera(int layer, int x, int y) {
      if (!tilesetReady) {
         GLLib.debugAssert();
      } else if (layerCount <= 0) {
         new StringBuffer("Tileset_SetCamera: nLayer invalid : ").append(0);
         GLLib.debugAssert();
      } else if (layerData[0][0] == 1 && layerData[0][1] == 1) {
         layerData[0][13] = x;
         layerData[0][14] = adjustForCamera(0, y);
         if (hasLayerFlag(0, 16)) {
            if (layerData[0][13] < 0) {
               layerData[0][13] = 0;
            } else if (layerData[0][13] + tileShift[0] >= layerData[0][5]) {
               layerData[0][13] = layerData[0][5] - tileShift[0] - 1;
            }
         }
         if (hasLayerFlag(0, 32)) {
            if (layerData[0][14] < 0) {
               layerData[0][14] = 0;
            } else if (layerData[0][14] + tileShift[1] >= layerData[0][6]) {
               layerData[0][14] = layerData[0][6] - tileShift[1] - 1;
            }
         }
      } else {
         GLLib.debugAssert();
      }
   }

   /**
    * Redraws into the layer-0 buffer the tiles of a world rectangle, limited to the tile range the
    * buffer holds now. Counts passed on are one less than the number of tiles, matching drawTiles.
    */
   public static void renderRegion(int layer, int x, int y, int width, int height) {
      if (hasLayerFlag(0, 4)) {
         int[] data = layerData[0];
         // Left and top pixel of the buffered area: first buffered column and row shifted by the
         // tile size.
         int left = data[9] << tileShift[3];
         int top = data[10] << tileShift[6];
         int right = data[7] + left;
         int bottom = data[8] + top;
         if (y + height > top && bottom > y && x + width > left && right > x) {
            int firstCol = x >> tileShift[3];
            int firstRow = y >> tileShift[6];
            int lastCol = x + width - 1 >> tileShift[3];
            int lastRow = y + height - 1 >> tileShift[6];
            if (firstCol < data[9]) {
               firstCol = data[9];
            }
            if (firstRow < data[10]) {
               firstRow = data[10];
            }
            int endCol = lastCol > data[11] ? data[11] : lastCol;
            int endRow = lastRow > data[12] ? data[12] : lastRow;
            int cols = endCol - firstCol;
            int rows = endRow - firstRow;
            drawTiles(layerImages[0][0], 0, firstCol, firstRow, cols, rows, 0, 0);
         }
      }
   }

   // appends a command to the channel's ring queue unless the same command is already queued
   private static void queueSoundEntry(int channel, int command, int arg1, int arg2, int arg3, int arg4, int arg5, int arg6) {
      if (soundEnabled) {
         // A full queue only triggers debugAssert.
         if (queueCount[channel] >= 7) {
            GLLib.debugAssert();
         }
         int head = queueHead[channel];
         int count = queueCount[channel];
         // Tail is the free entry after the last one: head 5 with 3 entries gives tail 1.
         int tail = wrapQueueIndex(head + count);
         // Scans queued entries from newest to oldest and drops the request if the same command is
         // already waiting.
         for (int i = 0; i < count; i++) {
            int offset = wrapQueueIndex(tail - i - 1) * 7 + channel * 7 * 7;
            if (queueData[offset] == command) {
               return;
            }
         }
         int offset = channel * 7 * 7 + tail * 7;
         queueData[offset] = command;
         queueData[offset + 1] = arg1;
         queueData[offset + 2] = arg2;
         queueData[offset + 3] = arg3;
         queueData[offset + 4] = arg4;
         queueData[offset + 5] = arg5;
         queueData[offset + 6] = arg6;
         queueCount[channel]++;
      }
   }

   /**
    * Draws one layer at screen position (x, y), or all layers for -1. With a buffer the layer
    * first repaints the rows and columns that entered the view, remembers the new range in data[9]
    * to data[12], then copies the buffer to the screen. Without a buffer every visible tile is
    * painted straight to g. A null g only refreshes the buffer.
    */
   public static void drawLayer(b.a.b.s g, int x, int y, int layer) {
      if (tilesetReady) {
         if (layer == -1) {
            for (int current = 0; current < layerCount; current++) {
               drawLayer(g, x, y, current);
            }
         } else {
            // The view shrinks as the scale grows: 800 at globalScale 200 becomes 400. A stored
            // size of 0 falls back to the size given to initTileset.
            int viewW = layerData[layer][18] * 100 / globalScale;
            int viewH = layerData[layer][19] * 100 / globalScale;
            if (viewW == 0) {
               layerData[layer][18] = tileShift[0];
               viewW = layerData[layer][18];
            }
            if (viewH == 0) {
               layerData[layer][19] = tileShift[1];
               viewH = layerData[layer][19];
            }
            int[] data = layerData[layer];
            if (data[0] == 1 && data[1] == 1) {
               int camX = data[13] + data[16];
               int camY = data[14] + data[17];
               if (hasLayerFlag(layer, 4)) {
                  int clipX = 0;
                  int clipY = 0;
                  int clipW = 0;
                  int clipH = 0;
                  if (g != null) {
                     clipX = GLLib.getClipX(g, true);
                     clipY = GLLib.getClipY(g, true);
                     clipW = GLLib.getClipWidth(g, true);
                     clipH = GLLib.getClipHeight(g, true);
                  }
                  // Starting the rectangle count at 0 here makes the rectangles describe only what
                  // this call repaints, which drawObjectInLayer then uses.
                  if (hasLayerFlag(layer, 128)) {
                     clipCount = 0;
                  }
                  // The last visible tile uses the view size from initTileset, not the scaled one.
                  int firstCol = camX >> tileShift[3];
                  int firstRow = camY >> tileShift[6];
                  int lastCol = tileShift[0] + camX >> tileShift[3];
                  int lastRow = tileShift[1] + camY >> tileShift[6];
                  // rows that became visible since the buffer was last filled
                  int rowEnd;
                  int rowStart;
                  // Same rows as before: no new rows. Buffer at or below the view: new rows are
                  // firstRow up to the old first row minus one, or all visible rows when nothing
                  // overlaps. Buffer entirely above: all rows. Otherwise the rows after the old
                  // last row up to lastRow are new.
                  if (data[10] == firstRow && data[12] == lastRow) {
                     rowEnd = 0;
                     rowStart = 0;
                  } else if (data[10] >= firstRow && data[12] >= lastRow) {
                     if (data[10] > lastRow) {
                        rowEnd = lastRow;
                        rowStart = firstRow;
                     } else {
                        rowEnd = data[10] - 1;
                        rowStart = firstRow;
                     }
                  } else if (data[12] < firstRow) {
                     rowEnd = lastRow;
                     rowStart = firstRow;
                  } else {
                     rowStart = data[12] + 1;
                     rowEnd = lastRow;
                  }
                  // New columns: firstCol up to the old first column when the view moved left,
                  // otherwise the old last column up to lastCol; both ranges include the column
                  // already at the boundary.
                  if (data[9] != firstCol || data[11] != lastCol) {
                     int colStart;
                     int colEnd;
                     if (data[9] >= firstCol && data[11] >= lastCol) {
                        colEnd = data[9];
                        colStart = firstCol;
                     } else {
                        colStart = data[11];
                        colEnd = lastCol;
                     }
                     // Columns are repainted only over rows the row pass below will not repaint,
                     // so no tile is drawn twice: the new rows are skipped at the top when the
                     // view moved up, or left out at the bottom otherwise.
                     int rows = lastRow - firstRow;
                     int row;
                     if (data[10] == firstRow && data[12] == lastRow) {
                        row = firstRow;
                     } else if (data[10] >= firstRow && data[12] >= lastRow) {
                        rows -= rowEnd - rowStart + 1;
                        row = firstRow + (rowEnd - rowStart + 1);
                     } else {
                        rows -= rowEnd - rowStart + 1;
                        row = firstRow;
                     }
                     // A negative count means every visible row is new, so the row pass covers the
                     // new columns too.
                     if (rows >= 0) {
                        drawTiles(layerImages[layer][0], layer, colStart, row, colEnd - colStart, rows, 0, 0);
                     }
                     data[9] = firstCol;
                     data[11] = lastCol;
                  }
                  if (data[10] != firstRow || data[12] != lastRow) {
                     drawTiles(layerImages[layer][0], layer, firstCol, rowStart, lastCol - firstCol, rowEnd - rowStart, 0, 0);
                     data[10] = firstRow;
                     data[12] = lastRow;
                  }
                  if (g != null) {
                     // On a non-wrapping axis the camera is kept inside the map, and the screen
                     // position moves by the excess, so the map edge stays fixed on screen.
                     if (!hasLayerFlag(layer, 273)) {
                        if (camX < 0) {
                           x -= camX;
                           camX = 0;
                        } else if (camX > data[5] - viewW) {
                           x -= camX - (data[5] - viewW);
                           camX = data[5] - viewW;
                        }
                     } else {
                        while (camX < 0) {
                           camX += data[7];
                        }
                     }
                     if (!hasLayerFlag(layer, 290)) {
                        if (camY < 0) {
                           y -= camY;
                           camY = 0;
                        } else if (camY > data[6] - viewH) {
                           y -= camY - (data[6] - viewH);
                           camY = data[6] - viewH;
                        }
                     } else {
                        while (camY < 0) {
                           camY += data[8];
                        }
                     }
                     // Buffer position of the view's top-left and of the point just past its
                     // bottom-right; when the end is not past the start, the view crosses the
                     // buffer edge on that axis.
                     int srcX = camX % data[7];
                     int srcY = camY % data[8];
                     int endX = (camX + viewW) % data[7];
                     int endY = (camY + viewH) % data[8];
                     GLLib.setClip(g, clipX, clipY, clipW, clipH, true);
                     // copy the circular buffer to the screen in up to four parts
                     if (endX > srcX) {
                        if (endY > srcY) {
                           drawClipRegion(g, layer, srcX, srcY, viewW, viewH, x, y, clipX, clipY, clipW, clipH);
                        } else {
                           drawClipRegion(g, layer, srcX, srcY, viewW, viewH - endY, x, y, clipX, clipY, clipW, clipH);
                           GLLib.setClip(g, clipX, clipY, clipW, clipH, true);
                           drawClipRegion(g, layer, srcX, 0, viewW, endY, x, viewH - endY + y, clipX, clipY, clipW, clipH);
                        }
                     } else if (endY > srcY) {
                        drawClipRegion(g, layer, srcX, srcY, viewW - endX, viewH, x, y, clipX, clipY, clipW, clipH);
                        GLLib.setClip(g, clipX, clipY, clipW, clipH, true);
                        drawClipRegion(g, layer, 0, srcY, endX, viewH, viewW - endX + x, y, clipX, clipY, clipW, clipH);
                     } else {
                        drawClipRegion(g, layer, srcX, srcY, viewW - endX, viewH - endY, x, y, clipX, clipY, clipW, clipH);
                        GLLib.setClip(g, clipX, clipY, clipW, clipH, true);
                        drawClipRegion(g, layer, srcX, 0, viewW - endX, endY, x, viewH - endY + y, clipX, clipY, clipW,
                              clipH);
                        GLLib.setClip(g, clipX, clipY, clipW, clipH, true);
                        drawClipRegion(g, layer, 0, srcY, endX, viewH - endY, viewW - endX + x, y, clipX, clipY, clipW,
                              clipH);
                        GLLib.setClip(g, clipX, clipY, clipW, clipH, true);
                        drawClipRegion(g, layer, 0, 0, endX, endY, viewW - endX + x, viewH - endY + y, clipX, clipY, clipW,
                              clipH);
                     }
                     GLLib.setClip(g, clipX, clipY, clipW, clipH, true);
                  }
               } else if (g != null) {
                  // Covers the view with whole tiles: 800 pixels with 16-pixel tiles gives 50,
                  // passed as a count one less than drawn, so 51 columns cover the partial tile
                  // left by the camera offset.
                  int col = camX >> tileShift[3];
                  int row = camY >> tileShift[6];
                  int cols = viewW >> tileShift[3];
                  int colCount = cols << tileShift[3] < viewW ? cols + 1 : cols;
                  int rows = viewH >> tileShift[6];
                  drawTiles(g, layer, col, row, colCount, rows << tileShift[6] < viewH ? rows + 1 : rows,
                        (col << tileShift[3]) - camX + x, (row << tileShift[6]) - camY + y);
               }
            }
         }
      }
   }

   /**
    * finished starts true so the first setSequence always applies; loopsLeft 1 and the -1 markers
    * mean no sequence, palette or tint.
    */
   private void resetState() {
      x = 0;
      y = 0;
      sequenceIndex = -1;
      frameIndex = 0;
      tileset = null;
      flipMode = 0;
      frameElapsed = 0;
      loopsLeft = 1;
      delay = -1;
      finished = true;
      tintIndex = -1;
      tintColor = -1;
   }

   /**
    * -1 without a sequence; selectFrame relies on this count for its modulo.
    */
   private int getFrameCount() {
      int sequence = this.sequenceIndex;
      GLLib.debugAssert();
      return sequence >= 0 ? tileset.getAnimFrameCount(sequence) : -1;
   }

   /**
    * Frame time is the FrameSet value times frameDuration: 2 with frameDuration 40 gives 80.
    * Without a sequence it is 0, which stops advance.
    */
   private int getFrameTime() {
      if (tileset == null) {
         GLLib.debugAssert();
      }
      return sequenceIndex >= 0 ? tileset.getAnimFrameTime(sequenceIndex, frameIndex) * frameDuration : 0;
   }

   /**
    * A channel is free when its queue is empty and it neither plays nor is reserved; a channel
    * that is only fading out also counts as free, and playChannel then cuts that fade short.
    */
   private static final int findFreeChannel() {
      for (int channel = 0; channel < 15; channel++) {
         try {
            if (queueCount[channel] == 0 && !isChannelActive(channel, false)) {
               return channel;
            }
         } catch (Exception e) {
            GLLib.debugLog(new StringBuffer("Snd_GetFreeChannel: Error on channel ").append(channel).toString());
         }
      }
      return -1;
   }

   /**
    * Frame update of all sound: slot rate ramps first, then per channel it releases players that
    * ended by themselves, pops at most one queued command when no transition or fade-out holds the
    * channel, and finally advances the channel's transitions.
    */
   static void updateSounds() {
      if (soundEnabled && soundActive && soundEnabled) {
         for (int slot = 0; slot < soundCount; slot++) {
            // Same linear interpolation as the channel rate ramps, applied to the slot's own
            // player and cleared once the target is reached.
            if (slotRateActive[slot]) {
               boolean decreasing = slotStartRate[slot] >= slotTargetRate[slot];
               int target = slotTargetRate[slot];
               int start = slotStartRate[slot];
               System.currentTimeMillis();
               currentTime = SystemClock.elapsedRealtime() + GLLib.timeOffset - GLLib.pauseTime;
               int duration = slotRateDuration[slot];
               int rate;
               if (duration == 0) {
                  rate = slotTargetRate[slot];
               } else {
                  rate = (int) (start + (target - start) * (currentTime - slotRateStart[slot]) / duration);
               }
               if (decreasing && rate < target || !decreasing && rate > target) {
                  rate = target;
               }
               b.a.c.a.a_2 rateControl = (b.a.c.a.a_2) ((b.a.c.b_2) slotPlayers[slot]).cY("RateControl");
               slotVolumeRate[slot] = rateControl.fo(rate);
               if (decreasing && rate <= target || !decreasing && rate >= target) {
                  slotStartRate[slot] = 0;
                  slotTargetRate[slot] = 0;
                  slotRateDuration[slot] = 0;
                  slotRateStart[slot] = 0L;
                  slotRateActive[slot] = false;
               }
            }
         }
         for (int channel = 0; channel < 15; channel++) {
            try {
               // Channels whose player stopped on its own are released first, so their queue can
               // start a new sound in the same pass. A paused channel (state 3) keeps its player.
               if (channelPlayers[channel] != null && channelState[channel] != 3 && !isChannelActive(channel, true)) {
                  stopChannel(channel);
               }
            } catch (Exception e) {
            }
            // A running transition or fade-out stop keeps the rest of the queue waiting until
            // updateChannelEffects finishes it.
            if (!channelPending[channel] && !channelHold[channel]) {
               System.currentTimeMillis();
               // Commands are popped only once the clock has passed the channel's start time, so
               // nothing is taken from the queue in the same millisecond a sound started.
               if (SystemClock.elapsedRealtime() + GLLib.timeOffset - GLLib.pauseTime - channelStartTimes[channel] > 0L) {
                  commandBufferFetch(channel, commandBuffer);
                  if (commandBuffer[7] > 0) {
                     try {
                        switch (commandBuffer[0]) {
                           case 0:
                              selectPlayer(channel, commandBuffer[1]);
                              break;
                           case 1:
                              stopChannel(channel);
                              break;
                           case 2: {
                              channelPlayers[channel] = null;
                              int volume;
                              // A fade-in time in [6] starts the sound at volume 0 and then fades
                              // to the requested volume over that time.
                              if (commandBuffer[6] == 0) {
                                 volume = commandBuffer[3];
                              } else {
                                 volume = 0;
                              }
                              int soundIndex = commandBuffer[1];
                              int priority = commandBuffer[2];
                              int loops = commandBuffer[4];
                              // While the game is paused the reservation is dropped without
                              // playing, so the request is lost rather than deferred.
                              if (GLLib.isPaused) {
                                 channelOwner[channel] = -1;
                              } else {
                                 selectPlayer(channel, soundIndex);
                                 if (!GLLib.isPaused) {
                                    // State 1 means selectPlayer found a player; otherwise the
                                    // reservation is simply released.
                                    if (channelState[channel] == 1 && channelPlayers[channel] != null) {
                                       if (loops == 0) {
                                          channelPlayers[channel].fm(-1);
                                       } else {
                                          channelPlayers[channel].fm(loops);
                                       }
                                       ((b.a.c.a.b_2) ((b.a.c.b_2) channelPlayers[channel]).cY("VolumeControl"))
                                             .fn(masterVolume * volume * 100 / 10000);
                                       channelPlayers[channel].start();
                                       // Once started, the reservation is dropped because the
                                       // player's own state now shows the channel as busy.
                                       channelOwner[channel] = -1;
                                       channelState[channel] = 2;
                                       channelVolume[channel] = volume;
                                       channelPitch[channel] = loops;
                                       channelLoops[channel] = priority;
                                       channelSoundIndex[channel] = soundIndex;
                                       System.currentTimeMillis();
                                       channelStartTimes[channel] = SystemClock.elapsedRealtime() + GLLib.timeOffset
                                             - GLLib.pauseTime;
                                    } else {
                                       channelOwner[channel] = -1;
                                    }
                                 }
                              }
                              if (volume == 0 && commandBuffer[6] != 0) {
                                 setChannelCommand(2, channel, commandBuffer[3], commandBuffer[6]);
                              }
                              break;
                           }
                           // Commands 3 and 4 fade to 0 and then stop; the hold blocks further
                           // queue commands until the stop completes.
                           case 3:
                              setChannelCommand(3, channel, 0, commandBuffer[6]);
                              channelHold[channel] = true;
                              break;
                           case 4:
                              setChannelCommand(4, channel, 0, commandBuffer[6]);
                              channelHold[channel] = true;
                              break;
                           // Command 5 fades to 0 and pauses; commands 5 to 7 are ignored while
                           // the channel fades out.
                           case 5:
                              if (!channelHold[channel]) {
                                 setChannelCommand(5, channel, 0, commandBuffer[6]);
                              }
                              break;
                           // Command 6 resumes a paused channel, fading back to the volume stored
                           // for it.
                           case 6:
                              if (!channelHold[channel]) {
                                 setChannelCommand(7, channel, channelSoundPosition[channel], commandBuffer[6]);
                              }
                              break;
                           case 7:
                              if (!channelHold[channel]) {
                                 int rate = commandBuffer[5];
                                 b.a.c.a.a_2 rateControl = null;
                                 if (channelPlayers[channel] != null) {
                                    rateControl = (b.a.c.a.a_2) ((b.a.c.b_2) channelPlayers[channel]).cY("RateControl");
                                 }
                                 if (rateControl != null) {
                                    rateControl.fo(rate);
                                 }
                              }
                              break;
                           default:
                              break;
                        }
                     } catch (Exception e) {
                        GLLib.debugLog(new StringBuffer("Snd_update.error on channel (").append(channel).append(").")
                              .append(e).toString());
                     }
                  }
               }
            }
            // Runs for every channel, including ones that popped nothing, so ongoing transitions
            // keep moving.
            updateChannelEffects(channel);
         }
      }
   }

   static void fadeOutAllSounds() {
      // 500 is the fade time of each queued stop.
      stopAllSounds(500);
   }

   public static void allocLayerBuffers(int layer) {
      allocLayer(layer, true);
   }

   public static final int getCameraX(int layer) {
      int cameraX = -1;
      if (!tilesetReady) {
         GLLib.debugAssert();
      } else if (layer >= 0 && layer < layerCount) {
         // Both ready markers must equal 1, as set by loadLayer; otherwise -1 is returned after
         // debugAssert.
         if (layerData[layer][0] == 1 && layerData[layer][1] == 1) {
            cameraX = layerData[layer][13];
         } else {
            GLLib.debugAssert();
         }
      } else {
         new StringBuffer("Tileset_GetCamera: nLayer invalid : ").append(layer);
         GLLib.debugAssert();
      }
      return cameraX;
   }

   public static final int getCameraY(int layer) {
      int cameraY = -1;
      if (!tilesetReady) {
         GLLib.debugAssert();
      } else if (layer >= 0 && layer < layerCount) {
         if (layerData[layer][0] == 1 && layerData[layer][1] == 1) {
            // With flag 8 the stored value is mirrored back, returning the y that was given to
            // setCamera.
            cameraY = hasLayerFlag(layer, 8) ? layerData[layer][6] - tileShift[1] - layerData[layer][14]
                  : layerData[layer][14];
         } else {
            GLLib.debugAssert();
         }
      } else {
         new StringBuffer("Tileset_GetCamera: nLayer invalid : ").append(layer);
         GLLib.debugAssert();
      }
      return cameraY;
   }

   /**
    * Forgets the tiles held in the layer-0 buffer, so the next drawLayer repaints all visible
    * tiles.
    */
   public static void invalidateLayer(int layer) {
      if (tilesetReady) {
         layerData[0][9] = -1;
         layerData[0][10] = -1;
         layerData[0][11] = -1;
         layerData[0][12] = -1;
      }
   }

   /**
    * Only the command and fade time are meaningful; the fade time lands in argument 6, where
    * updateSounds reads it.
    */
   private static final void startCommand(int channel, int command, int param, int fadeTime) {
      pushCommand(channel, command, -1, -1, -1, -1, -1, fadeTime);
   }

   private static void pushCommand(int channel, int command, int arg1, int arg2, int arg3, int arg4, int arg5, int arg6) {
      queueSoundEntry(channel, command, arg1, arg2, arg3, arg4, arg5, arg6);
   }

   static void pauseNotify() {
      if (soundEnabled) {
         try {
            // A fade time of 0 makes each stop end on the first update.
            stopAllSounds(0);
         } catch (Exception e) {
            GLLib.debugLog("Snd_PauseNotify: exception!");
         }
      }
   }

   static int playSound(int soundIndex, int loopCount, int volume, int priority) {
      return playChannel(soundIndex, loopCount, volume, priority, false, 0);
   }

   /**
    * Paints tiles from (col, row) for cols + 1 columns and rows + 1 rows; the counts are one less
    * than the tiles drawn. With a buffer, each tile lands at its map pixel position modulo the
    * buffer size. Wrapping axes repeat the map; other axes are clipped to it unless flag 16 or 32
    * is set. Tile value 65535 is skipped.
    */
   private static void drawTiles(b.a.b.s g, int layer, int col, int row, int cols, int rows, int dx, int dy) {
      boolean wrapBuffer = hasLayerFlag(layer, 4);
      boolean wrapX = hasLayerFlag(layer, 1);
      boolean wrapY = hasLayerFlag(layer, 2);
      int mapW = layerData[layer][2];
      int mapH = layerData[layer][3];
      int tileW = tileShift[2];
      int tileH = tileShift[5];
      int mapSize = mapW * mapH;
      if (wrapBuffer) {
         // Every tile has a fixed place in the buffer: column 60 with 16-pixel tiles and buffer
         // width 816 lands at 960 % 816 = 144.
         dx = (col << tileShift[3]) % layerData[layer][7] + dx;
         dy = (row << tileShift[6]) % layerData[layer][8] + dy;
         if (dx < 0) {
            dx += layerData[layer][7];
         }
         if (dy < 0) {
            dy += layerData[layer][8];
         }
      }
      if (wrapX) {
         while (col < 0) {
            col += mapW;
         }
         while (col >= mapW) {
            col -= mapW;
         }
      } else if (!hasLayerFlag(layer, 16)) {
         // Columns left of the map are dropped and the start moves right by their width; the end
         // is cut to the map's last column, and a negative count means nothing remains.
         if (col < 0) {
            dx -= col * tileW;
            cols += col;
            col = 0;
            if (wrapBuffer && dx >= layerData[layer][7]) {
               dx = 0;
            }
         }
         if (col + cols >= mapW) {
            cols = mapW - col - 1;
         }
         if (cols < 0) {
            return;
         }
      }
      if (wrapY) {
         while (row < 0) {
            row += mapH;
         }
         while (row >= mapH) {
            row -= mapH;
         }
      } else if (!hasLayerFlag(layer, 32)) {
         if (row < 0) {
            dy -= row * tileH;
            rows += row;
            row = 0;
            if (wrapBuffer && dy >= layerData[layer][8]) {
               dy = 0;
            }
         }
         if (row + rows >= mapH) {
            rows = mapH - row - 1;
         }
         if (rows < 0) {
            return;
         }
      }
      int drawY = dy;
      int drawX = dx;
      // rowsLeft is taken before the test, so the loop runs rows + 1 times.
      while (true) {
         int rowsLeft = rows - 1;
         if (rows < 0) {
            break;
         }
         int currentCol = col;
         drawX = dx;
         for (int colsLeft = cols; colsLeft >= 0; colsLeft--) {
            int index = currentCol + row * mapW;
            if (index < mapSize) {
               int tile = readTile(layer, 0, index, true);
               if (tile != 65535) {
                  int mapCols = layerData[layer][2];
                  int tileCol = index % mapCols;
                  int tileRow = index / mapCols;
                  int tileFlags;
                  if (layerTiles[layer][1] == null) {
                     tileFlags = 0;
                  } else {
                     tileFlags = readTile(layer, 1, index, false);
                  }
                  boolean effectsEnabled = GLLib.effectsEnabled;
                  if ((GLLib.effectFlags & 0x40000) != 0) {
                     GLLib.debugAssert();
                  }
                  if ((GLLib.effectFlags & 0x1000) != 0) {
                     GLLib.debugAssert();
                  }
                  if ((GLLib.effectFlags & 0x20) != 0) {
                     GLLib.debugAssert();
                  }
                  if ((GLLib.effectFlags & 0x40) != 0) {
                     GLLib.debugAssert();
                  }
                  if ((GLLib.effectFlags & 0x80) != 0) {
                     GLLib.debugAssert();
                  }
                  if (globalScale != 100) {
                     GLLib.enableEffect(18, false);
                     int scale = globalScale;
                     GLLib.effectParams[18][1] = scale;
                     GLLib.setEffectsOn(true);
                  }
                  // Tile mode 0 paints through paintTile with tile size; other modes use
                  // paintModule, whose anchor moves by a tile size on each flipped axis so the
                  // flipped tile still fills its cell.
                  if (layerRenderers[layer].getTileMode() == 0) {
                     layerRenderers[layer].paintTile(g, tile, drawX, drawY, tileFlags, tileShift[2], tileShift[5]);
                  } else {
                     int tileY;
                     int tileX;
                     if ((tileFlags & 4) != 0) {
                        if ((tileFlags & 1) != 0 && (tileFlags & 2) != 0) {
                           tileY = drawY + tileW;
                           tileX = drawX;
                        } else if ((tileFlags & 1) != 0) {
                           tileX = drawX + tileH;
                           tileY = drawY + tileW;
                        } else if ((tileFlags & 2) == 0) {
                           tileX = drawX + tileH;
                           tileY = drawY;
                        } else {
                           tileY = drawY;
                           tileX = drawX;
                        }
                     } else {
                        tileX = (tileFlags & 1) != 0 ? drawX + tileW : drawX;
                        tileY = (tileFlags & 2) != 0 ? drawY + tileH : drawY;
                     }
                     layerRenderers[layer].paintModule(g, tile, tileX, tileY, tileFlags);
                  }
                  if (globalScale != 100) {
                     GLLib.setEffectsOn(false);
                     GLLib.disableEffect(18, false);
                  }
               }
            }
            drawX += tileW;
            currentCol++;
            // Past the map's last column a wrapping layer continues at column 0; otherwise the row
            // ends.
            if (currentCol >= mapW) {
               if (!wrapX) {
                  break;
               }
               currentCol = 0;
            }
            // Drawing continues at buffer x 0 past the buffer's right edge, which keeps each tile
            // at its fixed buffer place.
            if (wrapBuffer && drawX >= layerData[layer][7]) {
               drawX = 0;
            }
         }
         drawY += tileH;
         row++;
         if (row >= mapH) {
            if (!wrapY) {
               break;
            }
            row = 0;
         }
         if (wrapBuffer && drawY >= layerData[layer][8]) {
            drawY = 0;
         }
         rows = rowsLeft;
      }
      if (hasLayerFlag(layer, 128)) {
         // register the redrawn area, split where it wraps around the buffer
         int wrapW;
         int endX;
         // If drawing ended left of where it began, it wrapped: the area is from dx to the buffer
         // edge plus a strip from 0 to the end.
         if (drawX > dx) {
            wrapW = 0;
            endX = drawX;
         } else {
            wrapW = drawX;
            endX = layerData[layer][7];
         }
         int endY;
         int wrapH;
         if (drawY > dy) {
            endY = drawY;
            wrapH = 0;
         } else {
            endY = layerData[layer][8];
            wrapH = drawY;
         }
         // Part 0 is the unwrapped area; parts 1, 2 and 3 are the strips wrapped on x, y and both,
         // added only when that wrap occurred.
         for (int part = 0; part < 4; part++) {
            if ((part != 1 && part != 3 || wrapW != 0) && (part != 2 && part != 3 || wrapH != 0)) {
               addClipRect(layer, part != 0 && part != 2 ? 0 : dx, part != 0 && part != 1 ? 0 : dy,
                     part != 0 && part != 2 ? wrapW : endX - dx, part != 0 && part != 1 ? wrapH : endY - dy);
            }
         }
      }
   }

   /**
    * Records the current volume as the start and the clock as the start time; the pending flag
    * keeps the queue waiting until the transition completes.
    */
   private static void setChannelCommand(int command, int channel, int target, int duration) {
      int base = channel << 2;
      channelCommands[base] = command;
      channelCommands[base + 1] = target;
      channelCommands[base + 2] = duration;
      channelCommands[base + 3] = getChannelVolume(channel);
      System.currentTimeMillis();
      commandStartTimes[channel] = SystemClock.elapsedRealtime() + GLLib.timeOffset - GLLib.pauseTime;
      channelPending[channel] = true;
   }

   /**
    * Only channels with a player or a reservation can be active. They are active when reserved,
    * when no player is bound yet, or when the player reports state 400. A fading-out channel
    * counts only when includeHeld is true.
    */
   private static boolean isChannelActive(int channel, boolean includeHeld) {
      return soundEnabled && channel < 15 && (channelPlayers[channel] != null || channelOwner[channel] != -1)
            ? (channelPlayers[channel] == null || channelPlayers[channel].getState() == 400 || channelOwner[channel] != -1)
                  && (!channelHold[channel] || includeHeld)
            : false;
   }

   /**
    * Command 1 keeps the stored target and rate so the held tempo can be reapplied; any other
    * command clears them.
    */
   private static void setTempoCommand(int command, int channel, int param1, int param2) {
      int base = channel << 2;
      channelTempoCommands[base] = command;
      if (command != 1) {
         channelTempoCommands[base + 1] = 0;
         channelTempoCommands[base + 2] = 0;
      }
   }

   /**
    * Fresh layer data means the ready markers and flags start at 0; buffers are replaced only when
    * asked, so loadLayer keeps its existing image.
    */
   private static void allocLayer(int layer, boolean withBuffers) {
      if (tilesetReady) {
         layerData[layer] = new int[20];
         if (withBuffers) {
            layerBuffers[layer] = new GameImage[1];
            layerImages[layer] = new b.a.b.s[1];
         }
         layerTiles[layer] = new byte[2][];
         layerRenderers[layer] = null;
      }
   }

   /**
    * Computes each tile shift as the number of halvings down to 1: 16 gives 4. A size that is not
    * a power of two, such as 24, still gives 4 and trips debugAssert, because 1 << 4 is 16. Masks
    * are size minus one.
    */
   public static void initTileset(int viewWidth, int viewHeight, int tileWidth, int tileHeight) {
      tileShift = new int[8];
      layerData = new int[layerCount][20];
      layerBuffers = new GameImage[layerCount][1];
      layerImages = new b.a.b.s[layerCount][1];
      layerTiles = new byte[layerCount][2][];
      layerRenderers = new FrameSet[layerCount];
      int shiftX;
      for (shiftX = 0; tileWidth >> shiftX > 1; shiftX++) {
      }
      int shiftY;
      for (shiftY = 0; tileHeight >> shiftY > 1; shiftY++) {
      }
      if (1 << shiftX != tileWidth) {
         new StringBuffer("Tileset_Init. using GLLibConfig.tileset_UseTileShift with non power of 2 tile width")
               .append(shiftX);
         GLLib.debugAssert();
      }
      if (1 << shiftY != tileHeight) {
         new StringBuffer("Tileset_Init. using GLLibConfig.tileset_UseTileShift with non power of 2 tile height")
               .append(shiftY);
         GLLib.debugAssert();
      }
      tileShift[3] = shiftX;
      tileShift[2] = 1 << shiftX;
      tileShift[4] = tileShift[2] - 1;
      tileShift[6] = shiftY;
      tileShift[5] = 1 << shiftY;
      tileShift[7] = tileShift[5] - 1;
      layerClips = new int[layerCount][80][4];
      tileShift[0] = viewWidth;
      tileShift[1] = viewHeight;
      tilesetReady = true;
   }

   /**
    * Slot-loaded sounds stop directly. Otherwise each channel playing the slot has its pending
    * flag cleared, so the queue can take the stop even during a fade, and gets a fade-out stop
    * queued.
    */
   static final void stopSound(int soundIndex, int fadeTime) {
      if (soundEnabled) {
         if (soundSlotLoaded[soundIndex]) {
            try {
               slotPlayers[soundIndex].stop();
            } catch (Exception e) {
            }
         } else {
            for (int channel = 0; channel < 15; channel++) {
               if (channelSoundIndex[channel] == soundIndex) {
                  channelPending[channel] = false;
                  startCommand(channel, 3, -1, fadeTime);
               }
            }
         }
      }
   }

   /**
    * Binds the slot's prepared player to the channel, or builds one from raw bytes if those are
    * still kept. With neither, the channel stays in state 0, which updateSounds reads as nothing
    * to start.
    */
   private static void selectPlayer(int channel, int soundIndex) {
      stopChannel(channel);
      if (loadedPlayers == null) {
         GLLib.debugAssert();
      }
      if (soundIndex < 0) {
         new StringBuffer("Snd_GetPlayer: Index is negative [").append(soundIndex).append("]");
         GLLib.debugAssert();
      }
      if (soundIndex >= soundCount) {
         new StringBuffer("Snd_GetPlayer: Index [").append(soundIndex).append("] is out of range. Max slots is ")
               .append(soundCount);
         GLLib.debugAssert();
      }
      channelPlayers[channel] = loadedPlayers[soundIndex];
      if (channelPlayers[channel] == null) {
         if (soundData[soundIndex] == null) {
            return;
         }
         b.a.c.c.ag(soundSlotLoaded[soundIndex]);
         ByteArrayInputStream stream = new ByteArrayInputStream(soundData[soundIndex]);
         GLLib.getMimeType(soundDataLength[soundIndex]);
         channelPlayers[channel] = b.a.c.c.i(stream);
      }
      if (channelPlayers[channel] != null) {
         channelState[channel] = 1;
         channelSoundIndex[channel] = soundIndex;
      }
   }

   /**
    * The level sent is masterVolume * volume / 100: volume 80 at master 50 gives 40. Exceptions
    * are ignored and leave the stored volume unchanged.
    */
   private static void setChannelVolume(int channel, int volume) {
      if (soundEnabled && channelPlayers[channel] != null) {
         try {
            if (channelPlayers[channel] != null) {
               ((b.a.c.a.b_2) ((b.a.c.b_2) channelPlayers[channel]).cY("VolumeControl"))
                     .fn(masterVolume * volume * 100 / 10000);
               channelVolume[channel] = volume;
            }
         } catch (Exception e) {
         }
      }
   }

   public final void setTileset(FrameSet tileset) {
      this.tileset = tileset;
      if (tileset != null) {
         setSequence(-1, -1);
      } else {
         sequenceIndex = -1;
      }
   }

   /**
    * Wraps the frame into the sequence: frame 7 of 5 selects 2, and resets the time spent on it.
    * Returns -1 without a sequence.
    */
   public final int selectFrame(int frame) {
      if (tileset == null) {
         GLLib.debugAssert();
      }
      if (frame < 0) {
         GLLib.debugAssert();
      }
      int result;
      if (sequenceIndex < 0) {
         result = -1;
      } else {
         result = frame % getFrameCount();
         frameIndex = result;
         frameElapsed = 0;
      }
      return result;
   }

   public final void setFlipMode(int mode) {
      // Modes outside 0 to 7 leave the current flip unchanged.
      switch (mode) {
         case 0:
            flipMode = 0;
            break;
         case 1:
            flipMode = 2;
            break;
         case 2:
            flipMode = 1;
            break;
         case 3:
            flipMode = 3;
            break;
         case 4:
            flipMode = 5;
            break;
         case 5:
            flipMode = 4;
            break;
         case 6:
            flipMode = 7;
            break;
         case 7:
            flipMode = 6;
            break;
         default:
            break;
      }
   }

   public final void setDelay(int delay) {
      this.delay = delay;
   }

   /**
    * Steps through whole frame times already accumulated, then adds the new time, so time passed
    * now counts from the next call. Example: frame time 80 and 170 accumulated advance two frames
    * and keep 10. At the last frame loopsLeft decides between finishing, counting down or looping.
    */
   public final void advance(int time) {
      if (time < 0) {
         GLLib.debugAssert();
      }
      if (time == 1) {
         GLLib.debugBreak();
      }
      if (!finished && sequenceIndex >= 0) {
         int frameTime = getFrameTime();
         // A frame time of 0 freezes the animation, and then the new time is not added either.
         if (frameTime != 0) {
            while (frameElapsed >= frameTime) {
               frameElapsed -= frameTime;
               if (frameIndex < tileset.getAnimFrameCount(sequenceIndex) - 1) {
                  frameIndex++;
               } else {
                  if (loopsLeft == 0) {
                     finished = true;
                     break;
                  }
                  if (loopsLeft > 0) {
                     loopsLeft--;
                  }
                  frameIndex = 0;
               }
               frameTime = getFrameTime();
               if (frameTime == 0) {
                  break;
               }
            }
            frameElapsed += time;
            return;
         }
      }
   }

   public final FrameSet getTileset() {
      return tileset;
   }

   public final int getSequenceIndex() {
      return sequenceIndex;
   }

   public final void resetFrame() {
      // Picks a random frame of the sequence and restarts its timing.
      frameIndex = GLLib.random(0, getFrameCount());
      frameElapsed = 0;
   }

   public final int getFrameIndex() {
      return frameIndex;
   }

   public final int getFlipMode() {
      int mode;
      // Values outside 0 to 7 return -1.
      switch (flipMode) {
         case 0:
            mode = 0;
            break;
         case 1:
            mode = 2;
            break;
         case 2:
            mode = 1;
            break;
         case 3:
            mode = 3;
            break;
         case 4:
            mode = 5;
            break;
         case 5:
            mode = 4;
            break;
         case 6:
            mode = 7;
            break;
         case 7:
            mode = 6;
            break;
         default:
            mode = -1;
            break;
      }
      return mode;
   }

   public final boolean isFinished() {
      if (tileset == null) {
         GLLib.debugAssert();
      }
      // No sequence counts as finished; an endless sequence never finishes.
      return sequenceIndex < 0 ? true : loopsLeft < 0 ? false : finished;
   }

   public final void draw() {
      if (tileset == null) {
         GLLib.debugAssert();
      }
      if (sequenceIndex >= 0) {
         boolean effectUsed;
         // Effect 18 with tintIndex as scale is used unless the scale is -1 or 100 or that effect
         // is already on; otherwise effect 12 with tintColor when a colour is set and bit 0x1000
         // is clear. Effect bits 0xcd7e0 are cleared after painting whenever one was enabled here.
         if (tintIndex != -1 && tintIndex != 100 && (GLLib.effectFlags & 0x40000) == 0) {
            GLLib.enableEffect(18, false);
            GLLib.setScale(tintIndex);
            if (tintColor != -1) {
               GLLib.effectParams[18][2] = tintColor;
            }
            effectUsed = true;
         } else if (tintColor == -1 || (GLLib.effectFlags & 0x1000) != 0) {
            effectUsed = false;
         } else {
            GLLib.enableEffect(12, false);
            GLLib.effectParams[12][1] = tintColor;
            effectUsed = true;
         }
         // Switches to the palette in delay only for this draw and then restores the previous one.
         if (delay != -1) {
            int palette = tileset.getPalette();
            tileset.setPalette(delay);
            tileset.paintAnimFrame(GLLib.graphics, sequenceIndex, frameIndex, x, y, flipMode);
            tileset.setPalette(palette);
         } else {
            tileset.paintAnimFrame(GLLib.graphics, sequenceIndex, frameIndex, x, y, flipMode);
         }
         if (effectUsed) {
            GLLib.effectFlags &= ~0xcd7e0;
         }
      }
   }

   @Override
   public final void run() {
   }

   public final void setPosition(int x, int y) {
      this.x = x;
      this.y = y;
   }

   /**
    * Restarts only when the animation finished or the sequence changes, so calling this every
    * frame with the same sequence does not rewind it. loops 3 plays three times, a negative value
    * forever; 0 trips debugAssert.
    */
   public final void setSequence(int sequence, int loops) {
      if (tileset == null) {
         GLLib.debugAssert();
      }
      if (tileset == null) {
         GLLib.debugAssert();
      }
      if (sequence >= tileset.getAnimCount()) {
         GLLib.debugAssert();
      }
      if (loops == 0) {
         GLLib.debugAssert();
      }
      if (finished || sequence != this.sequenceIndex) {
         this.sequenceIndex = sequence;
         frameDuration = defaultVolume;
         selectFrame(0);
         // Loops 1 gives 0 left, so the sequence finishes at its last frame; loops -1 gives -2,
         // which never reaches 0.
         loopsLeft = loops - 1;
         finished = false;
      }
   }
}
