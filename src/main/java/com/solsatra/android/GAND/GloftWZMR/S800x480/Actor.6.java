/*
 * Actor holds one map object: its tile footprint, world position, sprite image and frame, a stats
 * array, up to ten attached sprite players with particle emitters, and a countdown bar. Static
 * tables and fields hold shared type data and the info-panel state for a single selected unit.
 * Drawing methods turn worldX/worldY into screen positions through GameEngine before painting.
 * applyTurnEffects walks actors of kinds 39 and 40 with the createAt/createActorAt search and
 * saves and restores savedCursor around its nested scan. updateInfoPanel fills a panel chosen by
 * actionType, then refreshPanelRows shows, hides and labels rows from
 * actionMode[actionType][saved].
 */
package com.solsatra.android.GAND.GloftWZMR.S800x480;

final class Actor {
    /**
     * Every actor slot scanned by refreshActiveUnits; null slots are skipped.
     */
    public static Actor[] pool;
    /**
     * Row per typeId; column 10 is an encoded value, read through decodeValue and shown as a "+N%"
     * bonus.
     */
    public static int[][] attackData;
    /**
     * Row per typeId; encoded columns 12 onward feed computeBonus, column 20 resets health, and
     * columns 36 to 38 are copied into stats 14 to 16.
     */
    public static int[][] baseStats;
    /**
     * Row per typeId; column 8 is the divisor for the remaining-price rule in updateInfoPanel case
     * 1.
     */
    public static int[][] constructionData;
    public static int[][] monsterStats;
    /**
     * Column 1, once decoded, is an offset that initSelector adds to 108 to get the sprite index.
     */
    public static int[][] pathTable;
    /**
     * Position of the shared actor search; applyTurnEffects reads it before its inner scan and
     * writes it back afterwards.
     */
    private static int savedCursor;
    /**
     * Chooses the updateInfoPanel case and the panelRowStart and actionMode entries; values 0 to 6
     * are handled, and any other value only traces.
     */
    private static int actionType;
    /**
     * Second index into actionMode; case 0 sets it to the selected unit's level.
     */
    private static int saved;
    /**
     * Layout id given to the element setters in refreshPanelRows.
     */
    private static int actionParam;
    static int actionAnim;
    /**
     * Last level shown by panel case 0, so rows are rebuilt only when stats[3] changes.
     */
    private static int lastPanelLevel;
    /**
     * Scratch buffer for getFrameOffset; only entries 0 and 1 are read.
     */
    private static int[] pendingEvents = new int[20];
    private static String labelText;
    /**
     * Grouped three per type: initSubUnits takes typeId*3+i, and drawAnimationStrip takes the
     * first of each group.
     */
    private static SoundTilePlayer[] frameSprites;
    /**
     * Each entry is 0 to 4, giving the frame group for one slot of the strip.
     */
    private static int[] animFrameIndexes;
    /**
     * Strip slots before this index get element state 2, the slot at it gets 0, and later slots
     * get 1.
     */
    private static int animPivot;
    private static int[] elementRect;
    private static Actor selectedUnit;
    private static boolean actionActive;
    /**
     * First panel element id for each actionType; refreshPanelRows counts up from it.
     */
    private static int[] panelRowStart;
    /**
     * Row per row code; column 9 is a string id, and a null row carries no text.
     */
    private static int[][] buildingRecipes;
    /**
     * Indexed [actionType][saved]; each entry is a row code, and -1 hides that row.
     */
    private static int[][][] actionMode;

    public int tileX, tileY;
    private int centerX, centerY;
    private int focusX, focusY;
    public int bonusTime;
    private String hintText;
    private int[] attachOffset;
    private FrameSet effectImage;
    private int animTimer; // animation timer
    private int effectX, effectY;

    /**
     * Footprint in tiles; drawSprite scales width by 64 and height by 16 to get pixel bounds.
     */
    public int width = 1;
    private int height = 1;
    SoundTilePlayer[] parts = null;
    private ParticleEmitter[] effects = null;
    public int groupId = 0;
    /**
     * Screen rectangle as left, top, right, bottom; drawSprite fills it and updateSubUnits
     * replaces it with getPlayerBounds results.
     */
    private int[] bounds = new int[4];
    /**
     * Used as the palette index when painting the main sprite, not as a frame number.
     */
    private int frameIndex = -1; // current frame index
    public int state = 0;
    /**
     * -1 means idle; a positive value counts down in milliseconds and drives the fading effect in
     * drawOverlays.
     */
    private int effectTime = -1;
    public int typeId;
    /**
     * Pairs from index 20 onward are per-part offsets from worldX/worldY, and 40/41 offset
     * parts[10].
     */
    int[] stats;
    public int kind;
    public int flags;
    public int worldX, worldY;
    public int imageIndex, frame;

    int phase;

    /**
     * Added to 227 to pick the string drawn above the flash bar.
     */
    private int anchorX;
    /**
     * Time left on the bar; decayFlash lowers it and drawFlashBar divides it by anchorY.
     */
    public int anchorYSaved;
    private int anchorY;

    /**
     * Gives each of the stats[1] strip slots a random frame group, then shifts layout element 53/5
     * left so the strip is centred.
     */
    private void initRandomFrames () {
        GameEngine.initLayout (53);
        int repeat = stats[1];
        animPivot = 0;
        // The array only grows, so entries past stats[1] may hold older values that
        // drawAnimationStrip never reads.
        if (animFrameIndexes == null || animFrameIndexes.length < repeat)
            animFrameIndexes = new int[repeat];
        
        // nextInt() % 5 lies between -4 and 4, so Math.abs keeps each index between 0 and 4.
        for (int i = 0; i < repeat; i++)
            animFrameIndexes[i] = Math.abs (GLLib.random.nextInt() % 5);
            
        GameEngine.getElementRect (elementRect, 53, 5);
        // Each slot advances by the element width plus 40; with width 60 and 3 slots the strip
        // spans 200 pixels, and half of that, 100, is taken off the element's x.
        int i = 0 + (elementRect[2]-elementRect[0]+1+40) * (repeat-1);
        i = i / 2;
        GameEngine.setElementParam (53, 5, 2, GameEngine.layouts[53][5][2]-i);        
    }

    public static void applyTurnEffects () {
        // createAt starts a search for a kind and createActorAt continues it; kind 39 is walked
        // first, then kind 40.
        Actor cl = Actor.createAt (39, -1);
        int land = 39;
        while (cl != null) {
            // The two kinds keep their bonus in different slots, stats[18] for kind 39 and
            // stats[7] for kind 40, so each is cleared before the bonuses are added again.
            if (land==39)
                cl.stats[18]=0;
            else
                cl.stats[7] = 0;

            cl = Actor.createActorAt (land);
            // Once kind 39 is exhausted, the search restarts on kind 40, so both kinds are visited
            // in one loop.
            if (cl==null && land==39)
                {
                cl = Actor.createAt (40, -1);
                land = 40;                
                }
        }
            
        for (Actor tower = Actor.createAt (38, -1) ; tower != null ; tower = Actor.createActorAt (38)){
            // the nested search moves the shared cursor, so it is restored for the outer loop
            int cursor = Actor.savedCursor;
            // The area grows by one tile on every side: a width-2 actor at tileX 5 covers x 4 to
            // 7.
            int areaX = tower.tileX-1, areaY = tower.tileY-1;
            int areaW = tower.width+2, areaH = tower.height+2;

            int bonus = GameEngine.decodeValue (attackData[tower.typeId][10]);

            land = 39;
            for (Actor a = Actor.createAt (39, -1) ; a != null; ){
                // The else belongs to the inner if, so only overlapping actors receive the bonus,
                // in the slot that matches their kind.
                if (a.overlaps (areaX, areaY, areaW, areaH))
                     if (land==39)
                         a.stats[18]+=bonus;
                    else
                         a.stats[7]+=bonus;
                a=Actor.createActorAt (land);
                if (a == null && land==39)
                    {
                    a=Actor.createAt (40, -1);
                    land = 40;
                    }
            }
            Actor.savedCursor = cursor;
        }
    }

    /**
     * Stores this actor's screen rectangle in bounds, then paints the frame with palette
     * frameIndex and puts the previous palette back so other users of the sprite are unchanged.
     */
    private void drawSprite () {
        int posX = GameEngine.toScreenX(worldX);
        int posY = GameEngine.toScreenY(worldY);
        int x1 = width << 6;
        int y1 = height << 4;
        bounds[0] = posX;
        // The top edge reaches 96 pixels above the footprint: a 1x1 actor at screen y 200 spans y
        // 88 to 216 and x 100 to 164 when at screen x 100.
        bounds[1] = posY - y1 - 96;
        bounds[2] = posX + x1;
        bounds[3] = posY + y1;

        int savedPalette = GameEngine.sprites[imageIndex].getPalette();
        GameEngine.sprites[imageIndex].setPalette(frameIndex);
        GameEngine.sprites[imageIndex].paintFrame (GLLib.graphics, frame, GameEngine.toScreenX(worldX), GameEngine.toScreenY(worldY), 0);
        GameEngine.sprites[imageIndex].setPalette(savedPalette);
    }

    private void drawOverlays () {
        // parts must have at least 11 slots; parts[10] follows the offset in stats 40/41.
        if (parts [10] != null)
            parts [10].setPosition (GameEngine.toScreenX (worldX + stats[40]), GameEngine.toScreenY (worldY + stats[41]));

        // In state 1 the countdown bar replaces parts[10]; otherwise parts[10] is drawn only while
        // stats[5] is not -1.
        if (state == 1)
            drawFlashBar();
        else if (stats[5] != -1) {
            GameEngine.beginWorldDraw();
            GameEngine.drawPlayer (parts[10]);
            GameEngine.endWorldDraw();
        }

        // fading effect sprite
        if (effectTime > 0){
            effectTime -= GLLib.frameDelta;
            if (effectTime <= 0) effectTime = 0;
            int alf = effectTime;
            // The effect slides toward its anchor: 3000 ms left gives a 100-pixel offset, 1500
            // gives 50, and 0 gives none.
            int yPos = (100 * alf) / (1000 * 3);
            // Fully opaque until the last second, then linear: 500 ms left gives alpha 127.
            int alpha = (alf<(1000))?(255*alf)/1000:255;
            if (alpha<255) {
                GLLib.enableEffect (12,false);
                GLLib.effectParams[12][1]=alpha;
                }
            GameEngine.beginWorldDraw();
            effectImage.paintFrame (GLLib.graphics, animTimer, GameEngine.toScreenX(effectX), yPos+GameEngine.toScreenY(effectY), 0);
            GameEngine.endWorldDraw();
            // Effect 12 is switched off only if it was switched on above, so the two alpha tests
            // must stay in step.
            if (alpha<255) GLLib.disableEffect (12,false);
            }
    }

    private void drawMessage () {
        // draw a onscreen message for this Actor
        boolean border = false;
        String message= null;
        // Flag 0x10000 asks for the label once; clearing it here means it shows for a single frame
        // per request.
        if ((flags & 0x10000) != 0) {
            message = labelText;
            border = true;
            flags &= ~0x10000;
        }
        else if (stats [19] > GameEngine.currentTime) {
            // blink the hint while its timer runs
            if ((GameEngine.currentTime % 1000) >= 250)
                message = hintText;
        }

        if (message!=null) {
            if (border) {
                // Half of the 64-pixel-per-tile sprite width, so the label is centred over the
                // footprint.
                int i = width << 5;
                GameEngine.font.setPalette (3);
                GameEngine.font.drawString (GLLib.graphics, message, i+GameEngine.toScreenX (worldX), GameEngine.toScreenY (worldY), 3);
                }
            else
                GameEngine.showMessage (message, 3, 21);
            }
    }

    private void updateSubUnits () {
        SoundTilePlayer spr = null;		
        	// update animations
		for (int a = 0; a < 10; a++) {
			// Only finished players get a new sequence; parts 4 to 9 never get one here.
			if (parts[a] != null && parts[a].isFinished()) {
				if (a == 0) {
					// When randomInt returns above zero, part 0 replays sequence 0; otherwise it
					// plays a random sequence from the same call's range.
					if (GLLib.randomInt (0, 4) > 0)
						parts[a].setSequence(0, 1);
					else
						parts[a].setSequence(GLLib.randomInt (0, 4), 1);
				} else if (a == 1) {
					if (GLLib.randomInt (0, 4) > 0)
						parts[a].setSequence(4, 1);
					else
					parts[a].setSequence(GLLib.randomInt (4, 8), 1);
				} else if (a == 2 || a == 3) {
					if (GLLib.randomInt (0, 2) > 0)
						parts[a].setSequence(8, 1);
					else
						parts[a].setSequence(GLLib.randomInt (8, 15), 1);
				}
			}
		}

        // Offset pairs are consumed only by non-null parts, so stats[20..] hold packed offsets for
        // the present parts in slot order.
        int i = 20;
        for (int a=0; a<10; ++a)
            if ((spr = parts[a])!=null) {
                int x = GameEngine.toScreenX (worldX+stats[i]), y = GameEngine.toScreenY (worldY+stats[i+1]);
                spr.setPosition(x,y);
                i+=2;

                // Flagged slots get a sequence delay of 1, others 0.
                if (hasFlag(a)) spr.setDelay(1);
                else spr.setDelay(0);
                GameEngine.drawPlayer(spr);

                // bounds now points to the array returned for the latest part, so the last drawn
                // part sets the final rectangle.
                bounds = GameEngine.getPlayerBounds (spr, spr.x, spr.y);
                recordStats(bounds);

                // draw effects :
                if ((GameEngine.viewMode!=2 || GameEngine.zoomedActor!=this)&& effects[a]!=null) {
                    // A flagged slot whose emitter has no active particles is reinitialised and
                    // reset, so its effect keeps running while the flag holds.
                    if (hasFlag (a) && effects[a].activeCount==0) {
                        initEffect (a);
                        effects[a].reset();
                    }
                    effects[a].update (GLLib.frameDelta);
                    GameEngine.sprites[32].setPalette(3);
                    effects[a].draw (GLLib.graphics, GameEngine.sprites[32],
                            6, x, y, false);
                    }
                }
        }

    private void drawSpriteFrame () {
        GameEngine.drawSpriteAt(GameEngine.sprites[imageIndex], frame, worldX, worldY);
    }

    /**
     * Lays out each present part at world coordinates, using the same packed offset pairs as
     * updateSubUnits.
     */
    private void layoutSubUnits () {
        SoundTilePlayer spr;
        int l = 20;
        for (int a = 0; a < 10; a++) if ((spr=parts[a])!=null) {
            int x2 = worldX + stats[l], y2 = worldY + stats[l + 1];
            // The screen position is cleared first so layoutPlayer starts from the world
            // coordinates alone.
            spr.setPosition (0,0);
            GameEngine.layoutPlayer (spr, x2, y2);
            l += 2;
            }
    }

    /**
     * With stats[8] zero the counter is 14, or 12 when stats[9] is set; otherwise phases 13, 11, 2
     * and 4 map to 18, 3, 15 and 0, and any other phase gives -1.
     */
    private void chooseAnimation () {
        if (stats[8] == 0) {
            if (stats[9] == 0)
                setSideCounter (14);
            else
                setSideCounter (12);
        }
        else
            if (phase == 13)
                setSideCounter (18);
            else
            if (phase == 11)
                setSideCounter (3);
                else
            if (phase == 2)
                setSideCounter (15);
                else
            if (phase == 4)
                setSideCounter (0);
                else
                setSideCounter (-1);
    }

    /**
     * Phase 1 restores 100 and phase 3 the type's column 20; other phases keep stats[6], and in
     * every case stats[7] becomes a copy of it.
     */
    private void resetHealth () {
        if (phase == 1)
		stats[6] = 100;
	else if (phase==3)
		stats[6] = baseStats[typeId][20];
	stats[7] = stats[6];
    }

    /**
     * Adds a base bonus picked by the slot total to a bonus picked by how many slots are flagged;
     * with total 2 and one flagged slot this is decoded column 13 plus decoded column 16.
     */
    private int computeBonus () {
        int cnt=0, i = 0,vkey=0;

        for (i = 0; i < getTotal(); i++)
            if (hasFlag (i))
                cnt++;

        // With no slots there is no base, and column 11 is never read.
        if (getTotal()>0)
            i = GameEngine.decodeValue (baseStats[typeId][11 + getTotal()]);
        else
            i=0;
        vkey = i;
        i = 0;
        if (cnt > 0){
            i = GameEngine.decodeValue (baseStats[typeId][15 + cnt]);
        }

        return i + vkey;
    }

    private void updateTrainingStats () {
        // Steps the level down one notch: 2 becomes 1 and 1 becomes 0; other values stay
        // unchanged.
        int action=stats[3];
            if (action==1)
                stats[3]=0;
            else if (action==2)
                     stats[3]=1;

        stats[14]=baseStats[typeId][36];
        stats[15] = baseStats[typeId][36+1];
        stats[16] = baseStats[typeId][36+2];
       }

    private void drawWeaponAt () {
        if (parts[0] != null) {
            // In state 0 the part is placed at the world position; in other states centerX/centerY
            // are used as screen coordinates as they are.
            if (state == 0) {
                if (stats[1] > 0 || stats[1]%500 <= 300) {
                    parts[0].setPosition (GameEngine.toScreenX(worldX), GameEngine.toScreenY(worldY));
                    GameEngine.beginWorldDraw();
                    GameEngine.drawPlayer (parts[0]);
                    GameEngine.endWorldDraw();
                }
            }
            else {
                parts[0].setPosition (centerX, centerY);
                GameEngine.beginWorldDraw();
                GameEngine.drawPlayer (parts[0]);
                GameEngine.endWorldDraw();
            }
        }
    }

  /**
   * Paints like drawSprite with the same palette save and restore, but leaves bounds untouched.
   */
  private void drawSpriteFlipped () {
    int savedPalette = GameEngine.sprites[imageIndex].getPalette();
    GameEngine.sprites[imageIndex].setPalette(frameIndex);
    GameEngine.sprites[imageIndex].paintFrame (GLLib.graphics,frame,GameEngine.toScreenX(worldX),GameEngine.toScreenY(worldY), 0);
    GameEngine.sprites[imageIndex].setPalette(savedPalette);
  }

    private void drawSpriteSimple () {
        GameEngine.drawSpriteAt(GameEngine.sprites[imageIndex], frame, worldX, worldY);
    }

  /**
   * Looks for a kind-41 actor through startSearch; when one is found it takes phase work, gets its
   * parts, and a head frame of 1 for phase 4, 11 for phase 6, else -1. Returns whether one was
   * found.
   */
  static boolean isInRange (int target, int work, int range) {
    boolean less=true;
    Actor b=startSearch(41,target, range, -1);
    if (b!=null)
        {
        b.phase=work;
        b.allocateParts(0);
        if (b.phase==4)
            b.setHeadFrame(1);
        else
        if (b.phase==6)
            b.setHeadFrame(11);
        else
            b.setHeadFrame(-1);
        }
    else
        less=false;
    return less;
    }

    public static void refreshActiveUnits () {
        for (int i=0; i< pool.length; i++) {
            // Only actors in the active group with flag 0x2000, which initSelector sets, are
            // updated.
            if (pool[i] != null && pool[i].groupId == GameEngine.activeGroup)
                if ((pool[i].flags & 0x2000) != 0)
                    pool[i].updateState();
        }
    }

    /**
     * Drops the selection, then switches state, starts the actionAnim transition and reopens
     * layout 36 before refreshing the HUD.
     */
    public static void resetSelection () {
        actionActive = false;
        selectedUnit = null;
        GameEngine.changeState (2);
        GameEngine.startTransition (actionAnim, false, false, 0);
        GameEngine.openLayout (36, true, false);
        GameEngine.refreshHud();
    }
    
    public static void updateInfoPanel () {
        String ActorDescription;
        int hintRow = 6;

        // Each case writes into its own layout: 70 to 76 for types 0 to 6.
        switch (actionType) {
            case 0: {
                int level = selectedUnit.stats[3];
                GameEngine.setElementText (70, 14,
                    GameEngine.getBuildingName (selectedUnit.typeId));
                GameEngine.setElementParam (70, 10, 6, 66);
                GameEngine.setElementParam (70, 10, 7, 0);
                int i = selectedUnit.computeBonus (false, true);
                GameEngine.setElementText (70, 12,
                    new StringBuffer ("+").append (GLLib.formatNumber (i, GameEngine.numberFormat, "\u00A0"))
                    .append ("%").toString());
                i = selectedUnit.computeBonus (true, false);
                String template = GameEngine.getString (1013, 0);
                GameEngine.formatArgs[0] = new StringBuffer ().append (i).toString();
                GameEngine.setElementText (70, 11,
                    GameEngine.formatString (template, GameEngine.formatArgs, '#'));
                // When the boosted total differs from the base, both are shown: a base of 1200 and
                // a total of 1500 show the base followed by "+300".
                i = selectedUnit.computeTotal (false);
                int a = selectedUnit.computeTotal (true);
                if (i == a)
                    GameEngine.setElementText (70, 15, GLLib.formatNumber (i, GameEngine.numberFormat, "\u00A0"));
                else
                    GameEngine.setElementText (70, 15, new StringBuffer ().append (GLLib.formatNumber (i, GameEngine.numberFormat, "\u00A0"))
                        .append ("+").append (GLLib.formatNumber (a - i, GameEngine.numberFormat, "\u00A0")).toString());
                // Phases 1, 2 and 4 show zero time; other phases show stats[6].
                GameEngine.setElementText (70, 17, new StringBuffer ().append (GameEngine.formatTime ((selectedUnit.phase != 2 && selectedUnit.phase != 1) ? (selectedUnit.phase == 4 ? 0 : selectedUnit.stats[6]) : 0, false)).toString());
                GameEngine.setElementText (70, 19, GLLib.formatNumber (selectedUnit.computeBonus(), GameEngine.numberFormat, "\u00A0"));
                int count = selectedUnit.stats[0] + selectedUnit.stats[1];
                // Two counters are summed and shown out of a fixed 4.
                GameEngine.setElementText (70, 13, new StringBuffer ().append (count).append ("/4").toString());
                i = selectedUnit.stats[0] + selectedUnit.stats[1];

                ActorDescription = null;
                // Hint row choice: at most one counted, show the upgrade text if upgrading is
                // possible; at stats[2]+2 or more, row 10; while stats[8] runs, row 7 with the
                // remaining time; otherwise row 1.
                if (i <= 1) {
                    if (GameEngine.canUpgrade (selectedUnit.kind, selectedUnit.typeId)) {
                        ActorDescription = GameEngine.getString (buildingRecipes[6][9], 0);
                    } else {
                        hintRow = -1;
                    }
                }
                else if (i >= selectedUnit.stats[2] + 2) {
                        hintRow = 10;
                        ActorDescription = GameEngine.getString (buildingRecipes[10][9], 0);
                } else if (selectedUnit.stats[8] > 0) {
                    // Time left is stats[8] less bonusTime.
                    ActorDescription = new StringBuffer ().append (GameEngine.getString (buildingRecipes[7][9], 0)).append ("\n").append (GameEngine.formatTime (selectedUnit.stats[8] - selectedUnit.bonusTime, false)).toString();
                    hintRow = 7;
                } else {
                    ActorDescription = GameEngine.getString (buildingRecipes[1][9], 0);
                    hintRow = 1;
                }

                // Row -1 means no upgrade text, so element 1 of layout 70 is hidden.
                if (hintRow == -1) {
                    GameEngine.setElementVisible (70, 1, false);
                } else {
                    GameEngine.setElementVisible (actionParam, 1, true);
                    applyTypeStats (1, hintRow, ActorDescription);
                }

                // Rows are rebuilt only on a level change, and saved takes the level first because
                // refreshPanelRows reads it.
                if (level != lastPanelLevel) {
                    lastPanelLevel = level;
                    saved = level;
                    GameEngine.restartElement (70, 8, true);
                    GameEngine.setElementParam (70, 8, 7, level + 25);
                    refreshPanelRows();
                }
                break;
            }
            case 1: {
                    GameEngine.setElementText (72, 8, GameEngine.getUnitName (selectedUnit.typeId));

                    int i = selectedUnit.getPrice();
                    if (selectedUnit.phase == 6 || selectedUnit.phase == 5) {
                        i = 0;
                    } else if (selectedUnit.phase != 4) {
                        // Price falls in proportion to progress: price 300, stats[3] of 2 and
                        // divisor 6 give 300-100=200, shown as "200/300".
                        i = i - ((selectedUnit.stats[3] * i) / constructionData[selectedUnit.typeId][8]);
                    }
                    GameEngine.setElementText (72, 6, new StringBuffer ().append (i).append ("/").append (selectedUnit.getPrice()).toString());

		    i=selectedUnit.getSpeedY();
		    // A zero speed shows the capacity alone; otherwise template 1013, filled with the
		    // speed, is appended.
		    if (i == 0) {
			GameEngine.setElementText (72, 9, GLLib.formatNumber (selectedUnit.computeCapacity (false), GameEngine.numberFormat, "\u00A0"));
		    } else {                
                        String suffix = GameEngine.getString (1013, 0);
                        GameEngine.formatArgs[0] = new StringBuffer().append(i).toString();
                        suffix = GameEngine.formatString (suffix, GameEngine.formatArgs, '#');
			GameEngine.setElementText (72, 9, new StringBuffer ().append (GLLib.formatNumber (selectedUnit.computeCapacity (false), GameEngine.numberFormat, "\u00A0")).append (suffix).toString());
		    }                    
                    refreshPanelRows();
                break;
            }
            case 2:
                    GameEngine.setElementText (71, 6, GameEngine.getUnitName (selectedUnit.typeId));
                    refreshPanelRows();
                break;
            case 3: {
                GameEngine.setElementText (73, 9, GameEngine.getHeroName (selectedUnit.typeId));
                    int i = GameEngine.decodeValue (monsterStats[selectedUnit.typeId][9]);
                    // Below the decoded column-9 threshold both fields show "--".
                    if (selectedUnit.stats[4] < i) {
                        GameEngine.setElementText (73, 7, "--");
                        GameEngine.setElementText (73, 3, "--");
                    } else {
                            int threshold = GameEngine.decodeValue (monsterStats[selectedUnit.typeId][9]);
                            i = GameEngine.decodeValue (monsterStats[selectedUnit.typeId][10]);
                        // The time is 0 once stats[5] reaches decoded column 10, else stats[3].
                        GameEngine.setElementText (73, 7, GameEngine.formatTime (selectedUnit.stats[4] < threshold ? -1 : selectedUnit.stats[5] >= i ? 0 : selectedUnit.stats[3], false));
                        GameEngine.setElementText (73, 3, GLLib.formatNumber (GameEngine.decodeValue (monsterStats[selectedUnit.typeId][16]), GameEngine.numberFormat, "\u00A0"));
                    }
                    refreshPanelRows();
                break;
            }
            case 4:
                GameEngine.setElementText (74, 7, GameEngine.getStructureName (selectedUnit.typeId));
                GameEngine.setElementText (74, 2, new StringBuffer ("+").append (GameEngine.decodeValue (attackData[selectedUnit.typeId][10])).append ("%").toString());
                refreshPanelRows();
                break;
            case 5: {
		    // String 1003 is filled at its '%' markers with the progress count and total.
		    String string1 = GameEngine.getString (1003, 0);
                    GameEngine.formatArgs[0] = new StringBuffer ().append (GameEngine.getProgressCount ()).toString();
                    GameEngine.formatArgs[1] = new StringBuffer ().append (GameEngine.getProgressTotal ()).toString();
                    GameEngine.setElementText (76, 17, GameEngine.formatString (string1, GameEngine.formatArgs, '%'));
                    // Each of the five completion flags picks element param 20 or 21.
                    GameEngine.setElementParam (76, 4, 7, GameEngine.completedFlags[0] ? 20 : 21);
                    GameEngine.setElementParam (76, 5, 7, GameEngine.completedFlags[1] ? 20 : 21);
                    GameEngine.setElementParam (76, 6, 7, GameEngine.completedFlags[2] ? 20 : 21);
                    GameEngine.setElementParam (76, 7, 7, GameEngine.completedFlags[3] ? 20 : 21);
                    GameEngine.setElementParam (76, 8, 7, GameEngine.completedFlags[4] ? 20 : 21);
                    String string2 = GameEngine.getString (1008, 0);
                    GameEngine.formatArgs[0] = GLLib.formatNumber (GameEngine.totalPoints, GameEngine.numberFormat, "\u00A0");
                    GameEngine.formatArgs[1] = GameEngine.formatTime (selectedUnit.stats[0], false);
                    GameEngine.setElementText (76, 15, GameEngine.formatString (string2, GameEngine.formatArgs, '%'));
                break;
            }
            case 6:
                    GameEngine.setElementText (75, 6, GameEngine.getFacilityName (selectedUnit.typeId));
                    refreshPanelRows();
                break;
            default:
                new StringBuffer (" WARNING: invalid type ").append (actionType);
                GLLib.debugTrace();
                break;
        }
    }

    /**
     * Walks the row codes for the current type and level, and each code takes the next element id
     * from panelRowStart, so hidden rows keep their positions.
     */
    private static void refreshPanelRows () {
        int element = panelRowStart[actionType];
        for (int i=0; i< actionMode[actionType][saved].length; i++) {
            int v = actionMode[actionType][saved][i];
            // -1 hides the row
            if (v == -1) GameEngine.setElementVisible (actionParam, element, false);
            else {
                // Types 2, 4 and 6 recompute the cost for every visible row and write it into
                // element 1.
                if (actionType == 2) {
                    GameEngine.computeCost (selectedUnit.kind, selectedUnit.typeId);
                                GameEngine.setElementEnabled (actionParam, 1, true);
                        GameEngine.setElementText (actionParam, 1,
                                GameEngine.formatCost (GameEngine.costPrimary, GameEngine.costSecondary));
                }
                else if (actionType == 0x4)
                        {
                    GameEngine.computeCost (selectedUnit.kind, selectedUnit.typeId);
                        GameEngine.setElementEnabled (actionParam, 1, true);
                    GameEngine.setElementText (actionParam, 1,
                        GameEngine.formatCost (GameEngine.costPrimary, GameEngine.costSecondary));
                        }
                        else if (actionType == 6)
                            {
					GameEngine.computeCost (selectedUnit.kind, selectedUnit.typeId);
				GameEngine.setElementEnabled (actionParam, 1, true);
				GameEngine.setElementText (actionParam, 1,
                                    GameEngine.formatCost (GameEngine.costPrimary, GameEngine.costSecondary));
                            }
            }

            if (v != -1) {
                boolean doWork=false;
                // A row code with a non-null recipe row gets its string and stats through
                // applyTypeStats.
                if (buildingRecipes[v] != null) {
				String s = GameEngine.getString (buildingRecipes[v][9], 0);
				applyTypeStats (element, v, s);
                            }

          switch (v){
          // Row 6 is highlighted and blinks for a kind-39 unit whose stats[0] is not 1.
          case 6:if (selectedUnit.kind == 39 && selectedUnit.stats[0] != 1)
								doWork = true;
							break;
        }
        GameEngine.setElementHighlight (actionParam, element, doWork);
			GameEngine.setElementBlink (actionParam, element, doWork);
			GameEngine.setElementVisible (actionParam, element, true);
                    }
                    ++element;
                }
    }

    private void drawAnimationStrip () {
        GameEngine.getElementRect (elementRect, 53, 5);
        // Spacing between slots is the element width plus 40, the same step initRandomFrames used
        // for centring.
        int offset = (elementRect[2]-elementRect[0]+1+40);
        int sum =  stats[1];
        
        for (int i = 0; i < sum; i++) {
            int x = i * offset;
            
                GameEngine.setElementState (53, 0x5,
                (i<animPivot) ? 2 : ((i == animPivot) ? 0 : 1));
                
            GameEngine.setElementOffset (53, 0x5, x, 0);
            // Only the first player of each three-player group is used, painting frame 0 of its
            // tileset.
            int idx = (animFrameIndexes [i]*3) + 0;
            // With spacing 100, slot 2 is drawn 200 pixels right of the element's stored x.
            frameSprites[idx].getTileset ().paintFrame (GLLib.graphics, 0, x + GameEngine.layouts[53][5][2], GameEngine.layouts[53][5][3], 0);
            }
    }
    
  private void initSubUnits () {
		// Ensures room for at least 17 stats; a shorter or missing array is replaced, so earlier
		// values are lost.
		if (stats == null || stats.length < 17)
			stats = new int[17];

            allocSlots (3);

	for(int i = 0; i < 3; i++) {
            // typeId 2 takes players 6, 7 and 8; the same objects are stored, so actors of one
            // type share them.
            int id = typeId * 3 + i;
            parts[i] = frameSprites[id];
		}

	stats[12] = 0;
        allocateParts(1);

  }

    private void initSelector () {
        width = 1;
	height = 1;
        // Sprite index is the decoded path value plus 108, and frame 15 is used.
        imageIndex = GameEngine.decodeValue (pathTable[typeId][1]) + 108;
        frame = 15;
        groupId = GameEngine.activeGroup;
        GameEngine.registerPosition (groupId, worldX, worldY);
        // The cell comes from GameEngine.lastCellX/Y, which registerPosition is called just before
        // to provide.
        setCell (groupId, GameEngine.lastCellX, GameEngine.lastCellY);
        GameEngine.getFrameOffset (GameEngine.sprites[imageIndex], frame, pendingEvents, 0, 0, 0, true);
        // stats[0] and stats[1] receive the frame offset, which updateFocusPoint later reads for
        // kind 40 and 41 actors.
        stats[0] = pendingEvents[0];
        stats[1] = pendingEvents[1];
        addToList (this);
        // Flag 0x2000 lets refreshActiveUnits update this actor.
        flags |= 0x2000;
        phase = 0;
    }

    private int getRadius () {
            // Halved while createAt(40, 8) finds an actor: a stats[0] of 10 gives 5.
            return Actor.createAt(40, 8) == null ? stats[0] : stats[0] / 2;
        }

    private boolean isTouchInside () {
                        // Hit testing happens only while the touch is held down.
                        if (GameEngine.isTouchDown ()) {
                            int x = GameEngine.touchX ();
                            int y = GameEngine.touchY ();
                            return hitTest (x, y);
                        }
        return false;
    }

    private void updateFocusPoint () {
        // Kinds 38, 40 and 41 use stats 0/1, kind 39 uses the parts[10] offset in stats 40/41, and
        // other kinds use attachOffset.
        switch (kind) {
            case 38:
                focusX = stats[0];
                focusY = stats[1];
                break;
            case 39:
                focusX = stats[40];
                focusY = stats[41];
                break;
            case 40:
                focusX = stats[0];
                focusY = stats[1];
                break;
            case 41:
                focusX = stats[0];
                focusY = stats[1];
                break;
            default:
                focusX = attachOffset[0];
                focusY = attachOffset[1];
                break;
        }
    }

    private void decayFlash () {
        if (anchorYSaved > 0) {
            // bonusTime is removed along with the frame time and then cleared, so each extra
            // amount counts once.
            anchorYSaved -= (GLLib.frameDelta + bonusTime);
            if (anchorYSaved <= 0) anchorYSaved = 0;
        }
        bonusTime = 0;
    }

    private void drawFlashBar () {
        FrameSet img = GameEngine.sprites[33];
        updateFocusPoint ();

        int x = GameEngine.toScreenX (worldX+focusX), y = GameEngine.toScreenY (worldY+focusY);
        drawImage (img, 1, 0, 0, GameEngine.frameRect);

        // width of the filled part of the bar
        int i = GameEngine.frameRect[2]-GameEngine.frameRect[0];
        // Filled width shrinks with time left: a full width of 100, 750 ms left and anchorY 3000
        // give 100-25=75; anchorY is the divisor, so it must be above zero here.
        i = i-(anchorYSaved*i)/anchorY;
        
        int barHeight = GameEngine.frameRect[3]-GameEngine.frameRect[1];
        
        GameEngine.beginWorldDraw();
        img.paintFrame (GLLib.graphics, 0, x, y, 0);
        
        // Frame 1 is clipped to the filled width, then the full-screen clip is restored before
        // frame 2 marks the edge at that width.
        GLLib.setClip(GLLib.graphics, x+GameEngine.frameRect[0], 0, i, GameEngine.screenHeight, true);

        img.paintFrame (GLLib.graphics, 1, x, y, 0);
        GLLib.setClip(GLLib.graphics, 0, 0, GameEngine.screenWidth, GameEngine.screenHeight, true);
        img.paintFrame (GLLib.graphics, 2, x+(GameEngine.frameRect[0]+i), y, 0);
        int old = GameEngine.font.getPalette();
        GameEngine.font.setPalette(0);
        // Text is drawn one pixel above the bar's height, using string 227+anchorX, and the font
        // palette is restored afterwards.
        GameEngine.font.drawString (GLLib.graphics, GameEngine.getString (227 + anchorX, 0), x, y-barHeight-1, 33); // draw text
        GameEngine.font.setPalette(old);

        GameEngine.endWorldDraw();
    }

    /**
     * Ends the current state, plays the sound for kind 39, 40 or 41 (other kinds stay silent),
     * sets anchor 11 with 3000, gets parts, and enters phase 14.
     */
    private void startDeath () {
        updateState (-1);
		switch (kind)
		{
		case 39:
			GameEngine.playSound (56, false);
			break;
		case 40:
			GameEngine.playSound (51, false);
			break;
		case 41:
			GameEngine.playSound (75, false);
			break;
		default:
			break;
		}
        setAnchor (11, 3000);
	allocateParts (1);
        phase = 14;
    }
}
