/*
 * Actor keeps the placement, animation and save state of one map object, plus static tables shared
 * by all actors and indexed by typeId, most of them read through Game.decodeValue. Behaviour
 * branches on kind (38 to 42 and 101). A new object is moved with touch in handleDrag and clamped
 * to the current map, drawn with a tint by draw while canPlace fails, and committed by place,
 * which writes the tiles and charges its cost. For kind 39, canStartAction checks whether an
 * action may start, and completeAction or cancelAction ends it by releasing the handles kept in
 * stats. serialize writes a fixed-size record per kind whose length getSaveSize reports.
 */
package com.solsatra.android.GAND.GloftWZMR.S800x480;

final class Actor
{
    /**
     * Shared per-type tables indexed by typeId. Entries are normally passed through
     * Game.decodeValue before use, but updateStage copies baseStats columns 36 to 38 raw.
     */
    public static int[][] animData;
    public static int[][] baseStats;
    public static int[][] monsterStats;
    public static int[][] attackData;
    public static int cameraX;
    public static int cameraY;
    /**
     * The touch-to-actor offset recorded when a drag starts in handleDrag. Each later drag or
     * release point subtracts it, so the actor keeps its grip point instead of jumping under the
     * finger. It is static, so one drag at a time shares it.
     */
    private static int dragOffsetX;
    private static int dragOffsetY;
    /**
     * A shared animation player that draw re-points at each actor before painting.
     */
    private static SoundTilePlayer drawBuffer;
    /**
     * A scratch array filled by Game.getFrameData in initFrameData. Its first two entries are
     * copied into stats[0] and stats[1].
     */
    private static int[] pendingEvents = new int[20];
    private static int[][] levelFrames;
    static int[] offsets;
    /**
     * While true, the four handle* input methods call resetSelection instead of starting an
     * action.
     */
    private static boolean actionActive;
    public int tileX;
    public int tileY;
    /**
     * The footprint in tiles, used for the tile writes, the map clamp and the draw variant.
     */
    public int width = 1;
    private int height = 1;
    public int groupId = 0;
    public boolean dirty = false;
    /**
     * processPending consumes actionId, state and lastAnim as a small queue. When hasNext is set,
     * state moves into actionId and lastAnim moves into state.
     */
    private int actionId = -1;
    public int state = 0;
    private int lastAnim = -1;
    private boolean hasExtra = false;
    private boolean hasNext = false;
    private boolean canMove = true;
    public int typeId;
    /**
     * Per-instance data whose slots mean different things per kind. For kind 39, stats[8],
     * stats[10] and stats[11] hold handles or markers that are reset to -1 when released.
     */
    int[] stats;
    public int kind;
    /**
     * Bits seen here: handleDrag acts only with 0x80 set, and 0x100 marks a drag in progress.
     * 0x200 marks a placement not yet paid for, 0x4000 a placement not yet registered, and 0x8000
     * charges the selected kind and type instead of this actor's own cost. 0x20 is never saved.
     */
    public int flags;
    public int worldX;
    public int worldY;
    public int imageIndex;
    public int frame;
    int phase = 0;
    private int anchorX;
    public int anchorYSaved;
    private int anchorY;

    /**
     * Ends a running kind-39 action. It clears the stats[8] marker that canStartAction checks,
     * adds one through adjustCount, releases the stats[10] effect, rolls a chance to set the last
     * slot, plays a sound, resets the animation and advances the stage.
     */
    public final void completeAction() {
        stats[8] = -1;
        adjustCount(1);
        Game.releaseEffect(stats[10]);
        stats[10] = -1;
        Game.fireEvent(8, typeId, -1, -1);
        // The chance comes from baseStats column 33 when the one-shot stats[13] flag is 1, and
        // from column 32 otherwise. The flag is then cleared, so the column-33 chance applies to a
        // single completion.
        int chance = stats[13] == 1 ? Game.decodeValue(baseStats[typeId][33]) : Game.decodeValue(baseStats[typeId][32]);
        if (stats[13] == 1) {
            stats[13] = 0;
        }
        int count = stats[0] + stats[1];
        // With a decoded chance of 25, a roll of 0 to 25 sets slot count-1, the last position of
        // the getTotal sum, while a higher roll leaves it alone. refreshSlot runs either way.
        if (GLLib.randomInt(0, 100) <= chance) {
            Game.fireEvent(17, typeId, -1, -1);
            setSlot(count - 1, true);
        }
        refreshSlot(count - 1);
        resetTarget();
        // The sound is fixed for the listed typeIds. Any other type picks by decoded baseStats
        // column 39: 0 gives 42, 2 or 3 gives 40, and anything else gives 41.
        switch (typeId) {
            case 4:
            case 10:
            case 20:
            case 29:
            case 30:
            case 31:
            case 33:
            case 35:
            case 39:
                Game.playSound(43, false);
                break;
            case 7:
            case 9:
            case 12:
            case 14:
            case 17:
                Game.playSound(40, false);
                break;
            case 15:
                Game.playSound(34, false);
                break;
            case 28:
                Game.playSound(38, false);
                break;
            default:
                switch (Game.decodeValue(baseStats[typeId][39])) {
                    case 0:
                        Game.playSound(42, false);
                        break;
                    case 2:
                    case 3:
                        Game.playSound(40, false);
                        break;
                    default:
                        Game.playSound(41, false);
                        break;
                }
                break;
        }
        Game.playSound(12, false);
        // Returns to the type's idle animation from baseStats column 23. updateStage then moves
        // stats[3] up one step before the redraws are requested.
        applyAnim(this, 0, Game.decodeValue(baseStats[typeId][23]));
        updateStage();
        Game.invalidate(7);
        Game.invalidate(0);
    }

    /**
     * Releases the same marker and effect as completeAction, but adds no count, rolls no chance,
     * plays no sound and does not advance the stage.
     */
    public final void cancelAction() {
        stats[8] = -1;
        Game.releaseEffect(stats[10]);
        stats[10] = -1;
        resetTarget();
        Game.invalidate(7);
        Game.invalidate(0);
    }

    // Sets Game.actionStatus to the reason the action can or cannot start
    public final boolean canStartAction() {
        boolean result = false;
        // The first failing check wins, so the status codes mean: 4 wrong kind, 1 stats[0] below
        // 2, 2 an action already pending (stats[8] not negative), 3 stats[1] at or above the
        // decoded baseStats column 7 limit, and 0 ready.
        if (kind != 39) {
            Game.actionStatus = 4;
        } else if (stats[0] < 2) {
            Game.actionStatus = 1;
        } else if (stats[8] >= 0) {
            Game.actionStatus = 2;
        } else if (stats[1] >= Game.decodeValue(baseStats[typeId][7])) {
            Game.actionStatus = 3;
        } else {
            Game.actionStatus = 0;
            result = true;
        }
        return result;
    }

    public final boolean isWorking() {
        // Phases 11 and 12 count as working, and only for kind 39.
        return kind == 39 && (phase == 11 || phase == 12);
    }

    /**
     * Arms timer 1 with 500 and sets phase 1. refreshState runs before changeState(1), the reverse
     * of finishWork's order.
     */
    public final void beginWork() {
        setTimer(1, 500);
        Game.playSound(50, false);
        phase = 1;
        refreshState();
        changeState(1);
    }

    public final int getTotal() {
        return stats[0] + stats[1];
    }

    /**
     * stats[3] steps 0 to 1 to 2 and then stays, since values of 2 or more are left unchanged.
     * stats[14] to stats[16] are refreshed from raw baseStats columns 36 to 38, and serialize
     * writes them back as ints.
     */
    final void updateStage() {
        int stage = stats[3];
        if (stage == 1) {
            stats[3] = 2;
        } else if (stage == 0) {
            stats[3] = 1;
        }
        stats[14] = baseStats[typeId][36];
        stats[15] = baseStats[typeId][37];
        stats[16] = baseStats[typeId][38];
    }

    /**
     * Releases the stats[11] marker, fires event 30 and returns to state 0 and phase 1.
     */
    public final void finishWork() {
        Game.releaseMarker(stats[11]);
        stats[11] = -1;
        Game.playSound(70, false);
        Game.fireEvent(30, typeId, -1, -1);
        changeState(0);
        phase = 1;
        refreshState();
        Game.invalidate(10);
        Game.invalidate(0);
    }

    /**
     * Takes out one slot of the stats[2]+2 slots and closes the gap. Example: with stats[2]=1
     * there are slots 0 to 2. With slot 1 unset and slot 2 set, the search stops at 1, slot 1
     * takes slot 2's value, and bit 2 of stats[12] is cleared.
     */
    public final void removeSlot() {
        int slotCount = stats[2] + 2;
        int index = slotCount - 1;
        // find the last slot that is not set
        while (true) {
            if (index < 0) {
                index = -1;
                break;
            }
            if (!isSlotSet(index)) {
                break;
            }
            index--;
        }
        // When every slot is set, the last slot is the one removed, so the shift loop below does
        // not run.
        if (index == -1) {
            index = slotCount - 1;
        }
        // shift the following slots down by one
        for (; index < slotCount - 1; index++) {
            setSlot(index, isSlotSet(index + 1));
        }
        int mask = stats[12];
        slotCount--;
        stats[12] = ~(1 << slotCount) & mask;
        adjustCount(-1);
        Game.fireEvent(25, typeId, -1, -1);
    }

    /**
     * Takes the image and frame limit from the levelFrames row stats[4]. The level frame stats[5]
     * is used while the actor is placed and stats[5] is below the limit. Otherwise the monster
     * image (decoded monsterStats column 1 plus 52) with frame 1 is used. Frame data then supplies
     * stats[0] and stats[1] before updateBounds runs.
     */
    public final void initFrameData() {
        int image = levelFrames[stats[4]][0];
        int maxFrame = levelFrames[stats[4]][1];
        if ((flags & 0x200) == 0 && stats[5] < maxFrame) {
            imageIndex = image;
            frame = stats[5];
        } else {
            imageIndex = Game.decodeValue(monsterStats[typeId][1]) + 52;
            frame = 1;
        }
        Game.getFrameData(Game.sprites[imageIndex], frame, pendingEvents, 0, 0, 0, true);
        stats[0] = pendingEvents[0];
        stats[1] = pendingEvents[1];
        updateBounds();
    }

    /**
     * When hasNext is set, it sends message 1 to close the current action if there is one, then
     * promotes the queued values. canMove then sends message 0 once, for the newly current action.
     */
    final void processPending() {
        if (hasNext) {
            if (actionId != -1) {
                onMessage(1);
            }
            hasNext = false;
            canMove = true;
            actionId = state;
            state = lastAnim;
            lastAnim = -1;
            hasExtra = false;
        }
        if (canMove) {
            canMove = false;
            onMessage(0);
        }
    }

    public final void draw() {
        // Variants come in pairs per width capped at 8 tiles, with blocked variants 14 further on
        // and the odd index used while dragging. Width 3 placeable and idle gives 4. Width 3
        // blocked and dragging gives 4+14+1=19.
        int animIndex = Math.min(7, width - 1) << 1;
        updateAnim();
        boolean placeable = canPlace();
        if (!placeable) {
            animIndex += 14;
        }
        int anim = (flags & 0x100) != 0 ? animIndex + 1 : animIndex;
        // The tick and frame are saved before setAnim and put back, so switching between the
        // placeable and blocked variants keeps the animation position.
        int tick = drawBuffer.tick;
        int currentFrame = drawBuffer.getFrame();
        drawBuffer.setAnim(anim, -1);
        drawBuffer.setFrame(currentFrame);
        drawBuffer.setTick(tick);
        drawBuffer.setPosition(Game.worldToScreenX(worldX), Game.worldToScreenY(worldY));
        drawBuffer.setTick(GLLib.frameCounter);
        Game.drawAnim(drawBuffer);
        // Kind 38 gets an extra frame from sprite sheet 14, chosen by width starting at frame 56.
        if (kind == 38) {
            Game.sprites[14].paintFrame(GLLib.graphics, width - 1 + 56, Game.worldToScreenX(worldX), Game.worldToScreenY(worldY), 0, 0);
        }
        // The tint is switched on just before message 9 paints the actor and switched off right
        // after it, so nothing else drawn this frame is tinted. Game.useAltTint decides whether
        // effect 18 or effect 12 carries it.
        if (!placeable) {
            if (Game.useAltTint()) {
                GLLib.effectParams[18][2] = 128;
            } else {
                GLLib.enableEffect(12, false);
                GLLib.effectParams[12][1] = 128;
            }
        }
        onMessage(9);
        if (!placeable) {
            if (Game.useAltTint()) {
                GLLib.effectParams[18][2] = -1;
            } else {
                GLLib.disableEffect(12, false);
            }
        }
    }

    /**
     * Does nothing unless flag 0x80 is set. Before a drag, a tap moves the actor under the touch
     * point, shifted left by width*32-16. A press inside the actor's area starts a drag and
     * records the grip offset.
     */
    public final void handleDrag() {
        if ((flags & 0x80) != 0) {
            if ((flags & 0x100) == 0) {
                if (Game.isTapped()) {
                    Game.setDragState(2);
                    worldX = Game.screenToWorldX(Game.cameraScrollX + Game.getTouchX());
                    worldY = Game.screenToWorldY(Game.cameraScrollY + Game.getTouchY());
                    worldX -= width * 32;
                    worldX += 16;
                } else if ((Game.touchFlags & Game.touchPressedMask) != 0 && containsPoint(Game.getTouchX(), Game.getTouchY())) {
                    GLLib.debugLog(" --- Point In Base -- ");
                    flags |= 0x100;
                    Game.setDragState(1);
                    dragOffsetX = Game.screenToWorldX(Game.cameraScrollX + Game.getTouchX()) - worldX;
                    dragOffsetY = Game.screenToWorldY(Game.cameraScrollY + Game.getTouchY()) - worldY;
                }
                updatePosition();
                Game.scrollTo(offsets[0], offsets[1], 8);
            } else {
                updatePosition();
                int dx = Game.worldToScreenX(offsets[0]) - Viewport.originX;
                int dy = Game.worldToScreenY(offsets[1]) - Viewport.originY;
                // While dragging, the camera follows only once the target is 750 or more screen
                // units from the viewport origin horizontally, or 430 or more vertically.
                if (Math.abs(dx) >= 750 || Math.abs(dy) >= 430) {
                    Game.scrollTo(offsets[0], offsets[1], 8);
                }
                // On release, the drag flag clears and the final position comes from the release
                // point. Until then it tracks the current drag point.
                if ((Game.touchFlags & Game.touchReleasedMask) != 0) {
                    Game.setDragState(2);
                    flags &= ~0x100;
                    worldX = Game.screenToWorldX(Game.cameraScrollX + Game.getReleaseX()) - dragOffsetX;
                    worldY = Game.screenToWorldY(Game.cameraScrollY + Game.getReleaseY()) - dragOffsetY;
                } else {
                    worldX = Game.screenToWorldX(Game.cameraScrollX + Game.getDragX()) - dragOffsetX;
                    worldY = Game.screenToWorldY(Game.cameraScrollY + Game.getDragY()) - dragOffsetY;
                }
            }
            // The actor is moved to the raw tile first, then the tile result is clamped and moved
            // again. X is held between the map's right bound minus its row height and the right
            // bound minus width. Y is held between 0 and mapHeight minus height. Example: right
            // bound 40 and width 3, tile 38 gives 41 >= 40, so x becomes 37.
            Game.worldToTile(worldX, worldY);
            moveToTile(Game.tileResultX, Game.tileResultY);
            // keep the actor inside the current map
            int row = Game.mapBounds[Game.currentMap][0];
            int mapHeight = Game.mapHeights[Game.currentMap][row];
            int minX = Game.mapBounds[Game.currentMap][1] - mapHeight;
            if (Game.tileResultX < minX) {
                Game.tileResultX = minX;
            }
            if (Game.tileResultX + width >= Game.mapBounds[Game.currentMap][1]) {
                Game.tileResultX = Game.mapBounds[Game.currentMap][1] - width;
            }
            if (Game.tileResultY < 0) {
                Game.tileResultY = 0;
            }
            if (Game.tileResultY + height >= mapHeight) {
                Game.tileResultY = mapHeight - height;
            }
            moveToTile(Game.tileResultX, Game.tileResultY);
        }
    }

    /**
     * Marks the tiles with state 2 and writes kind into the footprint.
     */
    public final void place() {
        setTileState(2);
        Game.setTiles(tileX, tileY, width, height, 2, kind);
        // Registration happens once, because the bit is cleared right after it.
        if ((flags & 0x4000) != 0) {
            Game.registerPlacement(kind, typeId);
            flags &= ~0x4000;
        }
        // A 0x200 actor is new and unpaid. Its cost is charged here, either the selected kind and
        // type cost when 0x8000 is set or its own cost, and then the bit is cleared. Per-kind data
        // is set up, event 1 fires, and the starting animation is read from the kind's table.
        if ((flags & 0x200) != 0) {
            if ((flags & 0x8000) != 0) {
                int secondaryCost = Game.secondaryCostOf(Game.selectedKind, Game.selectedType);
                Game.spendResources(Game.primaryCostOf(Game.selectedKind, Game.selectedType), secondaryCost);
                flags &= ~0x8000;
            } else {
                Game.spendResources(getPrimaryCost(kind, typeId), getSecondaryCost(kind, typeId));
            }
            switch (kind) {
                case 38:
                    Game.playSound(50, false);
                    break;
                case 39:
                    Game.playSound(70, false);
                    break;
                case 40:
                    Game.playSound(53, false);
                    break;
                case 41:
                    Game.playSound(74, false);
                    break;
                case 101:
                    Game.playSound(50, false);
                    break;
                default:
                    break;
            }
            flags &= ~0x200;
            if (kind == 40) {
                initFrameData();
            } else if (kind == 41) {
                initSpecialData();
            }
            Game.fireEvent(1, kind, typeId, -1);
            Game.onPlaced(kind, typeId);
            if (kind == 39) {
                applyAnim(this, 0, Game.decodeValue(baseStats[typeId][23]));
            } else if (kind == 40) {
                applyAnim(this, 0, Game.decodeValue(monsterStats[typeId][10]));
            } else if (kind == 41) {
                applyAnim(this, 0, Game.decodeValue(attackData[typeId][13]));
            } else if (kind == 38) {
                applyAnim(this, 0, Game.decodeValue(animData[typeId][9]));
            }
        }
        // Decorations are also recorded on the current map, and the actor is flagged dirty.
        if (kind == 101) {
            Game.placeDecoration(Game.currentMap, tileX, tileY, typeId);
            Game.updateMapObjects();
            Game.invalidate(1);
            dirty = true;
        }
    }

    /**
     * Writes 0 into the same footprint that place wrote kind into.
     */
    public final void clearTiles() {
        setTileState(0);
        Game.setTiles(tileX, tileY, width, height, 2, 0);
        updateBounds();
    }

    /**
     * Both the free check and the valid check must pass. draw uses the result to pick the blocked
     * variant and the tint.
     */
    public final boolean canPlace() {
        return Game.isAreaFree(tileX, tileY, width, height) && Game.isAreaValid(tileX, tileY, width, height);
    }

    public final boolean isOnActiveMap() {
        return groupId == Game.currentMap;
    }

    /**
     * Must match the bytes serialize writes, counting writeShort as 2 and writeInt as 4. Kind 39
     * is 7 shorts, 1 byte, 2 ints, 5 bytes, 4 ints, 4 bytes, 3 ints and 1 byte, which is 61. Kinds
     * other than those listed give 0, and serialize returns null for them.
     */
    public final int getSaveSize() {
        int size = 18;
        switch (kind) {
            case 38:
            case 42:
            case 101:
                break;
            case 39:
                size = 61;
                break;
            case 40:
                size = 35;
                break;
            case 41:
                size = 34;
                break;
            default:
                size = 0;
                break;
        }
        return size;
    }

    // The record layout depends on the kind; returns null when nothing is written
    public final byte[] serialize(byte[] buf, int offset) {
        // Every record starts with kind, typeId, state, phase, flags without 0x20, x and y as
        // shorts, which keeps the low 16 bits. A null buf gets a fresh array of getSaveSize length
        // written from offset 0. Otherwise the caller's array must have room from offset onward,
        // and that same array is returned.
        byte[] result = null;
        switch (kind) {
            case 38: {
                int x = worldX;
                int y = worldY;
                int newFlags = flags & ~0x20;
                // For the actor being edited in mode 2, a placement still carrying 0x200 or 0x4000
                // writes nothing and returns null. Otherwise the position from
                // Game.restorePosition is saved instead of the in-drag one, and the drag and
                // placement bits are dropped.
                if (Game.mode == 2 && Game.selectedActor == this) {
                    if ((flags & 0x4200) != 0) {
                        break;
                    }
                    Game.restorePosition(groupId, cameraX, cameraY);
                    x = Game.restoredX;
                    y = Game.restoredY;
                    newFlags = newFlags & ~0x200 & ~0x4000 & ~0x100 & ~0x80;
                }
                if (buf == null) {
                    buf = new byte[18];
                    offset = 0;
                }
                offset = GLLib.writeShort(buf, offset, (short) kind);
                offset = GLLib.writeShort(buf, offset, (short) typeId);
                offset = GLLib.writeShort(buf, offset, (short) state);
                offset = GLLib.writeShort(buf, offset, (short) phase);
                offset = GLLib.writeShort(buf, offset, (short) newFlags);
                offset = GLLib.writeShort(buf, offset, (short) x);
                offset = GLLib.writeShort(buf, offset, (short) y);
                offset = GLLib.writeShort(buf, offset, (short) stats[0]);
                GLLib.writeShort(buf, offset, (short) stats[1]);
                result = buf;
                break;
            }
            case 39: {
                int x = worldX;
                int y = worldY;
                int newFlags = flags & ~0x20;
                if (Game.mode == 2 && Game.selectedActor == this) {
                    if ((flags & 0x4200) != 0) {
                        break;
                    }
                    Game.restorePosition(groupId, cameraX, cameraY);
                    x = Game.restoredX;
                    y = Game.restoredY;
                    newFlags = newFlags & ~0x200 & ~0x4000 & ~0x100 & ~0x80;
                }
                if (buf == null) {
                    buf = new byte[61];
                    offset = 0;
                }
                offset = GLLib.writeShort(buf, offset, (short) kind);
                offset = GLLib.writeShort(buf, offset, (short) typeId);
                offset = GLLib.writeShort(buf, offset, (short) state);
                offset = GLLib.writeShort(buf, offset, (short) phase);
                offset = GLLib.writeShort(buf, offset, (short) newFlags);
                offset = GLLib.writeShort(buf, offset, (short) x);
                offset = GLLib.writeShort(buf, offset, (short) y);
                // A lone byte store does not advance offset, so the next write starts at offset+1.
                buf[offset] = (byte) anchorX;
                offset = GLLib.writeInt(buf, offset + 1, anchorYSaved);
                offset = GLLib.writeInt(buf, offset, anchorY);
                buf[offset++] = (byte) stats[0];
                buf[offset++] = (byte) stats[1];
                buf[offset++] = (byte) stats[2];
                buf[offset++] = (byte) stats[3];
                buf[offset++] = (byte) stats[5];
                offset = GLLib.writeInt(buf, offset, stats[6]);
                offset = GLLib.writeInt(buf, offset, stats[7]);
                offset = GLLib.writeInt(buf, offset, stats[8]);
                offset = GLLib.writeInt(buf, offset, stats[9]);
                // The (byte) casts keep only the low 8 bits, so these stats must fit in a byte to
                // survive a save.
                buf[offset++] = (byte) stats[10];
                buf[offset++] = (byte) stats[11];
                buf[offset++] = (byte) stats[12];
                buf[offset++] = (byte) stats[13];
                offset = GLLib.writeInt(buf, offset, stats[14]);
                offset = GLLib.writeInt(buf, offset, stats[15]);
                offset = GLLib.writeInt(buf, offset, stats[16]);
                buf[offset] = (byte) stats[17];
                result = buf;
                break;
            }
            case 40: {
                int x = worldX;
                int y = worldY;
                int newFlags = flags & ~0x20;
                if (Game.mode == 2 && Game.selectedActor == this) {
                    if ((flags & 0x4200) != 0) {
                        break;
                    }
                    Game.restorePosition(groupId, cameraX, cameraY);
                    x = Game.restoredX;
                    y = Game.restoredY;
                    newFlags = newFlags & ~0x200 & ~0x4000 & ~0x100 & ~0x80;
                }
                if (buf == null) {
                    buf = new byte[35];
                    offset = 0;
                }
                offset = GLLib.writeShort(buf, offset, (short) kind);
                offset = GLLib.writeShort(buf, offset, (short) typeId);
                offset = GLLib.writeShort(buf, offset, (short) state);
                offset = GLLib.writeShort(buf, offset, (short) phase);
                offset = GLLib.writeShort(buf, offset, (short) newFlags);
                offset = GLLib.writeShort(buf, offset, (short) x);
                offset = GLLib.writeShort(buf, offset, (short) y);
                buf[offset] = (byte) anchorX;
                offset = GLLib.writeInt(buf, offset + 1, anchorYSaved);
                offset = GLLib.writeInt(buf, offset, anchorY);
                offset = GLLib.writeShort(buf, offset, (short) stats[0]);
                offset = GLLib.writeShort(buf, offset, (short) stats[1]);
                // stats[2] is saved as one byte, stats[3] as an int, and stats[4] to stats[6] as
                // bytes.
                buf[offset] = (byte) stats[2];
                offset = GLLib.writeInt(buf, offset + 1, stats[3]);
                buf[offset++] = (byte) stats[4];
                buf[offset++] = (byte) stats[5];
                buf[offset] = (byte) stats[6];
                result = buf;
                break;
            }
            case 41: {
                int x = worldX;
                int y = worldY;
                int newFlags = flags & ~0x20;
                if (Game.mode == 2 && Game.selectedActor == this) {
                    if ((flags & 0x4200) != 0) {
                        break;
                    }
                    Game.restorePosition(groupId, cameraX, cameraY);
                    x = Game.restoredX;
                    y = Game.restoredY;
                    newFlags = newFlags & ~0x200 & ~0x4000 & ~0x100 & ~0x80;
                }
                if (buf == null) {
                    buf = new byte[34];
                    offset = 0;
                }
                offset = GLLib.writeShort(buf, offset, (short) kind);
                offset = GLLib.writeShort(buf, offset, (short) typeId);
                offset = GLLib.writeShort(buf, offset, (short) state);
                offset = GLLib.writeShort(buf, offset, (short) phase);
                offset = GLLib.writeShort(buf, offset, (short) newFlags);
                offset = GLLib.writeShort(buf, offset, (short) x);
                offset = GLLib.writeShort(buf, offset, (short) y);
                buf[offset] = (byte) anchorX;
                offset = GLLib.writeInt(buf, offset + 1, anchorYSaved);
                offset = GLLib.writeInt(buf, offset, anchorY);
                offset = GLLib.writeShort(buf, offset, (short) stats[0]);
                offset = GLLib.writeShort(buf, offset, (short) stats[1]);
                buf[offset] = (byte) stats[2];
                offset = GLLib.writeInt(buf, offset + 1, stats[3]);
                buf[offset++] = (byte) stats[4];
                buf[offset] = (byte) stats[5];
                result = buf;
                break;
            }
            case 42: {
                if (buf == null) {
                    buf = new byte[18];
                    offset = 0;
                }
                offset = GLLib.writeShort(buf, offset, (short) kind);
                offset = GLLib.writeShort(buf, offset, (short) typeId);
                offset = GLLib.writeShort(buf, offset, (short) state);
                offset = GLLib.writeShort(buf, offset, (short) phase);
                offset = GLLib.writeShort(buf, offset, (short) (flags & ~0x20));
                offset = GLLib.writeShort(buf, offset, (short) worldX);
                offset = GLLib.writeShort(buf, offset, (short) worldY);
                // Kind 42 saves stats[0] as a full int after the header.
                GLLib.writeInt(buf, offset, stats[0]);
                result = buf;
                break;
            }
            case 101: {
                if (buf == null) {
                    buf = new byte[18];
                    offset = 0;
                }
                offset = GLLib.writeShort(buf, offset, (short) kind);
                offset = GLLib.writeShort(buf, offset, (short) typeId);
                offset = GLLib.writeShort(buf, offset, (short) state);
                offset = GLLib.writeShort(buf, offset, (short) phase);
                offset = GLLib.writeShort(buf, offset, (short) (flags & ~0x20));
                offset = GLLib.writeShort(buf, offset, (short) worldX);
                offset = GLLib.writeShort(buf, offset, (short) worldY);
                offset = GLLib.writeShort(buf, offset, (short) stats[0]);
                GLLib.writeShort(buf, offset, (short) stats[1]);
                result = buf;
                break;
            }
            default:
                break;
        }
        return result;
    }

    /**
     * While an action is active, a key press resets the selection when the game is not busy.
     * Otherwise action 0 starts. Input is cleared in both cases.
     */
    public final void handleSelect(boolean isKeyPressed) {
        if (actionActive) {
            if (!Game.isBusy() && isKeyPressed) {
                resetSelection();
            }
        } else {
            startAction(0);
        }
        Game.clearInput();
    }

    public final void handleCancel(boolean isKeyPressed) {
        if (actionActive) {
            if (!Game.isBusy() && isKeyPressed) {
                resetSelection();
            }
        } else if (!isKeyPressed || stats[8] != 0 && (phase == 1 || phase == 3)) {
            startAction(stats[3]);
        }
    }

    public final void handleMenu(boolean isKeyPressed) {
        if (actionActive) {
            if (!Game.isBusy() && isKeyPressed) {
                resetSelection();
            }
        } else if (typeId != 2) {
            if (typeId == 6) {
                startAction(1);
            } else if (typeId == 13) {
                startAction(2);
            } else if (typeId == 0) {
                startAction(3);
            } else if (typeId == 8) {
                startAction(4);
            } else {
                startAction(0);
            }
        } else {
            startAction(0);
        }
        Game.clearInput();
    }

    /**
     * Behaves the same as handleSelect.
     */
    public final void handleBack(boolean isKeyPressed) {
        if (actionActive) {
            if (!Game.isBusy() && isKeyPressed) {
                resetSelection();
            }
        } else {
            startAction(0);
        }
        Game.clearInput();
    }
}
