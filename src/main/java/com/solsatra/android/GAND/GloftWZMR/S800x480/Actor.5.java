/*
 * Keeps a static pool of game actors plus two singly linked lists threaded through the instances:
 * one for per-frame updates (activeHead/activeNext) and one for drawing (drawHead/drawNext). The
 * static passes walk the pool or a list and send numeric message codes to onMessage. removeDead
 * re-links actors whose worldY changed and removes actors marked dirty. A second block of static
 * fields holds one shared popup action menu, which startAction fills from the touched actor.
 * Per-instance helpers draw animation parts, hit-test touches, steer wandering actors through
 * their stats array and spawn kind 102 actors on a timer.
 */
package com.solsatra.android.GAND.GloftWZMR.S800x480;

final class Actor {

    /**
     * Actors by slot; entries may be null, and every pass here skips null slots.
     */
    public static Actor[] pool;

    /**
     * Upper bound for stepAll and updateAll, while paintAll and removeDead walk the full
     * pool.length.
     */
    private static int poolSize;

    /**
     * Rows indexed by typeId; getCostLevel reads column 8.
     */
    public static int[][] monsterStats;

    /**
     * Rows indexed by typeId holding packed values that are read through GameEngine.unpackValue;
     * columns 4 and 9 are used here.
     */
    public static int[][] animData;

    /**
     * Set from kind in startAction and used as the index into actionTable and actionSounds.
     */
    private static int actionType;

    private static int actionParam;

    private static int actionMode;

    /**
     * Menu id loaded for the current action, taken from actionSounds[actionType] and reused for
     * the menu layout lookup.
     */
    static int actionAnim;

    private static int actionSelection;

    /**
     * Number of rows of clipRects that drawClipped tests against; drawClipped resets it to 0 at
     * its start.
     */
    private static int clipCount = 0;

    private static int clipActive = 0;

    /**
     * Inclusive rectangle {left, top, right, bottom}; restoreClip turns it into width and height
     * by adding 1 to each difference.
     */
    private static int[] clipRect = new int[4];

    private static int[][] clipRects;

    /**
     * Actor arrays per group; resetCollisionFlags scans row 0 only up to its first null entry.
     */
    private static Actor[][] gridObjects;

    /**
     * removeDead re-links moved actors only while this is 0.
     */
    private static int currentGroup;

    private static Actor activeHead;

    private static Actor drawHead;

    /**
     * Scratch rectangle shared by isTouched and isTouchedAbove; each call overwrites it, so it
     * only holds the last tested box.
     */
    private static int[] hitBox;

    private static String labelText;

    /**
     * isTimeReached compares this against stats[1] of the asking actor.
     */
    private static int elapsedTime;

    private static Actor selectedUnit;

    /**
     * Set together with eventKind and eventType by showTooltip to record which actor the message
     * is about.
     */
    static Actor eventSource;

    static int eventKind;

    static int eventType;

    private static boolean actionActive;

    private static int loadCount;

    private static int targetY;

    /**
     * While true, startAction returns without doing anything; removeDead clears it on every call.
     */
    static boolean exitRequested;

    /**
     * Indexed by actionType; its value is passed to GameEngine.loadMenu and kept in actionAnim.
     */
    private static int[] actionSounds;

    static final int[] actionTable;

    public int tileX;

    public int tileY;

    public int bonusTime;

    /**
     * Offset {x, y, extra} from worldX/worldY; startAction uses the first two as the menu anchor
     * for action type 5, and the spawner sets {32, -80, -1}.
     */
    private int[] attachOffset;

    /**
     * Footprint in tiles; drawLabel shifts text right by width*32 pixels and drawDebug uses
     * width*64 as the box width.
     */
    public int width = 1;

    private int height = 1;

    /**
     * Animation players; the code here uses slots 0 and 1, and updateParts advances every non-null
     * slot.
     */
    SoundTilePlayer[] parts = null;

    private ParticleEmitter[] effects = null;

    public int groupId = 0;

    public boolean dirty = false;

    /**
     * Selects the drawClipped path: 2 draws with message 9 and records bounds2, and 1 redraws
     * inside each overlapping dirty rectangle and then sends message 12.
     */
    private int attackRange = 2;

    /**
     * Screen rectangle {left, top, right, bottom}; drawDebug fills it in place, while drawBody
     * replaces the whole array with the one returned by getAnimationBounds.
     */
    private int[] bounds2 = new int[4];

    private boolean visible = true;

    private int[] clipBox = new int[4];

    /**
     * Palette that restoreFrame and drawDebug set on the sprite for this actor's draw.
     */
    private int frameIndex = -1;

    /**
     * Y at which the actor was last linked; removeDead treats any difference from worldY as a move
     * that needs re-linking.
     */
    private int lastY = -1;

    private Actor drawNext = null;

    private Actor activeNext = null;

    /**
     * Set by updateSpawner to the number of kind 102 actors counted on the current map, plus one
     * after a successful spawn.
     */
    private int energy = 0;

    public int state = 0;

    public int typeId;

    /**
     * Layout depends on kind; for wandering actors stats[2] is a heading 0..3, stats[3] and
     * stats[4] are positions shifted left by 8, and stats[6] and stats[7] are signed steps.
     */
    int[] stats;

    public int kind;

    private int index;

    /**
     * Bit 0x10000 asks drawLabel to draw the label once.
     */
    public int flags;

    public int worldX;

    public int worldY;

    public int imageIndex;

    public int frame;

    int phase;

    /**
     * Does nothing unless a clip is active; otherwise it clears the clip and, if redraw is on,
     * asks for a redraw of the inclusive rectangle. For example {10, 20, 49, 59} renders 40 by 40
     * at (10, 20).
     */
    static void restoreClip() {
        if (clipActive > 0) {
            clipActive = 0;
            if (GameEngine.isRedrawEnabled()) {
                SoundTilePlayer.renderRegion(0, Actor.clipRect[0], Actor.clipRect[1], Actor.clipRect[2] - Actor.clipRect[0] + 1, Actor.clipRect[3] - Actor.clipRect[1] + 1);
            }
        }
    }

    /**
     * Advances each non-null part by the same frame delta, so all parts stay in step.
     */
    private void updateParts() {
        if (this.parts != null) {
            for (int i = 0; i < this.parts.length; i++) {
                if (this.parts[i] != null) {
                    this.parts[i].advance(GLLib.frameDt);
                }
            }
        }
    }

    /**
     * Sends message 3 to every non-null slot below poolSize, but only when
     * GameEngine.hasStateFlags accepts the three ORed update flags.
     */
    public static void stepAll() {
        if (GameEngine.hasStateFlags(GameEngine.worldUpdateFlag | GameEngine.mapUpdateFlag | GameEngine.actorUpdateFlag)) {
            for (int i = 0; i < Actor.poolSize; i++) {
                if (pool[i] != null) {
                    pool[i].onMessage(3);
                }
            }
        }
    }

    /**
     * Message 3 reaches three sets in order: kind 100 pool actors on the active map (flag-gated),
     * then the focus actor, then every actor on the active list (not gated). An actor that belongs
     * to more than one set receives it more than once.
     */
    public static void updateAll() {
        if (GameEngine.hasStateFlags(GameEngine.worldUpdateFlag | GameEngine.mapUpdateFlag | GameEngine.actorUpdateFlag)) {
            for (int i = 0; i < Actor.poolSize; i++) {
                if (pool[i] != null && pool[i].isOnActiveMap() && pool[i].kind == 100) {
                    pool[i].onMessage(3);
                }
            }
        }
        if (GameEngine.focusActor != null) {
            GameEngine.focusActor.onMessage(3);
        }
        for (Actor actor = Actor.activeHead; actor != null; actor = actor.activeNext) {
            actor.onMessage(3);
        }
        // The world-touch handler runs last, and only when the engine is idle, map 0 is shown,
        // gameMode is not 2 and a pointer lies inside the world area.
        if (!GameEngine.isBusy() && GameEngine.currentMap == 0 && GameEngine.gameMode != 2 && GameEngine.hasPointer() && GameEngine.isPointInWorld(GameEngine.pointerX(), GameEngine.pointerY())) {
            GameEngine.onWorldTouched();
        }
    }

    /**
     * Scans group 0 from the start and zeroes bonusTime for kinds 39 to 42. The scan stops at the
     * first null or at the first actor of any other kind, so later kind 39 to 42 entries are
     * reached only if every actor before them is also of those kinds.
     */
    public static void resetCollisionFlags() {
        Actor[] actors = Actor.gridObjects[0];
        for (int i = 0; i < actors.length && actors[i] != null; i++) {
            switch (actors[i].kind) {
            case 39:
            case 40:
            case 41:
            case 42:
                actors[i].bonusTime = 0;
                break;
            default:
                return;
            }
        }
    }

    public static void updateFrame() {
        advanceTime(GLLib.frameDt);
    }

    /**
     * Walks the draw list, skipping invisible actors and, in gameMode 2, the focus actor, then
     * draws each one by its attackRange mode.
     */
    public static void drawClipped() {
        Actor.clipCount = 0;
        for (Actor actor = Actor.drawHead; actor != null; actor = actor.drawNext) {
            if (GameEngine.gameMode != 2 || actor != GameEngine.focusActor) {
                if (actor.visible) {
                    if (actor.attackRange == 2) {
                        GameEngine.beginWorldDraw();
                        actor.onMessage(9);
                        GameEngine.endWorldDraw();
                        if (actor.bounds2 != null) {
                            actor.recordStats(actor.bounds2);
                        }
                    } else if (actor.attackRange == 1) {
                        // Fills clipBox with the screen rectangle of the current frame, which is
                        // then tested against each dirty rectangle.
                        GameEngine.sprites[actor.imageIndex].getFrameRect(actor.clipBox, actor.frame, GameEngine.toScreenX(actor.worldX), GameEngine.toScreenY(actor.worldY), 0, false, false);
                        // Redraw the actor inside every dirty rectangle it overlaps
                        for (int i = 0; i < Actor.clipCount; i++) {
                            if (GLLib.intersects(Actor.clipRects[i], actor.clipBox)) {
                                // The current clip is saved here and restored after each redraw,
                                // so one rectangle's clip does not leak into the next draw.
                                int x = GLLib.getClipX(GLLib.graphics, true);
                                int y = GLLib.getClipY(GLLib.graphics, true);
                                int width = GLLib.getClipWidth(GLLib.graphics, true);
                                int height = GLLib.getClipHeight(GLLib.graphics, true);
                                int xx = Actor.clipRects[i][0];
                                int yy = Actor.clipRects[i][1];
                                // The stored rectangles are inclusive, so width is right - left +
                                // 1; for example 0..63 gives 64.
                                int ww = Actor.clipRects[i][2] - Actor.clipRects[i][0] + 1;
                                int hh = Actor.clipRects[i][3] - Actor.clipRects[i][1] + 1;
                                GLLib.setClip(GLLib.graphics, xx, yy, ww, hh, true);
                                GameEngine.beginWorldDraw();
                                actor.onMessage(9);
                                GameEngine.endWorldDraw();
                                GLLib.setClip(GLLib.graphics, x, y, width, height, true);
                            }
                        }
                        // Message 12 goes once per actor after all of its dirty-rectangle redraws,
                        // under the clip that was in place before.
                        GameEngine.beginWorldDraw();
                        actor.onMessage(12);
                        GameEngine.endWorldDraw();
                    }
                }
            }
        }
    }

    /**
     * Two passes over the draw list: first message 11 inside a world-draw bracket (sent only when
     * gameMode is not 2), then message 13 to every actor. Every message 11 is therefore drawn
     * before any message 13.
     */
    public static void drawOverlay() {
        final boolean isGameStudioFrame = GameEngine.gameMode != 2;
        for (Actor actor = Actor.drawHead; actor != null; actor = actor.drawNext) {
            GameEngine.beginWorldDraw();
            if (isGameStudioFrame) {
                actor.onMessage(11);
            }
            GameEngine.endWorldDraw();
        }
        for (Actor actor2 = Actor.drawHead; actor2 != null; actor2 = actor2.drawNext) {
            actor2.onMessage(13);
        }
    }

    /**
     * Unlike stepAll, this walks the whole pool array and ignores poolSize.
     */
    public static void paintAll() {
        for (int i = 0; i < Actor.pool.length; i++) {
            Actor actor = Actor.pool[i];
            if (actor != null) {
                actor.onMessage(9);
            }
        }
    }

    /**
     * When currentGroup is 0, moved actors are gathered into a temporary chain through activeNext,
     * newest first, and each is inserted again with addToList. After that the exit request is
     * cleared and every dirty pool actor removes itself.
     */
    public static void removeDead() {
        if (canUpdate()) {
            // Unlink actors whose Y changed since they were linked, then insert them again
            Actor detached = null;
            Actor nxt;
            for (Actor head = Actor.activeHead; head != null; head = nxt) {
                // The successor is read before removeFromList so the walk can continue after the
                // actor is unlinked.
                nxt = head.activeNext;
                if (head.lastY != head.worldY) {
                    removeFromList(head);
                    if (detached != null) {
                        // Pushes the unlinked actor onto the front of the detached chain.
                        head.activeNext = detached;
                    }
                } else {
                    // An unmoved actor leaves the chain as it is, because the next line stores the
                    // unchanged chain head again.
                    head = detached;
                }
                detached = head;
            }
            Actor nextD;
            for (; detached != null; detached = nextD) {
                // The next chain link is read before addToList, which puts the actor back into the
                // active list through the same field.
                nextD = detached.activeNext;
                addToList(detached);
            }
        }
        Actor.exitRequested = false;
        if (Actor.pool != null) {
            for (int i = 0; i < Actor.pool.length; i++) {
                if (Actor.pool[i] != null && Actor.pool[i].dirty) {
                    Actor.pool[i].removeSelf();
                }
            }
        }
    }

    public static void onInit() {

    }

    /**
     * Nulls every entry of each row and then the row itself; the outer gridObjects array stays
     * allocated.
     */
    public static void clearCache() {
        if (Actor.gridObjects != null) {
            for (int i = 0; i < Actor.gridObjects.length; i++) {
                if (Actor.gridObjects[i] != null) {
                    for (int j = 0; j < Actor.gridObjects[i].length; j++) {
                        Actor.gridObjects[i][j] = null;
                    }
                    Actor.gridObjects[i] = null;
                }
            }
        }
    }

    private static boolean canUpdate() {
        return Actor.currentGroup == 0;
    }

    /**
     * Paints the current frame with this actor's palette, then puts the sprite's previous palette
     * back so other users of the shared sprite see no change.
     */
    private void restoreFrame() {
        final int currentFrame = GameEngine.sprites[this.imageIndex].getPalette();
        GameEngine.sprites[this.imageIndex].setPalette(this.frameIndex);
        GameEngine.sprites[this.imageIndex].paintFrame(GLLib.graphics, this.frame, GameEngine.toScreenX(this.worldX), GameEngine.toScreenY(this.worldY), 0);
        GameEngine.sprites[this.imageIndex].setPalette(currentFrame);
    }

    /**
     * Opens the action menu for this actor, unless an exit is pending. It maps kind to actionType
     * (39 to 0, 40 to 1 or 2 by isSelectable, 41 to 3, 42 to 5, 101 to 6, 38 to 4), loads the
     * menu, disables buttons 36 to 38 and sets the anchor loadCount/targetY. It then lays out the
     * menu, logs event 15 and plays a sound chosen by type.
     */
    private void startAction(final int param) {
        if (!Actor.exitRequested) {
            Actor.actionActive = true;
            Actor.selectedUnit = this;
            Actor.actionSelection = -1;
            switch (this.kind) {
            case 39:
                Actor.actionType = 0;
                break;
            case 40:
                Actor.actionType = (isSelectable(this.typeId) ? 1 : 2);
                break;
            case 42:
                Actor.actionType = 5;
                break;
            case 41:
                Actor.actionType = 3;
                break;
            case 101:
                Actor.actionType = 6;
                break;
            case 38:
                Actor.actionType = 4;
                break;
            default:
                Actor.actionType = -1;
                break;
            }
            Actor.actionParam = param;
            Actor.actionMode = Actor.actionTable[Actor.actionType];
            GameEngine.loadMenu(Actor.actionAnim = Actor.actionSounds[Actor.actionType], true, true);
            GameEngine.setButtonState(36, false, false, 0);
            GameEngine.setButtonState(37, false, false, 0);
            GameEngine.setButtonState(38, false, false, 0);
            switch (Actor.actionType) {
            case 0:
                // Type 0 anchors from stats[40] and stats[41], so kind 39 actors need a stats
                // array of at least 42 entries.
                Actor.loadCount = this.worldX + this.stats[40];
                Actor.targetY = this.worldY + this.stats[41];
                break;
            case 5:
                Actor.loadCount = this.worldX + this.attachOffset[0];
                Actor.targetY = this.worldY + this.attachOffset[1];
                String context_str;
                final int instance = GameEngine.getSelectedInstance();
                // With no selected instance (-1), the name text is empty and item 76 is hidden;
                // with an instance but no character, the item is shown with empty text.
                if (instance != -1) {
                    final int character = GameEngine.getCharacter(instance);
                    if (character != -1) {
                        context_str = GameEngine.getString(GameEngine.getNameId(instance, character), 0);
                    } else {
                        context_str = "";
                    }
                    GameEngine.setItemVisible(76, 3, true);
                    GameEngine.setItemFlag(76, 16, true);
                } else {
                    context_str = "";
                    GameEngine.setItemVisible(76, 3, false);
                    GameEngine.setItemFlag(76, 16, false);
                }
                GameEngine.setItemText(76, 16, context_str);
                break;
            case 6:
                Actor.loadCount = this.worldX + this.stats[0];
                Actor.targetY = this.worldY + this.stats[1];
                break;
            case 4:
                Actor.loadCount = this.worldX + this.stats[0];
                Actor.targetY = this.worldY + this.stats[1];
                break;
            case 1:
            case 2:
                Actor.loadCount = this.worldX + this.stats[0];
                Actor.targetY = this.worldY + this.stats[1];
                break;
            case 3:
                Actor.loadCount = this.worldX + this.stats[0];
                Actor.targetY = this.worldY + this.stats[1];
                break;
            }
            // The menu is prepared and the cursor reset before the layout is loaded from the index
            // of actionAnim.
            prepareActionMenu();
            GameEngine.setMenuCursor(0);
            final int indexFile = GameEngine.getMenuIndex(Actor.actionAnim);
            GameEngine.loadMenuLayout(GameEngine.menuLayouts, indexFile, 0);
            short[][][] menuData = GameEngine.menuData;
            short[][][] menuDataCopy = GameEngine.menuData;
            int actorSoundEid = -1;
            GameEngine.trackEvent(15, this.kind, this.typeId, -1);
            switch (Actor.actionType) {
            case 0:
                // Type 0 sounds depend on typeId; several ids share one sound, for example 19, 32
                // and 34 all play 16.
                switch (this.typeId) {
                case 14:
                    actorSoundEid = 32;
                    break;
                case 8:
                    actorSoundEid = 37;
                    break;
                case 4:
                    actorSoundEid = 15;
                    break;
                case 3:
                    actorSoundEid = 30;
                    break;
                case 7:
                    actorSoundEid = 14;
                    break;
                case 19:
                case 34:
                case 32:
                    actorSoundEid = 16;
                    break;
                case 1:
                case 16:
                case 6:
                    actorSoundEid = 21;
                    break;
                case 20:
                    actorSoundEid = 18;
                    break;
                case 25:
                case 27:
                    actorSoundEid = 19;
                    break;
                case 36:
                case 37:
                    actorSoundEid = 20;
                    break;
                case 5:
                    actorSoundEid = 23;
                    break;
                case 10:
                case 23:
                    actorSoundEid = 25;
                    break;
                case 22:
                    actorSoundEid = 24;
                    break;
                case 11:
                    actorSoundEid = 26;
                    break;
                case 12:
                    actorSoundEid = 27;
                    break;
                case 13:
                    actorSoundEid = 28;
                    break;
                case 29:
                case 30:
                case 39:
                case 33:
                    actorSoundEid = 29;
                    break;
                case 28:
                    actorSoundEid = 38;
                    break;
                case 0:
                    actorSoundEid = 33;
                    break;
                case 38:
                    actorSoundEid = 17;
                    break;
                case 31:
                    actorSoundEid = 31;
                    break;
                case 35:
                    actorSoundEid = 13;
                    break;
                case 21:
                case 26:
                case 24:
                    actorSoundEid = 33;
                    break;
                case 18:
                    actorSoundEid = 36;
                    break;
                case 15:
                    actorSoundEid = 34;
                    break;
                case 17:
                    actorSoundEid = 35;
                    break;
                case 9:
                    actorSoundEid = 11;
                    break;
                case 2:
                    actorSoundEid = 39;
                    break;
                default:
                    // Type ids without their own sound use the common one
                    actorSoundEid = 67;
                    break;
                }
                break;
            case 5:
                actorSoundEid = 67;
                break;
            case 6:
                actorSoundEid = 67;
                break;
            case 4:
                actorSoundEid = 67;
                break;
            case 1:
            case 2:
                actorSoundEid = 53;
                break;
            case 3:
                actorSoundEid = 74;
                break;
            }
            // The sound is skipped when no case above assigned an id.
            if (actorSoundEid != -1) {
                GameEngine.playSound(actorSoundEid, false);
            }
        }
    }

    /**
     * Builds the text from string 114 with the actor's kind and typeId, records the actor in the
     * event fields and shows the text as message 3.
     */
    private static void showTooltip(final Actor obj) {
        final String strinfo = GameEngine.formatActorInfo(GameEngine.getString(114, 0), obj.kind, obj.typeId);
        Actor.eventSource = obj;
        Actor.eventKind = obj.kind;
        Actor.eventType = obj.typeId;
        GameEngine.showMessage(3, strinfo, 14, true);
    }

    /**
     * Note the parameter order (x, phase, y): startSearch gets kind 39 with x and y. The first
     * match gets the phase, parts slot 0 and a new animation, and the method returns true; with no
     * match it returns false.
     */
    static boolean tryActivate(final int x, final int phase, final int y) {
        Actor iter = startSearch(39, x, y, -1);
        if (iter != null) {
            iter.phase = phase;
            iter.allocateParts(0);
            iter.chooseAnimation();
            return true;
        }
        return false;
    }

    private static boolean containsPoint(final int[] aabb, final int ptx, final int pty) {
        // Every edge is inclusive: for {0, 0, 10, 10}, the point (10, 10) is inside and (11, 5) is
        // not.
        return aabb[0] <= ptx && aabb[2] >= ptx && aabb[1] <= pty && aabb[3] >= pty;
    }

    /**
     * Places part 0 at the world position plus the stats[0]/stats[1] offset, converted to screen.
     * State 1 draws the flash bar; otherwise the part animates unless stats[2] is -1.
     */
    private void updateVisual() {
        if (this.parts[0] != null) {
            this.parts[0].setPosition(GameEngine.toScreenX(this.worldX + (this.stats[0])), GameEngine.toScreenY(this.worldY + (this.stats[1])));
        }
        if (this.state == 1) {
            this.drawFlashBar();
        } else if ((this.stats[2]) != -1) {
            // The animation is drawn between endWorldDraw and beginWorldDraw, so it runs outside
            // world drawing and the caller's world-draw state is restored.
            GameEngine.endWorldDraw();
            GameEngine.drawAnimation(this.parts[0]);
            GameEngine.beginWorldDraw();
        }
    }

    private void drawLabel() {
        // The label is drawn once per request; the request flag is cleared afterwards
        if ((this.flags & 0x10000) != 0 && isSelectable(this.typeId)) {
            // Width in tiles times 32, so a 2-tile actor starts its label 64 pixels right of its
            // screen x.
            final int offsetX = this.width << 5;
            GameEngine.font.setPalette(3);
            GameEngine.font.drawString(GLLib.graphics, Actor.labelText, offsetX + GameEngine.toScreenX(this.worldX), GameEngine.toScreenY(this.worldY), 3);
            this.flags &= ~0x10000;
        }
    }

    private int getCostLevel() {
        // Integer division: a column 8 value of 12000 gives level 2, and anything below 5000 gives
        // 0.
        return Actor.monsterStats[this.typeId][8] / 5000;
    }

    private int getVerticalSpeed() {
        return this.stats[7];
    }

    private void drawDebug() {
        for (int i = 0; i < GameEngine.debugLines.length; i++) {
            GameEngine.debugLines[i] = new StringBuffer().append(i).append(": ---").toString();
        }
        GameEngine.debugLines[0] = "A ---";
        final int screenX = GameEngine.toScreenX(this.worldX);
        final int screenY = GameEngine.toScreenY(this.worldY);
        // A 1 by 1 actor at screen (100, 200) gets bounds {100, 88, 164, 216}: 64 wide, and 16
        // above plus 96 more up to 16 below.
        final int pixelWidth = this.width << 6;
        final int pixelHeight = this.height << 4;
        this.bounds2[0] = screenX;
        this.bounds2[1] = screenY - pixelHeight - 96;
        this.bounds2[2] = screenX + pixelWidth;
        this.bounds2[3] = screenY + pixelHeight;
        GameEngine.debugLines[1] = new StringBuffer("B --- ").append(this.imageIndex).toString();
        final int currentFrame = GameEngine.sprites[this.imageIndex].getPalette();
        GameEngine.debugLines[2] = new StringBuffer("C --- ").append(currentFrame).append("; ").append(this.frameIndex).toString();
        GameEngine.sprites[this.imageIndex].setPalette(this.frameIndex);
        GameEngine.debugLines[3] = new StringBuffer("D --- ").append(this.imageIndex).append("; ").append(this.frame).append("; ").append(this.worldX).append("; ")
                .append(this.worldY).toString();
        GameEngine.sprites[this.imageIndex].paintFrame(GLLib.graphics, this.frame, GameEngine.toScreenX(this.worldX), GameEngine.toScreenY(this.worldY), 0);
        GameEngine.debugLines[4] = new StringBuffer("E --- ").append(this.imageIndex).append("; ").append(currentFrame).toString();
        GameEngine.sprites[this.imageIndex].setPalette(currentFrame);
        GameEngine.debugLines[5] = new StringBuffer("F --- ").append(this.typeId).append("; 9").toString();
        final int threshold = GameEngine.unpackValue(Actor.animData[this.typeId][9]);
        GameEngine.debugLines[6] = new StringBuffer("G --- ").append(threshold).append("; 4").toString();
        if (this.stats[4] >= threshold) {
            GameEngine.debugLines[7] = new StringBuffer("H --- ").append(this.stats[4]).append("; 149").append("; ").append(this.typeId).append("; 4")
                    .toString();
            // The overlay sprite index is the unpacked column 4 value plus 149.
            final FrameSet overlay = GameEngine.sprites[GameEngine.unpackValue(Actor.animData[this.typeId][4]) + 149];
            GameEngine.debugLines[8] = new StringBuffer("I --- ").append(GameEngine.unpackValue(Actor.animData[this.typeId][4])).append("; ")
                    .append(GameEngine.sprites[GameEngine.unpackValue(Actor.animData[this.typeId][4]) + 149]).toString();
            overlay.paintFrame(GLLib.graphics, this.stats[5], GameEngine.toScreenX(this.worldX), GameEngine.toScreenY(this.worldY), 0);
        }
        GameEngine.debugLines[9] = new StringBuffer("J --- ").append(this.stats[5]).toString();
    }

    /**
     * Preloads the body frame and the overlay frame that drawDebug paints; the result of the last
     * unpack call is discarded.
     */
    private void preloadSprites() {
        GameEngine.preloadFrame(GameEngine.sprites[this.imageIndex], this.frame, this.worldX, this.worldY);
        GameEngine.preloadFrame(GameEngine.sprites[GameEngine.unpackValue(Actor.animData[this.typeId][4]) + 149], this.stats[5], this.worldX, this.worldY);
        GameEngine.unpackValue(Actor.animData[this.typeId][9]);
    }

    /**
     * Same steps as updateVisual, but on part 1.
     */
    private void updateSecondVisual() {
        if (this.parts[1] != null) {
            this.parts[1].setPosition(GameEngine.toScreenX(this.worldX + (this.stats[0])), GameEngine.toScreenY(this.worldY + (this.stats[1])));
        }
        if (this.state == 1) {
            this.drawFlashBar();
        } else if ((this.stats[2]) != -1) {
            GameEngine.endWorldDraw();
            GameEngine.drawAnimation(this.parts[1]);
            GameEngine.beginWorldDraw();
        }
    }

    /**
     * Draws part 1 at the actor's screen position. When the part has an animation (getAnim >= 0),
     * bounds2 is replaced with the engine's bounds at the part's position; otherwise the old
     * bounds stay.
     */
    private void drawBody() {
        final SoundTilePlayer body = this.parts[1];
        body.setPosition(GameEngine.toScreenX(this.worldX), GameEngine.toScreenY(this.worldY));
        GameEngine.drawAnimation(body);
        final SoundTilePlayer current = this.parts[1];
        if (current.getAnim() >= 0) {
            this.bounds2 = GameEngine.getAnimationBounds(current, current.posX, current.posY);
        }
    }

    private void handleVisitorTouch() {
        // Touch state 2 opens quest stats[9], plays sound 48 and refreshes the quest UI.
        if (this.getTouchState() == 2) {
            GLLib.log(" VISITOR CLICKED!!!!! OPEN QUEST ");
            GameEngine.openQuest(this.stats[9]);
            GameEngine.playSound(48, false);
            GameEngine.refreshQuestUi();
        }
    }

    private boolean isBlocked() {
        // True only when none of the four headings can be taken.
        return !this.canMove(0) && !this.canMove(1) && !this.canMove(2) && !this.canMove(3);
    }

    private void chooseDirection() {
        // Pick a new heading when blocked or when a side turn is possible
        if (!this.canMove(this.stats[2]) || this.canMove(this.previousDirection()) || this.canMove(this.nextDirection())) {
            // abs(nextInt) % 3 picks one of three strategies: 0 keeps the heading if it is open, 1
            // prefers the next heading and 2 prefers the previous one.
            final int choice = Math.abs(GLLib.random.nextInt()) % 3;
            if (choice == 0) {
                if (!this.canMove(this.stats[2])) {
                    // When the heading is closed, this tries opposite, then next, then previous.
                    if (!this.canMove(this.oppositeDirection())) {
                        if (this.canMove(this.nextDirection())) {
                            this.stats[2] = this.nextDirection();
                        } else {
                            this.stats[2] = this.previousDirection();
                        }
                    } else {
                        this.stats[2] = this.oppositeDirection();
                    }
                }
            } else if (choice == 1) {
                if (this.canMove(this.nextDirection())) {
                    this.stats[2] = this.nextDirection();
                } else if (this.canMove(this.previousDirection())) {
                    this.stats[2] = this.previousDirection();
                } else {
                    this.stats[2] = this.oppositeDirection();
                }
            } else if (this.canMove(this.previousDirection())) {
                this.stats[2] = this.previousDirection();
            } else if (this.canMove(this.nextDirection())) {
                this.stats[2] = this.nextDirection();
            } else {
                this.stats[2] = this.oppositeDirection();
            }
        }
        // Position is kept with 8 fractional bits, so worldX 10 becomes 2560, and the steps 8192
        // and 4096 are 32 and 16 in whole units.
        this.stats[3] = this.worldX << 8;
        this.stats[4] = this.worldY << 8;
        this.stats[6] = 8192;
        this.stats[7] = 4096;
        final int direction = this.stats[2];
        // Signs by heading: 0 gives (-x, -y), 1 gives (+x, -y), 2 gives (+x, +y) and 3 gives (-x,
        // +y). The heading also selects the part 1 animation.
        if (direction == 0 || direction == 3) {
            this.stats[6] = -this.stats[6];
        }
        if (direction == 0 || direction == 1) {
            this.stats[7] = -this.stats[7];
        }
        this.stats[5] = GLLib.scaleFixed(327680);
        this.parts[1].setAnim(direction, -1);
    }

    private int oppositeDirection() {
        // Wraps within 0..3: heading 3 gives 1, and 2 gives 0.
        return (this.stats[2] + 2) % 4;
    }

    private int nextDirection() {
        // Heading 3 wraps to 0.
        return (this.stats[2] + 1) % 4;
    }

    private int previousDirection() {
        // Heading 0 wraps to 3 without a negative modulo.
        return this.stats[2] > 0 ? this.stats[2] - 1 : 3;
    }

    /**
     * While map flag bit 2 is set, it shows frame 0. When timer 1 expires it counts kind 102
     * actors on the current map, spawns one at tile (stats[2], stats[3]) if fewer than 16 exist
     * and the tile is free, and rearms the timer; otherwise it ticks the timer. With the flag
     * clear it shows frame 1, and any frame change invalidates the view.
     */
    private void updateSpawner() {
        final boolean active = (GameEngine.mapFlags & 2) != 0;
        final int previousFrame = this.frame;
        if (active) {
            this.frame = 0;
            if (this.timerElapsed(1)) {
                final int map = GameEngine.currentMap;
                Actor taxi = startSearch(102, -1, map, -1);
                int count = 0;
                // startSearch returns the first match and searchNext each following one, until
                // null.
                for (; taxi != null; taxi = searchNext(102, -1, map, -1)) {
                    count++;
                }
                this.energy = count;
                if (this.energy < 16) {
                    final int spawnTileX = this.stats[2];
                    final int spawnTileY = this.stats[3];
                    final int spawnGroup = this.groupId;
                    Actor spawned = null;
                    if (GameEngine.isTileFree(spawnTileX, spawnTileY)) {
                        final int slot = allocateSlot();
                        spawned = Actor.pool[slot];
                        spawned.stats = new int[10];
                        spawned.stats[0] = 0;
                        spawned.stats[1] = 2000;
                        spawned.stats[9] = -1;
                        spawned.kind = 102;
                        spawned.typeId = 0;
                        spawned.index = slot;
                        spawned.flags = 0;
                        spawned.groupId = spawnGroup;
                        spawned.tileX = spawnTileX;
                        spawned.tileY = spawnTileY;
                        // tileToWorld returns its result through GameEngine.convertedX and
                        // convertedY, which are read right after the call.
                        GameEngine.tileToWorld(spawned.groupId, spawned.tileX, spawned.tileY);
                        spawned.worldX = GameEngine.convertedX;
                        spawned.worldY = GameEngine.convertedY;
                        spawned.width = 1;
                        spawned.height = 1;
                        // abs(nextInt) % 5 + 100 picks one of the images 100 to 104.
                        spawned.imageIndex = Math.abs(GLLib.random.nextInt()) % 5 + 100;
                        spawned.frame = 0;
                        spawned.setRenderMode(2);
                        spawned.setupPart(1, spawned.imageIndex, false, 0);
                        spawned.attachOffset = new int[3];
                        spawned.attachOffset[0] = 32;
                        spawned.attachOffset[1] = -80;
                        spawned.attachOffset[2] = -1;
                        spawned.setupPart(0, 23, true, 0);
                        spawned.setOwner(-1);
                        // The actor is linked into the active list before it is enabled and before
                        // any quest is attached.
                        addToList(spawned);
                        spawned.setEnabled(true);
                        final int quest = GameEngine.findActiveQuest();
                        if (quest != -1) {
                            spawned.assignQuest(quest, GameEngine.questData[quest][8] - 1);
                        }
                    }
                    if (spawned != null) {
                        this.energy++;
                    }
                }
                // Java's % keeps the sign of nextInt, so the remainder runs from -4999 to 4999 and
                // the delay from 5001 to 14999.
                final int delay = GLLib.random.nextInt() % 5000 + 10000;
                this.stats[1] = delay;
            } else {
                this.tickTimer(1, false);
            }
        } else {
            this.frame = 1;
        }
        if (this.frame != previousFrame) {
            GameEngine.invalidateView();
        }
    }

    /**
     * Draws at worldX/worldY without screen conversion. When stats[6] is 1, part 0 is drawn raised
     * by 25 + stats[4] and clipped to the band above worldY, and the old clip is then restored.
     * Part 1, the effect and the marker follow.
     */
    private void drawWithStatus() {
        if (this.stats[6] == 1) {
            final int x = GLLib.getClipX(GLLib.graphics, true);
            final int y = GLLib.getClipY(GLLib.graphics, true);
            final int width = GLLib.getClipWidth(GLLib.graphics, true);
            final int height = GLLib.getClipHeight(GLLib.graphics, true);
            final int screenWidth = GameEngine.screenWidth;
            final int bottom = this.worldY;
            // Only the part above the actor's base line is visible
            GLLib.setClip(GLLib.graphics, 0, 0, screenWidth, bottom, true);
            this.parts[0].setPosition(this.worldX, this.worldY - 25 - this.stats[4]);
            this.parts[0].render();
            GLLib.setClip(GLLib.graphics, x, y, width, height, true);
        }
        this.parts[1].setPosition(this.worldX, this.worldY);
        this.parts[1].render();
        if (this.stats[5] != -1 && this.effects[0] != null) {
            // stats[5] chooses the effect palette: 1 uses 3, 2 uses 1, and any other value except
            // -1 uses 2.
            if (this.stats[5] == 1) {
                GameEngine.sprites[32].setPalette(3);
            } else if (this.stats[5] == 2) {
                GameEngine.sprites[32].setPalette(1);
            } else {
                GameEngine.sprites[32].setPalette(2);
            }
            this.effects[0].update(GLLib.frameDt);
            this.effects[0].draw(GLLib.graphics, GameEngine.sprites[32], 6, this.worldX, this.worldY, false);
        }
        // In state 5 the marker shows only when stats[2] % 300 is 200 to 299, one third of each
        // 300-step cycle.
        if (this.state == 5 && this.stats[2] % 300 >= 200) {
            GameEngine.sprites[17].paintFrame(GLLib.graphics, 0, this.worldX, this.worldY - 25, 0);
        }
    }

    private boolean isTouchedAbove() {
        boolean touched = false;
        if (GameEngine.hasPointer()) {
            // A 90-wide box centred on worldX and spanning worldY-95 to worldY+5, so for worldY
            // 300 it covers y 205 to 305.
            Actor.hitBox[0] = this.worldX - 45;
            Actor.hitBox[1] = this.worldY - 45 - 50;
            Actor.hitBox[2] = this.worldX + 45;
            Actor.hitBox[3] = this.worldY - 45 + 50;
            touched = containsPoint(Actor.hitBox, GameEngine.pointerX(), GameEngine.pointerY());
        }
        return touched;
    }

    private void drawDancer() {
        // Frame 2 if stats[4] is 1, else frame 1 if stats[3] is 1, else frame 0.
        final int frameId = this.stats[4] == 1 ? 2 : this.stats[3] == 1 ? 1 : 0;
        // Effect 18 is begun and ended under the same test, so a stats[6] of 100 draws without it
        // and any other value sets its amount.
        if (this.stats[6] != 100) {
            GLLib.beginEffect(18, false);
            final int amount = this.stats[6];
            GLLib.effectParams[18][1] = amount;
        }
        GameEngine.sprites[19].paintFrame(GLLib.graphics, frameId, this.worldX, this.worldY, 0);
        if (this.stats[3] == 1 || this.stats[4] == 1) {
            GameEngine.sprites[this.imageIndex].paintFrame(GLLib.graphics, this.frame, this.worldX, this.worldY, 0);
        }
        if (this.stats[6] != 100) {
            GLLib.endEffect(18, false);
        }
        // stats[7] chooses the effect palette: 1 uses 3, and any other value except -1 uses 2.
        if (this.stats[7] != -1 && this.effects[0] != null) {
            if (this.stats[7] == 1) {
                GameEngine.sprites[32].setPalette(3);
            } else {
                GameEngine.sprites[32].setPalette(2);
            }
            this.effects[0].update(GLLib.frameDt);
            this.effects[0].draw(GLLib.graphics, GameEngine.sprites[32], 6, this.worldX, this.worldY, false);
        }
    }

    private boolean isTouched() {
        boolean touched = false;
        if (GameEngine.hasPointer()) {
            // A 90 by 90 square centred on the world position; edges count as inside through
            // containsPoint.
            Actor.hitBox[0] = this.worldX - 45;
            Actor.hitBox[1] = this.worldY - 45;
            Actor.hitBox[2] = this.worldX + 45;
            Actor.hitBox[3] = this.worldY + 45;
            touched = containsPoint(Actor.hitBox, GameEngine.pointerX(), GameEngine.pointerY());
        }
        return touched;
    }

    private boolean isTimeReached() {
        // Reached once the shared elapsedTime equals or passes this actor's stats[1] deadline.
        return Actor.elapsedTime >= this.stats[1];
    }
}
