/*
 * Actor is one pooled game object whose behaviour is a two-level state machine: onMessage first
 * switches on kind, then on state, then on the message type. Type 0 is the state-entry message and
 * type 4 the per-step message, as the log lines show; types 9, 10 and 11 draw, type 3 handles
 * input, and type 1 applies an effect. A state asks to move on through allocateParts, which
 * records the requested value as pending; nothing here applies it. Static fields are shared by all
 * actors: pendingEvents is a scratch buffer for frame markers, clipRect is a growing dirty
 * rectangle, and the counters belong to the kind 105 timed round. That round spawns kind 106
 * actors into free pool slots.
 */
package com.solsatra.android.GAND.GloftWZMR.S800x480;

final class Actor {

  /**
   * Scratch buffer that GameEngine.getFrameMarkers fills with (x, y) pairs, read at marker << 1,
   * so it holds up to 10 pairs. Every actor shares it, so read it right after the call that filled
   * it.
   */
  private static int[] pendingEvents = new int[20];
  public static Actor[] pool;
  public static int[][] attackData;
  /**
   * Number of updateBounds2 calls that have been merged into clipRect. While it is 0, the next
   * call overwrites the rectangle instead of growing it.
   */
  private static int clipActive = 0;
  /**
   * Screen-space left, top, right and bottom of the merged area.
   */
  private static int[] clipRect = new int[4];
  private static String labelText;
  /**
   * Cached decoded attackData[typeId][10], shown as the percentage in labelText.
   */
  private static int pendingIndex;
  private static int[][] costTable;
  public static int[][] baseStats;
  public static int[][] monsterStats;
  private static int defaultSpeed;
  private static int marginX;
  private static int panelWidth;
  private static int panelHeight;
  private static int cellSize;
  private static int minAngle;
  private static int maxAngle;
  /**
   * Set to the kind 105 actor when it enters its intro state.
   */
  private static Actor lastObject;
  private static SoundTilePlayer[] frameSprites;
  /**
   * animFrameIndexes[animPivot] is the base piece type for each spawn in the kind 105 round.
   */
  private static int[] animFrameIndexes;
  private static int animPivot;
  /**
   * coinCount, attemptCount, hitCount and missCount are zeroed on entering round state 3 and shown
   * on the result popup.
   */
  private static int coinCount;
  private static int attemptCount;
  private static int hitCount;
  private static int missCount;
  /**
   * Result tier from 0 to 3, picked in round state 6. It selects stats[lastIndex + 10] as the
   * bonus reward.
   */
  private static int lastIndex;
  static int[] offsets;
  /**
   * Chooses whether handleConfirm resets the selection or starts action 0.
   */
  private static boolean actionActive;

  public int kind;
  public int typeId;
  public int state = 0;
  private int index;
  public int flags;
  public int worldX;
  public int worldY;
  public int imageIndex;
  public int width = 1;
  private int height = 1;
  public int frame;
  SoundTilePlayer[] parts = null;
  int[] partIds = null;
  boolean[] partLoops = null;
  int[] partIndices = null;
  private ParticleEmitter[] effects = null;
  public int groupId = 0;
  public boolean dirty = false;
  /**
   * In kind 105 state 3 this is the spawn countdown. It drops by GLLib.frameTime each step and is
   * refilled with defaultSpeed.
   */
  private int speed = defaultSpeed;
  private int moveSpeed = defaultLayer;
  /**
   * Spawn counter that wraps at moveSpeed. A value of 0 spawns the base piece type, and any other
   * value spawns a random one.
   */
  private int experience = 0;
  /**
   * Value last passed to allocateParts; -1 until then.
   */
  private int lastAnim = -1;
  /**
   * While true, allocateParts ignores new values and returns the stored one.
   */
  private boolean hasExtra = false;
  private boolean hasNext = false;
  public int tileX;
  public int tileY;
  /**
   * Element 2 holds the frame last given to setMainFrame.
   */
  private int[] attachOffset;
  /**
   * Per-kind working values; the meaning of each index depends on kind, as the uses below show.
   */
  int[] stats;
  int phase;
  public int bonusTime;

  // Handles the message for each kind and state.
  public final void onMessage(int type) {
    // Publish the current kind, type, state and message before dispatch so engine code called from
    // the handlers can read them.
    GameEngine.currentKind = kind;
    GameEngine.currentType = typeId;
    GameEngine.currentState = state;
    GameEngine.currentMessage = type;
    switch (kind) {
      case 38:
        switch (state) {
          case 0:
            if (type == 3) {
              handleDrag();
              // Selection needs all three: the actor is active, phase is not 15, and the touch
              // falls inside it.
              if (isActive() && phase != 15 && isTouchInside()) {
                handleSelect(true);
              }
            }
            if (type == 4) {
              updateParts();
              if (GameEngine.screenMode == 2 && GameEngine.selectedActor == this) {
                if (pendingIndex != GameEngine.decode(attackData[typeId][10])) {
                  // Refresh the cache only when the decoded value has changed.
                  pendingIndex = GameEngine.decode(attackData[typeId][10]);
                }
                // For example, a decoded value of 12 gives the string 146 text followed by "
                // +12%".
                labelText = GameEngine.getString(146, 0) + " +" + pendingIndex + "%";
                Actor zone = createAt(39, -1);
                // The search box is the footprint grown by one tile on each side. For tileX 5 and
                // width 2, ax0 is 4 and aw0 is 4, so columns 4 to 7 are covered.
                int ax0 = tileX - 1;
                int ay0 = tileY - 1;
                int aw0 = width + 2;
                int ah0 = height + 2;
                int kind = 39;
                // Marks the zones (39, 40) that overlap the tiles one step around.
                while (zone != null) {
                  if (zone.overlaps(ax0, ay0, aw0, ah0)) {
                    // Bit 16 marks a zone as lying next to the selected actor.
                    zone.flags |= 65536;
                  }
                  zone = createActorAt(kind);
                  // Once kind 39 is exhausted the walk switches once to kind 40; the loop ends
                  // when kind 40 also yields null.
                  if (zone == null && kind == 39) {
                    kind = 40;
                    zone = createAt(kind, -1);
                  }
                }
              }
            }
            if (type == 9) {
              restoreFrame();
            }
            if (type == 10) {
              GameEngine.paintSpriteFrame(GameEngine.sprites[imageIndex], frame, worldX, worldY);
            }
            break;
          default:
            break;
        }
        break;
      // Kinds 39 to 41 hand the whole message to their own handlers and return at once.
      case 39:
        handleEvent(type);
        return;
      case 40:
        handleMeleeEvent(type);
        return;
      case 41:
        handleRangedEvent(type);
        return;
      case 42:
        switch (state) {
          case 0:
            if (type == 0) {
              if (groupId == 0) {
                setMainFrame(17);
              } else {
                setMainFrame(-1);
              }
            }
            if (type == 3) {
              // Bit 1 (value 2) of stateFlags gates both confirm input and the countdown below.
              int keyUp = (GameEngine.stateFlags & 2) != 0 ? 1 : 0;
              if (GameEngine.activeLayer == 0 && keyUp != 0 && pollAction() == 2) {
                handleConfirm();
              }
            }
            if (type == 4) {
              trySpawn();
              int keyDown = (GameEngine.stateFlags & 2) != 0 ? 1 : 0;
              if (GameEngine.activeLayer == 0 && keyDown != 0) {
                // Counts down stats[0]; when it expires, state 2 is requested.
                reduceStat(0, true);
                if (isTimerExpired(0)) {
                  allocateParts(2);
                }
              }
            }
            if (type == 9) {
              draw();
            }
            if (type == 10) {
              drawFrame();
            }
            if (type == 11) {
              drawMain();
            }
            break;
          case 1:
            if (type == 0) {
              setMainFrame(-1);
              // Starts the cooldown that tickCooldown and isReady check in the step message.
              setCellPosition(1, 2000);
              GameEngine.playSound(50, false);
            }
            if (type == 4) {
              trySpawn();
              tickCooldown();
              if (isReady()) {
                int val = GameEngine.pendingValue;
                // Stores the engine's pending value in stats[0] before asking for state 0.
                stats[0] = val;
                allocateParts(0);
              }
            }
            if (type == 9) {
              draw();
            }
            if (type == 10) {
              drawFrame();
            }
            if (type == 11) {
              drawMain();
              drawGauge();
            }
            if (type == 1) {
              // Message 1 moves this actor by the engine's pending amount.
              moveTo(this, 1, GameEngine.pendingAmount);
              GameEngine.playSound(70, false);
            }
            break;
          case 2:
            if (type == 0) {
              setMainFrame(0);
            }
            if (type == 3 && pollAction() == 2) {
              allocateParts(1);
            }
            if (type == 4) {
              trySpawn();
            }
            if (type == 9) {
              draw();
            }
            if (type == 10) {
              drawFrame();
            }
            if (type == 11) {
              drawMain();
            }
            break;
          default:
            break;
        }
        break;
      case 100:
        handleAnimation(type);
        return;
      case 101:
        onPlayerEvent(type);
        return;
      case 102:
        onStateEvent(type);
        return;
      case 103:
        onCombatEvent(type);
        return;
      case 104:
        onHitEvent(type);
        return;
      case 105:
        switch (this.state) {
          case 1:
            if (type == 0) {
              GLLib.log("---- actor -----> < CUTTHEFRUIT_STATE_INTRO > STATE_MESSAGE_ENTER");
              lastObject = this;
              GameEngine.setHudVisible(false);
              GameEngine.prepareLayout(46);
              GameEngine.loadLayout(46, true, false);
              GameEngine.openLayout(53);
              GameEngine.resetLayouts();
              GameEngine.showPopup(6, GameEngine.getString(138, 0), -1, true);
              // The same stats[0] + 999 value later seeds the gameplay timer in state 3, so the
              // intro shows the round's starting time.
              String _text = "0:" + GameEngine.formatTime(this.stats[0] + 999, true);
              GameEngine.setLayoutText(53, 3, _text);
            }
            if (type == 4) {
              GLLib.log("---- actor -----> < CUTTHEFRUIT_STATE_INTRO > STATE_MESSAGE_STEP");
              // State 2 is requested only after the popup has closed.
              if (!GameEngine.isPopupShowing()) {
                allocateParts(2);
              }
            }
            return;
          case 2:
            if (type == 0) {
              GLLib.log("---- actor -----> < CUTTHEFRUIT_STATE_COUNTDOWN > STATE_MESSAGE_ENTER");
              // stats[14] becomes a 4000 ms countdown.
              this.stats[14] = 4000;
            }
            if (type == 4) {
              // Whole seconds before and after the step are compared so a sound plays once per
              // second. For example, 3010 to 2990 goes from 3 to 2 and plays 54; falling below
              // 1000 gives 0 and plays 60.
              int _sec0 = this.stats[14] / 1000;
              this.reduceStat(14, false);
              int _sec1 = this.stats[14] / 1000;
              if (_sec1 != _sec0) {
                if (_sec1 == 0) {
                  GameEngine.playSound(60, false);
                } else {
                  GameEngine.playSound(54, false);
                }
              }
              if (isTimerExpired(14)) {
                this.allocateParts(3);
              }
              int _sec = this.stats[14] / 1000;
              // Shows the remaining seconds, or text 140 once the count reaches 0.
              String _text = _sec == 0 ? GameEngine.getString(140, 0) : _sec + "";
              GameEngine.setLayoutText(53, 4, _text);
            }
            return;
          case 3:
            if (type == 0) {
              GLLib.log("---- actor -----> < CUTTHEFRUIT_STATE_GAMEPLAY > STATE_MESSAGE_ENTER");
              int _time = this.stats[0] + 999;
              // stats[14] becomes the round timer.
              this.stats[14] = _time;
              this.initRandomFrames();
              attemptCount = 0;
              coinCount = 0;
              missCount = 0;
              hitCount = 0;
              reset(frameSprites == null);
            }
            if (type == 4) {
              // A spawn happens each time the countdown reaches 0. Adding defaultSpeed back keeps
              // any overshoot, so timing does not drift.
              this.speed -= GLLib.frameTime;
              if (this.speed <= 0) {
                this.speed += defaultSpeed;
                this.experience++;
                this.experience %= moveSpeed;
                int _rndFrame = animFrameIndexes[animPivot];
                if (this.experience != 0) {
                  // The modulo wraps the pick into 0 to 4. For example, a base of 3 and a draw of
                  // 6 gives piece 1.
                  _rndFrame = GLLib.randomRange(_rndFrame + 1, _rndFrame + 4) % 5;
                }
                // The remainder's magnitude is below panelWidth, so the x offset lies from 0 to
                // panelWidth - 1.
                int _rndX = Math.abs(GLLib.random.nextInt() % panelWidth);
                // The horizontal speed range pushes pieces toward the middle. With cellSize 40,
                // panelWidth 400 and _rndX 100, min is -(80 * 100) / 400 = -20 and max is 80 * 300
                // / 400 = 60.
                int _minSpeedX = -(cellSize * 2 * _rndX) / panelWidth;
                int _maxSpeedX = cellSize * 2 * (panelWidth - _rndX) / panelWidth;
                int _speedX = GLLib.randomRange(_minSpeedX, _maxSpeedX);
                int _speed = GLLib.randomRange(minAngle, maxAngle);
                // Pieces start at the bottom edge, panelHeight, shifted right by marginX.
                int _x0 = _rndX + marginX;
                int _y0 = panelHeight;
                // Creates a new actor (106) in a free slot.
                int idx = Actor.allocEmpty();
                if (idx >= 0) {
                  Actor chaser = Actor.pool[idx];
                  chaser.kind = 106;
                  chaser.typeId = _rndFrame;
                  chaser.index = idx;
                  chaser.initSubUnits();
                  // Position and velocity are stored as 8-bit fixed point. For example, an x of
                  // 150 becomes 38400.
                  chaser.stats[0] = _x0 << 8;
                  chaser.stats[1] = _y0 << 8;
                  chaser.stats[2] = _speedX << 8;
                  chaser.stats[3] = _speed << 8;
                } else {
                  // Reached when allocEmpty finds no free slot; that spawn is skipped.
                  GLLib.reportError();
                }
              }
              reduceStat(14, false);
              if (isTimerExpired(14)) {
                // When time runs out, state 4 is requested.
                allocateParts(4);
              }
              String _text = GameEngine.formatTime(this.stats[14], true);
              String _coin = coinCount + "";
              GameEngine.setLayoutText(53, 3, "0:" + _text);
              GameEngine.setLayoutText(53, 2, _coin);
            }
            if (type == 9) {
              this.drawRound();
            }
            if (type == 1) {
              // Message 1 pays the base coins in stats[6] plus the tier bonus in stats[lastIndex +
              // 10]. This relies on lastIndex having been set in state 6.
              int _coins = this.stats[6] + this.stats[lastIndex + 10];
              int _food = this.stats[7];
              int _diamonds = this.stats[8];
              int _xp = this.stats[9];
              GameEngine.addResource(0, _coins);
              GameEngine.addResource(2, _food);
              GameEngine.addResource(1, _diamonds);
              GameEngine.addResource(3, _xp);
              GLLib.log(" Cut The Fruit: give reward to player: ");
              GLLib.log(" iCoins:   " + _coins);
              GLLib.log(" iFood:    " + _food);
              GLLib.log(" iDiamons: " + _diamonds);
              GLLib.log(" iXp:      " + _xp);
              GameEngine.setGameState(4);
            }
            return;
          case 4:
            if (type == 0) {
              GLLib.log("---- actor -----> < CUTTHEFRUIT_STATE_TIMEUP > STATE_MESSAGE_ENTER");
              // States 4 and 5 show their message for 4000 ms, then ask for state 6.
              stats[14] = 4000;
              GameEngine.playSound(73, false);
            }
            if (type == 4) {
              reduceStat(14, false);
              if (isTimerExpired(14)) {
                allocateParts(6);
              }
              GameEngine.setLayoutText(53, 4, GameEngine.getString(141, 0));
            }
            return;
          case 5:
            if (type == 0) {
              GLLib.log("---- actor -----> < CUTTHEFRUIT_STATE_COMPLETED > STATE_MESSAGE_ENTER");
              stats[14] = 4000;
            }
            if (type == 4) {
              reduceStat(14, false);
              if (isTimerExpired(14)) {
                allocateParts(6);
              }
              GameEngine.setLayoutText(53, 4, GameEngine.getString(60, 0));
            }
            return;
          case 6:
            if (type == 0) {
              lastIndex = 3;
              // Tiers are tested from the highest threshold down. With stats[2..4] set to 30, 20
              // and 10, a coinCount of 25 gives tier 1, and a count under 10 gives tier 3.
              lastIndex = coinCount >= this.stats[2] ? 0 : (coinCount >= this.stats[3] ? 1
                  : coinCount >= this.stats[4] ? 2 : 3);
              GameEngine.setHudVisible(false);
              GameEngine.showPopup(12, null, -1, true);
              GameEngine.setLayoutFrame(54, 2, lastIndex);
              GameEngine.setLayoutSelection(0);
              GameEngine.setLayoutText(54, 6, "");
              int _rewardCoins = this.stats[lastIndex + 10];
              // With no tier bonus, element 5 is hidden, element 3 is disabled and element 4 is
              // shown instead.
              if (_rewardCoins <= 0) {
                GameEngine.setLayoutVisible(54, 5, false);
                GameEngine.setLayoutEnabled(54, 3, false);
                GameEngine.setLayoutVisible(54, 4, true);
              } else {
                GameEngine.setLayoutVisible(54, 5, true);
                GameEngine.setLayoutText(54, 5, GLLib.formatNumber(_rewardCoins, GameEngine.numberFormat, "\u00a0"));
                GameEngine.setLayoutEnabled(54, 3, true);
                GameEngine.setLayoutVisible(54, 4, false);
              }
              // Element 13 is shown only when the round ended on time.
              GameEngine.setLayoutVisible(54, 13, isTimeUp());
              GameEngine.setLayoutText(54, 10, attemptCount + "");
              GameEngine.setLayoutText(54, 11, coinCount + "");
              GameEngine.playSound(6, false);
              GameEngine.resultShown = true;
            }
            return;
          default:
            return;
        }
      case 106:
        onChaseEvent(type);
        return;
      case 107:
        switch (state) {
          case 0:
            if (type == 0) {
              allocateParts(2);
            }
            if (type == 9) {
              draw();
            }
            if (type == 10) {
              drawFrame();
            }
            if (type == 11) {
              drawMain();
            }
            break;
          case 1:
            if (type == 0) {
              setMainFrame(-1);
              // The cooldown length comes from stats[3].
              setCellPosition(12, stats[3]);
            }
            if (type == 4) {
              tickCooldown();
              if (isReady()) {
                allocateParts(0);
              }
            }
            if (type == 9) {
              draw();
            }
            if (type == 10) {
              drawFrame();
            }
            if (type == 11) {
              drawMain();
              drawGauge();
            }
            if (type == 1) {
              int _i0 = stats[1];
              GameEngine.playSound(70, false);
              // Message 1 moves by stats[1], then marks the world and this actor for redraw.
              moveTo(this, 0, _i0);
              GameEngine.refreshWorld();
              dirty = true;
            }
            break;
          case 2:
            if (type == 0) {
              setMainFrame(16);
            }
            if (type == 3) {
              switch (pollAction()) {
                case 1:
                case 2:
                  // getRadius serves as the price, compared against the decoded currency.
                  int _cost = getRadius();
                  if (GameEngine.decode(GameEngine.currency) >= _cost) {
                    allocateParts(1);
                    GameEngine.playSound(55, false);
                  } else {
                    // Stores the shortfall for the shortage popup. For example, a cost of 500 with
                    // 320 held gives 180.
                    GameEngine.missingCurrency = _cost - GameEngine.decode(GameEngine.currency);
                    GameEngine.showShortage(0);
                  }
                  // Input is cleared whether or not the purchase went ahead.
                  GameEngine.clearInput();
                  break;
                default:
                  break;
              }
            }
            if (type == 4) {
              // stats[2] counts down each step; once it reaches 0 or below, a world refresh is
              // requested.
              this.stats[2] -= GLLib.frameTime;
              if (this.stats[2] <= 0) {
                GameEngine.refreshWorld();
                this.dirty = true;
              }
            }
            if (type == 9) {
              this.draw();
            }
            if (type == 10) {
              this.drawFrame();
            }
            if (type == 11) {
              this.drawMain();
            }
            if (type == 1) {
              int _cost = this.getRadius();
              // suppressFeedback is raised only around spendResource and lowered straight after.
              GameEngine.suppressFeedback = true;
              GameEngine.spendResource(0, _cost);
              GameEngine.suppressFeedback = false;
            }
            break;
          default:
            return;
        }
      default:
        return;
    }
  }

  /**
   * Returns -1 when the value is accepted. While hasExtra is set it returns the stored value
   * unchanged and records nothing.
   */
  public final int allocateParts(int value) {
    if (hasExtra) {
      return lastAnim;
    }
    lastAnim = value;
    hasNext = true;
    hasExtra = false;
    return -1;
  }

  /**
   * Routes a counter value to the setter that matches kind 39, 40 or 41; other kinds ignore it.
   */
  public final void updateState(int state) {
    switch (kind) {
      case 39:
        setSideCounter(state);
        return;
      case 40:
        setMainCounter(state);
        return;
      case 41:
        setHeadFrame(state);
        return;
      default:
        return;
    }
  }

  /**
   * Only groupId 0 has a main part. parts[0] must already exist here.
   */
  final void setMainFrame(int frame) {
    if (groupId == 0) {
      attachOffset[2] = frame;
      SoundTilePlayer part = parts[0];
      part.setSequence(frame, -1);
      part.setFlipMode(0);
    }
  }

  /**
   * Grows the dirty area, adds one entry to the count in stats[0], rebuilds the parts, then gives
   * the new entry an emitter. For example, a count of 2 becomes 3, and the emitter goes at index
   * 2.
   */
  public final void addEntry(int mode) {
    updateBounds2();
    stats[0]++;
    refreshSprites();
    GameEngine.logAction(13, typeId, -1, -1);
    updateStage();
    createBody(stats[0] - 1);
  }

  /**
   * Slot 10 is created on first use with sequence 8. A value of -1 leaves the part untouched but
   * is still stored in stats[5].
   */
  public final void setSideCounter(int value) {
    final int kSideCounterSlot = 10;
    final int kAnimSeq = 8;
    if (value != -1) {
      if (parts[kSideCounterSlot] == null) {
        addPart(kSideCounterSlot, kAnimSeq, true, 0);
      }
      SoundTilePlayer part = parts[kSideCounterSlot];
      part.setSequence(value, -1);
      part.setFlipMode(0);
    }
    stats[5] = value;
  }

  public final void createBody(int size) {
    // Java remainders keep the sign of nextInt, so the random argument lies from 487 to 613.
    // effects must have room at index size.
    effects[size] = new ParticleEmitter(12, 100, 1000, -20,
        -40, 40, 10, -51200, 51200, -51200, 38400, 0,
        7680, 0, 64000, 10, 0, 0, 0, 0, 0, -400,
        -400, 800, GLLib.random.nextInt() % 64 + 550, 3, 51200);
    effects[size].initialize(12);
  }

  /**
   * Works like setSideCounter but uses slot 0 and stores the value in stats[2].
   */
  public final void setMainCounter(int state) {
    final int kSlot = 0;
    final int kDefaultSeq = 8;
    if (state != -1) {
      if (parts[kSlot] == null) {
        addPart(kSlot, kDefaultSeq, true, 0);
      }
      parts[kSlot].setSequence(state, -1);
      parts[kSlot].setFlipMode(0);
    }
    stats[2] = state;
  }

  /**
   * A tile counts as 64 pixels wide and 16 high, and the box reaches 200 above worldY. For worldX
   * 100 and width 2, x1 is 227.
   */
  final void updateBounds2() {
    int x0 = worldX;
    int y0 = worldY - 200;
    int x1 = (x0 + (width * 64)) - 1;
    int y1 = (y0 + 200 + (height * 16)) - 1;
    int sx0 = GameEngine.toScreenX(x0);
    int sy0 = GameEngine.toScreenY(y0);
    int sx1 = GameEngine.toScreenX(x1);
    int sy1 = GameEngine.toScreenY(y1);
    // The first call sets the rectangle; each later call only widens it.
    if (clipActive == 0) {
      clipRect[0] = sx0;
      clipRect[1] = sy0;
      clipRect[2] = sx1;
      clipRect[3] = sy1;
    } else {
      clipRect[0] = Math.min(sx0, clipRect[0]);
      clipRect[1] = Math.min(sy0, clipRect[1]);
      clipRect[2] = Math.max(sx1, clipRect[2]);
      clipRect[3] = Math.max(sy1, clipRect[3]);
    }
    clipActive++;
  }

  public final void draw2() {
    GameEngine.markTiles(GameEngine.activeLayer, tileX, tileY, width, height);
  }

  /**
   * Horizontal centre of the footprint. For example, width 3 adds 96 to worldX. The result goes
   * into the shared offsets array.
   */
  public final void computeScreenPos() {
    offsets[0] = worldX + ((width * 64) >> 1);
    offsets[1] = worldY;
  }

  final boolean reachedThreshold() {
    int value = stats[5];
    int phase = stats[4];
    // stats[4] must be a valid row of costTable.
    return value >= costTable[phase][1];
  }

  public final void beginExit() {
    setMainCounter(-1);
    GameEngine.playSound(50, false);
    setAnchor(1, 500);
    allocateParts(1);
  }

  /**
   * Frame is stats[4] capped at the decoded maximum, and forced to that maximum when flag 512 is
   * set. For example, a maximum of 5 with stats[4] at 7 gives 5.
   */
  public final void updateBounds() {
    int _maxFrame = GameEngine.decode(monsterStats[typeId][9]);
    this.frame = stats[4];
    if ((this.flags & 512) == 0 && stats[4] < _maxFrame) {
      this.frame = stats[4];
    } else {
      this.frame = _maxFrame;
    }

    // Marker group 0's first pair becomes the anchor in stats[0] and stats[1].
    GameEngine.getFrameMarkers(GameEngine.sprites[this.imageIndex], this.frame, pendingEvents, 0, 0, 0, true);
    this.stats[0] = pendingEvents[0];
    this.stats[1] = pendingEvents[1];
  }

  public final void startRound() {
    setHeadFrame(-1);
    setAnchor(9, 1500);
    GameEngine.playSound(56, false);
    setLevel(GameEngine.decode(monsterStats[typeId][10]));
    allocateParts(1);
  }

  public final void handleConfirm() {
    if (actionActive) {
      if (!GameEngine.isPaused()) {
        resetSelection();
      }
    } else {
      startAction(0);
    }
  }

  /**
   * Rebuilds up to 10 parts from the frame markers of frame 0. Groups 2 and 3 fill parts until the
   * count in stats[0] is reached. Groups 1 and 4 then add up to stats[1] more, plus one extra when
   * stats[8] is 0 or more. Each part's marker position is stored in stats from index 20 in pairs.
   */
  public final void refreshSprites() {
    updateBounds2();
    // The part sprite is 109 plus the decoded baseStats[typeId][2].
    int spriteId = 109 + GameEngine.decode(baseStats[typeId][2]);
    int sl = 20;
    frame = 0;
    int total = 0;
    int count = 2;
    int n = GameEngine.getFrameMarkers(GameEngine.sprites[imageIndex], frame, pendingEvents, count, 0, 0, false);
    int marker = 0;
    // For example, with stats[0] at 3 and two markers in group 2, this loop fills slots 0 and 1.
    // Group 3 then fills slot 2 and stops.
    while (marker < n && total < stats[0]) {
      int slot = 0;
      stats[sl] = pendingEvents[marker << 1];
      stats[sl + 1] = pendingEvents[(marker << 1) + 1];
      sl += 2;
      total++;
      boolean added = false;
      slot = total - 1;
      if (parts[slot] == null) {
        addPart(slot, spriteId, false, 0);
        added = true;
      }
      if (parts[slot].getTileset() != GameEngine.sprites[spriteId]) {
        replacePart(slot, spriteId, false, 0);
      }
      if (added) {
        // Only newly created parts get a random sequence, so parts that already exist keep their
        // animation.
        parts[slot].setSequence(GLLib.randomRange(0, 4), 1);
      }
      if (hasFlag(slot)) {
        parts[slot].setDelay(1);
      } else {
        parts[slot].setDelay(0);
      }
      parts[slot].setFlipMode(0);
      marker++;
    }

    count = 3;
    n = GameEngine.getFrameMarkers(GameEngine.sprites[imageIndex], frame, pendingEvents, count, 0, 0, false);
    marker = 0;
    while (marker < n && total < stats[0]) {
      int slot = 0;
      stats[sl] = pendingEvents[marker << 1];
      stats[sl + 1] = pendingEvents[(marker << 1) + 1];
      sl += 2;
      total++;
      boolean added = false;
      slot = total - 1;
      if (parts[slot] == null) {
        addPart(slot, spriteId, false, 0);
        added = true;
      }
      if (parts[slot].getTileset() != GameEngine.sprites[spriteId]) {
        replacePart(slot, spriteId, false, 0);
      }
      if (added) {
        parts[slot].setSequence(GLLib.randomRange(4, 8), 1);
      }
      if (hasFlag(slot)) {
        parts[slot].setDelay(1);
      } else {
        parts[slot].setDelay(0);
      }
      // Group 3 parts use flip mode 2, while group 2 parts above use 0.
      parts[slot].setFlipMode(2);
      marker++;
    }

    int partLimit = stats[1];
    if (stats[8] >= 0) {
      partLimit++;
    }
    int flipVal = 0;
    for (int pass = 0; pass < 2; pass++) {
      // Pass 0 reads marker group 1, with flip mode 2; pass 1 reads group 4, with flip mode 0.
      int count2 = pass == 0 ? 1 : 4;
      n = GameEngine.getFrameMarkers(GameEngine.sprites[imageIndex], frame, pendingEvents, count2, 0, 0, false);
      marker = 0;
      while (marker < n && flipVal < partLimit) {
        stats[sl] = pendingEvents[marker << 1];
        stats[sl + 1] = pendingEvents[(marker << 1) + 1];
        boolean added = false;
        // These slots continue after those filled by groups 2 and 3.
        int slot = total;
        if (parts[slot] == null) {
          addPart(slot, spriteId, false, 0);
          added = true;
        }
        sl += 2;
        // The last one shows its own sprite (13) when stats[8] is 0 or more.
        if (flipVal >= partLimit - 1 && stats[8] >= 0) {
          replacePart(slot, 13, true, 0);
          if (stats[8] == 0) {
            parts[slot].setSequence(1, -1);
          } else {
            parts[slot].setSequence(0, -1);
          }
          parts[slot].setFlipMode(2);
          parts[slot].setDelay(0);
        } else {
          if (added || parts[slot].getTileset() != GameEngine.sprites[spriteId]) {
            replacePart(slot, spriteId, false, 0);
            // A random sequence from 8 to 15 is set only when the slot is new or had a different
            // tileset.
            parts[slot].setSequence(GLLib.randomRange(8, 15), 1);
          }
          if (count2 == 1) {
            parts[slot].setFlipMode(2);
          } else {
            parts[slot].setFlipMode(0);
          }
          if (hasFlag(slot)) {
            parts[slot].setDelay(1);
          } else {
            parts[slot].setDelay(0);
          }
        }
        total++;
        flipVal++;
        marker++;
      }
    }

    // Slots past the last filled one, up to 9, are cleared so nothing from an earlier build
    // survives.
    for (int slot = total; slot < 10; slot++) {
      parts[slot] = null;
      partIds[slot] = -1;
      partIndices[slot] = -1;
      partLoops[slot] = false;
    }
    // Marker group 0 gives the anchor stored in stats[40] and stats[41].
    GameEngine.getFrameMarkers(GameEngine.sprites[imageIndex], frame, pendingEvents, 0, 0, 0, false);
    stats[40] = pendingEvents[0];
    stats[41] = pendingEvents[1];
  }

  /**
   * This runs only while bit 0 of stateFlags is set. stats[8] counts down first. When it reaches
   * 0, it is clamped to 0, stats[9] is reloaded from baseStats[typeId][34], and the parts
   * are rebuilt so the marker switches to sequence 1. After that, stats[9] counts down to a floor
   * of 0, except while paused.
   */
  public final void tickDecay() {
    if ((GameEngine.stateFlags & 1) != 0) {
      if (stats[8] > 0) {
        // bonusTime speeds the countdown up. For example, a frameTime of 33 with bonusTime 17
        // takes 50 per step.
        stats[8] -= GLLib.frameTime + bonusTime;
        if (stats[8] <= 0) {
          stats[8] = 0;
          stats[9] = GameEngine.decode(baseStats[typeId][34]);
          refreshSprites();
        }
      }
      if (stats[8] == 0 && !GameEngine.isPaused()) {
        stats[9] -= GLLib.frameTime + bonusTime;
        if (stats[9] < 0) {
          stats[9] = 0;
        }
      }
    }
  }
}
