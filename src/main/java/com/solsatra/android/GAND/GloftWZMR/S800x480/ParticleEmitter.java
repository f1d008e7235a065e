/*
 * Simulates a fixed pool of particles held in parallel arrays, with positions and velocities in
 * 8-bit fixed point. initialize or reset gives each particle a random velocity and a negative age,
 * so spawns are staggered across the spawn delay. update then advances ages by the elapsed
 * milliseconds, places each particle in the spawn area when its age turns positive, and moves
 * living particles under acceleration, an optional attractor, a velocity cap, damping and an
 * optional bounce box. render draws each living particle with an animation frame chosen from its
 * age, and can end particles whose animation has played once. A particle stays in play until its
 * age reaches lifeTime.
 */
package com.solsatra.android.GAND.GloftWZMR.S800x480;

import platform.ui.gfx.GraphicsContext;

final class ParticleEmitter {
   // A particle with a non-positive age has not been spawned yet
   private boolean isWaiting(int idx) {
      // Message for the debug assertion on the particle index
      new StringBuffer(" param error _iParticleIdx (")
         .append(idx)
         .append(") should be less than number of particles (")
         .append(this.numberOfParticles)
         .append(")");
      GLLib.debugAssert();
      return this.ages[idx] <= 0;
   }

   /**
    * Number of array slots in use, set by initialize; it should not exceed maxParticles.
    */
   int numberOfParticles;
   /**
    * Set by update to the particles whose age is still below lifeTime, waiting ones included;
    * initialize sets it to the full count.
    */
   int nbParticlesAlive;
   /**
    * Of those particles, the ones that have not spawned yet.
    */
   int nbParticlesDead;
   // Positions are fixed point with 8 fractional bits
   private int[] positionsX;
   private int[] positionsY;
   private int[] velocitiesX;
   private int[] velocitiesY;
   /**
    * Age in milliseconds: zero or negative while waiting, between zero and lifeTime while alive,
    * and lifeTime or more once finished.
    */
   private int[] ages;
   private int spawnDelay;
   private int lifeTime;
   private int velocityXMin;
   private int velocityXMax;
   private int velocityYMin;
   private int velocityYMax;
   private int maxVelocityX;
   private int maxVelocityY;
   private int maxParticles;
   /**
    * Spawn rectangle in pixels as x, y, width, height; the attractor and bounce arrays use the
    * same layout.
    */
   private int[] spawnArea;
   private int[] attractorArea;
   /**
    * Attractor centre in fixed point, derived from attractorArea.
    */
   private int attractorX;
   private int attractorY;
   private int attraction;
   private int accelerationX;
   private int accelerationY;
   private int[] bounceArea;
   /**
    * Divisor applied to both velocity components after a bounce; zero turns bouncing off.
    */
   private int bounceDamping;
   private int bounceSpeedMin;
   /**
    * Per-update velocity divisor; 1 means no damping.
    */
   private int damping;

   private ParticleEmitter(int capacity) {
      this.numberOfParticles = 0;
      this.nbParticlesAlive = 0;
      this.nbParticlesDead = 0;
      this.spawnDelay = 0;
      this.lifeTime = 0;
      this.velocityXMin = 0;
      this.velocityXMax = 0;
      this.velocityYMin = 0;
      this.velocityYMax = 0;
      this.maxVelocityX = 0;
      this.maxVelocityY = 0;
      this.maxParticles = 0;
      this.spawnArea = new int[4];
      this.attractorArea = new int[4];
      this.attractorX = 0;
      this.attractorY = 0;
      this.attraction = 0;
      this.accelerationX = 0;
      this.accelerationY = 0;
      this.bounceArea = new int[4];
      this.bounceDamping = 0;
      this.bounceSpeedMin = 0;
      this.damping = 1;
      this.maxParticles = capacity;
      this.positionsX = new int[capacity];
      this.positionsY = new int[capacity];
      this.velocitiesX = new int[capacity];
      this.velocitiesY = new int[capacity];
      this.ages = new int[capacity];
      // All slots are in use, but velocities and ages stay zero until initialize runs.
      this.numberOfParticles = capacity;
   }

   public ParticleEmitter(
      int capacity,
      int spawnDelay,
      int lifeTime,
      int spawnX,
      int spawnY,
      int spawnWidth,
      int spawnHeight,
      int velocityXMin,
      int velocityXMax,
      int velocityYMin,
      int velocityYMax,
      int accelerationX,
      int accelerationY,
      int maxVelocityX,
      int maxVelocityY,
      int damping,
      int attractorLeft,
      int attractorTop,
      int attractorWidth,
      int attractorHeight,
      int attraction,
      int bounceLeft,
      int bounceTop,
      int bounceWidth,
      int bounceHeight,
      int bounceDamping,
      int bounceSpeedMin
   ) {
      this(capacity);
      this.spawnDelay = spawnDelay;
      this.lifeTime = lifeTime;
      this.spawnArea[0] = spawnX;
      this.spawnArea[1] = spawnY;
      this.spawnArea[2] = spawnWidth;
      this.spawnArea[3] = spawnHeight;
      this.velocityXMin = velocityXMin;
      this.velocityXMax = velocityXMax;
      this.velocityYMin = velocityYMin;
      this.velocityYMax = velocityYMax;
      this.accelerationX = accelerationX;
      this.accelerationY = accelerationY;
      this.maxVelocityX = maxVelocityX;
      this.maxVelocityY = maxVelocityY;
      // Damping is a divisor, so zero or negative values are replaced by 1.
      this.damping = damping <= 0 ? 1 : damping;
      this.attractorArea[0] = attractorLeft;
      this.attractorArea[1] = attractorTop;
      this.attractorArea[2] = attractorWidth;
      this.attractorArea[3] = attractorHeight;
      // Shift binds looser than addition, so this is (2 * left + width) << 8, halved afterwards to
      // keep half-pixel precision. For example, left 10 and width 5 give 3200, which is 12.5
      // pixels.
      this.attractorX = attractorLeft * 2 + attractorWidth << 8;
      this.attractorX /= 2;
      this.attractorY = attractorTop * 2 + attractorHeight << 8;
      this.attractorY /= 2;
      this.attraction = attraction;
      this.bounceArea[0] = bounceLeft;
      this.bounceArea[1] = bounceTop;
      this.bounceArea[2] = bounceWidth;
      this.bounceArea[3] = bounceHeight;
      this.bounceDamping = bounceDamping;
      this.bounceSpeedMin = bounceSpeedMin;
   }

   // Returns the animation frame for the given age, or -1 once maxLoops loops have played
   private static int pickFrame(FrameSet frames, int anim, int age, int frameTime, int maxLoops) {
      // Durations count in units of frameTime, so both frameTime and the summed durations must be
      // positive.
      int elapsedFrames = age / frameTime;
      int totalDuration = 0;

      for (int frame = 0; frame < frames.getFrameCount(anim); frame++) {
         totalDuration += frames.getFrameDuration(anim, frame);
      }

      // A maxLoops of zero or less loops forever.
      if (maxLoops > 0 && elapsedFrames / totalDuration >= maxLoops) {
         return -1;
      } else {
         // Example: frame durations 2, 3 and 1 sum to 6. elapsedFrames 10 falls in loop 1 with 4
         // left over; frame 0 leaves 2, and frame 1 takes it below zero, so frame 1 is returned.
         // With maxLoops 1, the same age returns -1, because 10 / 6 = 1.
         int remaining = elapsedFrames % totalDuration;
         int frame = -1;

         while (true) {
            frame++;
            remaining -= frames.getFrameDuration(anim, frame);
            if (remaining < 0) {
               return frame;
            }
         }
      }
   }

   public static ParticleEmitter create(
      int capacity,
      int spawnDelay,
      int lifeTime,
      int spawnX,
      int spawnY,
      int velocityXMin,
      int velocityXMax,
      int velocityYMin,
      int velocityYMax,
      int accelerationX,
      int accelerationY,
      int maxVelocityX,
      int maxVelocityY,
      int damping
   ) {
      // Builds an emitter that spawns at a single point, with no attractor, no bounce box and no
      // velocity cap, since a cap of -1 is not positive.
      return new ParticleEmitter(capacity, spawnDelay, lifeTime, spawnX, spawnY, 1, 1, velocityXMin, velocityXMax, velocityYMin, velocityYMax, 0, accelerationY, -1, -1, damping, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
   }

   /**
    * Only the spawn corner moves, so particles already spawned keep their positions.
    */
   public final void setOrigin(int x, int y) {
      this.spawnArea[0] = x;
      this.spawnArea[1] = y;
   }

   public final void render(GraphicsContext g, FrameSet frames, int anim, int originX, int originY, boolean playOnce) {
      int frameTime = Globals.frameTime;

      for (int idx = 0; idx < this.numberOfParticles; idx++) {
         if (this.isAlive(idx)) {
            // Adding 128 before the shift rounds the fixed-point position to the nearest pixel.
            int x = (this.getPositionX(idx) + 128 >> 8) + originX;
            int y = (this.getPositionY(idx) + 128 >> 8) + originY;
            new StringBuffer(" param error _iParticleIdx (")
               .append(idx)
               .append(") should be less than number of particles (")
               .append(this.numberOfParticles)
               .append(")");
            GLLib.debugAssert();
            int frame;
            // playOnce allows one loop; otherwise -1 is passed, which never ends the animation.
            if ((frame = pickFrame(frames, anim, this.ages[idx], frameTime, playOnce ? 1 : -1)) >= 0) {
               frames.paintFrame(g, anim, frame, x, y, 0);
            } else {
               // Setting the age to lifeTime makes isAlive false and makes update skip the
               // particle from then on.
               this.ages[idx] = this.lifeTime;
            }
         }
      }
   }

   public final int getPositionX(int idx) {
      new StringBuffer(" param error _iParticleIdx (")
         .append(idx)
         .append(") should be less than number of particles (")
         .append(this.numberOfParticles)
         .append(")");
      GLLib.debugAssert();
      return this.positionsX[idx];
   }

   public final int getPositionY(int idx) {
      new StringBuffer(" param error _iParticleIdx (")
         .append(idx)
         .append(") should be less than number of particles (")
         .append(this.numberOfParticles)
         .append(")");
      GLLib.debugAssert();
      return this.positionsY[idx];
   }

   public final boolean isAlive(int idx) {
      new StringBuffer(" param error _iParticleIdx (")
         .append(idx)
         .append(") should be less than number of particles (")
         .append(this.numberOfParticles)
         .append(")");
      GLLib.debugAssert();
      // Both waiting particles, with an age of zero or below, and finished ones return false.
      return this.ages[idx] > 0 && this.ages[idx] < this.lifeTime;
   }

   public final void reset() {
      // Restarts every particle with the current count, drawing new velocities and spawn delays.
      this.initialize(this.numberOfParticles);
   }

   public final int getActiveCount() {
      return this.nbParticlesAlive;
   }

   public final void initialize(int count) {
      new StringBuffer(" param error: _iNumberOfPartcles (")
         .append(count)
         .append(") should be less or equal than m_emitter_maxParticles (")
         .append(this.maxParticles)
         .append(")");
      GLLib.debugAssert();
      // count must not exceed maxParticles, the length of the arrays.
      this.numberOfParticles = count;
      this.nbParticlesAlive = count;
      // The centre is recomputed with the constructor's formula from whatever attractorArea holds
      // now.
      this.attractorX = this.attractorArea[0] * 2 + this.attractorArea[2] << 8;
      this.attractorX /= 2;
      this.attractorY = this.attractorArea[1] * 2 + this.attractorArea[3] << 8;
      this.attractorY /= 2;

      for (int i = 0; i < this.numberOfParticles; i++) {
         this.velocitiesX[i] = GLLib.randomInt(this.velocityXMin, this.velocityXMax + 1);
         this.velocitiesY[i] = GLLib.randomInt(this.velocityYMin, this.velocityYMax + 1);
         // Stagger spawn times across the spawn delay
         if (this.spawnDelay > 0) {
            // A spawnDelay of 1000 with 4 particles gives ages 0, -250, -500 and -750. Particle 0
            // spawns on the first update, and the others follow as their ages pass zero.
            this.ages[i] = -(this.spawnDelay * i) / this.numberOfParticles;
         } else {
            this.ages[i] = 0;
         }
      }
   }

   public final void update(int elapsed) {
      int attractorLeft = 0;
      int attractorTop = 0;
      int attractorRight = 0;
      int attractorBottom = 0;
      if (this.attraction != 0) {
         attractorLeft = this.attractorArea[0];
         attractorTop = this.attractorArea[1];
         // Bounds are inclusive pixel edges, so the right edge is left + width - 1.
         attractorRight = this.attractorArea[2] + attractorLeft - 1;
         attractorBottom = this.attractorArea[3] + attractorTop - 1;
      }

      int bounceLeft = 0;
      int bounceTop = 0;
      int bounceRight = 0;
      int bounceBottom = 0;
      if (this.bounceDamping > 0) {
         bounceLeft = this.bounceArea[0];
         bounceTop = this.bounceArea[1];
         bounceRight = this.bounceArea[2] + bounceLeft - 1;
         bounceBottom = this.bounceArea[3] + bounceTop - 1;
      }

      // Both counters are rebuilt from scratch on every call.
      this.nbParticlesAlive = 0;
      this.nbParticlesDead = 0;

      for (int idx = 0; idx < this.numberOfParticles; idx++) {
         new StringBuffer(" param error _iParticleIdx (")
            .append(idx)
            .append(") should be less than number of particles (")
            .append(this.numberOfParticles)
            .append(")");
         GLLib.debugAssert();
         // Particles that have reached lifeTime are skipped entirely, and their age stops
         // advancing.
         if (this.ages[idx] < this.lifeTime) {
            this.nbParticlesAlive++;
            boolean alive = this.isAlive(idx);
            // Read before the age advances, so the step in which the particle is born can be
            // detected.
            boolean waiting = this.isWaiting(idx);
            if (!alive) {
               this.nbParticlesDead++;
            } else {
               // Pixel position before this step; the bounce checks use it to recognise a particle
               // already resting on an edge.
               int prevX = this.positionsX[idx] + 128 >> 8;
               int prevY = this.positionsY[idx] + 128 >> 8;
               // Velocities are in fixed-point units per second, and elapsed is in milliseconds.
               this.positionsX[idx] += (int)(this.velocitiesX[idx] * elapsed / 1000L);
               this.positionsY[idx] += (int)(this.velocitiesY[idx] * elapsed / 1000L);
               int posX = this.positionsX[idx];
               int posY = this.positionsY[idx];
               int distance;
               if (this.attraction == 0) {
                  distance = 0;
               } else {
                  // The distance is found in whole pixels and shifted back to fixed point, so the
                  // division below stays in one scale.
                  distance = GLLib.distance(this.attractorX - posX + 128 >> 8, this.attractorY - posY + 128 >> 8, 30) << 8;
               }

               // Pull towards the attractor centre, rounded
               int pullX = this.attraction == 0 || distance == 0 ? 0 : (int)(((long)(this.attraction * (this.attractorX - posX)) << 8 << 1) / distance + 1L) >> 1;
               int pullY = this.attraction == 0 || distance == 0 ? 0 : (int)(((long)(this.attraction * (this.attractorY - posY)) << 8 << 1) / distance + 1L) >> 1;
               int accelX = pullX + this.accelerationX;
               int accelY = pullY + this.accelerationY;
               // Acceleration is in velocity units per second, scaled by the same elapsed
               // milliseconds.
               this.velocitiesX[idx] += (int)(accelX * elapsed / 1000L);
               this.velocitiesY[idx] += (int)(accelY * elapsed / 1000L);

               // A cap of zero or less disables clamping on that axis.
               if (this.maxVelocityX > 0) {
                  this.velocitiesX[idx] = this.velocitiesX[idx] < -this.maxVelocityX ? -this.maxVelocityX : (this.velocitiesX[idx] > this.maxVelocityX ? this.maxVelocityX : this.velocitiesX[idx]);
               }

               if (this.maxVelocityY > 0) {
                  this.velocitiesY[idx] = this.velocitiesY[idx] < -this.maxVelocityY ? -this.maxVelocityY : (this.velocitiesY[idx] > this.maxVelocityY ? this.maxVelocityY : this.velocitiesY[idx]);
               }

               // Unlike the other steps, this does not depend on elapsed: damping 4 turns a
               // velocity of 400 into 300 on every call.
               if (this.damping > 1) {
                  int keep = this.damping - 1;
                  this.velocitiesX[idx] = this.velocitiesX[idx] * keep / this.damping;
                  this.velocitiesY[idx] = keep * this.velocitiesY[idx] / this.damping;
               }

               // The attractor and bounce tests use the moved position, before any bounce
               // correction.
               int cellX = posX + 128 >> 8;
               int cellY = posY + 128 >> 8;
               // A particle reaching the attractor area dies
               if (this.attraction != 0 && cellX >= attractorLeft && cellX <= attractorRight && cellY >= attractorTop && cellY <= attractorBottom) {
                  // The age then grows past lifeTime further down, so the particle counts as
                  // finished from the next call.
                  this.ages[idx] = this.lifeTime;
               }

               if (this.bounceDamping > 0) {
                  boolean bounced;
                  if (cellX < bounceLeft) {
                     bounced = true;
                     // The velocity is reversed only when it is fast enough and the particle was
                     // not already on that edge before this step. Otherwise it is zeroed, so a
                     // resting particle stays put instead of jittering.
                     if (Math.abs(this.velocitiesX[idx]) > this.bounceSpeedMin && prevX != bounceLeft) {
                        this.velocitiesX[idx] = -this.velocitiesX[idx];
                     } else {
                        this.velocitiesX[idx] = 0;
                     }
                     cellX = bounceLeft;
                  } else if (cellX > bounceRight) {
                     bounced = true;
                     if (Math.abs(this.velocitiesX[idx]) > this.bounceSpeedMin && prevX != bounceRight) {
                        this.velocitiesX[idx] = -this.velocitiesX[idx];
                     } else {
                        this.velocitiesX[idx] = 0;
                     }
                     cellX = bounceRight;
                  } else {
                     bounced = false;
                  }

                  if (cellY < bounceTop) {
                     bounced = true;
                     if (Math.abs(this.velocitiesY[idx]) > this.bounceSpeedMin && prevY != bounceTop) {
                        this.velocitiesY[idx] = -this.velocitiesY[idx];
                     } else {
                        this.velocitiesY[idx] = 0;
                     }
                     cellY = bounceTop;
                  } else if (cellY > bounceBottom) {
                     bounced = true;
                     if (Math.abs(this.velocitiesY[idx]) > this.bounceSpeedMin && prevY != bounceBottom) {
                        this.velocitiesY[idx] = -this.velocitiesY[idx];
                     } else {
                        this.velocitiesY[idx] = 0;
                     }
                     cellY = bounceBottom;
                  }

                  if (bounced) {
                     // Both axes lose speed on any bounce, and the position is snapped to the
                     // clamped pixel on the box edge.
                     this.velocitiesX[idx] /= this.bounceDamping;
                     this.velocitiesY[idx] /= this.bounceDamping;
                     this.positionsX[idx] = cellX << 8;
                     this.positionsY[idx] = cellY << 8;
                  }
               }
            }

            // Every unfinished particle ages, waiting ones included; this is how their negative
            // ages count up to zero.
            this.ages[idx] += elapsed;
            // Place the particle in the spawn area when it is just born
            if (waiting && !this.isWaiting(idx)) {
               // The new particle is placed at a random pixel offset inside the spawn rectangle,
               // and its first move happens on the next call.
               this.positionsX[idx] = this.spawnArea[0] + GLLib.randomInt(0, this.spawnArea[2]) << 8;
               this.positionsY[idx] = this.spawnArea[1] + GLLib.randomInt(0, this.spawnArea[3]) << 8;
            }
         }
      }
   }
}
