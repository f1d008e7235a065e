/*
 * Actor represents every placed game object (units, structures, items, buildings, viewpoint and
 * marker objects) and also holds the shared static tables, camera values, counters and linked-list
 * heads they all use. Three private constructors build an actor: from a kind code and position,
 * from a serialized byte record, or from a short[] level spawn record. Each switches on the kind
 * code, sizes and fills the per-kind stats array, then hands off to a kind-specific initializer
 * such as initBuilding. The static block runs first and reads GLLib.screen, so the screen must
 * exist before this class is loaded.
 */
package com.solsatra.android.GAND.GloftWZMR.S800x480;

import java.lang.reflect.Array;

final class Actor {

	public static Actor[] pool;
	private static int poolSize;
	public static int[][] attackData;
	public static int[][] baseStats;
	public static int[][] animData;
	public static int[][] monsterStats;
	public static int cameraX;
	public static int cameraY;
	private static int dragOffsetX;
	private static int dragOffsetY;
	public static int[][] lastPath;
	private static SoundTilePlayer cursorSprite;
	private static int cursorFrame;
	private static int actionParam;
	private static int actionType;
	private static int actionMode;
	static int actionAnim;
	private static int actionStep;
	private static int[] pendingEvents = new int[20];
	private static int clipCount = 0;
	private static int pendingCount = 0;
	private static int[] clipRect = new int[4];
	private static int[][] clipRects;
	private static int[] groupSizes;
	private static Actor[][] gridObjects;
	private static int currentGroup;
	private static Actor activeHead;
	private static Actor drawHead;
	private static int[] bounds;
	private static String labelText;
	private static int pendingIndex;
	private static int[][] levelThresholds;
	private static int effectWidth;
	private static int elapsedTime;
	private static int effectHeight;
	private static int effectSpacing;
	private static int pauseState;
	private static int[][] costTable;
	private static boolean isRunning;
	private static int defaultSpeed;
	private static int defaultLayer;
	private static int marginX;
	private static int panelWidth;
	private static int panelHeight;
	private static int cellSize;
	private static int minAngle;
	private static int maxAngle;
	private static int[][] pathTable;
	private static Actor lastObject;
	private static SoundTilePlayer[] frameSprites;
	private static int[] animFrameIndexes;
	private static int animPivot;
	private static int killCount;
	private static int coinCount;
	private static int attemptCount;
	private static int hitCount;
	private static int missCount;
	private static int lastIndex;
	private static int maxHealth;
	private static int maxLevel;
	private static int hitBoxLeftOffset;
	private static int hitBoxTopOffset;
	private static int hitBoxRightOffset;
	private static int bottomBound;
	private static int effectParam;
	static int[] animRegion;
	private static int[] offsets;
	private static Actor selectedUnit;
	static Actor pendingTarget;
	static Actor eventSource;
	static int eventKind;
	static int eventType;
	private static boolean actionActive;
	private static int loadCount;
	private static int targetY;
	static boolean exitRequested;
	private static int[] levelTable;
	private static int[] actionSounds;
	static final int[] actionTable;
	private static int[][] buildingRecipes;
	private static int[][][] levelMap;

	public int screenX;
	public int screenY;
	private int focusX;
	private int focusY;
	private ParticleEmitter animation;
	private int energy;
	private int cooldown;
	public int tag;
	private String hintText;
	private int[] clipBox;
	private int bonusTime;
	private int attackRange;
	private FrameSet overlay;
	private int gridY;
	private int markerX;
	private int markerY;
	/**
	 * Width and height start at 1 cell; kind 100 sets both to 0.
	 */
	public int width = 1;
	private int height = 1;
	SoundTilePlayer[] parts = null;
	int[] partIds = null;
	boolean[] partLoops = null;
	int[] partIndices = null;
	private ParticleEmitter[] effects = null;
	public int groupId = 0;
	public boolean dirty = false;
	private int attackRange2 = 2;
	private int[] bounds2 = new int[4];
	private boolean visible = true;
	private int[] clipBoxArr = new int[4];
	private int frameIndex = -1;
	private int lastY = -1;
	private Actor drawNext = null;
	private Actor activeNext = null;
	private SoundTilePlayer moverA = null;
	private SoundTilePlayer hoverPart = null;
	private int frameA = 0;
	/**
	 * Instance initializers run after the static block, so these copy the values it assigned (1000
	 * and 3).
	 */
	private int speed = Actor.defaultSpeed;
	private int moveSpeed = Actor.defaultLayer;
	private int experience = 0;
	/**
	 * GameEngine.sprites must be loaded before the first Actor is constructed.
	 */
	private FrameSet particleFrames = GameEngine.sprites[32];
	private int actionId = -1;
	public int state = 0;
	private int lastAnim = -1;
	private boolean hasExtra = false;
	private boolean hasNext = false;
	private boolean canMove = true;
	private int direction = 2;
	private int itemCount = 0;
	private int gridX = -1;
	private int cellX = -1;
	public int typeId;
	int[] stats;
	public int kind;
	private int index;
	public int flags;
	public int worldX;
	public int worldY;
	public int imageIndex;
	public int frame;
	int phase;
	private int anchorX;
	public int anchorYSaved;
	private int anchorY;

	static {
		// Array.newInstance with {410, 4} builds the same 410-by-4 int array as new int[410][4].
		int[] dimensions = {410, 4};
		clipRects = (int[][]) Array.newInstance(int.class, dimensions);
		// The first size, 410, equals the clipRects row count.
		groupSizes = new int[]{410, 20, 30, 30};
		// Only the four outer rows are allocated; each inner array is null until assigned.
		gridObjects = new Actor[4][];
		currentGroup = -1;
		activeHead = null;
		drawHead = null;
		bounds = new int[4];
		labelText = null;
		pendingIndex = -1;
		levelThresholds = new int[][]{{0}, {0, 100, 300, 800}, {0}};
		effectWidth = -60;
		elapsedTime = 0;
		effectHeight = 1000;
		effectSpacing = 60;
		pauseState = 0;
		// Three rows of pairs, so any row index used on it must be 0, 1 or 2.
		costTable = new int[][]{{105, 2}, {106, 3}, {107, 3}};
		isRunning = true;
		defaultSpeed = 1000;
		defaultLayer = 3;
		marginX = 20;
		// marginX must already be set, or its default 0 would be used. On an 800x480 screen this
		// gives panelWidth 760 and panelHeight 520.
		panelWidth = GLLib.screen.getWidth() - marginX * 2;
		panelHeight = GLLib.screen.getHeight() + 40;
		cellSize = 10;
		minAngle = -45;
		maxAngle = -40;
		pathTable = null;
		lastObject = null;
		frameSprites = null;
		animFrameIndexes = null;
		animPivot = 0;
		killCount = 0;
		coinCount = 0;
		attemptCount = 0;
		hitCount = 0;
		missCount = 0;
		lastIndex = -1;
		maxHealth = 100;
		maxLevel = 8;
		hitBoxLeftOffset = -50;
		hitBoxTopOffset = -50;
		hitBoxRightOffset = 50;
		bottomBound = 50;
		effectParam = 512;
		animRegion = new int[2];
		offsets = new int[4];
		selectedUnit = null;
		pendingTarget = null;
		eventSource = null;
		eventKind = -1;
		eventType = -1;
		actionActive = false;
		loadCount = 0;
		targetY = 0;
		exitRequested = false;
		// levelTable, actionSounds, actionTable and levelMap each have seven top-level entries.
		levelTable = new int[]{2, 1, 2, 1, 3, -1, 2};
		actionSounds = new int[]{49, 50, 51, 52, 53, 54, 55};
		actionTable = new int[]{70, 72, 71, 73, 74, 76, 75};
		// Thirteen entries; indices 0, 2, 3, 5 and 8 are null, so reading an element of those rows
		// throws NullPointerException. Each non-null row holds 11 values.
		buildingRecipes = new int[][]{null, {25, 33, 34, 0, 0, 0, 10, 0, 0, 82, 1}, null, null,
				{25, 33, 34, 0, 0, 0, 10, 2, 0, 88, 1}, null, {25, 33, 34, 0, 0, 0, 10, 14, 0, 83, 1},
				{25, 33, 34, 0, 0, 0, 10, 0, 0, 84, 2}, null, {25, 33, 34, 0, 0, 0, 10, 6, 0, 90, 1},
				{25, 33, 34, 0, 0, 0, 10, 17, 0, 91, 1}, {25, 33, 34, 0, 0, 0, 10, 0, 0, 82, 1},
				{25, 33, 34, 0, 0, 0, 10, 40, 0, 92, 1}};
		levelMap = new int[][][]{{{0, 8, 2}, {0, 8, 2}, {0, 8, 2}, {0, 8, 4}, {0, 8, 4}, {0, 8, 4}, {0, 8, 2}, {0, 8, 2}},
				{{0, 8}}, {{0, 11}, {0, 4}, {0, 9}, {0, 12}, {0, -1}}, {{0, 8}}, {{0, 8}}, {new int[0]}, {{0, 8}}};
	}

	private Actor() {
	}

	/**
	 * Creates an actor of the given kind at a world position.
	 */
	private Actor(int kind, int typeId, int index, int flags, int worldX, int worldY) {
		// Only this constructor calls initDefaults; the byte and record constructors go straight
		// to their kind switch.
		initDefaults(false);
		// An unknown kind hits default, leaving stats null and kind at 0.
		switch (kind) {
		case 38:
			this.typeId = typeId;
			stats = new int[2];
			this.kind = kind;
			this.index = index;
			this.flags = flags;
			this.worldX = worldX;
			this.worldY = worldY;
			initAsUnit(false);
			break;

		case 39:
			this.typeId = typeId;
			// Kind 39 keeps 42 stats; only indices 0 to 19 are filled here, and the rest stay 0.
			stats = new int[42];
			stats[0] = 1;
			stats[1] = 0;
			// Column 7 goes through GameEngine.decode, while columns 36 to 38 below are copied as
			// stored.
			stats[2] = GameEngine.decode(baseStats[this.typeId][7]);
			stats[8] = -1;
			stats[9] = 0;
			stats[10] = -1;
			stats[11] = -1;
			stats[5] = -1;
			stats[3] = 1;
			// stats[4] starts equal to stats[3], both 1.
			stats[4] = stats[3];
			stats[12] = 0;
			stats[13] = 0;
			stats[14] = baseStats[this.typeId][36];
			stats[15] = baseStats[this.typeId][37];
			stats[16] = baseStats[this.typeId][38];
			stats[17] = GLLib.random(5, 10);
			stats[18] = 0;
			stats[19] = 0;
			this.flags = flags;
			this.kind = kind;
			this.index = index;
			this.worldX = worldX;
			this.worldY = worldY;
			initAsStructure(false);
			break;

		case 40:
			this.typeId = typeId;
			stats = new int[8];
			stats[2] = -1;
			// stats[4] is animData column 2, decoded and then passed through mapDirection.
			stats[4] = mapDirection(GameEngine.decode(animData[this.typeId][2]));
			stats[5] = 0;
			stats[6] = GLLib.random(5, 10);
			stats[7] = 0;
			this.kind = kind;
			this.index = index;
			this.flags = flags;
			this.worldX = worldX;
			this.worldY = worldY;
			initAsItem(false);
			break;

		case 41:
			this.typeId = typeId;
			stats = new int[6];
			stats[2] = -1;
			// stats[4] takes the decoded first threshold and stats[5] stays 0. For a nonzero group
			// initBuilding sets phase 15 without using them; for group 0 it sets phase 3 unless
			// the second threshold is 0 or less.
			int startValue = GameEngine.decode(monsterStats[this.typeId][9]);
			stats[4] = startValue;
			stats[5] = 0;
			this.kind = kind;
			this.index = index;
			this.flags = flags;
			this.worldX = worldX;
			this.worldY = worldY;
			initBuilding(false);
			break;

		case 100:
			this.typeId = typeId;
			stats = new int[10];
			stats[0] = 0;
			stats[1] = 0;
			// stats[2] and stats[3] keep the spawn world position apart from worldX and worldY.
			stats[2] = worldX;
			stats[3] = worldY;
			stats[6] = 0;
			stats[7] = -1;
			stats[8] = -1;
			stats[9] = 0;
			this.kind = kind;
			this.index = index;
			this.flags = flags;
			this.worldX = worldX;
			this.worldY = worldY;
			width = 0;
			height = 0;
			imageIndex = -1;
			frame = 0;
			groupId = GameEngine.defaultGroup;
			// setViewport is given this actor's world position before placeAt reads
			// GameEngine.viewX and viewY.
			GameEngine.setViewport(this.worldX, this.worldY);
			placeAt(GameEngine.viewX, GameEngine.viewY);
			allocSlots(1);
			addToList(this);
			break;

		case 101:
			this.typeId = typeId;
			stats = new int[2];
			this.kind = kind;
			this.index = index;
			this.flags = flags;
			this.worldX = worldX;
			this.worldY = worldY;
			initSelector();
			break;

		case 103:
			// Kind 103 ignores the typeId and flags arguments, forcing -1 and 0.
			stats = new int[7];
			this.kind = kind;
			this.typeId = -1;
			this.index = index;
			this.flags = 0;
			this.worldX = worldX;
			this.worldY = worldY;
			stats[2] = 0;
			stats[3] = 0;
			stats[0] = -1;
			stats[1] = -1;
			stats[4] = 0;
			stats[5] = -1;
			stats[6] = 0;
			// allocSlots(2) must run before both addPart calls. parts[1] is only usable after its
			// addPart, so setSequence has to follow it.
			allocSlots(2);
			addPart(0, 110, true, 0);
			addPart(1, 16, true, 0);
			parts[1].setSequence(0, -1);
			effects = new ParticleEmitter[1];
			allocateParts(0);
			break;

		case 104:
			// Kind 104 follows the kind-103 setup but with eight stats and a single part (110).
			stats = new int[8];
			this.kind = kind;
			this.typeId = -1;
			this.index = index;
			this.flags = 0;
			this.worldX = worldX;
			this.worldY = worldY;
			stats[2] = 0;
			stats[0] = -1;
			stats[1] = -1;
			stats[7] = -1;
			stats[3] = 0;
			stats[4] = 0;
			allocSlots(1);
			addPart(0, 110, true, 0);
			effects = new ParticleEmitter[1];
			allocateParts(0);
			break;

		default:
			break;
		}
	}

	/**
	 * Restores an actor from serialized bytes starting at the given offset.
	 */
	private Actor(byte[] data, int index, int offset) {
		// The record type is peeked at offset; each case then rereads it from the same offset into
		// kind, so kind equals recordType.
		short recordType = GLLib.readShort(data, offset);
		this.index = index;
		int pos;
		// Every record begins with seven shorts (14 bytes): kind, typeId, state, phase, flags,
		// worldX, worldY. Single bytes read with data[pos] are sign-extended, giving -128 to 127.
		switch (recordType) {
		case 38:
			stats = new int[2];
			pos = offset;
			kind = GLLib.readShort(data, pos);
			pos += 2;
			typeId = GLLib.readShort(data, pos);
			pos += 2;
			state = GLLib.readShort(data, pos);
			pos += 2;
			phase = GLLib.readShort(data, pos);
			pos += 2;
			flags = GLLib.readShort(data, pos);
			pos += 2;
			worldX = GLLib.readShort(data, pos);
			pos += 2;
			worldY = GLLib.readShort(data, pos);
			pos += 2;
			// The last short is read at pos + 2 without advancing, so a kind-38 record is 18
			// bytes.
			stats[0] = GLLib.readShort(data, pos);
			stats[1] = GLLib.readShort(data, pos + 2);
			initAsUnit(true);
			break;

		case 39:
			stats = new int[42];
			pos = offset;
			kind = GLLib.readShort(data, pos);
			pos += 2;
			typeId = GLLib.readShort(data, pos);
			pos += 2;
			state = GLLib.readShort(data, pos);
			pos += 2;
			phase = GLLib.readShort(data, pos);
			pos += 2;
			flags = GLLib.readShort(data, pos);
			pos += 2;
			worldX = GLLib.readShort(data, pos);
			pos += 2;
			worldY = GLLib.readShort(data, pos);
			pos += 2;
			// Kinds 39, 40 and 41 add one anchor byte and two ints after the header, bringing pos
			// to offset + 23.
			anchorX = data[pos];
			pos++;
			anchorYSaved = GLLib.readInt(data, pos);
			pos += 4;
			anchorY = GLLib.readInt(data, pos);
			pos += 4;
			stats[0] = data[pos];
			pos++;
			stats[1] = data[pos];
			pos++;
			stats[2] = data[pos];
			pos++;
			stats[3] = data[pos];
			pos++;
			// stats[4] and all entries after 17 are not stored in the record and start at 0. A
			// kind-39 record spans 61 bytes: 23, plus 5 bytes, 4 ints, 4 bytes, 3 ints and 1 byte.
			stats[5] = data[pos];
			pos++;
			stats[6] = GLLib.readInt(data, pos);
			pos += 4;
			stats[7] = GLLib.readInt(data, pos);
			pos += 4;
			stats[8] = GLLib.readInt(data, pos);
			pos += 4;
			stats[9] = GLLib.readInt(data, pos);
			pos += 4;
			stats[10] = data[pos];
			pos++;
			stats[11] = data[pos];
			pos++;
			stats[12] = data[pos];
			pos++;
			stats[13] = data[pos];
			pos++;
			stats[14] = GLLib.readInt(data, pos);
			pos += 4;
			stats[15] = GLLib.readInt(data, pos);
			pos += 4;
			stats[16] = GLLib.readInt(data, pos);
			pos += 4;
			stats[17] = data[pos];
			initAsStructure(true);
			break;

		case 40:
			stats = new int[8];
			pos = offset;
			kind = GLLib.readShort(data, pos);
			pos += 2;
			typeId = GLLib.readShort(data, pos);
			pos += 2;
			state = GLLib.readShort(data, pos);
			pos += 2;
			phase = GLLib.readShort(data, pos);
			pos += 2;
			flags = GLLib.readShort(data, pos);
			pos += 2;
			worldX = GLLib.readShort(data, pos);
			pos += 2;
			worldY = GLLib.readShort(data, pos);
			pos += 2;
			anchorX = data[pos];
			pos++;
			anchorYSaved = GLLib.readInt(data, pos);
			pos += 4;
			anchorY = GLLib.readInt(data, pos);
			pos += 4;
			// Kind 40 continues with two shorts, a byte, an int and three bytes, 35 bytes in all;
			// stats[7] stays 0.
			stats[0] = GLLib.readShort(data, pos);
			pos += 2;
			stats[1] = GLLib.readShort(data, pos);
			pos += 2;
			stats[2] = data[pos];
			pos++;
			stats[3] = GLLib.readInt(data, pos);
			pos += 4;
			stats[4] = data[pos];
			pos++;
			stats[5] = data[pos];
			pos++;
			stats[6] = data[pos];
			initAsItem(true);
			break;

		case 41:
			stats = new int[6];
			pos = offset;
			kind = GLLib.readShort(data, pos);
			pos += 2;
			typeId = GLLib.readShort(data, pos);
			pos += 2;
			state = GLLib.readShort(data, pos);
			pos += 2;
			phase = GLLib.readShort(data, pos);
			pos += 2;
			flags = GLLib.readShort(data, pos);
			pos += 2;
			worldX = GLLib.readShort(data, pos);
			pos += 2;
			worldY = GLLib.readShort(data, pos);
			pos += 2;
			anchorX = data[pos];
			pos++;
			anchorYSaved = GLLib.readInt(data, pos);
			pos += 4;
			anchorY = GLLib.readInt(data, pos);
			pos += 4;
			// Kind 41 stores two shorts, a byte, an int and two bytes, 34 bytes in all. stats[2]
			// is the saved action that initBuilding resumes.
			stats[0] = GLLib.readShort(data, pos);
			pos += 2;
			stats[1] = GLLib.readShort(data, pos);
			pos += 2;
			stats[2] = data[pos];
			pos++;
			stats[3] = GLLib.readInt(data, pos);
			pos += 4;
			stats[4] = data[pos];
			pos++;
			stats[5] = data[pos];
			initBuilding(true);
			break;

		case 42:
			stats = new int[5];
			pos = offset;
			kind = GLLib.readShort(data, pos);
			pos += 2;
			typeId = GLLib.readShort(data, pos);
			pos += 2;
			state = GLLib.readShort(data, pos);
			pos += 2;
			phase = GLLib.readShort(data, pos);
			pos += 2;
			flags = GLLib.readShort(data, pos);
			pos += 2;
			worldX = GLLib.readShort(data, pos);
			pos += 2;
			worldY = GLLib.readShort(data, pos);
			pos += 2;
			// Kind 42 is the header plus one int (18 bytes); stats[1] to stats[4] stay 0.
			stats[0] = GLLib.readInt(data, pos);
			initCase42(true);
			break;

		case 101:
			stats = new int[2];
			pos = offset;
			kind = GLLib.readShort(data, pos);
			pos += 2;
			typeId = GLLib.readShort(data, pos);
			pos += 2;
			state = GLLib.readShort(data, pos);
			pos += 2;
			phase = GLLib.readShort(data, pos);
			pos += 2;
			flags = GLLib.readShort(data, pos);
			pos += 2;
			worldX = GLLib.readShort(data, pos);
			pos += 2;
			worldY = GLLib.readShort(data, pos);
			pos += 2;
			stats[0] = GLLib.readShort(data, pos);
			stats[1] = GLLib.readShort(data, pos + 2);
			initSelector();
			break;

		// An unknown record type leaves kind 0 and stats null, though index is still set.
		default:
			break;
		}
	}

	/**
	 * Creates an actor from a level spawn record.
	 */
	private Actor(short[] record, int index) {
		// Spawn records use slot 0 for kind, 2 and 3 for position and 4 for typeId. Slot 5 is
		// flags, or the initial stats[0] for kind 39; slot 6 is read only by kind 41; slot 1 is
		// not read.
		short recordType = record[0];
		this.index = index;
		switch (recordType) {
		case 38:
			typeId = record[4];
			stats = new int[2];
			stats[0] = 0;
			stats[1] = 0;
			kind = record[0];
			flags = record[5];
			worldX = record[2];
			worldY = record[3];
			initAsUnit(false);
			break;

		case 39:
			// For kind 39, flags are forced to 0.
			flags = 0;
			kind = record[0];
			worldX = record[2];
			worldY = record[3];
			typeId = record[4];
			stats = new int[42];
			stats[0] = record[5];
			stats[2] = GameEngine.decode(baseStats[typeId][7]);
			stats[8] = -1;
			stats[9] = 0;
			stats[10] = -1;
			stats[11] = -1;
			stats[5] = -1;
			stats[3] = 1;
			stats[4] = stats[3];
			stats[12] = 0;
			stats[13] = 0;
			stats[14] = baseStats[typeId][36];
			stats[15] = baseStats[typeId][37];
			stats[16] = baseStats[typeId][38];
			stats[17] = GLLib.random(5, 10);
			stats[18] = 0;
			stats[19] = 0;
			initAsStructure(false);
			break;

		case 40:
			typeId = record[4];
			stats = new int[8];
			stats[0] = 0;
			stats[1] = 0;
			stats[4] = mapDirection(GameEngine.decode(animData[typeId][2]));
			// stats[5] is looked up with stats[4] as the costTable row, so mapDirection must
			// return 0, 1 or 2 here.
			stats[5] = costTable[stats[4]][1];
			stats[2] = -1;
			kind = record[0];
			flags = record[5];
			worldX = record[2];
			worldY = record[3];
			initAsItem(false);
			break;

		case 41:
			typeId = record[4];
			stats = new int[6];
			stats[0] = 0;
			stats[1] = 0;
			stats[2] = -1;
			stats[4] = GameEngine.decode(monsterStats[typeId][9]);
			stats[5] = 0;
			kind = record[0];
			flags = record[5];
			worldX = record[2];
			worldY = record[3];
			// stats[4] always ends as the first threshold. stats[5] gets the second only when
			// record[6] is 1, otherwise it stays 0. Example for group 0 with a second threshold of
			// 5: record[6] 0 leads initBuilding to action -1, phase 3; record[6] 1 leads to action
			// 1, phase 4.
			int firstThreshold = GameEngine.decode(monsterStats[typeId][9]);
			int secondThreshold = GameEngine.decode(monsterStats[typeId][10]);
			stats[4] = firstThreshold;
			if (record[6] == 1) {
				stats[4] = firstThreshold;
				stats[5] = secondThreshold;
			}
			initBuilding(false);
			break;

		case 42:
			stats = new int[5];
			// Kind 42 sets no typeId or flags; both stay 0.
			kind = record[0];
			worldX = record[2];
			worldY = record[3];
			initCase42(false);
			break;

		default:
			break;
		}
	}

	/**
	 * Sets up a kind-41 actor; a restored one resumes its saved action, a new one
	 * picks its starting action from its group and progress values.
	 */
	private void initBuilding(boolean restored) {
		setAttackRange2(1);
		// Size and image come from monsterStats columns 1 to 3, decoded, with the image index
		// offset by 36. They must be set before findGroup receives width and height.
		width = GameEngine.decode(monsterStats[typeId][1]);
		height = GameEngine.decode(monsterStats[typeId][2]);
		imageIndex = GameEngine.decode(monsterStats[typeId][3]) + 36;
		updateLayout();
		groupId = findGroup(worldX, worldY, width, height);
		// The group found for this footprint is marked occupied at the world position before the
		// actor is placed using GameEngine.viewX and viewY.
		GameEngine.markOccupied(groupId, worldX, worldY);
		placeInGroup(groupId, GameEngine.viewX, GameEngine.viewY);
		// Two slots are allocated but only slot 0 gets a part here.
		allocSlots(2);
		addPart(0, 31, true, 0);
		addToList(this);
		// A restored actor replays the action saved in stats[2] and skips the flag and threshold
		// logic.
		if (restored) {
			setAction(stats[2]);
		} else {
			// Bit 0x2000 is set in flags, and action -1 is applied before any branch may replace
			// it.
			flags |= 0x2000;
			setAction(-1);
			// Actors outside group 0 go straight to phase 15 without comparing thresholds.
			if (groupId != 0) {
				phase = 15;
			} else {
				int firstThreshold = GameEngine.decode(monsterStats[typeId][9]);
				int secondThreshold = GameEngine.decode(monsterStats[typeId][10]);
				// The threshold checks are nested: stats[4] must reach the first threshold, then
				// stats[5] must reach the second for action 1 and phase 4. Otherwise the code
				// falls to phase 3 or, below the first, to action 11 and phase 8.
				if (stats[4] >= firstThreshold) {
					if (stats[5] >= secondThreshold) {
						setAction(1);
						phase = 4;
						stats[3] = 0;
					} else {
						setAction(-1);
						phase = 3;
						// stats[3] takes monsterStats column 11 as stored, unlike the decoded
						// columns 9 and 10.
						stats[3] = monsterStats[typeId][11];
					}
				} else {
					setAction(11);
					phase = 8;
				}
			}
		}
	}
}
