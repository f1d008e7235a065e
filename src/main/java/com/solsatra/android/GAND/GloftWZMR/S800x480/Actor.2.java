/*
 * Pooled game actors sit in a doubly linked list kept in descending worldY order, read per-type
 * records from static tables, and run per-event state machines. createFromData fills a free pool
 * slot, and moveTo spawns a new actor near an existing one. addToList and removeFromList keep the
 * chain from activeHead (largest worldY) to drawHead (smallest). Each actor owns parallel arrays
 * of SoundTilePlayer parts, and the two event handlers step a phase value and a countdown in stats
 * that the tick event advances. Static scratch arrays (offsets, bounds) and
 * GameEngine.cellResultX/Y are shared, so each result must be read right after the call that fills
 * it.
 */
package com.solsatra.android.GAND.GloftWZMR.S800x480;

final class Actor 
{

	/**
	 * Together with width, this gives the rectangle size that hitTest checks; initCase42 sets both
	 * to 0.
	 */
	private int height = 1;

	// SoundTilePlayer parts
	SoundTilePlayer[] parts = null;
	
	// parallel to parts
	int[] partIds  = null;
	boolean[] partLoops = null;
	/**
	 * Reset to 0 whenever addPart or replacePart fills or retiles a slot.
	 */
	int[]   partIndices = null;
	

	public int groupId = 0;
	public int imageIndex;
	public int animIndex;
	/**
	 * The worldY captured when the actor enters the list.
	 */
	private int lastY = -1;
	/**
	 * Link toward the neighbour with the larger worldY, that is, toward activeHead; it is null on
	 * activeHead itself.
	 */
	private Actor drawNext = null;
	/**
	 * Link toward the neighbour with the smaller worldY, that is, toward drawHead; it is null on
	 * drawHead itself.
	 */
	private Actor activeNext = null;

	public static Actor[] pool;


	private int energy = 0;
	private int actionId = -1;

	private int lastAnim = -1;
	public int cooldown;

	/**
	 * Bits used in this class: 0x20 marks list membership, 0x400 is cleared on touch handling,
	 * 0x800 is set on actors spawned by moveTo, and 8192 is set by initImage.
	 */
	public int flags;       // bit fields
	/**
	 * Stays -1 until setCellPosition runs.
	 */
	private int gridX = -1;
	private int gridY;
	private int savedGridY;

	public int state = 0;

	public int worldX;
	public int worldY;
	public int tileX;
	public int tileY;
	

	private int focusX;
	private int focusY;
	public int width = 1;
	public int typeId;
	public int kind;

	public int bonusTime;
	int phase;

	private int[] anchorOffsets;
	int[] stats;
	


	public static int attackData[][];
	public static int baseStats[][];
	public static int animData[][];
	public static int monsterStats[][];
	public static int pathTable[][];

	
	/**
	 * Counts the rows filled in clipRects; recordStats stops adding at clipRects.length.
	 */
	private static int clipCount = 0;

	private static int currentLevel ;
	
	private static int currentStage;
	
	private static int recordTable;
	private static int[][] clipRects;

	/**
	 * Scratch output of GameEngine.findMarkers; callers copy offsets[0] and offsets[1]
	 * immediately.
	 */
	static int[] offsets; 
	private static int[] bounds; 


	/**
	 * Tail of the list, holding the smallest worldY.
	 */
	private static Actor drawHead;
	/**
	 * Head of the list, holding the largest worldY.
	 */
	private static Actor activeHead;
	
	private static int[][] buildingRecipes;
	private static int[][] costTable;
	private static int[][] levelThresholds;
	private static int[][][] levelMap;
	private static int[] levelTable;
	
	private static SoundTilePlayer frameSprites[];

	/**
	 * Together with eventKind and eventType, this records the actor behind the dialog that
	 * handleMeleeEvent opens; all three are set just before showDialog.
	 */
	static Actor eventSource;
	static int eventKind;
	static int eventType;

	/**
	 * Sets up an actor that spans two grid cells. It loads image 0x22, joins the list, finds an
	 * anchor marker and derives a group, then places the group twice: once at the actor's world
	 * position (stored by setCell) and once at the anchor (stored in stats[2] and stats[3], and
	 * marked for that cell and the one to its right).
	 */
	private void initCase42(boolean isLast)
	{
		int anchorX = -1;
		setAnimation(1);
		
		initImage(0x22, 1);
		setMainFrame(-1);

		width = 0;
		height = 0;
		
		addToList(this);
		
		int anchorY;
		// If no marker is found, the anchor stays (-1, -1).
		if (GameEngine.findMarkers(GameEngine.sprites[imageIndex], 0, offsets, 1, worldX, worldY, true) > 0)
		{
			anchorX = offsets[0];
			anchorY = offsets[1];
		}
		else
		{
			anchorY = -1;
		}

		groupId = computeGrade(anchorX, anchorY, 1, 1);
		
		GameEngine.attachToGroup(groupId, this);
		
		// placeGroup reports through cellResultX/Y; they must be read here, because the second
		// placeGroup call overwrites them.
		GameEngine.placeGroup(groupId, worldX, worldY);
		
		setCell(groupId, GameEngine.cellResultX, GameEngine.cellResultY);
		
		GameEngine.placeGroup(groupId, anchorX, anchorY);
		
		stats[2] = GameEngine.cellResultX;
		stats[3] = GameEngine.cellResultY;
		
		GameEngine.markGroupCell(groupId, GameEngine.cellResultX, GameEngine.cellResultY, 1);
		GameEngine.markGroupCell(groupId, GameEngine.cellResultX + 1, GameEngine.cellResultY, 1);
		
		energy = 0;

		stats[1] = 5000;
		
		// stats[0] gets the current game time only when isLast is false.
		if (!isLast)
		{
			stats[0] = GameEngine.gameTime;
		}
	}

	/**
	 * Builds or refreshes 15 frame players in a 5 by 3 grid. On the first call it creates them; on
	 * later calls it retiles the existing players and keeps each one's current sequence.
	 */
	private static void initFrameSprites(boolean firstTime)
	{
		if (firstTime)
		{
			frameSprites = new SoundTilePlayer[0xf];
		}

		for (int i = 0; i < 5; i++)
		{
			for (int j = 0; j < 3; j++)
			{
				int index = i*3 +j;
				// index runs from 0 to 14, so the tiles used are 0xa6 through 0xa6 + 14.
				int tileIdx = 0xa6+ index;
				if (firstTime)
				{
					frameSprites[index] = new SoundTilePlayer(GameEngine.sprites[tileIdx], 0, 0);
				}
				else if (frameSprites[index] != null)
				{
					// The sequence is read before setTileset and reapplied after it, so a retile
					// does not reset the animation.
					int seq = frameSprites[index].getSequenceIndex();
					frameSprites[index].setTileset(GameEngine.sprites[tileIdx]);
					frameSprites[index].setSequence(seq, -1);
				}
			}
		}

	}

	/**
	 * Clears the action and animation markers and resets parts to mode 0; pending work is
	 * processed only when resuming.
	 */
	private void initDefaults(boolean resume)
	{

		actionId = -1;

		lastAnim = -1;
		
		allocateParts(0);

		if (resume){
			processPending();
		}

	}
    
    /**
     * The parameters shadow the fields, so this tests the given point against the actor's tile
     * rectangle.
     */
    private boolean hitTest(int worldX, int worldY)
    {
         return GameEngine.rectContains(tileX, tileY, width, height, worldX, worldY);
	}

    static Actor findFirstAt(int worldX, int worldY)
    {
		Actor a = startSearch(39, worldX, worldY, -1);

		// Returns null unless the first match also passes canComplete.
		return a != null && a.canComplete() ? a : null;
    }

    static Actor findFirstUnitAt(int worldX, int worldY)
    {
		Actor a = startSearch(39, worldX, worldY, -1);
		return a != null && a.kind == 39 && a.phase == 11 ? a : null;
    }

    static boolean hasUpgradeLevel(int worldX, int worldY)
    {
		// worldY is not passed on; the search receives 0 in its place.
		Actor a = startSearch(39, worldX, 0, -1);

		return a != null && a.stats[0] >= 2;

    }

	// Find the unit with the highest value (total)
    static Actor findBestByValue(int worldX, int worldY)
    {
		// Because the comparison is strict, the first actor found keeps a tie. The result is null
		// when nothing matches or when every total is below 0.
		Actor best = null;
		int maxVal = -1;

		for (Actor a = Actor.startSearch(39, worldX, 0, -1);
			a != null; a = Actor.searchNext(39, worldX, 0, -1))
		{
			if (a.getTotal() > maxVal)
			{
				maxVal = a.getTotal();
				best = a;
			}
		}

		return best;
	}

    static int sumValues(int worldX, int worldY)
    {
		// Returns 0 when the search finds no actor.
		int total = 0;
		for (Actor a = Actor.startSearch(39, worldX, 0, -1);
			a != null; a = Actor.searchNext(39, worldX, 0, -1))
		{
			total += a.getTotal();
		}
		return total;
    }

	/**
	 * For families 38 to 41, a gate column is read from that family's table: when the gate is
	 * negative or not unlocked, one target column is used, otherwise another. Example: for family
	 * 39 the gate is baseStats[r][5], giving column 3 when locked and column 6 when unlocked.
	 * Family 101 has no gate, and any other family yields -1.
	 */
	final static int getLinkTarget(int family, int recordIndex)
	{
		int target = -1;
		GameEngine.ensureDataLoaded();
		switch (family)
		{
			case 40:
				int gate40 = GameEngine.decode(animData[recordIndex][6]);
				if (gate40 < 0 || !GameEngine.isUnlocked(gate40))
					target = GameEngine.decode(animData[recordIndex][4]);
				else
					target = GameEngine.decode(animData[recordIndex][7]);
				break;
			case 39:
				int gate39 = GameEngine.decode(baseStats[recordIndex][5]);
				if (gate39 < 0 || !GameEngine.isUnlocked(gate39))
					target = GameEngine.decode(baseStats[recordIndex][3]);
				else
					target = GameEngine.decode(baseStats[recordIndex][6]);
				break;
			case 38:
				int gate38 = GameEngine.decode(attackData[recordIndex][5]);
				if (gate38 < 0 || !GameEngine.isUnlocked(gate38))
					target = GameEngine.decode(attackData[recordIndex][3]);
				else
					target = GameEngine.decode(attackData[recordIndex][6]);
				break;
			case 41:
				int gate41 = GameEngine.decode(monsterStats[recordIndex][7]);
				if (gate41 < 0 || !GameEngine.isUnlocked(gate41))
					target = GameEngine.decode(monsterStats[recordIndex][5]);
				else
					target = GameEngine.decode(monsterStats[recordIndex][8]);
				break;
			case 101:
				target = GameEngine.decode(pathTable[recordIndex][2]);
				break;
		}
		return target;
	}

	/**
	 * Uses the same gates as getLinkTarget, but an unlocked gate yields the constant 1 instead of
	 * a table value; an unknown family yields -1.
	 */
	final static int getAltTarget(int family, int recordIndex)
	{
		int value = -1;
		GameEngine.ensureDataLoaded();
		switch (family)
		{
			case 40:
				int gate = GameEngine.decode(animData[recordIndex][6]);
				if (gate < 0 || !GameEngine.isUnlocked(gate))
					value = GameEngine.decode(animData[recordIndex][5]);
				else
					value = 1;
				break;
			case 39:
				int gate2 = GameEngine.decode(baseStats[recordIndex][5]);
				if (gate2 < 0 || !GameEngine.isUnlocked(gate2))
					value = GameEngine.decode(baseStats[recordIndex][4]);
				else
					value = 1;
				break;
			case 38:
				int gate3 = GameEngine.decode(attackData[recordIndex][5]);
				if (gate3 < 0 || !GameEngine.isUnlocked(gate3))
					value = GameEngine.decode(attackData[recordIndex][4]);
				else
					value = 1;
				break;
			case 41:
				int gate4 = GameEngine.decode(monsterStats[recordIndex][7]);
				if (gate4 < 0 || !GameEngine.isUnlocked(gate4))
					value = GameEngine.decode(monsterStats[recordIndex][6]);
				else
					value = 1;
				break;
			case 101:
				value = GameEngine.decode(pathTable[recordIndex][3]);
				break;
		} 
		return value;
	}

	static Actor createAt(int kind, int recordIndex)
	{
		// Delegates to startSearch, passing the current player index as the third argument.
		return startSearch(kind, recordIndex, GameEngine.playerIndex, -1);
	}

	
	private void initImage(int tileIndex, int initialMode)
	{
		// Sets bit 8192 so other code can tell that this image setup has run.
		flags |= 8192;

		imageIndex = tileIndex;
		animIndex = 1;

		// Only the first two entries are filled here.
		anchorOffsets = new int[3];
	
		GameEngine.findMarkers(GameEngine.sprites[imageIndex], animIndex, offsets, 0, 0, 0, true);
		anchorOffsets[0] = offsets[0];
		anchorOffsets[1] = offsets[1];

		allocSlots(1);
		addPart(0, 8, true, 0);
		// This second call replaces the player that the first one placed in slot 0.
		addPart(0, 8, true, 0);
		
		setMainFrame(-1);
	}


	private void setCellPosition(int gridX, int gridY)
	{
		this.gridX = gridX;
		this.gridY = gridY;
		savedGridY = gridY;
	}

	/**
	 * Levels 1, 6, 7 and 10 map to slot 1, and only in chapter 0. Any other level is looked up in
	 * the current stage: the result is levelTable[chapter] plus its position there. Example:
	 * levelTable[chapter]=4 and stage {2,3,5} give slot 6 for level 5, and -1 for a level that is
	 * absent.
	 */
	static int findLevelSlot(int chapter, int level)
	{
		int slot = 1;
		if (level != 1 && level != 6 && level != 7 && level != 10)
		{
			slot = levelTable[chapter];
			int[] stage = levelMap[currentLevel][currentStage];
			for (int i = 0; i < stage.length; i++)
			{
				if (stage[i] == level) {
					return slot;
				}
				slot++;
			}
			return -1;
		}

		if (chapter != 0) {
			slot = -1;
		}
	  	return slot;
	}
	
	/**
	 * Example: skipExact false, isBase true, stats[3]=2, stats[0]=1, stats[1]=2 gives 25 plus
	 * decode(baseStats[typeId][30]). A stats[3] other than 1 or 2 adds nothing itself but still
	 * enables the total lookup.
	 */
	private int computeBonus(boolean isBase, boolean skipExact)
	{
		int bonus = 0;
		if (skipExact)
			bonus += stats[18];
		if (isBase && stats[3] != 0)
		{
			if (stats[3] == 1)
				bonus += 15;
			else if (stats[3] == 2)
				bonus += 25;
			int total = stats[0] + stats[1];
			if (total == 2)
				bonus += GameEngine.decode(baseStats[typeId][29]);
			else if (total == 3)
				bonus += GameEngine.decode(baseStats[typeId][30]);
			else if (total == 4)
				bonus += GameEngine.decode(baseStats[typeId][31]);
		}
		return bonus;
	}

	/**
	 * Copies recipe columns into the record slot. Column 1 is written to fields 7 and 14, and
	 * column 8 to fields 21 and 22.
	 */
	private static void applyTypeStats(int slot, int type, String label) {
		GameEngine.setRecordValue(recordTable, slot, 6, buildingRecipes[type][0]);
		GameEngine.setRecordValue(recordTable, slot, 7, buildingRecipes[type][1]);
		GameEngine.setRecordValue(recordTable, slot, 9, buildingRecipes[type][2]);
		GameEngine.setRecordValue(recordTable, slot, 14, buildingRecipes[type][1]);
		GameEngine.setRecordValue(recordTable, slot, 8, buildingRecipes[type][3]);
		GameEngine.setRecordValue(recordTable, slot, 10, buildingRecipes[type][4]);
		GameEngine.setRecordValue(recordTable, slot, 19, buildingRecipes[type][6]);
		GameEngine.setRecordValue(recordTable, slot, 20, buildingRecipes[type][7]);
		GameEngine.setRecordValue(recordTable, slot, 21, buildingRecipes[type][8]);
		GameEngine.setRecordValue(recordTable, slot, 22, buildingRecipes[type][8]);
		GameEngine.setRecordLabel(recordTable, slot, label);
		GameEngine.setRecordValue(recordTable, slot, 15, buildingRecipes[type][10]);
	}

	/**
	 * Creates a new player; replacePart instead retiles the existing one, so that method needs
	 * parts[slot] to be set already.
	 */
	private void addPart(int slot, int tileIdx, boolean flag, int mode)
	{
		parts[slot] = new SoundTilePlayer(GameEngine.sprites[tileIdx], 0, 0);
		partIds[slot] = tileIdx;
		partLoops[slot] = flag;
		partIndices[slot] = 0;
	}

	/**
	 * Writes frame 1's box as left, top, right, bottom in frame coordinates; x, y and anchor do
	 * not shift it.
	 */
	private static void getFrameBounds(FrameSet target, int x, int y, int anchor, int[] out) {

		int h = target.getFrameHeight(1);
		int w = target.getFrameWidth(1);
		int left = target.getFrameX(1);
		int top = target.getFrameY(1);
		out[0] = left;
		out[1] = top;
		out[2] = w + out[0];
		out[3] = h + out[1];
	}

	// Inserts the actor into the list ordered by worldY
	private static void addToList(Actor actor)
	{

		// Bit 0x20 makes adding an actor that is already listed a no-op.
		if ((actor.flags & 0x20) == 0)
		{
			actor.flags |= 0x20;
			actor.activeNext = null;
			actor.drawNext = null;
			actor.lastY = actor.worldY;

			if (activeHead == null)
			{
				activeHead = actor;
				drawHead = actor;
			}
			else
			{
				// The test is strict, so an actor with the same worldY as existing ones goes after
				// them.
				if (canAttack(actor, activeHead))
				{
					activeHead.drawNext = actor;
					actor.activeNext = activeHead;
					activeHead = actor;
				}
				else
				{
					Actor cursor;
					
					for (cursor = activeHead.activeNext; cursor != null; cursor = cursor.activeNext) {
						if (canAttack(actor, cursor))
                        {
                            actor.drawNext = cursor.drawNext;
                            actor.activeNext = cursor;
                            // cursor is never activeHead here, so cursor.drawNext is non-null.
                            cursor.drawNext.activeNext = actor;
                            cursor.drawNext = actor;
                            break;
						}
					}
					
					// No smaller worldY was found, so the actor becomes the new tail.
					if (cursor == null)
					{
						drawHead.activeNext = actor;
						actor.drawNext = drawHead;
						drawHead = actor;
					}
				}
			}
		}
	}


	/**
	 * Spawns a type-100 unit at the source actor's focus point and grades it by level. The grade
	 * is the last threshold index whose value the level reaches; example: thresholds {0,10,50}
	 * with level 20 give grade 1, and a level below thresholds[0] gives 0. The spawned actor
	 * records the source's kind and type in stats[7] and stats[8].
	 */
	static void moveTo(Actor actor, int id, int level)
	{
		actor.updateFocusPoint();
		int slot = addUnit(100, id, 0, actor.worldX + actor.focusX, actor.worldY + actor.focusY);
		// A full pool spawns nothing.
		if (slot < 0)
			return;
		Actor spawned = pool[slot];
		spawned.typeId = id;
		spawned.stats[0] = level;
		int[] stats = spawned.stats;
		int spawnedType = spawned.typeId;
		int spawnedLevel = spawned.stats[0];
		int[] thresholds = levelThresholds[spawnedType];
		int grade = 0;
		
		for (int i = 0; i < thresholds.length; i++)
		{
			if (spawnedLevel < thresholds[i]) {
				break;
			}
			grade = i;
		}
		
		stats[6] = grade;


		if (spawned.parts[0] == null)
		{
			spawned.addPart(0, spawned.typeId + 27, true, 0);
		}

		// Retiled even when just created, so a reused slot shows this type's tiles.
		spawned.parts[0].setTileset(GameEngine.sprites[spawned.typeId + 27]);
		// Each grade uses a block of four sequences: grade 1 starts at sequence 4.
		spawned.parts[0].setSequence(spawned.stats[6] << 2, 1);
		spawned.parts[0].setFlipMode(0);
		spawned.flags |= 0x800;

		int sourceKind = actor.kind;
		int sourceType = actor.typeId;
		stats[7] = sourceKind;
		stats[8] = sourceType;
	}

	/**
	 * Returns true only while a touch is active and its world position lies inside the player's
	 * current frame bounds.
	 */
	private boolean collidesWith(SoundTilePlayer player)
	{
		boolean bool = false;
		int px = player.x;
		int py = player.y;
		if (GameEngine.isTouching())
		{
			if (GameEngine.isDoubleScale())
			{
				// In double scale the sprite position is doubled to match the touch coordinates.
				px <<= 1;
				py <<= 1;
			}
			player.getTileset().getFrameBounds(bounds, 0, px, py, 0, false, 
					false);
			if (containsPoint(bounds,
						GameEngine.toWorldX(GameEngine.getTouchX()),
						GameEngine.toWorldY(GameEngine.getTouchY())))
				bool = true;
		}
		return bool;
	}


	/**
	 * This is the ordering test addToList uses: true when actor1 is lower on screen, with a larger
	 * worldY.
	 */
	private static boolean canAttack(Actor actor1, Actor actor2)
	{
		return actor1.worldY > actor2.worldY;
	}


	/**
	 * Returns the slot used, or the negative result of findFreeSlot when the pool is full.
	 */
	public static int createFromData(short[] data)
	{
		int slot = findFreeSlot();
		if (slot >= 0)
			pool[slot] = new Actor(data, slot);
		return slot;
	}

	private void replacePart(int slot, int tileIdx, boolean flag, int mode)
	{

		parts[slot].setTileset(GameEngine.sprites[tileIdx]);
		partIds[slot] = tileIdx;
		partLoops[slot] =  flag;
		partIndices[slot] = 0;

	}

	/**
	 * Handles four cases: the sole element, the head (no drawNext), the tail (no activeNext), and
	 * a middle node spliced out.
	 */
	private static void removeFromList(Actor actor)
	{
		actor.flags &= ~0x20;
		
		// With both links null, the heads are cleared only if this actor is the single listed one.
		if (actor.drawNext == null && actor.activeNext == null)
		{
			if (activeHead == actor)
			{
				activeHead = null;
				drawHead = null;
			}
		}
		else
		{
			if (actor.drawNext == null)
			{
				activeHead = actor.activeNext;

				activeHead.drawNext = null;
			}
			else if (actor.activeNext == null)
			{
				drawHead = actor.drawNext;
				drawHead.activeNext = null;
			}
			else
			{
				actor.drawNext.activeNext = actor.activeNext;
				actor.activeNext.drawNext = actor.drawNext;
			}

			actor.activeNext = null;
			actor.drawNext = null;
		}
	}

	/**
	 * Rectangles beyond clipRects.length are dropped.
	 */
	private void recordStats(int[] values)
	{
		if (imageIndex != -1)
		{
			GLLib.bt();
			if (clipCount < clipRects.length)
			{
				clipRects[clipCount][0] = values[0];
				clipRects[clipCount][1] = values[1];
				clipRects[clipCount][2] = values[2];
				clipRects[clipCount][3] = values[3];
				clipCount++;
			}
		}
	}


	/**
	 * State 0 handles input (event 3) and countdown ticks (event 4); state 1 advances progress
	 * stats[5] toward costTable[stats[4]][1], one step each time cooldown runs out. Events 9, 10,
	 * 11 and 13 draw or update visuals in both states.
	 */
	private void handleMeleeEvent(int event) {
		switch (this.state) {
			case 0:
				if (event == 3) {
					handleDrag();
					if (!isActive()) break;
					int need = costTable[stats[4]][1];
					if (this.phase == 9 && stats[5] >= need) {
						// -1025 is ~0x400, so only bit 0x400 is cleared.
						this.flags &= -1025;
						if (isTouchInside() || isSlotUsable(0)) {
							String text = GameEngine.formatString(GameEngine.getString(112, 0), kind, typeId, GameEngine.decode(animData[typeId][13]), 0);
							
							Actor.eventSource = this;
							Actor.eventKind = kind;
							Actor.eventType = typeId; 
							GameEngine.showDialog(3, text, 13, true);
							GameEngine.playSound(48, false);
							GameEngine.clearTouch();
						}
					} else if (this.phase != 4 && this.phase != 6 && this.phase != 9 && this.phase != 15 && this.phase != 14 && this.phase != 13 && stats[5] >= need) {
						this.flags &= -1025;
						if (isTouchInside() || isSlotUsable(0)) {
							openPanel(true);
							GameEngine.notifyEvent(2, kind, typeId, -1);
						}
					} else if (isTouchInside() || isSlotUsable(0)) {
						if (stats[5] < need) {
							allocateParts(1);
							setAnchor(2, 2000);
							GameEngine.playSound(45, false);
							setMainCounter(-1);
							GameEngine.notifyEvent(2, kind, typeId, -1);
						} else {
							boolean done = false;
							if (this.phase == 13) { startDeath(); done = true; }
							else if (this.phase == 4) { beginExit(); done = true; }
							else if (this.phase == 6) {
								setAnchor(7, 1500);
								setMainCounter(-1);
								if (!GameEngine.spendResource(2, GameEngine.decode(animData[typeId][9])))
									GameEngine.showMessage(0, GameEngine.getString(257, 0));
								GameEngine.playSound(51, false);
								done = true;
							}
							if (done) { GameEngine.notifyEvent(2, kind, typeId, -1); allocateParts(1); }
						}
						GameEngine.clearTouch();
					}
				}
				if (event == 4) {
					updateParts();
					if (GameEngine.gameMode == 2 && GameEngine.selectedActor == this) break;
					/* timer tick */
					int need = costTable[stats[4]][1];
					// Counts down only on ticks with bit 0 of tickFlags set, when progress is
					// complete and the phase is 3 or 5. bonusTime is added once, then zeroed.
					if ((GameEngine.tickFlags & 1) != 0 && stats[5] >= need && isSelectable(typeId) &&
							(this.phase == 3 || this.phase == 5)) {
						stats[3] -= GLLib.lX + this.bonusTime;
						if (stats[3] <= 0) {
							// Phase 3 moves to 4 and phase 5 moves to 6 when the countdown reaches
							// 0.
							if (this.phase == 3) { setMainCounter(0); this.phase = 4; }
							else if (this.phase == 5) { setMainCounter(13); this.phase = 6; }
						}
						this.bonusTime = 0;
					}
				}
				if (event == 9) drawSpriteFlipped();
				if (event == 10) drawSpriteSimple();
				if (event == 11) updateVisual();
				if (event == 13) drawName();
				break;
			case 1:
				if (event == 4) {
					updateParts();
					decayFlash();
					if (this.cooldown <= 0) {
						int need = costTable[stats[4]][1];
						if (stats[5] < need) {
							stats[5]++;
							advanceFrame();
							// On reaching need the spawn uses the table value plus 10;
							// intermediate steps spawn with level 10.
							if (stats[5] >= need) {
								GameEngine.playSound(53, false);
								moveTo(this, 0, GameEngine.decode(animData[typeId][10]) + 10);
								GameEngine.notifyEvent(7, typeId, -1, -1);
								setMainCounter(-1);
								if (isSelectable(typeId)) { stats[3] = animData[typeId][8]; this.phase = 3; }
								else this.phase = 0;
							} else {
								moveTo(this, 0, 10);
								GameEngine.playSound(70, false);
								setMainCounter(10);
							}
							GameEngine.refreshHud(0);
						} else if (this.phase == 14) { initState(); }
						else if (this.phase == 10) { GameEngine.playSound(70, false); stats[3] = 3000; this.phase = 5; }
						else if (this.phase == 4) {
							GameEngine.playSound(70, false);
							moveTo(this, 1, computeCapacity(true));
							stats[3] = 3000;
							stats[6]--;
							if (stats[6] <= 0) { this.phase = 9; stats[6] = GLLib.q(5, 10); setMainCounter(10); }
							else this.phase = 5;
						} else if (this.phase == 6) {
							GameEngine.playSound(70, false);
							moveTo(this, 0, GameEngine.decode(animData[typeId][11]));
							this.phase = 3;
							stats[3] = animData[typeId][8];
						}
						// Runs after every cooldown expiry, whatever branch was taken.
						allocateParts(0);
					}
				}
				if (event == 9) drawSpriteFlipped();
				if (event == 10) drawSpriteSimple();
				if (event == 11) updateVisual();
				if (event == 13) drawName();
				break;
		}
	}

	/**
	 * Maps 2, 4 and 6 to 0, 1 and 2; any other value gives -1.
	 */
	private static int mapDirection(int direction)
	{
		return direction == 2 ? 0
			: (direction == 4 ? 1
			: (direction == 6 ? 2 : -1));
	}

	/**
	 * parts[1] is created on first use with tile 8; a frame of -1 leaves the part as it is but is
	 * still stored in stats[2].
	 */
	private void setHeadFrame(int frame)
	{
		if (frame != -1) {
			if (parts[1] == null) addPart(1, 8, true, 0);
			parts[1].setSequence(frame, -1);
			parts[1].setFlipMode(0);
		}
		stats[2] = frame;
	}

	private void setLevel(int level)
	{
		stats[5] = level;
		updateBounds2();
	}

	/**
	 * Follows the same layout as handleMeleeEvent, but progress is stats[4] against
	 * decode(monsterStats[typeId][9]), and in phase 3 the countdown also drives a display level in
	 * stats[5].
	 */
	private void handleRangedEvent(int event) {
		switch (this.state) {
			case 0:
				if (event == 3) {
					handleDrag();
					if (!isActive()) break;
					int limit = GameEngine.decode(monsterStats[typeId][9]);
					if (this.phase != 4 && this.phase != 6 && this.phase != 15 && this.phase != 14 && this.phase != 13 && stats[4] >= limit) {
						this.flags &= -1025;
						if (isTouchInside() || isSlotUsable(1)) {
							openStatusPanel(true);
						}
					} else if (isTouchInside() || isSlotUsable(1)) {
						if (stats[4] < limit) {
							allocateParts(1);
							setAnchor(0, 5000);
							GameEngine.playSound(75, false);
							setHeadFrame(-1);
						} else {
							boolean done = false;
							if (this.phase == 13) { startDeath(); done = true; }
							else if (this.phase == 4) { startRound(); done = true; }
							else if (this.phase == 6) {
								// quietReward stays true only around addResource.
								GameEngine.quietReward = true;
								setAnchor(0, 500);
								setHeadFrame(-1);
								GameEngine.addResource(0, GameEngine.decode(monsterStats[typeId][12]), true);
								GameEngine.quietReward = false;
								GameEngine.playSound(75, false);
								done = true;
							}
							if (done) {
								GameEngine.notifyEvent(2, kind, typeId, -1);
								if (GameEngine.playerIndex == 0) GameEngine.recordCollect(0, typeId);
								allocateParts(1);
							}
						}
						GameEngine.clearTouch();
					}
				}
				if (event == 4) {
					updateParts();
					if (GameEngine.gameMode == 2 && GameEngine.selectedActor == this) break;
					int limit = GameEngine.decode(monsterStats[typeId][9]);
					int interval = GameEngine.decode(monsterStats[typeId][10]);
					if (stats[4] >= limit) {
						if ((GameEngine.tickFlags & 1) != 0 && (this.phase == 3 || this.phase == 5)) {
							stats[3] -= GLLib.lX + this.bonusTime;
							if (this.phase == 3) {
								int total = monsterStats[typeId][11];
								int step = total / interval;
								// Example: total 9000 and interval 3 give step 3000; with stats[3]
								// at 4000, 5000 has elapsed, giving level 1. The level is capped
								// at 2, and setLevel runs only when it changes.
								int newLevel = (total - stats[3]) / step;
								if (newLevel > 2) newLevel = 2;
								if (newLevel != stats[5]) setLevel(newLevel);
							}
							if (stats[3] <= 0) {
								if (this.phase == 3) { setHeadFrame(1); this.phase = 4; }
								else if (this.phase == 5) { setHeadFrame(11); this.phase = 6; }
							}
							this.bonusTime = 0;
						}
						// Applied on every tick once progress is full, whether or not the
						// countdown moved.
						if (this.phase == 4) parts[0].setSequence(0, -1);
						else parts[0].setSequence(-1, -1);
					}
				}
				if (event == 9) debugDump();
				if (event == 10) drawIcons();
				if (event == 11) updateSecondary();
				if (event == 12) GameEngine.isDoubleScale();
				break;
			case 1:
				if (event == 4) {
					updateParts();
					decayFlash();
					if (this.cooldown <= 0) {
						int limit = GameEngine.decode(monsterStats[typeId][9]);
						GameEngine.decode(monsterStats[typeId][10]);
						if (stats[4] < limit) {
							stats[4]++;
							updateDisplay();
							moveTo(this, 0, 10);
							if (stats[4] >= limit) {
								GameEngine.playSound(70, false);
								stats[3] = monsterStats[typeId][11];
								this.phase = 3;
								moveTo(this, 0, GameEngine.decode(monsterStats[typeId][13]));
							} else {
								GameEngine.playSound(70, false);
								setHeadFrame(11);
							}
						} else if (this.phase == 14) { initState(); }
						else if (this.phase == 4) {
							GameEngine.playSound(70, false);
							moveTo(this, 2, GameEngine.decode(monsterStats[typeId][16]));
							setLevel(0);
							this.phase = 5;
							stats[3] = 100;
						} else if (this.phase == 6) {
							GameEngine.playSound(70, false);
							moveTo(this, 0, GameEngine.decode(monsterStats[typeId][15]));
							this.phase = 3;
							stats[3] = monsterStats[typeId][11];
							GameEngine.notifyEvent(18, typeId, -1, -1);
						}
						allocateParts(0);
					}
				}
				if (event == 9) debugDump();
				if (event == 10) drawIcons();
				if (event == 11) updateSecondary();
				if (event == 12) GameEngine.isDoubleScale();
				break;
		}
	}
	
}
