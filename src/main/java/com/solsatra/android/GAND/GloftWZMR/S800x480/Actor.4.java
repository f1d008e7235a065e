/*
 * Manages placed game objects kept in per-group slot pools, and routes popup button presses and
 * numbered per-frame messages to them. selectGroup points the static pool at one group's slot
 * array in gridObjects, allocating it on first use. When canUpdate allows, it also rebuilds the
 * active list from actors whose groupId matches GameEngine.activeGroupId, so it must run before
 * addUnit, removeAll or any pool scan. handleButton turns a popup button into an action id through
 * levelTable, levelMap and actionTable, applies it to selectedUnit and then clears the selection.
 * Instances answer messages in handleEvent and updatePickup, where state picks a branch, event 4
 * advances timers and events 9 to 13 draw. serializeAll writes group 0's actors after a 16-bit
 * record count, and advanceTime credits time to some of those actors for their next update.
 */
package com.solsatra.android.GAND.GloftWZMR.S800x480;

/**
 * Each instance is one placed object in a pool slot; the static fields hold the pools, the linked
 * lists and the popup selection that every instance shares.
 */
final class Actor {
    /**
     * Slot array of the selected group; selectGroup makes it the same array as
     * gridObjects[currentGroup].
     */
    public static Actor[] pool;
    /**
     * Number of slots findFreeSlot searches, copied from groupSizes whenever a group is selected.
     */
    private static int poolSize;
    /**
     * Per-type table indexed by typeId, then by column; columns 10, 25, 35 and 41 are read through
     * GameEngine.decodeInt, and columns 36 to 38 are read directly as countdown reload values.
     */
    public static int[][] baseStats;
    /**
     * Created once by the first selectGroup call and given GameEngine.sprites[14].
     */
    private static SoundTilePlayer drawBuffer;
    /**
     * Row into levelTable, actionTable and levelMap, and the branch handleButton takes when it
     * applies an action.
     */
    private static int actionType;
    private static int actionParam;
    /**
     * Passed to GameEngine.trackEvent with every pressed popup button.
     */
    private static int popupId;
    private static int[] groupSizes;
    /**
     * One slot array per group, created lazily by selectGroup and then kept, so actors of a group
     * survive while another group is selected; serializeAll and advanceTime always read group 0.
     */
    private static Actor[][] gridObjects;
    private static int currentGroup;
    /**
     * Head of the list that destroyByTeam empties and refills through removeFromList and
     * addToList.
     */
    private static Actor activeHead;
    /**
     * Head of the chain updateOnScreen walks through drawNext.
     */
    private static Actor drawHead;
    /**
     * Shared scratch rectangle filled from parts[0]'s frame when a pickup starts flying; indices 0
     * and 2 bound x, and 1 and 3 bound y.
     */
    private static int[] bounds;
    private static int floatTextColor;
    private static int floatTextKind;
    private static int floatTextOffsetX;
    /**
     * Indexed by an actor's stats[4]; column 1 is the amount that actor's stats[5] must reach
     * before action 10 or the workshop countdown proceeds.
     */
    private static int[][] costTable;
    /**
     * Actor the open popup acts on; handleButton reads it for every action, and handleEvent
     * ignores touches on it while actionActive is set.
     */
    private static Actor selectedUnit;
    /**
     * Stored before a confirm dialog or upgrade screen opens, so the actor stays reachable after
     * resetSelection.
     */
    static Actor pendingTarget;
    /**
     * Set together with eventKind and eventType before the phase-11 confirm dialog (code 15)
     * opens.
     */
    static Actor eventSource;
    static int eventKind;
    static int eventType;
    /**
     * handleButton does nothing while this is false.
     */
    private static boolean actionActive;
    /**
     * Reapplied as the popup's x offset on every handleButton call; targetY is applied the same
     * way for y.
     */
    private static int loadCount;
    private static int targetY;
    /**
     * Set when the popup is dismissed by button -2 or the back key.
     */
    static boolean exitRequested;
    /**
     * First button index, per actionType, that maps into levelMap.
     */
    private static int[] levelTable;
    static final int[] actionTable;
    /**
     * Indexed [actionType][actionParam][button - levelTable[actionType]] to give an action id; the
     * length of the innermost array is the number of mapped buttons.
     */
    private static int[][][] levelMap;
    /**
     * Grid cell given to setCell; worldX and worldY hold the matching position.
     */
    public int tileX;
    public int tileY;
    private int centerX;
    private int centerY;
    private ParticleEmitter effect;
    /**
     * Extra time added by advanceTime; event 4 subtracts it from stats[6] together with GLLib.lX,
     * then resets it to 0.
     */
    public int bonusTime;
    /**
     * Set to string 257 when a phase-2 spend fails.
     */
    private String hintText;
    /**
     * effectSprite, animTimer, effectTime, effectY and effectZ are all set together when stats[3]
     * changes in event 4.
     */
    private FrameSet effectSprite;
    private int animTimer;
    private int effectY;
    private int effectZ;
    /**
     * Footprint in cells; updateOnScreen widens it to width << 6 by (height << 4) + 200 pixels.
     */
    public int width = 1;
    private int height = 1;
    SoundTilePlayer[] parts = null;
    /**
     * Indexed by action id in initEffect, so it must be allocated and long enough before that
     * call.
     */
    private ParticleEmitter[] effects = null;
    public int groupId = 0;
    /**
     * Actors with this set are left out by serializeAll; a pickup sets it once its reward has been
     * paid.
     */
    public boolean dirty = false;
    /**
     * Holds the last value given to setAnimation. While it is 2, updateOnScreen skips culling and
     * message 10, and removeSelf skips updateBounds2.
     */
    private int attackRange = 2;
    private boolean visible = true;
    /**
     * Next link in the chain that starts at drawHead.
     */
    private Actor drawNext = null;
    /**
     * Shared animation chosen by typeId when a pickup starts flying; hoverPart holds the burst
     * started on arrival.
     */
    private SoundTilePlayer pickupAnim = null;
    private SoundTilePlayer hoverPart = null;
    /**
     * Selects the branch in handleEvent and updatePickup; values other than 0 and 1 make both
     * ignore every message.
     */
    public int state = 0;
    /**
     * Becomes 3000 when stats[3] changes in event 4.
     */
    private int effectTime = -1;
    public int typeId;
    /**
     * Per-instance values whose meaning depends on the handler. In updatePickup, 0 is the amount,
     * 1 a countdown, 2 and 3 the base position, 4 and 5 the flight target, 6 an animation base and
     * 9 an arrival flag.
     */
    int[] stats;
    /**
     * Compared against 39 to 42 by group scans, and against 101 by serializeAll, which skips that
     * kind.
     */
    public int kind;
    /**
     * Slot this actor occupies in pool; removeSelf clears exactly that slot.
     */
    private int index;
    /**
     * Bit 0x400 is cleared whenever stats[5] is -1; bit 0x800 requests one animation switch in a
     * pickup.
     */
    public int flags;
    public int worldX;
    public int worldY;
    /**
     * Values handled here are 1 to 4, 11 and 13; events 3 and 4 move 1 to 2, 2 to 3, 3 to 4, and
     * set 11 from the reward countdown.
     */
    int phase;
    /**
     * Code run when actionTimer reaches zero in state 1: 11, 4, 1 or 3.
     */
    private int pendingAction;
    public int actionTimer;

    // Resolves a popup button press into an action for the selected unit.
    public static void handleButton(int buttonIndex) {
        // Offsets are pushed to the engine on every call, even when no button was pressed.
        if (actionActive) {
            GameEngine.setPopupOffsetX(loadCount);
            GameEngine.setPopupOffsetY(targetY);
            // A non-negative index is a pressed button; otherwise only -2 or the back key can
            // close the popup.
            if (buttonIndex >= 0) {
                GameEngine.trackEvent(3, popupId, buttonIndex, -1);
                GLLib.aa(" < placeable_popup_Update > _iPressedButtonIdx = " + buttonIndex);
                GameEngine.clearTouch();
                int actionId;
                // extra is how many buttons levelMap maps for this popup, starting at
                // levelTable[actionType].
                int extra = levelMap[actionType][actionParam].length;
                // Buttons outside the mapped range get fixed meanings. For example, with
                // levelTable[actionType] = 2 and extra = 3, buttons 2 to 4 read levelMap entries 0
                // to 2, while button 1 takes this branch.
                if (buttonIndex < levelTable[actionType] || buttonIndex >= extra + levelTable[actionType]) {
                    // Only an actionTable value of 70 gives button 1 its own meaning; every other
                    // button outside the mapped range becomes 13.
                    switch (actionTable[actionType]) {
                        case 70:
                            switch (buttonIndex) {
                                case 1:
                                    // Button 1 picks an action from selectedUnit's stats: 6 when
                                    // stats[0] is at most 1, else 10 when stats[0] + stats[1]
                                    // reaches stats[2] + 2, else 7 when stats[8] is positive, else
                                    // 1. For example, stats 3, 1 and 5 give 4 < 7, so with
                                    // stats[8] = 0 the id is 1.
                                    if (selectedUnit.stats[0] > 1) {
                                        if (selectedUnit.stats[0] + selectedUnit.stats[1] < selectedUnit.stats[2] + 2) {
                                            if (selectedUnit.stats[8] > 0) {
                                                actionId = 7;
                                                break;
                                            }
                                            actionId = 1;
                                            break;
                                        }
                                        actionId = 10;
                                        break;
                                    }
                                    actionId = 6;
                                    break;
                                default:
                                    actionId = 13;
                                    break;
                            }
                            break;
                        default:
                            actionId = 13;
                            break;
                    }
                } else {
                    // The button is inside the mapped range, so its offset from
                    // levelTable[actionType] picks the levelMap entry.
                    actionId = levelMap[actionType][actionParam][buttonIndex - levelTable[actionType]];
                }
                // A negative id, which levelMap can supply, does nothing but still ends in
                // resetSelection below.
                if (actionId >= 0) {
                    GameEngine.trackEvent(12, actionId, -1, -1);
                    // Action 13 only closes the selection.
                    if (actionId == 13) {
                        resetSelection();
                    } else {
                        // actionType decides which ids mean anything: types 0 to 4 and 6 have
                        // cases, and an id missing from a type's switch, or any other type, does
                        // nothing.
                        switch (actionType) {
                            case 0:
                                switch (actionId) {
                                    case 0:
                                        GameEngine.showInfo(selectedUnit);
                                        break;
                                    case 1:
                                        pendingTarget = selectedUnit;
                                        GameEngine.openUpgrade(pendingTarget);
                                        break;
                                    case 2:
                                    case 3:
                                        drawObject(selectedUnit);
                                        break;
                                    case 5:
                                        // The last argument to showConfirm tells the dialogs
                                        // apart: 4 here, 3 for type 1 and 2 for type 3.
                                        // pendingTarget is stored first so the later answer knows
                                        // the actor.
                                        pendingTarget = selectedUnit;
                                        GameEngine.showConfirm(2, GameEngine.getString(101, 0), 4, true);
                                        break;
                                    case 6:
                                        pendingTarget = selectedUnit;
                                        GameEngine.openConstruction(pendingTarget);
                                        break;
                                    case 7:
                                        // With no premium balance, the cost from column 41 is
                                        // stored and the store opens. Otherwise the actor and a
                                        // formatted cost go to a confirm dialog (code 1).
                                        if (GameEngine.decodeInt(GameEngine.premiumBalance) <= 0) {
                                            GameEngine.pendingCost = GameEngine.decodeInt(baseStats[selectedUnit.typeId][41]);
                                            GameEngine.openStore(1, true);
                                            break;
                                        }
                                        GameEngine.pendingActor = selectedUnit;
                                        GameEngine.showConfirm(2, GameEngine.formatString(GameEngine.getString(99, 0), GameEngine.decodeInt(baseStats[GameEngine.pendingActor.typeId][41]), 1), 1, true);
                                        break;
                                    case 8:
                                        showTooltip(selectedUnit);
                                        break;
                                    case 10: {
                                        // Action 10 needs the first actor found by findFirst(40,
                                        // 0, 0) to have stats[5] at or above costTable[its
                                        // stats[4]][1]; if none is found, or it falls short,
                                        // string 272 is shown instead.
                                        Actor result = findFirst(40, 0, 0);
                                        if (result != null && result.stats[5] >= costTable[result.stats[4]][1]) {
                                            pendingTarget = selectedUnit;
                                            GameEngine.showConfirm(2, GameEngine.getString(97, 0), 20, true);
                                            break;
                                        }
                                        GameEngine.showMessage(0, GameEngine.getString(272, 0));
                                        break;
                                    }
                                    default:
                                        break;
                                }
                                break;
                            case 1:
                                switch (actionId) {
                                    case 0:
                                        GameEngine.showInfo(selectedUnit);
                                        break;
                                    case 5:
                                        pendingTarget = selectedUnit;
                                        GameEngine.showConfirm(2, GameEngine.getString(101, 0), 3, true);
                                        break;
                                    case 8:
                                        showTooltip(selectedUnit);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 2:
                                switch (actionId) {
                                    case 0:
                                        GameEngine.showInfo(selectedUnit);
                                        break;
                                    case 4:
                                        GameEngine.changeState(34, true, true);
                                        break;
                                    case 8:
                                        showTooltip(selectedUnit);
                                        break;
                                    case 9:
                                        GameEngine.changeState(27, true, true);
                                        break;
                                    case 11:
                                        GameEngine.openSpecialMenu();
                                        break;
                                    case 12:
                                        // When the feature is locked, a message replaces the
                                        // switch to state 35.
                                        if (GameEngine.isFeatureLocked()) {
                                            GameEngine.showMessage(0, GameEngine.getString(166, 0));
                                            break;
                                        }
                                        GameEngine.changeState(35, true, true);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 3:
                                switch (actionId) {
                                    case 0:
                                        GameEngine.showInfo(selectedUnit);
                                        break;
                                    case 5:
                                        pendingTarget = selectedUnit;
                                        GameEngine.showConfirm(2, GameEngine.getString(100, 0), 2, true);
                                        break;
                                    case 8:
                                        showTooltip(selectedUnit);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 4:
                                switch (actionId) {
                                    case 0:
                                        GameEngine.showInfo(selectedUnit);
                                        break;
                                    case 8:
                                        showTooltip(selectedUnit);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 6:
                                switch (actionId) {
                                    case 0:
                                        GameEngine.showInfo(selectedUnit);
                                        break;
                                    case 8:
                                        showTooltip(selectedUnit);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
                // Runs after every pressed button, so the selection is cleared even when the
                // action opened another screen or dialog.
                resetSelection();
            } else if ((buttonIndex == -2 || GameEngine.isKeyReleased(GameEngine.backKey)) && !GameEngine.isBusy()) {
                resetSelection();
                GameEngine.closePopup();
                exitRequested = true;
            }
        }
    }

    /**
     * Stores sequenceIndex in attackRange, calling updateBounds2 first when the change matters.
     * From 0 or 1, only a move to 2 calls it; from any other value, any change does. For example,
     * 1 to 0 makes no call, but 2 to 0 does.
     */
    private void setAnimation(int sequenceIndex) {
        switch (this.attackRange) {
            case 0:
            case 1:
                if (sequenceIndex == 2) {
                    updateBounds2();
                    break;
                }
                break;
            default:
                if (this.attackRange != sequenceIndex) {
                    updateBounds2();
                    break;
                }
                break;
        }
        this.attackRange = sequenceIndex;
    }

    /**
     * Order matters: pool and poolSize switch first, so destroyByTeam below scans the newly
     * selected group.
     */
    public static void selectGroup(int groupIndex) {
        currentGroup = groupIndex;
        poolSize = groupSizes[currentGroup];
        // Allocated once per group and reused, so switching back finds the same actors.
        if (gridObjects[currentGroup] == null) {
            gridObjects[currentGroup] = new Actor[poolSize];
        }
        pool = gridObjects[currentGroup];
        if (canUpdate()) {
            destroyByTeam(GameEngine.activeGroupId);
        }
        // Lazily created on the first selection only; later calls keep the same buffer.
        if (drawBuffer == null) {
            drawBuffer = new SoundTilePlayer();
            drawBuffer.setTileset(GameEngine.sprites[14]);
        }
    }

    /**
     * Rebuilds the active list: empties it, then adds every actor in the current pool whose
     * groupId equals teamId; no actor is removed from pool.
     */
    static void destroyByTeam(int teamId) {
        // Repeats until activeHead is null.
        while (activeHead != null) {
            removeFromList(activeHead);
        }
        // Actors are added in slot order; empty slots are skipped.
        for (int i = 0; i < pool.length; i++) {
            Actor obj = pool[i];
            if (obj != null && obj.groupId == teamId) {
                addToList(obj);
            }
        }
    }

    /**
     * Works in two passes over group 0 whatever group is selected: the first sizes the buffer, the
     * second writes records, and the shared buffers are locked for the whole time.
     */
    public static byte[] serializeAll(int type) {
        GameEngine.lockBuffers();
        // The size counts every occupied slot, including dirty and kind-101 actors that are
        // skipped below, so unused bytes can remain at the end.
        int size = 0;
        for (int i = 0; i < gridObjects[0].length; i++) {
            if (gridObjects[0][i] != null) {
                size += gridObjects[0][i].getBodyHeight();
            }
        }
        // Two extra bytes hold the record count.
        byte[] data = GameEngine.allocBuffer(size + 2);
        // Records start after the count.
        int index = 2;
        int count = 0;
        for (int j = 0; j < gridObjects[0].length; j++) {
            // A record is counted and the write position moves only when serialize returns
            // non-null; a null result leaves index unchanged, so the next record overwrites that
            // space.
            if (gridObjects[0][j] != null && !gridObjects[0][j].dirty && gridObjects[0][j].kind != 101
                    && gridObjects[0][j].serialize(data, index) != null) {
                count++;
                // Keeps the count within the 16-bit range it is written in.
                count = (short) count;
                index += gridObjects[0][j].getBodyHeight();
            }
        }
        // The record count goes in front of the records.
        GLLib.a(data, 0, (short) count);
        GameEngine.unlockBuffers();
        return data;
    }

    /**
     * Adds amount to stats[1] between updateBounds2 and refreshSprites, then tracks event 13 with
     * the type; a negative amount takes time away.
     */
    private void addTime(int amount) {
        updateBounds2();
        this.stats[1] = this.stats[1] + amount;
        refreshSprites();
        GameEngine.trackEvent(13, this.typeId, -1, -1);
    }

    /**
     * Replaces any emitter already in effects[actionId] and initializes the new one at once.
     */
    private void initEffect(int actionId) {
        this.effects[actionId] = new ParticleEmitter(4, 1000, 1000, -30, 0, 60, 10, 0, 0, -10240, -10240, 0, 0, 0, 128000, 1, 0, 0, 0, 0, 0, -400, -400, 800, (GLLib.mu.nextInt() % 64) + 550, 3, 51200);
        this.effects[actionId].initialize(4);
    }

    /**
     * Tests one bit of stats[12]; for example, flag 3 tests value 8. Java masks the shift count,
     * so flag 32 tests bit 0 again.
     */
    private boolean hasFlag(int flag) {
        return (this.stats[12] & (1 << flag)) != 0;
    }

    /**
     * Returns true when no kind-39 actor of the active group has a stats[3] other than value. It is
     * also true when there are no such actors at all.
     */
    public static boolean isLastOfKind(int value) {
        // The loop returns false at the first kind-39 actor of the active group whose stats[3]
        // differs.
        boolean bossFlag = false;
        for (int i = 0; i < pool.length; i++) {
            if (pool[i] != null && pool[i].kind == 39 && pool[i].groupId == GameEngine.activeGroupId && pool[i].stats[3] != value) {
                return bossFlag;
            }
        }
        bossFlag = true;
        return bossFlag;
    }

    /**
     * True when any kind-39 actor of the active group has stats[3] equal to 4; the scan stops at
     * the first match.
     */
    static boolean hasKindFour(int x) {
        boolean result = false;
        for (int i = 0; i < pool.length; i++) {
            if (pool[i] != null && pool[i].kind == 39 && pool[i].groupId == GameEngine.activeGroupId && pool[i].stats[3] == 4) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Message handler for ordinary placed actors. Event 0 resets parts, 3 handles touch, 4
     * updates, 9 to 11 and 13 draw, and 12 updates sub-units; states other than 0 and 1 ignore
     * everything.
     */
    private void handleEvent(int evt) {
        switch (this.state) {
            case 0:
                // On event 0 each non-null part is reset.
                if (evt == 0 && this.parts != null) {
                    for (int i = 0; i < this.parts.length; i++) {
                        if (this.parts[i] != null) {
                            this.parts[i].reset();
                        }
                    }
                }
                // A touch is ignored on the actor whose popup is open.
                if (evt == 3 && (!actionActive || selectedUnit != this)) {
                    handleDrag();
                    if (isActive()) {
                        int pressed;
                        // A press counts when the touch is inside the actor, or when
                        // isSlotUsable(10) returns true.
                        if (!isTouchInside() && !isSlotUsable(10)) {
                            pressed = 0;
                        } else {
                            pressed = 1;
                        }
                        int handled;
                        // Any press first goes to handleCancel(true) and marks the touch handled.
                        if (pressed != 0) {
                            handleCancel(true);
                            handled = 1;
                        } else {
                            handled = 0;
                        }
                        // stats[5] of -1 clears bit 0x400 and skips all phase handling, even for a
                        // press.
                        if (this.stats[5] == -1) {
                            this.flags &= ~0x400;
                        } else if (pressed != 0) {
                            // Checked in priority order: phase 13 starts death, then stats[8] of 0
                            // asks for confirmation or completes work depending on stats[9]; only
                            // when stats[8] is not 0 are phases 2, 4 and 11 handled.
                            if (this.phase == 13) {
                                startDeath();
                            } else if (this.stats[8] == 0) {
                                if (this.stats[9] == 0) {
                                    GameEngine.pendingActor = this;
                                    GameEngine.showConfirm(2, GameEngine.formatActorString(GameEngine.getString(128, 0), this.kind, this.typeId, GameEngine.decodeInt(baseStats[this.typeId][35]), 1), 10, true);
                                } else {
                                    completeWork();
                                }
                            } else if (this.phase == 2) {
                                GameEngine.playSound(56, false);
                                // On a successful spend, phase 2 moves to 3 and the anchor, health
                                // and parts are reset. On failure a hint is shown, stats[19] gets
                                // a deadline 3000 after gameTime, and startAction runs.
                                if (GameEngine.trySpend(2, computeBonus())) {
                                    setAnchor(3, 1500);
                                    this.phase = 3;
                                    resetHealth();
                                    allocateParts(1);
                                    GameEngine.trackEvent(14, this.typeId, -1, -1);
                                } else {
                                    this.hintText = GameEngine.getString(257, 0);
                                    this.stats[19] = ((int) GameEngine.gameTime) + 3000;
                                    startAction(this.stats[3]);
                                }
                            } else if (this.phase == 4) {
                                finishProduction();
                            } else if (this.phase == 11) {
                                String text = GameEngine.formatActorString(GameEngine.getString(113, 0), this.kind, this.typeId, GameEngine.decodeInt(baseStats[this.typeId][10]), 0);
                                eventSource = this;
                                eventKind = this.kind;
                                eventType = this.typeId;
                                GameEngine.showConfirm(3, text, 15, true);
                                GameEngine.playSound(48, false);
                            }
                            // Tracked for any press that reaches this point, even when no phase
                            // matched.
                            GameEngine.trackEvent(2, this.kind, this.typeId, -1);
                            handled = 1;
                        }
                        // The touch is consumed only when this actor used it, leaving it for
                        // others otherwise.
                        if (handled != 0) {
                            GameEngine.clearTouch();
                        }
                    }
                }
                if (evt == 4) {
                    if (this.stats[5] == -1) {
                        this.flags &= ~0x400;
                    }
                    updateParts();
                    // While this actor is dragged in input mode 2, the rest of the update is
                    // skipped, so no timer advances and bonusTime is kept.
                    if (GameEngine.inputMode == 2 && GameEngine.draggedActor == this) {
                        break;
                    }
                    if (!isTouchInside()) {
                        isSlotUsable(10);
                    }
                    tickDecay();
                    // Timers run only while simFlags bit 0 is set, in phase 1 or 3. For example,
                    // stats[6] = 500 with GLLib.lX = 100 and bonusTime = 450 gives -50, so phase 1
                    // becomes 2.
                    if ((GameEngine.simFlags & 1) != 0 && (this.phase == 1 || this.phase == 3)) {
                        this.stats[6] = this.stats[6] - (GLLib.lX + this.bonusTime);
                        if (this.stats[6] <= 0) {
                            if (this.phase == 1) {
                                this.phase = 2;
                            } else if (this.phase == 3) {
                                this.phase = 4;
                            }
                        }
                    }
                    // Cleared after use so a credit from advanceTime applies only once.
                    this.bonusTime = 0;
                    // Three independent countdowns for group 0. When one reaches zero,
                    // updateTrainingStats runs and the countdown reloads to the full column value,
                    // so any overshoot below zero is dropped.
                    if (this.groupId == 0 && (GameEngine.simFlags & 1) != 0) {
                        this.stats[14] = this.stats[14] - GLLib.lX;
                        if (this.stats[14] <= 0) {
                            updateTrainingStats();
                            this.stats[14] = baseStats[this.typeId][36];
                        }
                        this.stats[15] = this.stats[15] - GLLib.lX;
                        if (this.stats[15] <= 0) {
                            updateTrainingStats();
                            this.stats[15] = baseStats[this.typeId][37];
                        }
                        this.stats[16] = this.stats[16] - GLLib.lX;
                        if (this.stats[16] <= 0) {
                            updateTrainingStats();
                            this.stats[16] = baseStats[this.typeId][38];
                        }
                    }
                    // stats[4] remembers the last seen stats[3]; a change starts a 3000 effect
                    // with sprites[8] at frame stats[3] + 25, placed at the world position offset
                    // by stats[40] and stats[41].
                    if (this.stats[3] != this.stats[4]) {
                        this.effectSprite = GameEngine.sprites[8];
                        this.animTimer = this.stats[3] + 25;
                        this.effectTime = 3000;
                        this.effectY = this.worldX + this.stats[40];
                        this.effectZ = this.worldY + this.stats[41];
                        this.stats[4] = this.stats[3];
                    }
                    chooseAnimation();
                }
                if (evt == 9) {
                    drawSprite();
                }
                if (evt == 10) {
                    drawSpriteFrame();
                    if (GameEngine.isLowDetail()) {
                        layoutSubUnits();
                    }
                }
                if (evt == 11) {
                    drawOverlays();
                }
                if (evt == 13) {
                    drawMessage();
                }
                // Sub-units are laid out in event 10 in low-detail mode and updated in event 12
                // otherwise, so only one of the two runs per mode.
                if (evt == 12 && !GameEngine.isLowDetail()) {
                    updateSubUnits();
                }
                break;
            case 1:
                if (evt == 4) {
                    updateParts();
                    tickDecay();
                    decayFlash();
                    // Once actionTimer is at or below zero, pendingAction picks the result; any
                    // code, even an unknown one, then ends with allocateParts(0).
                    if (actionTimer <= 0) {
                        if (pendingAction == 11) {
                            performStrike();
                        } else if (pendingAction == 4) {
                            completeAction();
                        } else if (pendingAction == 1) {
                            GameEngine.playSound(70, false);
                            // Code 1 grants a computed reward, then counts stats[17] down while
                            // the kind-40, type-6 actor meets its costTable threshold. At zero,
                            // phase becomes 11 and the count reloads from GLLib.q(5, 10).
                            grantReward(this, 1, computeReward(true));
                            Actor workshop = findActor(40, 6, 0, -1);
                            if (workshop != null && workshop.stats[5] >= costTable[workshop.stats[4]][1]) {
                                stats[17]--;
                                if (stats[17] <= 0) {
                                    phase = 11;
                                    stats[17] = GLLib.q(5, 10);
                                }
                            }
                        } else if (pendingAction == 3) {
                            GameEngine.playSound(70, false);
                            // Code 3 grants the amount in baseStats column 25 of this type.
                            grantReward(this, 0, GameEngine.decodeInt(baseStats[typeId][25]));
                        }
                        allocateParts(0);
                    }
                }
                if (evt == 9) {
                    drawSprite();
                }
                if (evt == 10) {
                    drawSpriteFrame();
                    if (GameEngine.isLowDetail()) {
                        layoutSubUnits();
                    }
                }
                if (evt == 11) {
                    drawOverlays();
                }
                if (evt == 13) {
                    drawMessage();
                }
                if (evt == 12 && !GameEngine.isLowDetail()) {
                    updateSubUnits();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Message handler for pickups. State 0 floats the item and waits for a touch or for its
     * countdown, and state 1 flies it to its HUD anchor and pays the amount when both animations
     * end.
     */
    private void updatePickup(int evt) {
        switch (this.state) {
            case 0:
                if (evt == 0) {
                    // stats[1] becomes 4000 plus GLLib.q(0, 3000) and is counted down in event 4.
                    stats[1] = GLLib.q(0, 3000) + 4000;
                    effect = new ParticleEmitter(1, 0, 4000, -10, -10, 20, 20, -12800, 12800, -38400, -38400, 0, 204800, 128000, 204800,
                            1, 0, 0, 0, 0, 0, -400, -400, 800, (GLLib.mu.nextInt() % 10) + 525, 3, 51200);
                    effect.start();
                }
                // A touch on parts[0] starts the collect animation and plays a sound by type; for
                // type 1 the sound depends on whether the amount exceeds 500.
                if (evt == 3 && isTouched(parts[0])) {
                    allocateParts(1);
                    switch (typeId) {
                        case 0:
                            GameEngine.playSound(76, false);
                            break;
                        case 1:
                            if (stats[0] > 500) {
                                GameEngine.playSound(51, false);
                                break;
                            }
                            GameEngine.playSound(52, false);
                            break;
                        case 2:
                            GameEngine.playSound(57, false);
                            break;
                        default:
                            break;
                    }
                    GameEngine.clearTouch();
                }
                if (evt == 4) {
                    effect.update(GLLib.lX);
                    // The emitter offset has 8 fractional bits and is rounded by adding 128 before
                    // the shift: an offset of 640 gives (640 + 128) >> 8 = 3 pixels from base
                    // stats[2].
                    worldX = stats[2] + (effect.getX(0) + 128 >> 8);
                    worldY = stats[3] + (effect.getY(0) + 128 >> 8);
                    updateParts();
                    // Bit 0x800 requests one switch to animation (stats[6] << 2) + 1 after the
                    // current one finishes; with stats[6] = 2 that is 9, while flight uses 10.
                    if (parts[0].isFinished() && (flags & 0x800) != 0) {
                        flags &= ~0x800;
                        parts[0].setAnim((stats[6] << 2) + 1, -1);
                    }
                    stats[1] -= GLLib.lX;
                    // Collected automatically once the timer runs out.
                    if (stats[1] <= 0) {
                        // The same collect step and sounds as the touch path.
                        allocateParts(1);
                        switch (typeId) {
                            case 0:
                                GameEngine.playSound(76, false);
                                break;
                            case 1:
                                if (stats[0] > 500) {
                                    GameEngine.playSound(51, false);
                                    break;
                                }
                                GameEngine.playSound(52, false);
                                break;
                            case 2:
                                GameEngine.playSound(57, false);
                                break;
                            default:
                                break;
                        }
                    }
                }
                if (evt == 11) {
                    drawPickup();
                }
                // Event 1 drops the emitter.
                if (evt == 1) {
                    effect = null;
                }
                break;
            case 1:
                if (evt == 0) {
                    // Flight starts from the centre of parts[0]'s current frame, with the emitter
                    // and the shared per-type animation placed there.
                    bounds = GameEngine.getFrameRect(parts[0]);
                    SoundTilePlayer anim;
                    switch (typeId) {
                        case 0:
                            anim = GameEngine.pickupAnimRes3;
                            break;
                        case 1:
                            anim = GameEngine.pickupAnimRes0;
                            break;
                        case 2:
                            anim = GameEngine.pickupAnimRes2;
                            break;
                        default:
                            anim = null;
                            break;
                    }
                    pickupAnim = anim;
                    pickupAnim.setAnim(-1, 1);
                    centerX = (bounds[2] + bounds[0]) / 2;
                    centerY = (bounds[3] + bounds[1]) / 2;
                    effect = ParticleEmitter.create(10, 800, 1000, centerX, centerY, -12800, 12800, -12800, 12800, 0, 0, -1, -1, 1);
                    effect.start();
                    parts[0].setAnim((stats[6] << 2) + 2, -1);
                    // Types 0, 1 and 2 use HUD anchors 24, 22 and 25; columns 2 and 3 of that
                    // anchor become the target in stats[4] and stats[5].
                    int anchor = -1;
                    switch (typeId) {
                        case 0:
                            anchor = 24;
                            break;
                        case 1:
                            anchor = 22;
                            break;
                        case 2:
                            anchor = 25;
                            break;
                        default:
                            break;
                    }
                    // Flight target on the HUD.
                    stats[4] = GameEngine.hudAnchors[3][anchor][2];
                    // Fixed for the whole flight; event 4 steers toward it.
                    stats[5] = GameEngine.hudAnchors[3][anchor][3];
                }
                if (evt == 4) {
                    // Each update keeps 90% of the remaining offset: a centre at 300 with target
                    // 100 moves to 100 + 180 = 280. Integer division truncates, so an offset of 1
                    // becomes 0 and the target is reached exactly.
                    int dx = centerX - stats[4];
                    int dy = centerY - stats[5];
                    int targetX = stats[4];
                    centerX = dx * 90 / 100 + targetX;
                    centerY = stats[5] + dy * 90 / 100;
                    effect.setOrigin(centerX, centerY);
                    effect.update(GLLib.lX);
                    updateParts();
                    // Arrival is checked once: within 5 pixels on both axes, stats[9] becomes 1,
                    // and the collect and per-type burst animations start at the target.
                    if (stats[9] == 0) {
                        int distX = centerX - stats[4];
                        int distY = centerY - stats[5];
                        if ((distX < 0 ? -distX : distX) < 5 && (distY < 0 ? -distY : distY) < 5) {
                            stats[9] = 1;
                            pickupAnim.setAnim(1, 1);
                            pickupAnim.setPosition(stats[4], stats[5]);
                            switch (typeId) {
                                case 0:
                                    hoverPart = GameEngine.burstAnimRes3;
                                    hoverPart.setAnim(8, 1);
                                    break;
                                case 1:
                                    hoverPart = GameEngine.burstAnimRes0;
                                    hoverPart.setAnim(2, 1);
                                    break;
                                case 2:
                                    hoverPart = GameEngine.burstAnimRes2;
                                    hoverPart.setAnim(6, 1);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    // Animations advance only after one has been set; without a burst, hoverPart
                    // falls back to the collect animation.
                    if (pickupAnim.getAnim() >= 0) {
                        pickupAnim.advance(GLLib.lX);
                        if (hoverPart == null) {
                            hoverPart = pickupAnim;
                        }
                        hoverPart.advance(GLLib.lX);
                        // When both animations end, stats[0] goes to the resource for the type (0
                        // to 3, 1 to 0, 2 to 2), a "+ amount" text appears, and dirty is set.
                        if (pickupAnim.isFinished() && hoverPart.isFinished()) {
                            GameEngine.trackEvent(6, stats[7], stats[8], typeId);
                            int amount = stats[0];
                            int textType = 0;
                            switch (typeId) {
                                case 0:
                                    GameEngine.addResource(3, amount);
                                    GameEngine.setResourceDirty(true);
                                    textType = 3;
                                    break;
                                case 1:
                                    GameEngine.addResource(0, amount);
                                    textType = 1;
                                    break;
                                case 2:
                                    GameEngine.addResource(2, amount);
                                    textType = 2;
                                    break;
                                default:
                                    break;
                            }
                            GameEngine.addFloatingText("+ " + amount, floatTextKind, 0, centerX + floatTextOffsetX, centerY, 0, floatTextColor, GameEngine.textFont, textType);
                            dirty = true;
                        }
                    }
                }
                if (evt == 11) {
                    Math.abs(centerX - stats[4]);
                    // The value is capped at 255 and grows with vertical distance: 40 pixels away
                    // gives 40, 300 gives 255; it is stored in GLLib.ny[12][1] around drawPickup.
                    int alpha = Math.min(255, Math.abs(centerY - stats[5]));
                    GLLib.c(12, false);
                    GLLib.ny[12][1] = alpha;
                    drawPickup();
                    GLLib.d(12, false);
                    int palette;
                    // Each type gets its own palette on sprites[32] before the particles are
                    // drawn.
                    switch (typeId) {
                        case 0:
                            palette = 1;
                            break;
                        case 1:
                            palette = 3;
                            break;
                        case 2:
                            palette = 2;
                            break;
                        default:
                            palette = -1;
                            break;
                    }
                    GameEngine.sprites[32].setPalette(palette);
                    effect.draw(GLLib.lI, GameEngine.sprites[32], 6, 0, 0, false);
                }
                if (evt == 1) {
                    effect = null;
                }
                break;
            default:
                break;
        }
    }

    /**
     * False only for kinds 0, 2, 6, 8 and 13.
     */
    public static boolean isSelectable(int kind) {
        return kind != 0 && kind != 13 && kind != 6 && kind != 8 && kind != 2;
    }

    public static boolean isNotSelectable(int kind) {
        return !isSelectable(kind);
    }

    public static boolean canSelect(int x) {
        return isSelectable(x);
    }

    /**
     * Places a new actor in the first free slot of the current group's pool.
     */
    public static int addUnit(int kind, int typeId, int flags, int value, int y) {
        int iUnitIndex = findFreeSlot();
        // The constructor receives the slot number, which removeSelf later uses through index.
        // When the pool is full, this returns -1 and stores nothing.
        if (iUnitIndex >= 0) {
            pool[iUnitIndex] = new Actor(kind, typeId, iUnitIndex, flags, value, y);
        }
        return iUnitIndex;
    }

    /**
     * Stores the cell, then reads the position tileToScreen leaves in GameEngine.resultX and
     * resultY, so those reads must follow the call.
     */
    private void setCell(int kind, int cellX, int cellY) {
        this.tileX = cellX;
        this.tileY = cellY;
        GameEngine.tileToScreen(kind, cellX, cellY);
        this.worldX = GameEngine.resultX;
        this.worldY = GameEngine.resultY;
    }

    /**
     * Credits delta to bonusTime of group-0 actors of kinds 39 to 42 in gridObjects[0], whatever
     * group is selected. The long sum is cast back to int, so a large delta wraps.
     */
    public static void advanceTime(long delta) {
        Actor[] list = gridObjects[0];
        for (Actor obj : list) {
            if (obj != null && (obj.kind == 39 || obj.kind == 40 || obj.kind == 41 || obj.kind == 42) && obj.groupId == 0) {
                obj.bonusTime = (int) (((long) obj.bonusTime) + delta);
            }
        }
    }

    /**
     * Opens screen state 16 for obj by storing it as the inspected actor first.
     */
    public static void drawObject(Actor obj) {
        GameEngine.inspectedActor = obj;
        GameEngine.changeState(16, true, true);
    }

    /**
     * Like addUnit but uses the no-argument constructor; it returns -1 when no slot is free.
     */
    private static int allocEmpty() {
        int slot = findFreeSlot();
        if (slot >= 0) {
            pool[slot] = new Actor();
        }
        return slot;
    }

    /**
     * Returns the lowest empty slot among the first poolSize slots, or -1 when all are taken.
     */
    private static int findFreeSlot() {
        for (int i = 0; ((short) i) < poolSize; i = (short) (i + 1)) {
            if (pool[i] == null) {
                return i;
            }
        }
        return -1;
    }

    /**
     * updateBounds2 runs first unless attackRange is 2; the actor is then unlinked and its slot
     * cleared, so index must still be its real slot.
     */
    private void removeSelf() {
        if (this.attackRange != 2) {
            updateBounds2();
        }
        removeFromList(this);
        pool[this.index] = null;
    }

    /**
     * Only the current group's pool is cleared; other groups keep their actors.
     */
    public static void removeAll() {
        for (int i = 0; i < pool.length; i++) {
            if (pool[i] != null) {
                pool[i].removeSelf();
            }
        }
    }

    // Hides actors outside the view; visible ones get message 10.
    static void updateOnScreen() {
        // Every actor starts visible; those with attackRange 2 are never culled and never get
        // message 10.
        for (Actor fb = drawHead; fb != null; fb = fb.drawNext) {
            fb.visible = true;
            if (fb.attackRange != 2) {
                // The box spans width * 64 pixels from worldX and starts 200 above worldY. For
                // width 2 and height 1, it ends at worldX + 127 and worldY + 15.
                int gLeft = fb.worldX;
                int gTop = fb.worldY - 200;
                int gRight = ((fb.width << 6) + gLeft) - 1;
                int gBottom = ((fb.height << 4) + 200 + gTop) - 1;
                int screenLeft = GameEngine.toScreenX(gLeft);
                int screenTop = GameEngine.toScreenY(gTop);
                // Kind 42 is never hidden, even when its box is off screen.
                if (!GameEngine.isOnScreen(screenLeft, screenTop, (GameEngine.toScreenX(gRight) - screenLeft) + 1, (GameEngine.toScreenY(gBottom) - screenTop) + 1) && fb.kind != 42) {
                    fb.visible = false;
                    continue;
                }
                fb.onMessage(10);
            }
        }
    }
}
