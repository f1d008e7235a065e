/*
 * Pooled game objects whose behaviour is driven by integer events passed to several handlers, each
 * of which switches on the actor's state field. In these handlers, event 0 sets up a state and
 * event 3 reacts to touch. Event 4 advances timers and movement by GLLib.frameTime milliseconds,
 * and event 9 (plus 11 in onStateEvent) draws. When a countdown kept in stats runs out, the
 * handler calls allocateParts with a small number. Per-actor data lives in the stats array, whose
 * indices mean different things per handler and state, while the counters, the scoring sequence, a
 * hit rectangle and the actor pool are static and shared by every instance. createActor takes a
 * free pool slot and fills its stats from a table that is loaded on first use.
 */
package com.solsatra.android.GAND.GloftWZMR.S800x480;

/**
 * Instances are reused through the static pool, so every field must be reinitialised by whoever
 * takes a slot, not just by the constructor.
 */
final class Actor {

    /**
     * Tile coordinates; onStateEvent recomputes them from worldX/worldY every frame through
     * GameEngine.worldToTile while moving.
     */
    public int tileX;
    public int tileY;
    /**
     * width and height give the tile area that drawSelf passes to GameEngine.drawTileArea.
     */
    public int width = 1;
    private int height = 1;

    /**
     * These four arrays are parallel and always sized together by allocSlots, which resets each
     * entry to null, -1, false and 0.
     */
    SoundTilePlayer[] parts = null;
    int[] partIds = null;
    boolean[] partLoops = null;
    int[] partIndices = null;

    /**
     * Index 0 holds the active emitter; spawnBurstA and spawnBurstB overwrite it in place and so
     * need a non-null array, while onChaseEvent state 2 replaces the whole array with a new one of
     * length 1.
     */
    private ParticleEmitter[] effects = null;
    public int groupId = 0;

    /**
     * Set when the actor drops below the screen in onChaseEvent and repeatedly in onStateEvent
     * state 3 after its timer ends.
     */
    public boolean dirty = false;

    /**
     * Set to null whenever a draw event arrives while GameEngine.isDrawDisabled() is true.
     */
    private int[] bounds2 = new int[4];

    /**
     * Used as the palette for this actor's sprite in onIdleEvent; starts at -1.
     */
    private int frameIndex = -1;

    /**
     * Read from GameEngine.sprites when the instance is constructed, so that sprite set must
     * already be in place before any Actor is created.
     */
    private FrameSet particleFrames = GameEngine.sprites[32];

    public int typeId;
    /**
     * In onHitEvent state 1 it decides the end of the flip: 0 calls allocateParts(2) and
     * GameEngine.onFlipOpened, any other value calls allocateParts(0) and GameEngine.onFlipClosed.
     */
    private int actionId = -1;

    /**
     * Selects the switch case in every event handler, so the same event code does different work
     * per state.
     */
    public int state = 0;

    /**
     * Per-state scratch values such as millisecond timers, fixed-point positions and flags;
     * createActor guarantees at least 15 entries.
     */
    int[] stats;

    /**
     * isSlotUsable picks its slot type by this value when attachOffset is null; createActor sets
     * it to 105.
     */
    public int kind;

    /**
     * The slot this actor occupies in pool, recorded by createActor.
     */
    private int index;

    /**
     * Pixel position used by onStateEvent movement and onIdleEvent drawing; onChaseEvent keeps its
     * position in stats[0] and stats[1] instead.
     */
    public int worldX;

    public int worldY;

    /**
     * imageIndex picks the sprite set in GameEngine.sprites and frame the frame painted by
     * onIdleEvent.
     */
    public int imageIndex;

    public int frame;

    /**
     * Static, so the alternation in onHitEvent state 3 counts entries made by all actors together,
     * not by each one.
     */
    private static boolean isRunning;
    /**
     * attemptCount, hitCount and missCount are bumped in onChaseEvent state 2 for each slash made
     * while lastObject's time is not up; coinCount is bumped when lastObject.isTimeUp() reports
     * true right after a hit.
     */
    private static int coinCount;
    private static int attemptCount;

    private static int hitCount;

    private static int missCount;

    /**
     * Threshold on the squared swipe length scaled by frame time; a drag slashes only when that
     * value reaches it.
     */
    private static int maxHealth;

    /**
     * Expected typeId sequence; animPivot is the position in it, advanced on a match and reset to
     * 0 on a miss.
     */
    private static int[] animFrameIndexes;

    private static int animPivot;

    /**
     * Stats table read from pack "/7", entry 25, on the first createActor call only; row 0
     * supplies every actor's initial stats.
     */
    private static int[][] lastPath;

    /**
     * One shared left, top, right, bottom rectangle rebuilt before each hit test, so its contents
     * are only valid right after being filled.
     */
    private static int[] animRegion;

    /**
     * Divisor turning the slash vector into the per-frame speed of the split halves.
     */
    private static int maxLevel;

    /**
     * Offsets from the actor's rounded pixel position to the left, top and right edges of its hit
     * box; bottomBound gives the bottom edge.
     */
    private static int hitBoxLeftOffset;
    private static int hitBoxTopOffset;
    private static int hitBoxRightOffset;
    /**
     * When non-null, element 2 replaces the kind-based slot type in isSlotUsable.
     */
    private int[] attachOffset;

    /**
     * Shared actor whose state 3 enables slicing in onChaseEvent and whose isTimeUp and
     * initRandomFrames drive the sequence scoring.
     */
    private static Actor lastObject;

    /**
     * Passed unchanged to ParticleEmitter.create when a piece is slashed.
     */
    private static int effectParam;

    private static int bottomBound;

    /**
     * Fixed set of reusable actors; createActor fills the slot that allocEmpty returns.
     */
    public static Actor[] pool;

    /**
     * Stores hitType in stats[5] and restarts effects[0] with a fixed emitter; the random term
     * nextInt() % 64 keeps the remainder's sign, so that argument ranges from 550 - 63 = 487 to
     * 550 + 63 = 613.
     */
    private void spawnBurstA(int hitType)
    {
        stats[5] = hitType;
        effects[0] = new ParticleEmitter(12, 100, 1000, -20, -40, 40, 10, 
                                            -100 << 10, 100 << 10, -100 << 10, 75 << 10, 0, 15 << 10, 0, 125 << 10, 10, 0, 0, 0, 0, 0, 
                                            -400, -400, 800, GLLib.random.nextInt() % 64 + 550, 3, 50 << 10);
        effects[0].start();
    }

    /**
     * Same emitter as spawnBurstA, but the hit type is stored in stats[7]; onHitEvent state 3
     * calls this one.
     */
    private void spawnBurstB(int hitType)
    {
        stats[7] = hitType;
        effects[0] = new ParticleEmitter(12, 100, 1000, -20, -40, 40, 10, 
                                            -100 << 10, 100 << 10, -100 << 10, 75 << 10, 0, 15 << 10, 0, 125 << 10, 10, 0, 0, 0, 0, 0, 
                                            -400, -400, 800, GLLib.random.nextInt() % 64 + 550, 3, 50 << 10);
        effects[0].start();
    }

    /**
     * Tests the neighbouring tile in direction 0 (tileY - 1), 1 (tileX + 1), 2 (tileY + 1) or 3
     * (tileX - 1); any other value tests the current tile. Local copies leave the fields
     * untouched.
     */
    private boolean canStep(int direction) {
        int tileX = this.tileX;
        int tileY = this.tileY;
        switch (direction) {
            case 0:
                tileY--;
                break;
            case 1:
                tileX++;
                break;
            case 2:
                tileY++;
                break;
            case 3:
                tileX--;
                break;
            default:
                break;
        }
        return GameEngine.isTileFree(tileX, tileY);
    }

    /**
     * Drives the walking behaviour: stats[0] is a millisecond countdown, stats[1] a retry delay,
     * stats[2] a facing direction and stats[3] to stats[8] the current path segment.
     */
    private void onStateEvent(int event)
    {
        switch(state)
        {
        case 0:
            if(event == 0)
                stats[0] = 0;
            if(event == 3)
                onVisitorClick();
            if(event == 4)
            {
                if(stats[0] > 0)
                    stats[0] -= GLLib.frameTime;
                else
                    allocateParts(1);
                updateParts();
            }
            if(event == 9)
            {
                // Drawing is either disabled, which drops bounds2, or alignSecondary runs before
                // the event 11 draw.
                if(GameEngine.isDrawDisabled())
                {
                    bounds2 = null;
                } else
                {
                    alignSecondary();
                }
            }
            if(event == 11)
                drawMain();
            return;

        case 2:
            if(event == 0)
            {
                // Picks one of several sequences spaced four apart, offset by the direction; with
                // stats[2] = 1 and a random value of 2, the index is 1 + 4 + 8 = 13.
                int i = (stats[2] + 4) + (GLLib.randomRange(0, 3) << 2);
                parts[1].setSequence(i, 1);
                // The state lasts at least 2000 ms, and after that it also waits for parts[1] to
                // finish before calling allocateParts(1).
                stats[0] = 2000;
            }
            if(event == 3)
                onVisitorClick();
            if(event == 4)
            {
                if(stats[0] > 0)
                    stats[0] -= GLLib.frameTime;
                else
                if(parts[1].isFinished())
                    allocateParts(1);
                updateParts();
            }
            if(event == 9)
            {
                if(GameEngine.isDrawDisabled())
                {
                    bounds2 = null;
                } else
                {
                    alignSecondary();
                }
            }
            if(event == 11)
                drawMain();
            return;

        case 1:
            if(event == 0)
            {
                // When blocked, the retry delay doubles and wraps: starting from 2000 it goes
                // 4000, 8000, 16000, and the next doubling to 32000 exceeds 16000 and resets it to
                // 2000.
                if(noneBlocked())
                {
                    allocateParts(3);
                } else
                {
                    chooseDirection();
                    stats[1] *= 2;
                    if(stats[1] > 16000)
                        stats[1] = 2000;
                    stats[0] = stats[1];
                }
            }
            if(event == 3)
                onVisitorClick();
            if(event == 4)
            {
                if(stats[0] > 0)
                    stats[0] -= GLLib.frameTime;
                // The blocking test runs every frame, independent of the countdown, so an
                // unblocked path switches at once.
                if(noneBlocked())
                {
                    allocateParts(3);
                } else
                {
                    // Segment state as kept in stats: start point, length, delta vector and the
                    // distance already covered; the length must be positive for the modulo and
                    // divisions below.
                    int startX = stats[3];
                    int startY = stats[4];
                    int segmentLength = stats[5];
                    int deltaX = stats[6];
                    int deltaY = stats[7];
                    int oldOffset = stats[8];
                    // Advance along the current path segment in 8.8 fixed point, with a little random jitter
                    int progress = ((GLLib.randomRange(-10, 10) + 27) * GLLib.frameTime << 8) / 1000 + oldOffset;
                    // Overshoot carries into the next segment: with segmentLength 1024 and
                    // progress 1100, segmentEnded is true and offset becomes 76. At 33 ms per
                    // frame with no jitter the step is 27 * 33 * 256 / 1000 = 228.
                    boolean segmentEnded = progress >= segmentLength;
                    int offset = progress % segmentLength;
                    stats[8] = offset;
                    if(segmentEnded)
                    {
                        // At a segment end the position is reset to the tile's world point from
                        // tileToWorld, so rounding drift does not accumulate, and the start point
                        // is reread after chooseDirection.
                        GameEngine.tileToWorld(groupId, tileX, tileY);
                        worldX = GameEngine.worldResultX;
                        worldY = GameEngine.worldResultY;
                        chooseDirection();
                        startX = stats[3];
                        startY = stats[4];
                    }
                    // The segment offset is interpolated in 8.8 fixed point with rounding at each
                    // step, and the long casts keep deltaX * offset from overflowing int. For
                    // example, with startX = 0, deltaX = 2560 (10 pixels), segmentLength = 1024
                    // and offset = 512 (half way), the middle term is 1280 and
                    // worldX = (0 + 1280 + 128) >> 8 = 5, half of the 10 pixels.
                    worldX = startX + ((int)(((long)(int)((long)deltaX * offset + 128L >> 8) << 8 << 1) / segmentLength + 1L) >> 1) + 128 >> 8;
                    worldY = ((int)(((long)(int)((long)deltaY * offset + 128L >> 8) << 8 << 1) / segmentLength + 1L) >> 1) + startY + 128 >> 8;
                    // Only the X coordinate gets GameEngine.worldOffsetX before the conversion
                    // back to tiles.
                    GameEngine.worldToTile(groupId, worldX + GameEngine.worldOffsetX, worldY);
                    tileX = GameEngine.tileResultX;
                    tileY = GameEngine.tileResultY;
                    // Once the countdown has expired, each segment end gives a 50 percent chance
                    // to try the right-hand direction, then the left; the first with positive
                    // computeDamage is stored in stats[2], which selects sequence 8 + stats[2] in
                    // state 3.
                    if(segmentEnded && stats[0] <= 0 && GLLib.randomRange(0, 100) < 50)
                    {
                        int direction = rightDir();
                        int damage = computeDamage(direction, 39, 2);
                        if(damage <= 0)
                        {
                            direction = leftDir();
                            damage = computeDamage(direction, 39, 2);
                        }
                        if(damage > 0)
                        {
                            stats[2] = direction;
                            allocateParts(2);
                        }
                    }
                }
                updateParts();
            }
            if(event == 9)
            {
                if(GameEngine.isDrawDisabled())
                {
                    bounds2 = null;
                } else
                {
                    alignSecondary();
                }
            }
            if(event == 11)
                drawMain();
            return;

        case 3:
            if(event == 0)
            {
                dirty = true;
                int k = 8 + stats[2];
                parts[1].setSequence(k, 1);
                stats[0] = 5000;
            }
            if(event == 3)
                onVisitorClick();
            if(event == 4)
            {
                // After 5000 ms the actor is marked dirty every frame until parts[1] finishes.
                if(stats[0] > 0)
                {
                    stats[0] -= GLLib.frameTime;
                } else
                {
                    dirty = true;
                    if(parts[1].isFinished())
                        allocateParts(1);
                }
                updateParts();
            }
            if(event == 9)
            {
                if(GameEngine.isDrawDisabled())
                {
                    bounds2 = null;
                } else
                {
                    alignSecondary();
                }
            }
            if(event == 11)
                drawMain();
            return;
        }
    }

    /**
     * Timed pop-up behaviour: stats[2] is a millisecond countdown, stats[3] the time in the
     * current state, stats[4] a vertical offset from -100 to 0 and stats[6] a flag that states
     * toggle.
     */
    private void onCombatEvent(int event)
    {
        switch(state)
        {
        case 0:
            if(event == 0)
            {
                parts[1].setSequence(0, -1);
                stats[6] = 0;
            }
            if(event == 3 && isTouchedWide())
                GameEngine.consumeTouch();
            if(event == 4)
                updateParts();
            if(event == 9)
                drawSprites();
            break;

        case 1:
            if(event == 0)
            {
                parts[1].setSequence(1, -1);
                // Duration is a base from tuning[5] plus a random spread of up to tuning[6] either
                // way, both read through GameEngine.decodeValue.
                stats[2] = GameEngine.decodeValue(GameEngine.tuning[5]) + GLLib.randomRange(-GameEngine.decodeValue(GameEngine.tuning[6]), GameEngine.decodeValue(GameEngine.tuning[6]));
                stats[6] = 0;
            }
            if(event == 4)
            {
                updateParts();
                stats[2] -= GLLib.frameTime;
                if(stats[2] <= 0)
                    allocateParts(2);
            }
            if(event == 9)
                drawSprites();
            break;

        case 2:
            if(event == 0)
            {
                parts[1].setSequence(2, 1);
                stats[2] = GameEngine.decodeValue(GameEngine.tuning[7]) + GLLib.randomRange(-GameEngine.decodeValue(GameEngine.tuning[8]), GameEngine.decodeValue(GameEngine.tuning[8]));
                stats[3] = 0;
                stats[6] = 1;
            }
            if(event == 3)
            {
                // A touch only counts in game state 2. A bonus (stats[0] == 1) is collected with
                // burst type 1 or 2 by stats[1]; a match with targetType scores; anything else
                // calls allocateParts(5).
                if(isTouchedWide() && GameEngine.gameState == 2)
                {
                    GameEngine.consumeTouch();
                    if(stats[0] == 1)
                    {
                        GameEngine.collectBonus(this, stats[1]);
                        if(stats[1] == 0)
                            spawnBurstA(1);
                        else
                            spawnBurstA(2);
                        allocateParts(4);
                    } else
                    if(stats[1] == GameEngine.targetType)
                    {
                        allocateParts(4);
                        GameEngine.onTargetHit(this);
                        spawnBurstA(0);
                    } else
                    {
                        allocateParts(5);
                    }
                }
            }
            if(event == 4)
            {
                updateParts();
                stats[2] -= GLLib.frameTime;
                if(stats[2] <= 0)
                    allocateParts(3);
                stats[3] += GLLib.frameTime;
                // The offset rises over the first 250 ms: at 125 ms it is -(100 - 12500 / 250) =
                // -50, and from 250 ms it stays at 0. State 3 runs the same ramp the other way,
                // down to -100.
                if(stats[3] >= 250)
                    stats[4] = 0;
                else
                    stats[4] = -(100 - (stats[3] * 100) / 250);
            }
            if(event == 9)
                drawSprites();
            break;

        case 3:
            if(event == 0)
            {
                parts[1].setSequence(4, 1);
                stats[3] = 0;
            }
            if(event == 4)
            {
                updateParts();
                stats[3] += GLLib.frameTime;
                if(stats[3] >= 250)
                    stats[4] = -100;
                else
                    stats[4] = -((stats[3] * 100) / 250);
                if(parts[1].isFinished())
                    allocateParts(0);
            }
            if(event == 9)
                drawSprites();
            break;

        case 4:
            if(event == 0)
            {
                stats[2] = 1000;
                if(stats[0] == 1)
                    stats[3] = 0;
                stats[6] = 1;
                stats[4] = 0;
                GameEngine.playSound(22, false);
            }
            if(event == 4)
            {
                updateParts();
                // Counting down from 1000, the flag is 1 while stats[2] % 300 lies in 200 to 299,
                // so it is on for 100 ms of every 300 ms.
                if(stats[2] % 300 >= 200)
                    stats[6] = 1;
                else
                    stats[6] = 0;
                stats[2] -= GLLib.frameTime;
                if(stats[2] <= 0)
                {
                    stats[6] = 0;
                    allocateParts(3);
                }
            }
            if(event == 9)
                drawSprites();
            break;

        case 5:
            if(event == 0)
            {
                stats[2] = 1000;
                stats[6] = 1;
                stats[4] = 0;
                GameEngine.playSound(66, false);
            }
            if(event == 4)
            {
                updateParts();
                stats[2] -= GLLib.frameTime;
                if(stats[2] <= 0)
                {
                    allocateParts(3);
                    stats[6] = 1;
                }
            }
            if(event == 9)
                drawSprites();
            break;
        }
    }

    /**
     * Row 0 of the table fills stats[0] to stats[13], with entry 0 multiplied by 1000, so a stored
     * 3 becomes 3000. The table is loaded before the pool check, so a full pool still triggers the
     * one-time load.
     */
    static Actor createActor(int level) {
        if (lastPath == null) {
            GLLib.openPack("/7");
            lastPath = GameEngine.prepareTable((int[][]) (lastPath =
                    (int[][]) GLLib.readPackData(25)));
            GLLib.closePack();
        }
        int hp = lastPath[0][0] * 1000;
        int speed = lastPath[0][1];
        int attackRange = lastPath[0][2];
        int attackDelay = lastPath[0][3];
        int armor = lastPath[0][4];
        int moveDelay = lastPath[0][5];
        int sightRange = lastPath[0][6];
        int turnRate = lastPath[0][7];
        int radius = lastPath[0][8];
        int cooldown = lastPath[0][9];
        int reward = lastPath[0][10];
        int spawnWeight = lastPath[0][11];
        int cost = lastPath[0][12];
        int level2 = lastPath[0][13];
        int slot = allocEmpty();
        // A full pool creates nothing.
        if (slot < 0) {
            return null;
        }
        Actor actor = pool[slot];
        actor.kind = 105;
        actor.index = slot;
        // An existing stats array is kept when it already has at least 15 entries, so values
        // beyond index 13 survive from the slot's previous use.
        if (actor.stats == null || actor.stats.length < 15) {
            actor.stats = new int[15];
        }
        // Anything allocateParts(1) writes into stats[0] to stats[13] is overwritten by the table
        // row assigned next.
        actor.allocateParts(1);
        actor.stats[0] = hp;
        actor.stats[1] = speed;
        actor.stats[2] = attackRange;
        actor.stats[3] = attackDelay;
        actor.stats[4]  = armor;
        actor.stats[5] = moveDelay;
        actor.stats[6] = sightRange;
        actor.stats[7] = turnRate;
        actor.stats[8] = radius;
        actor.stats[9] =  cooldown;
        actor.stats[10] = reward;
        actor.stats[11] = spawnWeight;
        actor.stats[12]  = cost;
        actor.stats[13] = level2;
        return actor;
    }

    /**
     * Flying piece that can be sliced: stats[0] and stats[1] hold its position in 8.8 fixed point,
     * stats[13] to stats[16] the previous and current touch points, and the split halves use
     * stats[4] to stats[11].
     */
    private void onChaseEvent(int event)
    {
        switch(state)
        {
        case 1:
            if(event == 0)
            {
                SoundTilePlayer actorDraw = parts[0];
                actorDraw.setSequence(Math.abs(GLLib.random.nextInt() % actorDraw.getTileset().getAnimationCount()), -1);
            }
            if(event == 4)
            {
                // Addition binds tighter than the shift, so the limit is (height + 50) << 8; a
                // height of 480 gives 135680.
                if(stats[3] > 0 && stats[1] > GLLib.screen.getHeight() + 50 << 8)
                    dirty = true;
                parts[0].advance(GLLib.frameTime);
                advance(0, 1, 2, 3);

                if(lastObject.state == 3)
                {
                    // Swipe speed scaled by the frame time
                    long swipeSpeed = (long)(GameEngine.getSwipeDx() * GameEngine.getSwipeDx() + GameEngine.getSwipeDy() * GameEngine.getSwipeDy()) * GLLib.frameTime / 1000L;
                    // A press records the touch as the start of a stroke; a later fast drag tests
                    // the stroke segment from the last point to the new one against the hit box.
                    if (GameEngine.isTouchPressed()) {
                        stats[12] = 0;
                        stats[15] = GameEngine.getPressX();
                        stats[16] = GameEngine.getPressY();
                    } else if (GameEngine.isTouchDragged() && swipeSpeed >= maxHealth) {
                        GameEngine.getDragX();
                        GameEngine.getDragY();
                        // Fixed point is rounded to pixels by adding half a unit: 25700 becomes
                        // (25700 + 128) >> 8 = 100.
                        int pixelX = stats[0] + 128 >> 8;
                        int pixelY = stats[1] + 128 >> 8;
                        animRegion[0] = hitBoxLeftOffset + pixelX;
                        animRegion[1] = hitBoxTopOffset + pixelY;
                        animRegion[2] = pixelX + hitBoxRightOffset;
                        animRegion[3] = pixelY + bottomBound;
                        stats[13] = stats[15];
                        stats[14] = stats[16];
                        stats[15] = GameEngine.getDragX();
                        stats[16] = GameEngine.getDragY();
                        if(GameEngine.segmentHitsRect(animRegion[0], animRegion[1], animRegion[2], animRegion[3], stats[13], stats[14], stats[15], stats[16]))
                            allocateParts(2);
                    }
                    if (GameEngine.isTouchPressed()) {
                        int targetX = GameEngine.getTouchX();
                        int targetY = GameEngine.getTouchY();
                        int texture = stats[0] + 128 >> 8;
                        int lastDistance = stats[1] + 128 >> 8;
                        animRegion[0] = hitBoxLeftOffset + texture;
                        animRegion[1] = hitBoxTopOffset + lastDistance;
                        animRegion[2] = hitBoxRightOffset + texture;
                        animRegion[3] = bottomBound + lastDistance;
                        // For a tap, the actor's own position is stored as the stroke start, so
                        // the split direction runs from the piece to the touch point.
                        stats[13] = texture;
                        stats[14] = lastDistance;
                        stats[15] = targetX;
                        stats[16] = targetY;
                        if (GameEngine.rectContainsPoint(animRegion[0], animRegion[1], animRegion[2], animRegion[3], targetX, targetY)) {
                            allocateParts(2);
                        }
                    }
                }
            }

            if(event == 9)
                placeSprite(0, 0, 1);
            break;

        case 2:
            if(event == 0)
            {
                GLLib.debugLog((new StringBuilder()).append("---- actor -----> < MGFRUIT_STATE_SLASHED > STATE_MESSAGE_ENTER").toString());
                int i = typeId;
                int pivot = animPivot;
                // Scoring only happens while lastObject's time is not up; a matching typeId
                // advances the expected sequence, a wrong one restarts it from the beginning.
                if(!lastObject.isTimeUp())
                {
                    attemptCount++;
                    if(i == animFrameIndexes[pivot])
                    {
                        animPivot++;
                        hitCount++;
                        if(lastObject.isTimeUp())
                        {
                            coinCount++;
                            GameEngine.addScore(1, 0);
                            lastObject.initRandomFrames();
                        }
                    } else
                    {
                        animPivot = 0;
                        missCount++;
                    }
                }
                // The emitter array is replaced, so any earlier effects on this actor are dropped
                // when it is sliced.
                effects = new ParticleEmitter[1];
                int j = stats[0] + 128 >> 8;
                int k = stats[1] + 128 >> 8;
                effects[0] = ParticleEmitter.create(30, 0, 1000, j, k, 
                                                    -1 << 16, 1 << 16, -1 << 16, 1 << 16, 0, effectParam, -1, -1, 1);
                effects[0].start();

                // Both halves start at the whole piece's position, one pair in stats[4] and
                // stats[5], the other in stats[8] and stats[9].
                stats[4] = stats[0];
                stats[5] = stats[1];
                stats[8] = stats[0];
                stats[9] = stats[1];
                SoundTilePlayer orange = parts[1];
                orange.setSequence(Math.abs(GLLib.random.nextInt() % orange.getTileset().getAnimationCount()), -1);
                SoundTilePlayer peel = parts[2];
                peel.setSequence(Math.abs(GLLib.random.nextInt() % peel.getTileset().getAnimationCount()), -1);
                // Both halves fly apart perpendicular to the slash direction
                int slashX = stats[15] - stats[13] << 8;
                int slashY = stats[16] - stats[14] << 8;
                int stepX = slashX / maxLevel;
                int stepY = slashY / maxLevel;
                // Each half's velocity is the slash vector rotated by 45 degrees one way or the
                // other and scaled by about 1.41. A slash with stepX = 10 and stepY = 0 gives
                // (10, 10) and (10, -10). maxLevel must be nonzero.
                stats[6] = stepX - stepY;
                stats[7] = stepX + stepY;
                stats[10] = stepX + stepY;
                stats[11] = stepY - stepX;
                if(GLLib.randomRange(0, 100) <= 50)
                    GameEngine.playSound(58, false);
                else
                    GameEngine.playSound(59, false);
            }
            if(event == 4)
            {
                effects[0].update(GLLib.frameTime);

                // The actor is marked dirty only once both halves are below the screen.
                if(stats[5] > GLLib.screen.getHeight() + 50 << 8 && stats[9] > GLLib.screen.getHeight() + 50 << 8)
                    dirty = true;
                advance(4, 5, 6, 7);
                advance(8, 9, 10, 11);
            }
            if(event == 9)
            {
                placeSprite(1, 4, 5);
                placeSprite(2, 8, 9);
                effects[0].render(GLLib.graphics, particleFrames, 6, 0, 0, false);
            }
            break;
        }
    }

    /**
     * Flip and blink behaviour: stats[2] is a millisecond timer, stats[3] a face or blink flag,
     * stats[5] the flip phase and stats[6] a scale percentage.
     */
    private void onHitEvent(int event) {
        switch (state) {
            case 0:
                if (event == 0) {
                    stats[6] = 100;
                }
                if (event == 3 && isTouched()) {
                    GameEngine.consumeTouch();
                    GameEngine.onActorTouched(this);
                }
                if (event == 4) {
                    updateParts();
                }
                if (event == 9) {
                    drawBody();
                }
                return;

            case 1:
                if (event == 0) {
                    stats[2] = 150;
                    stats[5] = 1;
                    stats[6] = 100;
                }
                if (event == 3 && isTouched()) {
                    GameEngine.consumeTouch();
                }
                if (event == 4) {
                    updateParts();
                    // The flip counts stats[2] down from 150 to 0, flips stats[3], then counts
                    // back up to 150; stats[6] follows it, so at 75 ms it is 75 * 100 / 150 = 50.
                    if (stats[5] == 1) {
                        stats[2] -= GLLib.frameTime;
                        if (stats[2] <= 0) {
                            stats[2] = 1;
                            stats[5] = 0;
                            stats[3] = 1 - stats[3];
                        }
                    } else {
                        stats[2] += GLLib.frameTime;
                        if (stats[2] >= 150) {
                            stats[2] = 150;
                            if (actionId == 0) {
                                allocateParts(2);
                                GameEngine.onFlipOpened();
                            } else {
                                allocateParts(0);
                                GameEngine.onFlipClosed();
                            }
                        }
                    }
                    stats[6] = stats[2] * 100 / 150;
                }
                if (event == 9) {
                    drawBody();
                }
                return;

            case 2:
                if (event == 0) {
                    stats[6] = 100;
                }
                if (event == 3 && isTouched()) {
                    GameEngine.consumeTouch();
                }
                if (event == 4) {
                    updateParts();
                }
                if (event == 9) {
                    drawBody();
                }
                return;

            case 3:
                if (event == 0) {
                    stats[4] = 1;
                    stats[2] = 1000;
                    stats[6] = 100;
                    // With stats[0] and stats[1] both nonzero, no burst starts and effects[0]
                    // keeps whatever emitter it already held.
                    if (stats[0] == 0) {
                        spawnBurstB(0);
                    } else if (stats[1] == 0) {
                        spawnBurstB(1);
                    }
                    // The sound plays only on every other entry
                    if (isRunning) {
                        GameEngine.playSound(65, false);
                    }
                    isRunning = !isRunning;
                }
                if (event == 4) {
                    updateParts();
                    // Same 100-in-300 ms blink as onCombatEvent state 4, written to stats[3],
                    // which is left at 1 when the timer ends.
                    if (stats[2] % 300 >= 200) {
                        stats[3] = 1;
                    } else {
                        stats[3] = 0;
                    }
                    stats[2] -= GLLib.frameTime;
                    if (stats[2] <= 0) {
                        stats[3] = 1;
                        allocateParts(2);
                    }
                }
                if (event == 9) {
                    drawBody();
                }
                return;

            case 4:
                if (event == 0) {
                    stats[2] = 800;
                    stats[6] = 100;
                    GameEngine.playSound(66, false);
                }
                if (event == 3 && isTouched()) {
                    GameEngine.consumeTouch();
                }
                if (event == 4) {
                    updateParts();
                    stats[2] -= GLLib.frameTime;
                    if (stats[2] <= 0) {
                        allocateParts(1);
                    }
                }
                if (event == 9) {
                    drawBody();
                }
                return;
        }
    }

    /**
     * Only state 0 reacts; a touch first goes to handleDrag, and close(true) is called only while
     * the actor is active and the touch lies inside it.
     */
    private void onIdleEvent(int event) {
        switch (state) {
            case 0:
                if (event == 3) {
                    handleDrag();
                    if (!isActive()) {
                        break;
                    }
                    if (isTouchInside()) {
                        close(true);
                    }
                }
                if (event == 4) {
                    updateParts();
                    if (GameEngine.gameState == 2 && GameEngine.selectedActor == this) {
                        break;
                    }
                }
                // Drawing happens only in game state 2, at the screen position converted from
                // worldX and worldY.
                if (event == 9 && GameEngine.gameState == 2) {
                    // Draw with this actor's palette, then restore the shared one
                    int savedPalette = GameEngine.sprites[imageIndex].getPalette();
                    GameEngine.sprites[imageIndex].setPalette(frameIndex);
                    GameEngine.sprites[imageIndex].paintFrame(GLLib.graphics, frame, GameEngine.toScreenX(worldX), GameEngine.toScreenY(worldY), 0);
                    GameEngine.sprites[imageIndex].setPalette(savedPalette);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Creates fresh parallel part arrays of length i, dropping any parts held before.
     */
    private void allocSlots(int i) {
        parts = new SoundTilePlayer[i];
        partIds = new int[i];
        partLoops = new boolean[i];
        partIndices = new int[i];
        for (int j = 0; j < i; j++) {
            parts[j] = null;
            partIds[j] = -1;
            partLoops[j] = false;
            partIndices[j] = 0;
        }
    }

    private void drawSelf(int alpha) {
        GameEngine.drawTileArea(tileX, tileY, width, height, alpha);
    }

    /**
     * A timer counts as expired at zero or below, so an overshoot past zero still counts.
     */
    private boolean isTimerExpired(int i) {
        return stats[i] <= 0;
    }

    /**
     * The slot type comes from attachOffset when set, otherwise from kind; type -1 excludes the
     * slot. Otherwise touch must be enabled and parts[i] non-null before collidesWith decides.
     */
    private boolean isSlotUsable(int i) {
        int slotType;
        if (attachOffset == null) {
            switch (kind) {
                case 38:
                    slotType = -1;
                    break;

                case 39:
                    slotType = stats[5];
                    break;

                case 40:
                    slotType = stats[2];
                    break;

                case 41:
                    slotType = stats[2];
                    break;

                default:
                    slotType = -1;
                    break;
            }
        } else {
            slotType = attachOffset[2];
        }
        boolean excluded = (slotType == -1);
        boolean result = false;
        if (GameEngine.isTouchEnabled() && !excluded) {
            SoundTilePlayer slot = parts[i];
            if (slot != null) {
                result = collidesWith(slot);
            }
        }
        return result;
    }

    /**
     * Delegates to createAt with -1 as the second argument.
     */
    static Actor createActorByType(int type) {
        return createAt(type, -1);
    }

    /**
     * Searches from i on GameEngine.currentLayer, passing -1 for the other two arguments.
     */
    static Actor createActorAt(int i) {
        return searchNext(i, -1, GameEngine.currentLayer, -1);
    }

    /**
     * True for exactly three type codes: 38, 41 and 101.
     */
    public static boolean isFlagType(int type){
        return type == 41 || type == 38 || type == 101;
    }

}
