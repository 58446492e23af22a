/*
 * Runs a whole MIDP game on one full-screen Canvas. A thread created by start calls updateState
 * once per 58 ms frame, repeating while it returns true, then repaints, and render draws whichever
 * screen the shared state number names. Most screens pair an entry state, which resets input and
 * prepares data, with a per-frame state it falls through to; that state reads the flags keyPressed
 * sets. Screen changes go through changeScene, which snapshots the old screen into backBuffer,
 * runs the target's entry step and parks in states 17 and 18 to animate a grid or wipe reveal of
 * nextState. During play, Vectors of ActorSprite objects and fixed ring buffers of particles are
 * ticked, collided and pruned by updateGameplay and drawn by drawGameplay, while settings, key map
 * and high scores persist as one serialized RecordStore record.
 */
package unnamed;

import Container.GameMIDlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class GameScreen extends Canvas implements Runnable
{
	/**
	 * All on-screen text goes through this renderer via setFont and drawText; its two fonts are
	 * loaded in state 28 from images 40 and 41 into font slots 0 and 1, so text drawn before
	 * loading finishes has no glyphs.
	 */
	public BitmapFont textRenderer = new BitmapFont();
	/**
	 * Reads res.pak either sequentially, chunk by chunk in state 28, or one entry at a time
	 * through loadImage.
	 */
	public ResourceReader resourceLoader = new ResourceReader();

	/**
	 * Vertical offset handed to drawWrapped for the story text; it starts at 0 and only moves down
	 * in whole steps of storyPageHeight.
	 */
	public int storyOffset;
	/**
	 * Height of one story page: the number of whole lines that fit in 166 px times the line
	 * height, e.g. 12 px lines give 13 lines and 156 px.
	 */
	public int storyPageHeight;
	public final int gridSize = 17;
	/**
	 * Minimum gap between logic steps in run; 58 ms is about 17 frames per second.
	 */
	public final long frameIntervalMs = 58L;
	public long elapsedTime = 0L;
	public long currentTime;
	/**
	 * Deadline of the next logic step; besides run, the loading loop in state 28 reads it to
	 * decide when to repaint the progress bar.
	 */
	public long nextFrameTime;

	private GameMIDlet midlet;

	/**
	 * Holds exactly one record with settings, key codes, scores and names; loadRecord and
	 * writeRecord both address it through the first id an enumeration returns.
	 */
	public RecordStore recordStore = null;
	public Thread gameThread;
	private boolean stopRequested;

	public Random random = new Random(System.currentTimeMillis());

	public final byte[] kindTable = new byte[] { 0, 3, 0, 1, 3, 1, 0, 0, 1, 1 };
	public byte flag = 0;

	/**
	 * The last pressed key after mapKey, i.e. a game action or a raw key code depending on
	 * settings[0]; state 26 stores it into keyCodes when remapping.
	 */
	public int lastKeyCode = 0;

	/**
	 * Set by every key press and cleared only by resetInput; state 26 ignores frames where it is
	 * false.
	 */
	public boolean keyDown = false;
	public boolean paused = false;

	public final short[] segmentLengths = new short[] { 5, 16, 22, 22, 20, 40, 20, 30, 30, 30, 40, 80, 40 };
	/**
	 * Sum of segmentLengths, computed in the constructor; for the table above it is 395.
	 */
	public short totalLength;
	/**
	 * Name-entry letters; the letter under the cursor is stepped through this string by index and
	 * wraps at both ends, so its length sets the cycle.
	 */
	public String alphabet = "АБВГДЕЖЗИЙКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯ";
	/**
	 * Eight key slots whose meaning is listed at keyPressed; remapped in state 26 and saved with
	 * the record.
	 */
	public int[] keyCodes;
	/**
	 * Index 0 selects raw key codes when nonzero, index 2 is the volume 0..100 in steps of 20,
	 * indices 3..5 are the background red, green and blue 0..255 used by fillBackground.
	 */
	public int[] settings;
	/**
	 * Kept in descending order with five entries; a zero entry is drawn as dashes on the
	 * high-score screen.
	 */
	public int[] highScores;
	/**
	 * One 10-char name per high-score row, aligned by index with highScores.
	 */
	public char[][] highScoreNames;
	public char[] nameBuffer;
	/**
	 * Index into nameBuffer of the letter being edited; stays within 0..9.
	 */
	public byte nameCursor;
	public boolean actionPressed;
	public boolean downPressed;
	public boolean upPressed;
	public boolean rightPressed;
	public boolean fireHeld;
	public boolean quitRequested;
	public boolean backPressed;
	public boolean pauseOn;
	/**
	 * Next key slot to fill while remapping controls in state 26; it also picks the label shown on
	 * that screen.
	 */
	public byte controlSlot = 0;
	public final byte spareByte01 = 100;
	public final byte spareByte02 = 1;
	public final byte spareByte03 = 2;
	public final byte spareByte04 = 3;
	public final byte spareByte05 = 4;
	public final byte spareByte06 = 5;
	public final byte spareByte07 = 6;
	public final byte spareByte08 = 7;
	public final byte spareByte09 = 8;
	public final byte spareByte10 = 9;
	public final byte spareByte11 = 10;
	public final byte spareByte12 = 13;
	public final byte spareByte13 = 14;
	public final byte spareByte14 = 15;
	public final byte spareByte15 = 16;
	public final byte spareByte16 = 17;
	public final byte spareByte17 = 18;
	public final byte spareByte18 = 19;
	public final byte spareByte19 = 20;
	public final byte spareByte20 = 21;
	public final byte spareByte21 = 22;
	public final byte spareByte22 = 23;
	public final byte spareByte23 = 24;
	public final byte spareByte24 = 25;
	public final byte spareByte25 = 26;
	public final byte spareByte26 = 27;
	public final byte spareByte27 = 28;
	public final byte spareByte28 = 31;
	public final byte spareByte29 = 32;
	public final byte spareByte30 = 33;
	public final byte spareByte31 = 34;
	public final byte spareByte32 = 35;
	public final byte spareByte33 = 36;
	public final byte spareByte34 = 39;
	public final byte spareByte35 = 40;
	public final byte spareByte36 = 43;
	public final byte spareByte37 = 44;
	public final byte spareByte38 = 47;
	public final byte spareByte39 = 48;
	public final byte spareByte40 = 49;
	public final byte spareByte41 = 50;
	public final byte spareByte42 = 51;
	public final byte spareByte43 = 52;
	/**
	 * Current screen and step of the state machine; 100 is not a handled case, so the default
	 * branch turns it into the main menu (state 1) on the next step.
	 */
	public int state = 100;
	/**
	 * Screen a running transition reveals; setScene fills it with the state reached after running
	 * the target's entry step.
	 */
	public int nextState = 100;
	/**
	 * Transition kind chosen by renderToBuffer: 0 is the falling grid, 1 is the strip wipe.
	 */
	public int renderMode;
	/**
	 * Wipe pattern for mode 1; render handles phases 0 to 3.
	 */
	public int wipeDirection;
	/**
	 * Frame counter of a running transition: up to 64 for the grid, up to 46 in steps of 2 for the
	 * wipe.
	 */
	public int fadeStep;
	/**
	 * Per cell of a 13 by 11 grid: [0] the cell's current downward offset and [1] its falling
	 * speed, both in pixels.
	 */
	public short[][][] gridCells;
	/**
	 * Marks cells that have started to fall; a cell's start lets the cell above it accelerate.
	 */
	public boolean[][] gridFilled;
	/**
	 * While positive, drawGameplay tiles image 43 over the field and decrements it once per paint.
	 */
	public int shakeFrames = 0;
	public final int spareInt1 = 1;
	public final int spareInt2 = 1320;
	public final int spareInt3 = 2080;
	public final int spareInt4 = 0;
	public final int spareInt5 = 38;
	/**
	 * Logical screen size, 132 by 176 pixels, used for every full-screen clip and fill.
	 */
	public final int screenWidth = 132;
	public final int screenHeight = 176;
	/**
	 * Camera x in world units; draw code subtracts it from world x before dividing by 10 to get
	 * screen pixels.
	 */
	public int scrollOffset;
	public final int spareInt8 = 17;
	public final long spareLong1 = 58L;
	/**
	 * Image slots 0..43, filled from the first 44 chunks of the resource pack in state 28; slot 38
	 * is loaded ahead of the others for the loading screen.
	 */
	public Image[] images;
	/**
	 * Snapshot of the outgoing screen; renderToBuffer draws into it and the transition states draw
	 * it back through clipping rectangles.
	 */
	public Image backBuffer;
	public Font boldFont;
	public Font smallFont;
	public Font titleFont;
	/**
	 * Number of reachable main-menu items: 7 normally and 8 once a mission is under way, which
	 * exposes the continue item at index 7.
	 */
	public byte menuCount = 6;
	public final short spareShort1 = 67;
	public final short spareShort2 = 156;
	public byte menuSelection = 0;
	/**
	 * Highlighted upgrade row 0..3 in state 48; it also picks the two description lines shown at
	 * the bottom.
	 */
	public byte optionSelection = 0;
	public final byte spareByte44 = 6;
	/**
	 * Frame of the menu arrow animation; it advances every third frame and cycles 0..5, so one
	 * loop takes 18 frames.
	 */
	public byte animFrame;
	public byte animTick;
	/**
	 * True while a mission can be resumed from the menu; set in state 5 and cleared when a run
	 * ends on the results or victory screen.
	 */
	public boolean missionStarted = false;
	public int startOffsetY = -40;
	/**
	 * World x just past the last group spawnLevel placed; enemies that spawnEnemy adds appear
	 * there, and the minimap divides by it to scale x to 132 px.
	 */
	public int levelEnd;
	/**
	 * Images of the back parallax layers for the current level group, one per row of playerLayers;
	 * enemyFrames is the same for the front layers.
	 */
	public Image[] playerFrames;
	public Image[] enemyFrames;
	/**
	 * Mission index; a new game sets it to -1 and state 15 increments it before each mission, so
	 * the first mission is 0 and shows as number 1.
	 */
	public byte level;
	/**
	 * Number of convoy units resetLevel creates; a new game sets it to 6.
	 */
	public short allyCount;
	/**
	 * Cleared by resetLevel and copied into bonusTarget when the results screen opens.
	 */
	public short bonusBase;
	public int score;
	/**
	 * Thirteen run values read by index: 0 shows enemy markers on the minimap, 1 freezes enemies
	 * while it counts down, 2 turns the health bar blue while counting down, 5 blinks a HUD icon,
	 * 7 is shown as the divisor in the HUD counter, 8..11 are the upgrade levels chosen in state
	 * 48, and 12 is recomputed from 11 each mission.
	 */
	public int[] upgrades;
	/**
	 * Frame counter of the results screen: non-positive values show the tally, then the verdict is
	 * shown until 32.
	 */
	public int transitionTimer;
	public byte settingsRow;
	public int spawnCooldown;
	/**
	 * Paired counters for the results tally: each counter is raised one per frame toward its
	 * target by state 20, scoring as it goes.
	 */
	public int largeHitsTarget;
	public int largeHits;
	public int mediumHitsTarget;
	public int mediumHits;
	public int smallHitsTarget;
	public int smallHits;
	public int bonusTarget;
	public int bigHits;

	/**
	 * Back parallax layers per level group. Each row is {image index, base y, tiled if > 0, x
	 * speed divisor, vertical range, unread here, tile width, x phase}, as drawLayers reads them;
	 * the last row of a group also sets scrollY.
	 */
	public final short[][][] playerLayers = new short[][][] {
			{ { 37, 38, 0, 0, 0, 176, 176, 0 }, { 36, 118, 1, 30, -2, 176, 176, 0 }, { 35, 134, 1, 20, -3, 176, 176, 0 }, { 34, 161, 1, 10, -5, 176, 176, 0 } },
			{ { 30, 38, 0, 0, 0, 176, 176, 0 }, { 26, 118, 1, 30, -2, 176, 176, 0 }, { 25, 141, 1, 20, -6, 176, 176, 0 }, { 27, 108, 1, 20, -6, 176, 520, -100 }, { 28, 126, 1, 20, -6, 176, 420, 0 }, { 29, 138, 1, 20, -6, 176, 320, -30 }, { 24, 166, 1, 10, -9, 176, 176, 0 } } };

	/**
	 * Front layers per level group, in the same row format as playerLayers; drawGameplay draws
	 * them after all sprites and particles, so they cover them.
	 */
	public final short[][][] enemyLayers = new short[][][] { { { 23, 0, 0, 10, 0, 176, 176, 0 }, { 31, 171, 1, 7, -7, 176, 176, 0 } }, { { 23, 0, 0, 10, 0, 176, 176, 0 }, { 31, 173, 1, 7, -10, 176, 176, 0 } } };
	/**
	 * Vertical parallax shift in pixels of the front back-layer, added to particle y so particles
	 * stay on that layer.
	 */
	public int scrollY;
	/**
	 * Playfield height in world units per level group; 1340 gives 134 px, drawn starting at screen
	 * y 38.
	 */
	public final int[] levelLengths = new int[] { 1340, 1370 };
	/**
	 * Progress through the 49 pack chunks in state 28; the loading bar reads it.
	 */
	public byte loadIndex;
	/**
	 * Each row's length is the number of frames packed side by side in one image; the HUD divides
	 * image width by it to get one frame's width for clipping.
	 */
	public final byte[][] tileCounts = new byte[][] { { 1, 1, 1, 2, 2, 3, 2, 2, 1, 1, 1 }, { 1, 1, 1, 1 }, { 1, 1, 1, 1, 1, 1 }, { 1, 1, 1, 1, 1, 1 },
			{ 1, 1, 1, 1 }, { 1, 1, 1, 1 }, { 2, 2, 2, 1, 1, 1, 1 }, { 1, 1, 1, 1 }, { 3, 3, 3 }, { 2, 2, 2 }, { 1, 1, 1 },
			{ 1, 1, 1, 1, 1, 1, 1, 1, 1 },
			{ 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 1, 1, 1, 1, 1, 1,
					1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 }, { 1, 1, 1 }, { 2, 1, 1 },
			{ 1, 1, 1, 1, 1, 1 }, { 1 }, { 1 }, { 1, 1, 1, 1, 1, 1, 1, 1 }, { 1, 1, 1, 1, 1, 1, 1, 1, 1 }, { 1 }, { 1, 1, 1, 1 },
			{ 1, 1, 1, 1 } };
	/**
	 * Lookup from a slot to an image index; the HUD reads slot 15.
	 */
	public final byte[] tileIndices = new byte[] { 0, 4, 3, 11, 18, 19, 3, 10, 9, 6, 5, 7, 8, 20, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12,
			12, 12, 13, 14, 15, 22, 16, 1, 21, 14, 12 };
	public final byte kindId0 = 0;
	public final byte kindId1 = 1;
	public final byte kindId2 = 2;
	public final byte kindId3 = 3;
	public final byte kindId4 = 4;
	public final byte kindId5 = 5;
	public final byte kindId6 = 6;
	public final byte kindId7 = 7;
	public final byte kindId8 = 8;
	public final byte kindId9 = 9;
	public final byte kindId10 = 10;
	public final byte kindId11 = 11;
	public final byte kindId12 = 12;
	public final byte kindId13 = 13;
	public final byte kindId14 = 14;
	public final byte kindId15 = 15;
	public final byte kindId16 = 16;
	public final byte kindId17 = 17;
	public final byte kindId18 = 18;
	public final byte kindId19 = 19;
	public final byte kindId20 = 20;
	public final byte kindId21 = 21;
	public final byte kindId22 = 22;
	public final byte kindId23 = 23;
	public final byte kindId24 = 24;
	public final byte kindId25 = 25;
	public final byte kindId26 = 26;
	public final byte kindId27 = 27;
	public final byte kindId28 = 28;
	public final byte kindId29 = 29;
	public final byte kindId30 = 30;
	public final byte kindId31 = 31;
	public final byte kindId32 = 32;
	public final byte kindId33 = 33;
	public final byte kindId34 = 34;
	public final byte kindId35 = 35;
	public final byte kindId36 = 36;
	// width and height of each sprite kind
	public final int[][] sizes = new int[][] { { 380, 130 }, { 320, 320 }, { 60, 30 }, { 610, 300 }, { 380, 180 }, { 510, 270 }, { 60, 30 }, { 100, 100 },
			{ 510, 270 }, { 380, 140 }, { 120, 140 }, { 230, 70 }, { 100, 120 }, { 60, 30 }, { 160, 160 }, { 160, 160 }, { 160, 160 },
			{ 160, 160 }, { 160, 160 }, { 160, 160 }, { 160, 160 }, { 160, 160 }, { 160, 160 }, { 160, 160 }, { 160, 160 },
			{ 160, 160 }, { 160, 160 }, { 160, 160 }, { 40, 90 }, { 190, 120 }, { 120, 130 }, { 150, 280 }, { 160, 160 },
			{ 570, 270 }, { 320, 190 }, { 120, 210 } };
	public boolean[] flagsOn;
	/**
	 * The player's sprite; resetLevel replaces it with a new type-0 sprite each mission.
	 */
	public ActorSprite player = null;
	/**
	 * Sprite lists by their use in updateGameplay: allies is the convoy (type 3), groundTargets
	 * holds type 9, flyingEnemies type 31, bombers type 10, bunkers type 8, mines type 32 and
	 * missiles type 7, while parachutes holds the shots tested against enemy lists and shells the
	 * shots that hurt allies and the player.
	 */
	public Vector groundTargets = new Vector();
	public Vector missiles = new Vector();
	public Vector flyingEnemies = new Vector();
	public Vector shells = new Vector();
	public Vector mines = new Vector();
	public Vector bombers = new Vector();
	public Vector bunkers = new Vector();
	public Vector parachutes = new Vector();
	public Vector allies = new Vector();
	public Vector crates = new Vector();
	public Vector decoys = new Vector();
	public Vector smokes = new Vector();
	public final byte wipeMode0 = 0;
	public final byte wipeMode1 = 1;
	public final byte wipeMode2 = 2;
	public final byte wipeMode3 = 3;
	public final byte transitionGrid = 0;
	public final byte transitionWipe = 1;
	/**
	 * Bullet particle ring of 50; each particle is live while its life is above zero, and
	 * bulletIndex is the next slot to overwrite. The missile, shell, mine and bomb rings below
	 * follow the same layout.
	 */
	public int[] bulletX;
	public int[] bulletY;
	public int[] bulletDx;
	public int[] bulletDy;
	public int[] bulletLife;
	public int[] bulletKind;
	public int bulletIndex;
	public int[] missileX;
	public int[] missileY;
	public int[] missileDx;
	public int[] missileDy;
	public int[] missileLife;
	public int[] missileKind;
	public int missileIndex;
	public int[] shellX;
	public int[] shellY;
	public int[] shellDx;
	public int[] shellDy;
	public int[] shellLife;
	public int[] shellKind;
	public int shellIndex;
	public int[] mineX;
	public int[] mineY;
	public int[] mineDx;
	public int[] mineDy;
	public int[] mineLife;
	public int[] mineKind;
	public int mineIndex;
	public int[] bombX;
	public int[] bombY;
	public int[] bombDx;
	public int[] bombDy;
	public int[] bombLife;
	public int[] bombKind;
	/**
	 * Next slot in the bomb ring of 25; spawnWave kind 4 writes there.
	 */
	public int smokeIndex;
	public byte soundVolumeDefault = 83;
	/**
	 * One volume control per music player, set from settings[2] when loaded and again by
	 * setVolume.
	 */
	public VolumeControl[] volumeControls = new VolumeControl[5];
	/**
	 * Five MIDI players created from pack chunks 44..48; playMusic selects one by index.
	 */
	public Player[] players = new Player[5];
	/**
	 * Minimap marker k is images[42] shifted left by labelOffsets[k] and clipped to labelWidths[k]
	 * px; e.g. k=4 shows image columns 10..13.
	 */
	public final int[] labelOffsets = new int[] { 0, -6, -7, -9, -10, -14, -20, -26 };
	public final int[] labelWidths = new int[] { 6, 1, 2, 1, 4, 6, 6, 5 };
	public String resourceName = "res.pak";
	/**
	 * Index of the player last started by playMusic, or -1 when none has been started.
	 */
	public int currentMusic = -1;
	public final int spareInt6 = 132;
	public final int spareInt7 = 176;
	public Image splashImage;
	/**
	 * ARGB overlay for the splash fade; 11312 is 112 × 101, the rectangle drawRGB covers.
	 */
	public int[] fadePixels = new int[11312];
	public int fadeAlpha = 255;
	/**
	 * Splash length in frames; 80 frames at 58 ms is about 4.6 s.
	 */
	public final int splashDuration = 80;
	public int splashTimer = 0;
	public Image logoImage = null;
	public long logoStartTime = 0L;
	/**
	 * Logo header bytes read as 0..255: [0..2] background colour, [3] duration in tenths of a
	 * second, [4] zero to centre the logo, else [5] and [6] give its position.
	 */
	public int[] logoParams;
	public final String[] creditLines = {
			"[c] Sample Games",
			"",
			"Все права защищены!",
			"Программа:",
			"Иванов Пётр",
			"Графика:",
			"Смирнов Олег"
			};
	public final String victoryText = "Вам удалось достать оружие.\nТеперь у народа есть шанс победить.\n\nВ награду за ваши выдающиеся заслуги набранные вами очки\nУДВАИВАЮТСЯ!!!";
	public final String pauseText = "ПАУЗА";
	public final String heroesText = "ГЕРОИ ВОЙНЫ";
	public final String resultText = "ВАШ РЕЗУЛЬТАТ";
	public final String enterNameText = "ВВЕДИТЕ ВАШЕ ИМЯ:";
	public final String missionPrefix = "Миссия ";
	public final String[] statLabels = new String[] {
			"РЕЗУЛЬТАТЫ",
			"пехота",
			"самолеты",
			"танки",
			"выжившие",
			"ВСЕГО",
			"МИССИЯ ВЫПОЛНЕНА",
			"МИССИЯ ПРОВАЛЕНА"
			};
	public final String[] settingsLabels = new String[] {
			"НАСТРОЙКИ",
			"ГРОМКОСТЬ",
			"ЦВЕТ ФОНА",
			"красный",
			"зеленый",
			"синий"
			};
	public final String levelDoneText = "уровень пройден";
	public final String restText = "покойтесь с миром";
	public final String pressButtonText = "НАЖМИТЕ КНОПКУ";
	public final String[] controlLabels = new String[] {
			"ВЛЕВО",
			"ВПРАВО",
			"ВВЕРХ",
			"ВНИЗ",
			"РАКЕТА",
			"РАЗВОРОТ",
			"МЕНЮ",
			"ПАУЗА"
			};
	public final String warText = "Начало войны стало для всех полнейшей неожиданностью. " +
			"Регулярная армия была застигнута врасплох и уничтожена почти моментально. " +
			"Но народ не сдался. Была создана армия сопротивления. " +
			"Главной проблемой стала критическая нехватка оружия. " +
			"Вам со своим отрядом предстоит решить эту проблему - вывезти боеприпасы и боевую технику с одного из секретных военных складов.";
	public final String[] mainMenuItems = {
			"НОВАЯ ИГРА",
			"РЕКОРДЫ",
			"УПРАВЛЕНИЕ",
			"НАСТРОЙКИ",
			"ИСТОРИЯ",
			"СОЗДАТЕЛИ",
			"ВЫХОД",
			"ПРОДОЛЖИТЬ"
			};
	public final String[] upgradeNames = new String[] {
			"легкое оружие",
			"тяжелое оружие",
			"меткость",
			"пилотаж",
			"Улучшения:"
			};
	public final String[][] upgradeDescriptions = new String[][] {
			{ "мощность",
				"пулемета +20%" },
			{ "мощность",
				"ракет +20%" },
			{ "10% шанс",
				"двойного урона" },
			{ "уменьшает на 10%",
				"полученный урон" }
			};
	public final String recordName = "Convoy_CX65";

	/**
	 * Picks the layer set and field height for a mission: level % 6 / 3 gives 0 for levels 0..2, 1
	 * for 3..5, and 0 again for 6..8, e.g. level 4 gives 1 and level 7 gives 0.
	 */
	public int levelGroup() {
		return this.level % 6 / 3;
	}

	public GameScreen(GameMIDlet midlet) {
		// Full-screen mode is requested before anything is drawn; every layout in this class
		// assumes a 132 by 176 area.
		setFullScreenMode(true);
		try {
			// A failure here is swallowed and leaves backBuffer null, which the transitions and
			// renderToBuffer then depend on.
			this.backBuffer = Image.createImage(screenWidth, screenHeight);
		} catch (Exception e) {
		}

		this.totalLength = 0;
		for(int i = 0; i < segmentLengths.length; i++) {
			totalLength += segmentLengths[i];
		}

		this.flagsOn = new boolean[14];
		for(int i = 0; i < flagsOn.length; i++) flagsOn[i] = false;

		// Ring capacities: bullets and mines 50, missiles and shells 100, bombs 25; spawnWave
		// wraps its index at each array's length.
		this.bulletX = new int[50];
		this.bulletY = new int[50];
		this.bulletDx = new int[50];
		this.bulletDy = new int[50];
		this.bulletLife = new int[50];
		this.bulletKind = new int[50];
		this.missileX = new int[100];
		this.missileY = new int[100];
		this.missileDx = new int[100];
		this.missileDy = new int[100];
		this.missileLife = new int[100];
		this.missileKind = new int[100];
		this.shellX = new int[100];
		this.shellY = new int[100];
		this.shellDx = new int[100];
		this.shellDy = new int[100];
		this.shellLife = new int[100];
		this.shellKind = new int[100];
		this.mineX = new int[50];
		this.mineY = new int[50];
		this.mineDx = new int[50];
		this.mineDy = new int[50];
		this.mineLife = new int[50];
		this.mineKind = new int[50];
		this.bombX = new int[25];
		this.bombY = new int[25];
		this.bombDx = new int[25];
		this.bombDy = new int[25];
		this.bombLife = new int[25];
		this.bombKind = new int[25];

		this.midlet = midlet;
		// Registers this screen with the MIDlet before any state runs.
		this.midlet.setGame(this);

		this.random.setSeed(System.currentTimeMillis());
		this.images = new Image[44];
		// Defaults are game-action numbers, matching mapKey while settings[0] is 0.
		this.keyCodes = new int[] { 2, 5, 1, 6, 8, 9, 10, 11 };

		// Defaults: raw keys off, volume 40, background colour (87, 90, 10); loadRecord below
		// overwrites them with saved values when a record exists.
		this.settings = new int[] { 0, 0, 40, 87, 90, 10 };
		this.highScores = new int[5];

		for(int i = 1; i < this.highScores.length; ++i) {
			this.highScores[i] = 0;
		}

		this.highScoreNames = new char[5][10];
		this.nameBuffer = new char[10];

		for(int row = 0; row < this.highScoreNames.length; ++row) {
			for(int col = 0; col < this.highScoreNames[row].length; ++col) {
				this.highScoreNames[row][col] = ' ';
			}
		}

		// On first run the store is empty, so the defaults are written as the single record; later
		// runs find it and leave it. The record is 6+8+5 ints (76 bytes) plus 50 chars (100
		// bytes), 176 bytes for the current array sizes.
		try {
			recordStore = RecordStore.openRecordStore(this.recordName, true);
			RecordEnumeration enumeration = recordStore.enumerateRecords(null, null, false);
			if(enumeration.numRecords() == 0) {
				byte[] bytes = serialize(settings, keyCodes, highScores, highScoreNames);
				recordStore.addRecord(bytes, 0, bytes.length);
			}
			enumeration.destroy();
		} catch(Exception e) {
		}
		// Reads back in the same order serialize wrote; deserialize stops at the first failure, so
		// fields read before it take the saved values and the rest keep their defaults.
		loadRecord(this.settings, this.keyCodes, this.highScores, this.highScoreNames);
		try {
			// Fonts used directly by the loading screen's percentage text; the game's other text
			// uses the bitmap font.
			boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
			smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
			titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		} catch(Exception e) {
		}
	}

	public void start() {
		// A fresh thread each time; run exits any older loop because it checks that its own thread
		// is still gameThread.
		this.gameThread = new Thread(this);
		this.stopRequested = false;
		this.gameThread.start();
	}

	public void stop() {
		// Clearing gameThread ends run within one sleep period; state 100 makes the next
		// updateState after a restart fall to the default branch and open the main menu.
		this.stopRequested = true;
		this.gameThread = null;
		this.state = 100;
	}

	public void run() {
		// The loop ends when stop clears gameThread or sets stopRequested. An older thread also
		// ends once start installs a new thread, even though stopRequested was reset.
		for(Thread runningThread = Thread.currentThread(); runningThread == this.gameThread && !this.stopRequested;) {
			this.currentTime = System.currentTimeMillis();
			// The deadline is set from the current time rather than added to the old one, so a
			// late frame is not followed by a burst of catch-up steps.
			if(this.nextFrameTime <= this.currentTime) {
				this.nextFrameTime = this.currentTime + this.frameIntervalMs;
				// While pauseOn is set (toggled by the slot 7 key, labelled ПАУЗА), no state
				// advances. Frames are only repainted, and render adds the pause text.
				if(!this.pauseOn) {
					// Each true return means the state changed and the new state must also run
					// this frame, which chains an entry step, its per-frame step and transition
					// setup into one frame.
					while(this.updateState()) {
					}
				}

				// Skips painting once stop has been requested, including a stop done by the exit
				// menu item inside updateState.
				if(!this.stopRequested) {
					this.repaint();
					this.serviceRepaints();
				}
			}

			try {
				// Polls roughly every 10 ms, so a frame starts at most about 10 ms after its
				// deadline.
				Thread.sleep(10L);
			} catch(Exception e) {
			}
		}

	}

	// advances the state machine; returns true when the new state should be processed right away
	public boolean updateState() {
		// Most cases come in pairs where the entry case has no break and falls into the per-frame
		// case below it, so entering a screen also runs its first frame.
		switch(state) {
		case 1:
			// Starts menu theme 0; with volume 0 playMusic does nothing.
			playMusic(0, -1, false);

			resetInput();
			// Eight items include continue at index 7, offered only while a mission can be
			// resumed.
			if(!this.missionStarted) this.menuCount = 7;
			else this.menuCount = 8;
			state = 2;
		case 2:

			backPressed = false;
			// Each key press is consumed here by clearing its flag, so one press moves the
			// selection one item.
			if(this.upPressed) {
				this.upPressed = false;
				this.menuSelection++;
			}

			if(this.downPressed) {
				this.downPressed = false;
				this.menuSelection--;
			}

			// menuSelection is a byte, so stepping below 0 gives -1 and wraps to the last item;
			// going past the end wraps to 0.
			if(menuSelection < 0) menuSelection = (byte) (menuCount - 1);
			else if(menuSelection >= menuCount) menuSelection = 0;

			// animTick counts 0..2, so animFrame advances once every three frames.
			++this.animTick;
			if(this.animTick > 2) {
				this.animTick = 0;
				++this.animFrame;
				if(this.animFrame >= 6) {
					this.animFrame = 0;
				}
			}

			// fireHeld flips on each press of the fire-slot key and is cleared by resetInput on
			// entering the next screen, so one press activates one item.
			if(this.fireHeld) {
				switch(this.menuSelection) {
				// новая игра
				case 0:
					 // Snapshots the menu for a wipe; the chain 33, 34, 15, 16 then calls
					 // setScene, which uses this snapshot. Selection is set to continue for the
					 // next menu visit.
					 this.renderToBuffer(1);
					 this.menuSelection = 7;
					 stopMusic();
					 this.state = 33;
					 return true;

				// рекорды
				case 1:
					 this.changeScene((byte) 13, 1);
					 return true;

				// управление
				case 2:
					 this.changeScene((byte) 25, 1);
					 return true;

				// настройки
				case 3:
					 this.changeScene((byte) 43, 1);
					 return true;

				// история
				case 4:
					 this.transitionTimer = 0;
					 this.changeScene((byte) 9, 1);
					 return true;

				// создатели
				case 5:
					 this.changeScene((byte) 23, 1);
					 return true;

				// выход
				case 6:
					// After stop and quit the break leaves the switch and returns false, so
					// nothing else runs this frame.
					stopMusic();
					this.stop();
					midlet.quit();
					break;

				// продолжить
				case 7:
					 // Continue resumes the existing world through state 5; without a mission the
					 // state stays 2.
					 if(this.missionStarted) {
						 this.state = 5;
					 }
					 return true;
				}
			}
			break;
		case 5:
			// Entering play: menu music stops and input is reset so the key that chose this screen
			// is not read as a game input.
			stopMusic();
			this.resetInput();
			this.missionStarted = true;
			this.state = 6;
		case 6:
			// Back returns to the menu without clearing the world, so continue later resumes the
			// same mission.
			if(this.backPressed) {
				this.state = 1;
				return true;
			}

			// The mission ends once every convoy unit has been removed, and the outro in state 35
			// follows.
			if(this.allies.size() == 0) {
				this.state = 35;
				return true;
			}

			this.updateGameplay();
			break;
		case 7:
			this.resetInput();
			this.state = 8;
		case 8: {
			// Action erases the current letter and moves the cursor left; at position 0 nothing
			// changes.
			if(this.actionPressed) {
				this.actionPressed = false;
				if(this.nameCursor > 0) {
					this.nameBuffer[this.nameCursor] = ' ';
					--this.nameCursor;
				}
			}

			// Right moves the cursor right and starts the new position at the first letter; at
			// position 9 nothing changes.
			if(this.rightPressed) {
				this.rightPressed = false;
				if(this.nameCursor < this.nameBuffer.length - 1) {
					++this.nameCursor;
					this.nameBuffer[this.nameCursor] = this.alphabet.charAt(0);
				}
			}

			// If the character is not in alphabet, indexOf gives -1 and the wrap check below turns
			// it into the last letter.
			int letterIndex = this.alphabet.indexOf(this.nameBuffer[this.nameCursor]);
			if(this.fireHeld) {
				int place;
				// Finds the first row whose score is lower than the new one; ties land below
				// existing entries, e.g. scores {900,500,500,0,0} and 500 give place 3. States 20
				// and 50 enter this screen only when place is below 5, which the writes at index
				// place need.
				for(place = 0; place < this.highScores.length && this.score <= this.highScores[place]; ++place) {
					;
				}

				// Shifts lower rows down one from the bottom up, so the bottom entry is dropped
				// and nothing is overwritten before it is copied.
				for(int slot = this.highScores.length - 1; slot > place; --slot) {
					this.highScores[slot] = this.highScores[slot - 1];
				}

				this.highScores[place] = this.score;

				for(int slot = this.highScoreNames.length - 1; slot > place; --slot) {
					for(int ch = 0; ch < this.highScoreNames[slot].length; ++ch) {
						this.highScoreNames[slot][ch] = this.highScoreNames[slot - 1][ch];
					}
				}

				for(int ch = 0; ch < this.nameBuffer.length; ++ch) {
					this.highScoreNames[place][ch] = this.nameBuffer[ch];
				}

				// Saves scores together with settings and key codes, since all share one record.
				this.saveRecord();
				this.changeScene((byte) 1, 0);
				return true;
			}

			if(this.upPressed) {
				this.upPressed = false;
				--letterIndex;
			}

			if(this.downPressed) {
				this.downPressed = false;
				++letterIndex;
			}

			if(letterIndex < 0) {
				letterIndex = this.alphabet.length() - 1;
			}

			if(letterIndex >= this.alphabet.length()) {
				letterIndex = 0;
			}

			this.nameBuffer[this.nameCursor] = this.alphabet.charAt(letterIndex);
			break;
		}
		case 9: {
			this.resetInput();
			// Wraps text inside a 122 by 166 box at (5, 5), leaving a 5 px margin on a 132 by 176
			// screen.
			this.textRenderer.setWrapBounds(5, 5, 122, 166);
			this.textRenderer.setCharSpacing(0);
			this.textRenderer.setLineGap(0);
			this.storyOffset = 0;
			this.textRenderer.setCurrentFont(0);
			// Integer division keeps only whole lines, so a page never cuts a line in half.
			int linesPerPage = 166 / this.textRenderer.getLineHeight();
			this.storyPageHeight = linesPerPage * this.textRenderer.getLineHeight();
			state = 10;
		}
		case 10:
			if(this.fireHeld) {
				this.textRenderer.setCurrentFont(0);
				// storyOffset is the text's vertical offset and only decreases. The screen leaves
				// once the next page would start past the last wrapped line. Example with 30 lines
				// of 12 px: offsets go 0, -156, -312, then -468 < -360 returns to the menu.
				int nextOffset = this.storyOffset - this.storyPageHeight;
				int negativeLines = -this.textRenderer.countWrappedLinesDefault(this.warText);
				if(nextOffset < negativeLines * this.textRenderer.getLineHeight()) {
					this.changeScene((byte) 1, 1);
					this.storyOffset = 0;
					return true;
				}

				this.storyOffset -= this.storyPageHeight;
				this.resetInput();
			}
			break;
		case 13:
			this.resetInput();
			state = 14;
		case 14:
			if(this.fireHeld) {
				 this.changeScene((byte) 1, 1);
				 return true;
			}
			break;
		case 15:
			// Runs before every mission, so level goes -1 to 0 for a new game and up by one after
			// each upgrade choice.
			++this.level;
			// Starts at 1000 and loses 10% per level of upgrade 11, truncated each step: 1 level
			// gives 900, 2 give 810, 3 give 729.
			this.upgrades[12] = 1000;

			for(int i = 0; i < this.upgrades[11]; ++i) {
				this.upgrades[12] = this.upgrades[12] * 9 / 10;
			}

			this.bigHits = 0;
			this.bonusTarget = 0;
			this.smallHits = 0;
			this.smallHitsTarget = 0;
			this.mediumHits = 0;
			this.mediumHitsTarget = 0;
			this.largeHits = 0;
			this.largeHitsTarget = 0;
			// Arrays sized per level group: group 0 has 4 back and 2 front layers, group 1 has 7
			// back and 2 front.
			this.playerFrames = new Image[this.playerLayers[this.levelGroup()].length];
			this.enemyFrames = new Image[this.enemyLayers[this.levelGroup()].length];
			this.state = 16;
		case 16:
			for(int i = 0; i < this.playerFrames.length; ++i) {
				this.playerFrames[i] = this.images[this.playerLayers[this.levelGroup()][i][0]];
			}

			for(int i = 0; i < this.enemyFrames.length; ++i) {
				this.enemyFrames[i] = this.images[this.enemyLayers[this.levelGroup()][i][0]];
			}

			// resetLevel must run after the layer frames are set and before the player fields are
			// written, because it replaces player with a new sprite.
			this.resetLevel();
			this.resetInput();
			// Places the player at x 7000, before the first spawned group at 8000, and at one
			// third of the field height, e.g. 1340 / 3 = 446.
			this.player.posX = 7000;
			this.player.posY = this.levelLengths[this.levelGroup()] / 3;
			// One tick with action forced on starts the intro movement that state 40 continues.
			this.actionPressed = true;
			this.player.tick();
			// Runs the intro's entry step and sets up the transition into it; returning true lets
			// state 17 start in this same frame.
			this.setScene((byte) 39);
			return true;
		case 17: {
			// Input is cleared because a fire press during the transition ends it early.
			this.resetInput();
			this.fadeStep = 0;
			switch(this.renderMode) {
			case 0:
				// 13 rows by 11 columns of 16 px cells cover 176 by 208 px, more than the 132 by
				// 176 screen.
				this.gridCells = new short[13][11][2];

				for(int row = 0; row < 13; ++row) {
					for(int col = 0; col < 11; ++col) {
						this.gridCells[row][col][0] = 0;
						this.gridCells[row][col][1] = 0;
					}
				}

				this.gridFilled = new boolean[13][11];
				break;
			case 1:
				this.wipeDirection = 0;
				break;
			default:
				break;
			}

			state = 18;
		}
		case 18:
			switch(this.renderMode) {
			case 0:
				// The bottom row always speeds up by 2 per frame, and every other cell speeds up
				// only once the cell below it is marked, so the break-up climbs from the bottom
				// row by row.
				for(int row = 0; row < 13; ++row) {
					for(int col = 0; col < 11; ++col) {
						if(row == 12 || this.gridFilled[row + 1][col]) {
							this.gridCells[row][col][1] += 2;
						}

						this.gridCells[row][col][0] += this.gridCells[row][col][1];
						// A cell is marked once its speed exceeds a random 0..11, which staggers
						// how soon it releases the cell above.
						if(!this.gridFilled[row][col] && this.gridCells[row][col][1] > this.randomInt(12)) {
							this.gridFilled[row][col] = true;
						}
					}
				}

				// Returns false so each frame advances the grid by one step; fire ends it early,
				// otherwise it ends after 64 steps.
				if(!this.fireHeld && this.fadeStep < 64) {
					++this.fadeStep;
					return false;
				}

				// The grid arrays are dropped so the next grid transition allocates fresh ones.
				this.gridCells = null;
				this.gridFilled = null;
				this.resetInput();
				this.state = this.nextState;
				return true;
			case 1:
				// Wipe runs fadeStep 0, 2, ..., 46; fire ends it early.
				if(!this.fireHeld && this.fadeStep < 45) {
					this.fadeStep += 2;
					return false;
				}

				this.resetInput();
				this.state = this.nextState;
				return true;
			default:
				return false;
			}
		case 19:
			// Starts the tally with the timer at 0 and the bonus target taken from bonusBase.
			this.transitionTimer = 0;
			this.bonusTarget = this.bonusBase;
			this.state = 20;
		case 20:
			// One unit of the first unfinished counter is added per frame, in the order small
			// (50), medium (150), large (500), bonus (1000); e.g. 3 small and 1 bonus take 4
			// frames and add 1150.
			if(this.smallHits < this.smallHitsTarget) {
				++this.smallHits;
				this.score += 50;
				break;
			}
			if(this.mediumHits < this.mediumHitsTarget) {
				++this.mediumHits;
				this.score += 150;
				break;
			}
			if(this.largeHits < this.largeHitsTarget) {
				++this.largeHits;
				this.score += 500;
				break;
			}
			if(this.bigHits < this.bonusTarget) {
				++this.bigHits;
				this.score += 1000;
				// Each bonus step restarts the timer at -16, so after the last one the tally stays
				// 16 more frames before the verdict.
				this.transitionTimer = -16;
				this.resetInput();
				break;
			}
			// The tally breaks out of the switch before this point, so the timer is still 0 on the
			// first frame after it ends unless a bonus step set it to -16; the tune then starts
			// once as the verdict phase begins.
			if(this.transitionTimer == 0) {
				 playMusic(4, 1, true);
			}
			// Fire skips straight to leaving, since the check below then sees 32.
			if(this.fireHeld) {
				this.transitionTimer = 32;
			}
			if(this.transitionTimer >= 32) {
				// A nonzero bonus target means success: after level 19, the 20th mission, comes
				// the victory screen, otherwise the upgrade choice.
				if(this.bonusTarget > 0) {
					if(this.level >= 19) {
						 this.changeScene((byte) 49, 1);
					} else {
						 this.changeScene((byte) 47, 1);
					}
				} else {
					int place;
					for(place = 0; place < this.highScores.length && this.score <= this.highScores[place]; ++place) {
						;
					}

					this.missionStarted = false;
					this.menuSelection = 0;
					// Only a score that would enter the table opens name entry, which starts as
					// one 'А' followed by spaces with the cursor at 0.
					if(place < this.highScores.length) {
						for(int ch = 1; ch < this.highScoreNames[0].length; ++ch) {
							this.nameBuffer[ch] = ' ';
						}
						this.nameBuffer[0] = 'А';
						this.nameCursor = 0;
						this.changeScene((byte) 7, 1);
						return true;
					}
					this.changeScene((byte) 1, 0);
				}
				return true;
			}
			++this.transitionTimer;
			break;
		case 23:
			this.resetInput();
			this.state = 24;
		case 24:
			if (this.fireHeld) {
				this.changeScene((byte)1, 1);
				return true;
			}
			break;
		case 25:
			this.resetInput();
			// Remapping switches mapKey to raw key codes at once, so the keys recorded here are
			// raw codes; the setting is saved with the new map.
			this.settings[0] = 1;
			this.controlSlot = 0;
			this.state = 26;
		case 26: {
			boolean isPressed = false;
			// keyDown is not cleared after a key is stored, so on later frames the same key is
			// found in an earlier slot and ignored; only a different key fills the next slot.
			if (!this.keyDown) {
				break;
			}
			// Compares only against slots already assigned in this pass, so older mappings do not
			// block a key.
			for (int button = 0; button < this.controlSlot; ++button) {
				if (this.keyCodes[button] == this.lastKeyCode) {
					isPressed = true;
				}
			}
			if (!isPressed) {
				this.keyCodes[this.controlSlot] = this.lastKeyCode;
				++this.controlSlot;
				// controlSlot is held at 7, not 8, because changeScene renders this screen once
				// more and reads controlLabels[controlSlot].
				if (this.keyCodes.length <= this.controlSlot) {
					this.controlSlot = (byte)(this.keyCodes.length - 1);
					this.saveRecord();
					this.changeScene((byte)1, 1);
				}
			}
			break;
		}
		case 27:
			// The loading screen background (image 38) is read on its own first so render can draw
			// it while the rest loads.
			loadImage(38);
			resourceLoader.open(resourceName, soundVolumeDefault, getClass());
			state = 28;
		case 28:
			try {
				// All 49 chunks load inside this one call; chunks 0..43 are images and 44..48
				// music.
				this.loadIndex = 0;
				while(this.loadIndex < 49) {
					// Garbage collection is requested before chunks 4, 9, 14 and so on.
					if(this.loadIndex % 5 == 4) System.gc();
					byte[] chunk = resourceLoader.readNextChunk();
					if(this.loadIndex < 44) {
						// Image 38 is already present, so its chunk is read to keep the sequence
						// but not decoded again.
						if(this.images[this.loadIndex] == null) {
							this.images[this.loadIndex] = Image.createImage(chunk, 0, chunk.length);
						}
					} else {
						int playerIndex = this.loadIndex - 44;
						if(this.players[playerIndex] == null) {
							// Each MIDI player is realized and prefetched and gets the saved
							// volume before the menu can start it.
							this.players[playerIndex] = Manager.createPlayer(new ByteArrayInputStream(chunk, 0, chunk.length), "audio/midi");
							this.players[playerIndex].realize();
							this.volumeControls[playerIndex] = (VolumeControl) this.players[playerIndex].getControl("VolumeControl");
							this.volumeControls[playerIndex].setLevel(this.settings[2]);
							this.players[playerIndex].prefetch();
						}
					}
					currentTime = System.currentTimeMillis();
					// run cannot repaint during this loop, so progress is drawn here whenever the
					// frame deadline is within 10 ms or past; since nextFrameTime is not advanced,
					// once that point is reached it repaints after every chunk.
					if(this.nextFrameTime - currentTime < 10L) {
						if(!this.stopRequested) {
							this.repaint();
							this.serviceRepaints();
						}

						try {
							Thread.sleep(10L);
						} catch(Exception e) {
						}
					}
					this.loadIndex++;
				}

				// Any exception stops loading; remaining slots stay null and the code still moves
				// on to the fonts and the menu.
				this.resourceLoader.close();
			} catch(Exception e) {
			}

			this.textRenderer.loadFont("font0.ini", this.images[40], 0, this.getClass());
			this.textRenderer.loadFont("font1.ini", this.images[41], 1, this.getClass());
			this.state = 1;
			return true;
		case 31:
			// Startup order from here is logo (31, 32), then splash (51, 52), then loading (27,
			// 28), then the menu.
			this.loadLogoImage();
			state = 32;
		case 32:
			this.advanceLogo(this.fireHeld, 51);
			break;
		case 33:
			this.state = 34;
		case 34:
			// A new game zeroes the upgrade levels in 8..11 and sets 6 and 7 to 1; resetLevel only
			// clears the timers in 0, 1, 2 and 5, so levels carry across missions.
			this.upgrades = new int[13];
			this.upgrades[0] = 0;
			this.upgrades[1] = 0;
			this.upgrades[2] = 0;
			this.upgrades[3] = 0;
			this.upgrades[4] = 0;
			this.upgrades[5] = 0;
			this.upgrades[6] = 1;
			this.upgrades[7] = 1;
			this.upgrades[8] = 0;
			this.upgrades[9] = 0;
			this.upgrades[10] = 0;
			this.upgrades[11] = 0;
			this.upgrades[12] = 0;
			// -1 so that state 15 raises it to the first mission, 0.
			this.level = -1;
			this.allyCount = 6;
			this.score = 0;
			state = 15;
			return true;
		case 35:
			 playMusic(3, 1, true);
			 state = 36;
		case 36:
			this.resetInput();
			// downPressed is forced every frame. The outro ends once player.posY is below minus the
			// sprite's height, i.e. wholly above the field. Only updateLevelBackground runs here,
			// with no collisions and no spawning.
			this.downPressed = true;
			this.updateLevelBackground();
			if(this.player.posY < -this.sizes[this.player.type][1]) {
				this.transitionTimer = 0;
				this.changeScene((byte) 19, 1);
				return true;
			}
			break;
		case 39:
			stopMusic();
			this.state = 40;
		case 40:
			this.resetInput();
			// The intro drives the player with forced input. Action is held while x > 2500, and
			// quitRequested is set once x < 2000 with vars[2] negative. Play starts when
			// player.velX reaches 0.
			if(this.player.posX > 2500) {
				this.actionPressed = true;
			}
			if(this.player.posX < 2000 && this.player.vars[2] < 0) {
				 this.quitRequested = true;
			}
			if(this.player.velX == 0) {
				this.state = 5;
				return true;
			}
			this.player.tick();
			for(int i = this.allies.size() - 1; i >= 0; --i) {
				((ActorSprite) this.allies.elementAt(i)).tick();
			}
			break;
		case 43:
			this.resetInput();
			// Rows: 0 volume, 1..3 background red, green, blue, held in settings[2 + row].
			this.settingsRow = 0;
			this.state = 44;
		case 44:
			// Up and down move the row by one and wrap within 0..3.
			if(this.upPressed) {
				this.upPressed = false;
				++this.settingsRow;
				if(this.settingsRow > 3) {
					this.settingsRow = 0;
				}
			}

			if(this.downPressed) {
				this.downPressed = false;
				--this.settingsRow;
				if(this.settingsRow < 0) {
					this.settingsRow = 3;
				}
			}

			// Action lowers and right raises the selected value; each press is consumed so one
			// press makes one step.
			if(this.actionPressed || this.rightPressed) {
				switch(this.settingsRow) {
				case 0:
					if(this.actionPressed) {
						// Volume moves in steps of 20, is clamped to 0..100 and is applied to the
						// players at once.
						this.settings[2] -= 20;
						if(this.settings[2] < 0) {
							this.settings[2] = 0;
						}

						this.setVolume(this.settings[2]);
					} else {
						this.settings[2] += 20;
						if(this.settings[2] > 100) {
							this.settings[2] = 100;
						}

						this.setVolume(this.settings[2]);
					}

					this.actionPressed = false;
					this.rightPressed = false;
					break;
				default:
					if(this.actionPressed) {
						// Colour channels move in steps of 4 and are clamped to 0..255, e.g. blue
						// 10 goes 6, 2, 0 and then stays at 0.
						this.settings[2 + this.settingsRow] -= 4;
						if(this.settings[2 + this.settingsRow] < 0) {
							this.settings[2 + this.settingsRow] = 0;
						}
					}

					if(this.rightPressed) {
						this.settings[2 + this.settingsRow] += 4;
						if(this.settings[2 + this.settingsRow] > 255) {
							this.settings[2 + this.settingsRow] = 255;
						}
					}
					break;
				}
			}

			// Fire saves all settings and returns to the menu.
			if(this.fireHeld) {
				this.saveRecord();
				this.changeScene((byte) 1, 1);
				return true;
			}
			break;
		case 47:
			this.optionSelection = 0;
			this.resetInput();
			state = 48;
		case 48:
			if(this.upPressed) {
				this.upPressed = false;
				++this.optionSelection;
			}
			if(this.downPressed) {
				this.downPressed = false;
				--this.optionSelection;
			}
			if(this.optionSelection < 0) {
				this.optionSelection = 3;
			} else if(this.optionSelection >= 4) {
				this.optionSelection = 0;
			}
			if(this.fireHeld) {
				// Raises one of upgrades 8..11, snapshots this screen for the wipe and jumps
				// straight to the next mission's setup.
				upgrades[8 + optionSelection]++;
				this.renderToBuffer(1);
				this.optionSelection = 0;
				state = 15;
				return true;
			} else {
				// Clearing input every frame means only presses made since the previous frame are
				// seen here.
				this.resetInput();
			}
			break;
		case 49: {
			// The score is doubled once in the entry step; later frames run only state 50.
			this.score *= 2;
			this.optionSelection = 0;
			this.textRenderer.setWrapBounds(5, 5, 122, 166);
			this.textRenderer.setCharSpacing(0);
			this.textRenderer.setLineGap(0);
			this.resetInput();
			this.state = 50;
		}
		case 50:
			// Same high-score check as the failure path of the results screen, after the doubling.
			if(this.fireHeld) {
				int place;
				for(place = 0; place < this.highScores.length && this.score <= this.highScores[place]; ++place) {
					;
				}

				this.missionStarted = false;
				this.menuSelection = 0;
				if(place < this.highScores.length) {
					for(int ch = 1; ch < this.highScoreNames[0].length; ++ch)
						this.nameBuffer[ch] = ' ';

					this.nameBuffer[0] = 'А';
					this.nameCursor = 0;
					this.changeScene((byte) 7, 1);
					return true;
				} else {
					this.changeScene((byte) 1, 0);
				}
			}
		break;
		case 51:
				this.loadSplashImage();
				state = 52;
		case 52:
				// Fire skips the splash; otherwise it lasts splashDuration frames and then hands
				// over to loading.
				this.advanceSplash(this.fireHeld, 27);
		break;
		default:
		// Any state without a case, such as the initial 100, opens the main menu.
		fireHeld = false;
		this.state = 1;
		return true;
	}
		// False tells run that this frame's logic is done and it should paint.
		return false;
	}

	public void paint(Graphics graphics) {
		this.render(graphics);
	}

	public void render(Graphics graphics) {
		// Every text call in this paint goes through the renderer with this Graphics.
		this.textRenderer.setGraphics(graphics);
		// Only per-frame states draw anything here; entry states fall to the default branch and
		// draw nothing.
		switch(this.state) {
		case 2:
			this.setClipRect(graphics, 0, 0, screenWidth, screenHeight);
			// Image 38 is the full menu background shared with the loading screen.
			graphics.drawImage(this.images[38], 0, 0, Graphics.LEFT | Graphics.TOP);
			this.setFont(0);
			this.drawText(graphics, this.mainMenuItems[this.menuSelection], 67, 155, Graphics.HCENTER | Graphics.TOP);
			this.setClipRect(graphics, 64, 149, 7, 4);
			// Two 7 by 4 windows over the strip in image 2 show the arrows; each animFrame shifts
			// the strip 7 px left to show the next frame.
			graphics.drawImage(this.images[2], 64 - this.animFrame * 7, 149, Graphics.LEFT | Graphics.TOP);
			this.setClipRect(graphics, 64, 169, 7, 4);
			graphics.drawImage(this.images[2], 22 - this.animFrame * 7, 169, Graphics.LEFT | Graphics.TOP);
			break;
		case 6:
			this.drawGameplay(graphics);
			break;
		case 8: {
			this.setClipRect(graphics, 0, 0, screenWidth, screenHeight);
			this.fillBackground(graphics);
			this.setFont(0);
			this.drawText(graphics, this.resultText, 66, 10, Graphics.HCENTER | Graphics.TOP);
			this.setFont(1);
			this.drawText(graphics, "" + this.score, 66, 25, Graphics.HCENTER | Graphics.TOP);
			this.setFont(0);
			this.drawText(graphics, this.enterNameText, 66, 60, Graphics.HCENTER | Graphics.TOP);
			graphics.setColor(0, 0, 0);
			this.setFont(0);

			for(int i = 0; i < this.nameBuffer.length; ++i) {
				// Each letter sits in a 10 px column with a double underline; the cursor's
				// underline is then redrawn in red.
				this.drawText(graphics, String.valueOf(this.nameBuffer[i]), 10 + 10 * i, 88, Graphics.BOTTOM | Graphics.LEFT);
				graphics.drawLine(10 + 10 * i, 103, 18 + 10 * i, 103);
				graphics.drawLine(10 + 10 * i, 104, 18 + 10 * i, 104);
			}

			graphics.setColor(200, 100, 100);
			graphics.drawLine(10 + 10 * this.nameCursor, 103, 18 + 10 * this.nameCursor, 103);
			graphics.drawLine(10 + 10 * this.nameCursor, 104, 18 + 10 * this.nameCursor, 104);
			break;
		}
		case 10: {
			this.setClipRect(graphics, 0, 0, screenWidth, screenHeight);
			this.fillBackground(graphics);
			this.setFont(0);
			this.textRenderer.drawWrapped(this.warText, this.storyOffset, Graphics.HCENTER, true);
			break;
		}
		case 14:
			this.setClipRect(graphics, 0, 0, screenWidth, screenHeight);
			this.fillBackground(graphics);
			this.setFont(0);
			this.drawText(graphics, this.heroesText, 66, 25, Graphics.HCENTER | Graphics.TOP);

			for(int row = 0; row < this.highScoreNames.length; ++row) {
				// Rows with no score show dashes instead of a name.
				if(this.highScores[row] > 0) {
					this.setFont(0);

					for(int col = 0; col < this.highScoreNames[row].length; ++col) {
						this.drawText(graphics, String.valueOf(this.highScoreNames[row][col]), 5 + 10 * col, 70 + 10 * row, Graphics.BOTTOM | Graphics.LEFT);
					}

					// The score is drawn 3 px lower than the name letters in the same row.
					this.drawText(graphics, "" + this.highScores[row], 127, 70 + 10 * row + 3, Graphics.BOTTOM | Graphics.RIGHT);
				} else {
					this.setFont(0);

					for(int col = 0; col < this.highScoreNames[row].length; ++col) {
						this.drawText(graphics, "-", 5 + 10 * col, 70 + 10 * row, Graphics.BOTTOM | Graphics.LEFT);
					}

					this.drawText(graphics, "---", 127, 70 + 10 * row, Graphics.BOTTOM | Graphics.RIGHT);
				}
			}
			break;
		case 18:
			switch(this.renderMode) {
			case 0:
				// Draws the destination screen first by briefly switching state to nextState and
				// recursing, then restores 18 before drawing the old screen over it.
				this.state = this.nextState;
				this.render(graphics);
				this.state = 18;
				this.setClipRect(graphics, 0, 0, screenWidth, screenHeight);
				graphics.setColor(0, 0, 0);
				for(int row = 0; row < 13; ++row) {
					for(int col = 0; col < 11; ++col) {
						// Each cell clip is 17 px on a 16 px grid starting 1 px up and left, so
						// neighbouring cells overlap by one pixel.
						int cellX = 16 * col - 1;
						int cellY = 16 * row + this.gridCells[row][col][0] - 1;
						this.setClipRect(graphics, cellX, cellY, 17, 17);
						// The snapshot is drawn shifted down by the cell's offset, so through each
						// clip the old screen slides down and uncovers the new one.
						graphics.drawImage(this.backBuffer, 0, this.gridCells[row][col][0], Graphics.TOP | Graphics.LEFT);
						if(this.gridFilled[row][col]) {
							graphics.drawRect(cellX - 1, cellY - 1, 17, 17);
						}
					}
				}
			break;
		case 1: {
			// As in the grid, the new screen is drawn underneath first and the old snapshot is
			// drawn on top through shrinking strips.
			this.state = this.nextState;
			this.render(graphics);
			this.state = 18;
			int step = this.fadeStep;
			this.setClipRect(graphics, 0, 0, screenWidth, screenHeight);
			// Case 17 always sets wipeDirection to 0. That case walks strips right to left and
			// trims each strip from its right edge. Phases 1–3 trim from the left, the bottom and
			// the top.
			switch(this.wipeDirection) {
			case 0:
				for(int strip = 10; strip >= 0; --strip) {
					// Strip k sees fadeStep minus 4 per strip drawn before it; e.g. at fadeStep 20
					// strips 10 and 9 are gone, strip 8 is 4 px, strip 7 is 8 px, strip 6 is 12 px
					// and strips 5..0 are full.
					if(step < 16) {
						if(step > 0) {
							this.setClipRect(graphics, strip * 16, 0, 16 - step, screenHeight);
						} else {
							this.setClipRect(graphics, strip * 16, 0, 16, screenHeight);
						}

						graphics.drawImage(this.backBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
					}

					step -= 4;
				}
				break;
			case 1:
				for(int strip = 0; strip < 11; ++strip) {
					if(step < 16) {
						if(step > 0) {
							this.setClipRect(graphics, strip * 16 + step, 0, 16 - step, screenHeight);
						} else {
							this.setClipRect(graphics, strip * 16, 0, 16, screenHeight);
						}

						graphics.drawImage(this.backBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
					}

					step -= 4;
				}
				break;
			case 2:
				for(int strip = 12; strip >= 0; --strip) {
					if(step < 16) {
						if(step > 0) {
							this.setClipRect(graphics, 0, strip * 16, screenWidth, 16 - step);
						} else {
							this.setClipRect(graphics, 0, strip * 16, screenWidth, 16);
						}

						graphics.drawImage(this.backBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
					}

					step -= 4;
				}
				break;
			case 3:
				for(int strip = 0; strip < 13; ++strip) {
					if(step < 16) {
						if(step > 0) {
							this.setClipRect(graphics, 0, strip * 16 + step, screenWidth, 16 - step);
						} else {
							this.setClipRect(graphics, 0, strip * 16, screenWidth, 16);
						}

						graphics.drawImage(this.backBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
					}

					step -= 4;
				}
				break;
			default:
				break;
			}
			break;
		}
		default:
			break;
		}
		break;
		case 20:
			this.drawStats(graphics);
		break;
		case 24:
			this.setClipRect(graphics, 0, 0, screenWidth, screenHeight);
			this.fillBackground(graphics);
			this.setFont(1);
			this.drawText(graphics, this.creditLines[0], 66, 25, Graphics.HCENTER | Graphics.TOP);
			this.setFont(0);

			for(int line = 1; line < this.creditLines.length; ++line) {
				this.drawText(graphics, this.creditLines[line], 66, 30 + line * 15, Graphics.HCENTER | Graphics.TOP);
			}
		break;
		case 26:
			this.setClipRect(graphics, 0, 0, screenWidth, screenHeight);
			this.fillBackground(graphics);
			this.setFont(1);
			this.drawText(graphics, this.pressButtonText, 66, 40, Graphics.HCENTER | Graphics.TOP);
			this.setFont(0);
			// Names the slot being waited for; state 26 holds controlSlot at 7 at the end so this
			// index stays valid.
			this.drawText(graphics, this.controlLabels[this.controlSlot], 66, 88, Graphics.HCENTER | Graphics.TOP);
		break;
		case 28:
			this.setClipRect(graphics, 0, 0, screenWidth, screenHeight);
			graphics.drawImage(this.images[38], 0, 0, Graphics.LEFT | Graphics.TOP);
			graphics.setColor(200, 0, 0);
			graphics.fillRect(13, 156, 105, 16);
			graphics.setColor(212, 129, 4);
			// Bar and percentage scale loadIndex against 48, e.g. at 24 the bar is 51 of 103 px
			// and reads 50%.
			graphics.fillRect(14, 157, 103 * this.loadIndex / 48, 14);
			graphics.setColor(0, 0, 0);
			graphics.setFont(this.smallFont);
			// The same text is drawn twice, 1 px apart in black and then orange, for a shadow.
			graphics.drawString("" + 100 * this.loadIndex / 48 + "%", 67, 159, Graphics.TOP | Graphics.HCENTER);
			graphics.setColor(255, 170, 1);
			graphics.drawString("" + 100 * this.loadIndex / 48 + "%", 66, 158, Graphics.TOP | Graphics.HCENTER);
		break;
		case 32:
			this.drawLogo(graphics);
		break;
		case 36:
			this.drawGameplay(graphics);
		break;
		case 40:
			this.drawGameplay(graphics);
			this.setFont(1);
			// Missions are shown 1-based.
			this.drawText(graphics, this.missionPrefix + (this.level + 1), 66, 108, Graphics.HCENTER | Graphics.TOP);
		break;
		case 44: {
			this.setClipRect(graphics, 0, 0, screenWidth, screenHeight);
			this.fillBackground(graphics);
			int rowHeight = 12;
			graphics.setColor(150, 150, 150);
			// Row 1 of the highlight sits one row lower than its index because label row 1 is a
			// heading, so rows 1..3 land on the red, green and blue lines at y 84, 96, 108.
			if(this.settingsRow == 0) {
				graphics.fillRect(0, 60, screenWidth, rowHeight);
			} else {
				graphics.fillRect(0, 60 + rowHeight * (this.settingsRow + 1), screenWidth, rowHeight);
			}

			// Bar 0 is rightmost and bar 4 leftmost; a bar is lit when volume/20 exceeds 4 - bar,
			// e.g. volume 40 lights the two leftmost.
			for(int bar = 0; bar < 5; ++bar) {
				graphics.setColor(200, 200, 200);
				graphics.fillRect(screenWidth - bar * 7 - 17, 62, 5, 9);
				if(this.settings[2] / 20 > 4 - bar) {
					graphics.setColor(255, 0, 0);
				} else {
					graphics.setColor(100, 100, 100);
				}

				graphics.fillRect(screenWidth - bar * 7 + 1 - 17, 63, 4, 8);
			}

			this.setFont(1);
			this.drawText(graphics, this.settingsLabels[0], 66, 25, Graphics.HCENTER | Graphics.TOP);
			this.setFont(0);
			this.drawText(graphics, this.settingsLabels[1], 10, 60, Graphics.LEFT | Graphics.TOP);
			this.drawText(graphics, this.settingsLabels[2], 10, 60 + rowHeight * 1, Graphics.LEFT | Graphics.TOP);
			this.drawText(graphics, this.settingsLabels[3], 30, 60 + rowHeight * 2, Graphics.LEFT | Graphics.TOP);
			this.drawText(graphics, this.settingsLabels[4], 30, 60 + rowHeight * 3, Graphics.LEFT | Graphics.TOP);
			this.drawText(graphics, this.settingsLabels[5], 30, 60 + rowHeight * 4, Graphics.LEFT | Graphics.TOP);
			graphics.setColor(50, 50, 50);
			graphics.fillRect(92, 60 + rowHeight * 2 + 3, 30, rowHeight - 6);
			graphics.fillRect(92, 60 + rowHeight * 3 + 3, 30, rowHeight - 6);
			graphics.fillRect(92, 60 + rowHeight * 4 + 3, 30, rowHeight - 6);
			graphics.setColor(250, 0, 0);
			// Each colour bar fills 30 px scaled by the channel, e.g. red 87 gives 10 px.
			graphics.fillRect(92, 60 + rowHeight * 2 + 3, 30 * this.settings[3] / 255, rowHeight - 6);
			graphics.setColor(0, 250, 0);
			graphics.fillRect(92, 60 + rowHeight * 3 + 3, 30 * this.settings[4] / 255, rowHeight - 6);
			graphics.setColor(0, 0, 250);
			graphics.fillRect(92, 60 + rowHeight * 4 + 3, 30 * this.settings[5] / 255, rowHeight - 6);
			break;
		}
		case 48:
			this.setClipRect(graphics, 0, 0, screenWidth, screenHeight);
			this.fillBackground(graphics);
			graphics.setColor(100, 100, 100);
			// Highlight bar sits behind row optionSelection, rows being 15 px apart from y 40.
			graphics.fillRect(0, 40 + 15 * this.optionSelection, screenWidth, 15);
			this.setFont(0);
			this.drawText(graphics, this.upgradeNames[4], 66, 10, Graphics.HCENTER | Graphics.TOP);
			this.drawText(graphics, this.upgradeNames[0], 10, 40, Graphics.LEFT | Graphics.TOP);
			this.drawText(graphics, this.upgradeNames[1], 10, 55, Graphics.LEFT | Graphics.TOP);
			this.drawText(graphics, this.upgradeNames[2], 10, 70, Graphics.LEFT | Graphics.TOP);
			this.drawText(graphics, this.upgradeNames[3], 10, 85, Graphics.LEFT | Graphics.TOP);
			this.setFont(1);
			this.drawText(graphics, "" + this.upgrades[8], 127, 40, Graphics.TOP | Graphics.RIGHT);
			this.drawText(graphics, "" + this.upgrades[9], 127, 55, Graphics.TOP | Graphics.RIGHT);
			this.drawText(graphics, "" + this.upgrades[10], 127, 70, Graphics.TOP | Graphics.RIGHT);
			this.drawText(graphics, "" + this.upgrades[11], 127, 85, Graphics.TOP | Graphics.RIGHT);
			this.setFont(1);
			graphics.setColor(155, 155, 155);
			graphics.drawRect(0, 145, 130, 30);
			graphics.drawRect(1, 145, 130, 30);
			this.drawText(graphics, this.upgradeDescriptions[this.optionSelection][0], 66, 148, Graphics.HCENTER | Graphics.TOP);
			this.drawText(graphics, this.upgradeDescriptions[this.optionSelection][1], 66, 158, Graphics.HCENTER | Graphics.TOP);
		break;
		case 50: {
			this.setClipRect(graphics, 0, 0, screenWidth, screenHeight);
			this.fillBackground(graphics);
			this.setFont(0);
			this.textRenderer.drawWrapped(this.victoryText, 0, Graphics.HCENTER | Graphics.TOP, true);
			break;
		}
		case 52:
			this.drawSplash(graphics);
			break;
		default:
			break;
		}

		if(this.pauseOn) {
			// Line height 0 means no font is loaded yet, so the pause text is skipped.
			if(this.textRenderer.getLineHeight() != 0) {
				this.textRenderer.setCurrentFont(0);
				this.textRenderer.drawString(this.pauseText, 66, 88, Graphics.TOP | Graphics.HCENTER);
			}
		}

	}

	public void fillBackground(Graphics graphics) {
		// Screens that use this show the colour chosen on the settings screen.
		graphics.setColor(this.settings[3], this.settings[4], this.settings[5]);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Slot meaning: 0 actionPressed, 1 rightPressed, 2 downPressed, 3 upPressed, 4 toggles
	 * fireHeld, 5 quitRequested, 6 backPressed, 7 toggles pauseOn. The defaults are the
	 * Canvas game actions LEFT, RIGHT, UP, DOWN, FIRE, GAME_A, GAME_B, GAME_C, so by default UP
	 * sets downPressed and DOWN sets upPressed. In state 26 only the key itself is recorded, for
	 * remapping.
	 */
	public void keyPressed(int keyCode) {
		this.keyDown = true;
		this.lastKeyCode = this.mapKey(keyCode);
		if(this.state == 26) {
			return;
		}
		if (this.lastKeyCode == this.keyCodes[0]) {
			this.actionPressed = true;
		} else if (this.lastKeyCode == this.keyCodes[1]) {
			this.rightPressed = true;
		} else if (this.lastKeyCode == this.keyCodes[2]) {
			this.downPressed = true;
		} else if (this.lastKeyCode == this.keyCodes[3]) {
			this.upPressed = true;
		} else if (this.lastKeyCode == this.keyCodes[4]) {
			this.fireHeld = !this.fireHeld;
		} else if (this.lastKeyCode == this.keyCodes[5]) {
			this.quitRequested = true;
		} else if (this.lastKeyCode == this.keyCodes[6]) {
			this.backPressed = true;
		} else if (this.lastKeyCode == this.keyCodes[7]) {
			this.pauseOn = !this.pauseOn;
		}
	}

	/**
	 * Only the action, right, down and up flags are cleared on release; fire and pause toggle on
	 * presses, and quit and back stay set until their screen or resetInput clears them.
	 */
	public void keyReleased(int keyCode) {
		int mappedKey = this.mapKey(keyCode);
		if(mappedKey == this.keyCodes[0]) {
			this.actionPressed = false;
		} else if(mappedKey == this.keyCodes[1]) {
			this.rightPressed = false;
		} else if(mappedKey == this.keyCodes[2]) {
			this.downPressed = false;
		} else if(mappedKey == this.keyCodes[3]) {
			this.upPressed = false;
		}

	}

	public final int mapKey(int keyCode) {
		// With settings[0] 0 keys become game actions, so default mappings work across devices;
		// once controls are remapped, raw codes are used.
		return this.settings[0] != 0 ? keyCode : this.getGameAction(keyCode);
	}

	public void loadImage(int index) {
		// Reads one pack entry directly; used before the sequential load has opened the pack.
		byte[] data = this.resourceLoader.readEntry(index, this.resourceName, this.soundVolumeDefault, this.getClass());
		this.images[index] = Image.createImage(data, 0, data.length);
	}

	public void changeScene(byte scene, int mode) {
		// Order matters: the snapshot must be taken while state still names the outgoing screen.
		this.renderToBuffer(mode);
		this.setScene(scene);
	}

	public void setScene(byte scene) {
		// Runs the target's entry step once so its first frame is prepared before the transition
		// draws it, then stores the state it reached as nextState. E.g. scene 13 resets input and
		// falls into 14, which is stored, and state becomes 17.
		this.nextState = scene;
		this.state = this.nextState;
		this.updateState();
		this.nextState = this.state;
		this.state = 17;
	}

	public void renderToBuffer(int mode) {
		this.renderMode = mode;
		// Stores the transition kind and draws the current screen into the snapshot.
		this.render(this.backBuffer.getGraphics());
	}

	public int randomInt(int bound) {
		// nextInt % bound lies between -(bound-1) and bound-1, and abs folds it into 0..bound-1,
		// e.g. -17 % 12 = -5 gives 5; a bound of 0 throws.
		return Math.abs(this.random.nextInt() % bound);
	}

	public int scaleByLevel(int value) {
		// Grows a value by 10% per level: 100 at level 5 gives 150.
		return this.scaleByDifficulty(value, 10);
	}

	public int scaleBy20(int value) {
		// Grows a value by 5% per level: 100 at level 5 gives 125; used for damage taken by the
		// player and allies.
		return this.scaleByDifficulty(value, 20);
	}

	/**
	 * Number of group spawns for a mission: level + 5, so 5 at the first mission.
	 */
	public int offsetFive(int value) {
		return 5 + value;
	}

	public int identity(int value) {
		return value;
	}

	public int scaleByDifficulty(int value, int divisor) {
		// Integer result value + value × level / divisor, truncated toward zero.
		return value + value * this.level / divisor;
	}

	public int calcSpawnDelay(int levelNumber) {
		// Frames between random spawns fall with level: level 0 gives 64, level 10 gives 34, level
		// 19 gives 7, and level 20 or more gives 4.
		int extra = 60 * (20 - levelNumber) / 20;
		if(extra <= 0) {
			return 4;
		} else {
			return 4 + extra;
		}
	}

	/**
	 * Writes settings, key codes and scores as 4-byte ints, then names as 2-byte chars row by row;
	 * deserialize must read the same arrays in the same order and sizes.
	 */
	public byte[] serialize(int[] settingsData, int[] keyData, int[] scoreData, char[][] nameData) {
		try {
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			DataOutputStream output = new DataOutputStream(byteStream);

			int i;
			for(i = 0; i < settingsData.length; ++i) {
				output.writeInt(settingsData[i]);
			}

			for(i = 0; i < keyData.length; ++i) {
				output.writeInt(keyData[i]);
			}

			for(i = 0; i < scoreData.length; ++i) {
				output.writeInt(scoreData[i]);
			}

			for(i = 0; i < nameData.length; ++i) {
				for(int j = 0; j < nameData[i].length; ++j) {
					output.writeChar(nameData[i][j]);
				}
			}

			return byteStream.toByteArray();
		} catch(Exception e) {
			return null;
		}
	}

	/**
	 * Fills the given arrays in place in serialize's order; any failure stops reading and the
	 * remaining entries keep their values.
	 */
	public void deserialize(byte[] data, int[] settingsData, int[] keyData, int[] scoreData, char[][] nameData) {
		try {
			ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
			DataInputStream input = new DataInputStream(byteStream);

			int i;
			for(i = 0; i < settingsData.length; ++i) {
				settingsData[i] = input.readInt();
			}

			for(i = 0; i < keyData.length; ++i) {
				keyData[i] = input.readInt();
			}

			for(i = 0; i < scoreData.length; ++i) {
				scoreData[i] = input.readInt();
			}

			for(i = 0; i < nameData.length; ++i) {
				for(int j = 0; j < nameData[i].length; ++j) {
					nameData[i][j] = input.readChar();
				}
			}
		} catch(Exception e) {
		}

	}

	public final void saveRecord() {
		// Writes the live settings, key map and high-score table as the single record.
		this.writeRecord(this.settings, this.keyCodes, this.highScores, this.highScoreNames);
	}

	public final void loadRecord(int[] settingsData, int[] keyData, int[] scoreData, char[][] nameData) {
		// data stays null if the store cannot be read, and deserialize then leaves all arrays as
		// they are.
		byte[] data = null;

		try {
			RecordEnumeration enumeration = this.recordStore.enumerateRecords(null, null, false);
			data = this.recordStore.getRecord(enumeration.nextRecordId());
			enumeration.destroy();
		} catch(Exception e) {
		}

		this.deserialize(data, settingsData, keyData, scoreData, nameData);
	}

	public final void writeRecord(int[] settingsData, int[] keyData, int[] scoreData, char[][] nameData) {
		// Replaces the existing record in place rather than adding one, keeping the store at one
		// record.
		byte[] data = this.serialize(settingsData, keyData, scoreData, nameData);

		try {
			RecordEnumeration enumeration = this.recordStore.enumerateRecords(null, null, false);
			int recordId = enumeration.nextRecordId();
			enumeration.destroy();
			this.recordStore.setRecord(recordId, data, 0, data.length);
		} catch(Exception e) {
		}

	}

	public void setClipRect(Graphics graphics, int x, int y, int width, int height) {
		graphics.setClip(x, y, width, height);
	}

	/**
	 * Also clears pauseOn, so entering any screen ends a pause.
	 */
	public void resetInput() {
		this.backPressed = false;
		this.actionPressed = false;
		this.downPressed = false;
		this.upPressed = false;
		this.rightPressed = false;
		this.fireHeld = false;
		this.quitRequested = false;
		this.pauseOn = false;
		this.keyDown = false;
	}

	public final void spawnWave(int baseX, int baseY, int kind) {
		// Fires a burst into one of five particle rings; a full ring overwrites its oldest slots,
		// e.g. 15 bullets into 50 slots from index 45 fill 45..49 and then 0..9.
		int count;
		switch(kind) {
		case 0:
			for(count = 0; count < 15; ++count) {
				this.bulletX[this.bulletIndex] = baseX;
				this.bulletY[this.bulletIndex] = baseY;
				// Speeds are world units per tick: dx -10..9, dy -29..10, so most particles start
				// upward and gravity in updateProjectiles pulls them down.
				this.bulletDx[this.bulletIndex] = this.randomInt(20) - 10;
				this.bulletDy[this.bulletIndex] = 10 - this.randomInt(40);
				// One particle in eight is kind 2, drawn 2 px wide instead of 1 and given a longer
				// life.
				this.bulletKind[this.bulletIndex] = this.randomInt(8) == 7 ? 2 : 1;
				if(this.bulletKind[this.bulletIndex] > 1) {
					this.bulletLife[this.bulletIndex] = 10 + this.randomInt(5);
				} else {
					this.bulletLife[this.bulletIndex] = 5 + this.randomInt(5);
				}

				++this.bulletIndex;
				if(this.bulletIndex >= this.bulletX.length) {
					this.bulletIndex = 0;
				}
			}

			return;
		case 1:
			for(count = 0; count < 10; ++count) {
				this.missileX[this.missileIndex] = baseX;
				this.missileY[this.missileIndex] = baseY;
				this.missileDx[this.missileIndex] = this.randomInt(20) - 10;
				this.missileDy[this.missileIndex] = 10 - this.randomInt(40);
				this.missileKind[this.missileIndex] = this.randomInt(8) == 7 ? 2 : 1;
				if(this.missileKind[this.missileIndex] > 1) {
					this.missileLife[this.missileIndex] = 7 + this.randomInt(5);
				} else {
					this.missileLife[this.missileIndex] = 2 + this.randomInt(3);
				}

				++this.missileIndex;
				if(this.missileIndex >= this.missileX.length) {
					this.missileIndex = 0;
				}
			}

			return;
		case 2:
			for(count = 0; count < 10; ++count) {
				this.shellX[this.shellIndex] = baseX;
				this.shellY[this.shellIndex] = baseY;
				this.shellDx[this.shellIndex] = this.randomInt(20) - 10;
				this.shellDy[this.shellIndex] = 10 - this.randomInt(40);
				this.shellKind[this.shellIndex] = this.randomInt(8) == 7 ? 2 : 1;
				if(this.shellKind[this.shellIndex] > 1) {
					this.shellLife[this.shellIndex] = 10 + this.randomInt(5);
				} else {
					this.shellLife[this.shellIndex] = 10 + this.randomInt(10);
				}

				++this.shellIndex;
				if(this.shellIndex >= this.shellX.length) {
					this.shellIndex = 0;
				}
			}

			return;
		case 3:
			for(count = 0; count < 5; ++count) {
				this.mineX[this.mineIndex] = baseX;
				this.mineY[this.mineIndex] = baseY;
				// Mine debris always flies left and up, 5 particles of kind 1.
				this.mineDx[this.mineIndex] = -this.randomInt(10);
				this.mineDy[this.mineIndex] = -10 - this.randomInt(20);
				this.mineKind[this.mineIndex] = 1;
				this.mineLife[this.mineIndex] = 5 + this.randomInt(3);
				++this.mineIndex;
				if(this.mineIndex >= this.mineX.length) {
					this.mineIndex = 0;
				}
			}

			return;
		case 4:
			for(count = 0; count < 15; ++count) {
				// Kind 4 uses the bomb arrays with smokeIndex, starting 3 units lower and always
				// moving upward.
				this.bombX[this.smokeIndex] = baseX;
				this.bombY[this.smokeIndex] = baseY + 3;
				this.bombDx[this.smokeIndex] = this.randomInt(20) - 10;
				this.bombDy[this.smokeIndex] = -10 - this.randomInt(40);
				this.bombKind[this.smokeIndex] = this.randomInt(8) == 7 ? 2 : 1;
				if(this.bombKind[this.smokeIndex] > 1) {
					this.bombLife[this.smokeIndex] = 10 + this.randomInt(5);
				} else {
					this.bombLife[this.smokeIndex] = 5 + this.randomInt(5);
				}

				++this.smokeIndex;
				if(this.smokeIndex >= this.bombX.length) {
					this.smokeIndex = 0;
				}
			}
			break;

		default:
			break;
		}
	}

	public final void updateProjectiles(int[] xs, int[] ys, int[] dxs, int[] dys, int[] lives) {
		// Only live particles move; each tick lowers life, moves by the speed and then adds 5
		// downward, e.g. dy -20 moves -20, -15, -10 on successive ticks.
		for(int i = 0; i < xs.length; ++i) {
			if(lives[i] > 0) {
				--lives[i];
				xs[i] += dxs[i];
				ys[i] += dys[i];
				dys[i] += 5;
			}
		}

	}

	public final void drawProjectiles(Graphics graphics, int[] xs, int[] ys, int[] sizes, int[] lives, int red, int green, int blue) {
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.setColor(red, green, blue);

		for(int i = 0; i < xs.length; ++i) {
			if(lives[i] > 0) {
				// World to screen: x relative to the camera over 10, y over 10 plus the field top
				// of 38 and scrollY; the kind value doubles as the square's size in pixels.
				graphics.fillRect((xs[i] - this.scrollOffset) / 10 + 0, ys[i] / 10 + 38 + this.scrollY, sizes[i], sizes[i]);
			}
		}

	}

	public final void drawGameplay(Graphics graphics) {
		// Painter's order: back layers, then sprite lists, the player, crates, smoke, particles,
		// front layers and finally the HUD, so later items cover earlier ones.
		this.drawLayers(graphics, this.playerLayers, this.playerFrames);

		int i;
		for(i = this.allies.size() - 1; i >= 0; --i) {
			((ActorSprite) this.allies.elementAt(i)).paint(graphics);
		}

		for(i = this.parachutes.size() - 1; i >= 0; --i) {
			((ActorSprite) this.parachutes.elementAt(i)).paint(graphics);
		}

		for(i = this.groundTargets.size() - 1; i >= 0; --i) {
			((ActorSprite) this.groundTargets.elementAt(i)).paint(graphics);
		}

		for(i = this.missiles.size() - 1; i >= 0; --i) {
			((ActorSprite) this.missiles.elementAt(i)).paint(graphics);
		}

		for(i = this.flyingEnemies.size() - 1; i >= 0; --i) {
			((ActorSprite) this.flyingEnemies.elementAt(i)).paint(graphics);
		}

		for(i = this.shells.size() - 1; i >= 0; --i) {
			((ActorSprite) this.shells.elementAt(i)).paint(graphics);
		}

		for(i = this.mines.size() - 1; i >= 0; --i) {
			((ActorSprite) this.mines.elementAt(i)).paint(graphics);
		}

		for(i = this.bombers.size() - 1; i >= 0; --i) {
			((ActorSprite) this.bombers.elementAt(i)).paint(graphics);
		}

		for(i = this.bunkers.size() - 1; i >= 0; --i) {
			((ActorSprite) this.bunkers.elementAt(i)).paint(graphics);
		}

		for(i = this.decoys.size() - 1; i >= 0; --i) {
			((ActorSprite) this.decoys.elementAt(i)).paint(graphics);
		}

		this.player.paint(graphics);

		for(i = this.crates.size() - 1; i >= 0; --i) {
			((ActorSprite) this.crates.elementAt(i)).paint(graphics);
		}

		this.setClipRect(graphics, 0, 0, screenWidth, screenHeight);
		if(this.player.health > 0) {
			// A marker at the field's bottom edge slides left of the player as the player rises;
			// e.g. with height 1340 and y 446, (894 × 40) / 1340 = 26, so it sits 11 px left of
			// the player's x.
			graphics.drawImage(this.images[17], (this.player.posX - this.scrollOffset) / 10 + 0 + 15 - (this.levelLengths[this.levelGroup()] - this.player.posY) * 40 / this.levelLengths[this.levelGroup()], this.scrollY + this.levelLengths[this.levelGroup()] / 10 + 38 - 5, Graphics.TOP | Graphics.LEFT);
		}

		for(i = this.smokes.size() - 1; i >= 0; --i) {
			((ActorSprite) this.smokes.elementAt(i)).paint(graphics);
		}

		this.drawProjectiles(graphics, this.bulletX, this.bulletY, this.bulletKind, this.bulletLife, 255, 0, 0);
		this.drawProjectiles(graphics, this.missileX, this.missileY, this.missileKind, this.missileLife, 255, 255, 0);
		this.drawProjectiles(graphics, this.shellX, this.shellY, this.shellKind, this.shellLife, 255, 255, 255);
		this.drawProjectiles(graphics, this.mineX, this.mineY, this.mineKind, this.mineLife, 255, 255, 155);
		this.drawProjectiles(graphics, this.bombX, this.bombY, this.bombKind, this.bombLife, 80, 120, 0);
		this.drawLayers(graphics, this.enemyLayers, this.enemyFrames);
		this.setClipRect(graphics, 0, 0, screenWidth, screenHeight);
		// Full-width red health bar, overdrawn with the remaining fraction in green, or in blue
		// while upgrades[2] counts down.
		graphics.setColor(16711680);
		graphics.fillRect(0, 35, screenWidth, 3);
		if(this.upgrades[2] > 0) {
			graphics.setColor(255);
		} else {
			graphics.setColor(65280);
		}

		graphics.fillRect(0, 35, screenWidth * this.player.health / this.player.maxHealth, 3);
		// While upgrades[5] counts down, this shows on values whose half is even (… 5, 4, 1, 0)
		// and hides on the others, a blink with a two-frame period; at 0 it stays visible.
		if(this.upgrades[5] / 2 % 2 == 0) {
			byte blinkTile = this.tileIndices[15];
			// Clip width is one frame of the strip, and shifting the image left by 4 frames shows
			// frame 4; the icon below shifts 52 frames in the same way.
			this.setClipRect(graphics, 75, 0, this.images[blinkTile].getWidth() / this.tileCounts[blinkTile].length, this.images[blinkTile].getHeight());
			graphics.drawImage(this.images[blinkTile], 75 - this.images[blinkTile].getWidth() / this.tileCounts[blinkTile].length * 4, 0, Graphics.TOP | Graphics.LEFT);
		}

		byte iconTile = this.tileIndices[15];
		this.setClipRect(graphics, 98, 0, this.images[iconTile].getWidth() / this.tileCounts[iconTile].length, this.images[iconTile].getHeight());
		graphics.drawImage(this.images[iconTile], 98 - this.images[iconTile].getWidth() / this.tileCounts[iconTile].length * 4 * 13, 0, Graphics.TOP | Graphics.LEFT);
		// Enemy markers appear on the minimap only while upgrades[0] is positive; the convoy and
		// player markers always appear.
		if(this.upgrades[0] > 0) {
			int labelIndex = 0;

			for(int n = 0; n < this.bunkers.size(); ++n) {
				ActorSprite sprite = (ActorSprite) this.bunkers.elementAt(n);
				// Minimap position: x is posX × 132 / levelEnd and y is posY × 12 / field height +
				// 20, e.g. y 670 in a 1340 field gives 26.
				this.setClipRect(graphics, sprite.posX * screenWidth / this.levelEnd, sprite.posY * 12 / this.levelLengths[this.levelGroup()] + 22 - 2, this.labelWidths[labelIndex], this.images[42].getHeight());
				graphics.drawImage(this.images[42], sprite.posX * screenWidth / this.levelEnd + this.labelOffsets[labelIndex], sprite.posY * 12 / this.levelLengths[this.levelGroup()] + 22 - 2, Graphics.LEFT | Graphics.TOP);
			}

			for(int n = 0; n < this.bombers.size(); ++n) {
				ActorSprite sprite = (ActorSprite) this.bombers.elementAt(n);
				// Bomber markers depend on sprite type: type 10 uses marker 1 and type 11 marker
				// 2.
				int bomberLabel = sprite.type - 10 + 1;
				this.setClipRect(graphics, sprite.posX * screenWidth / this.levelEnd, sprite.posY * 12 / this.levelLengths[this.levelGroup()] + 22 - 2, this.labelWidths[bomberLabel], this.images[42].getHeight());
				graphics.drawImage(this.images[42], sprite.posX * screenWidth / this.levelEnd + this.labelOffsets[bomberLabel], sprite.posY * 12 / this.levelLengths[this.levelGroup()] + 22 - 2, Graphics.LEFT | Graphics.TOP);
			}

			int flyerLabel = 1;

			for(int n = 0; n < this.flyingEnemies.size(); ++n) {
				ActorSprite sprite = (ActorSprite) this.flyingEnemies.elementAt(n);
				this.setClipRect(graphics, sprite.posX * screenWidth / this.levelEnd, sprite.posY * 12 / this.levelLengths[this.levelGroup()] + 22 - 2, this.labelWidths[flyerLabel], this.images[42].getHeight());
				graphics.drawImage(this.images[42], sprite.posX * screenWidth / this.levelEnd + this.labelOffsets[flyerLabel], sprite.posY * 12 / this.levelLengths[this.levelGroup()] + 22 - 2, Graphics.LEFT | Graphics.TOP);
			}

			int groundLabel = 4;

			for(int n = 0; n < this.groundTargets.size(); ++n) {
				ActorSprite sprite = (ActorSprite) this.groundTargets.elementAt(n);
				this.setClipRect(graphics, sprite.posX * screenWidth / this.levelEnd, sprite.posY * 12 / this.levelLengths[this.levelGroup()] + 22 - 2, this.labelWidths[groundLabel], this.images[42].getHeight());
				graphics.drawImage(this.images[42], sprite.posX * screenWidth / this.levelEnd + this.labelOffsets[groundLabel], sprite.posY * 12 / this.levelLengths[this.levelGroup()] + 22 - 2, Graphics.LEFT | Graphics.TOP);
			}
		}

		graphics.setColor(200, 200, 0);
		int allyLabel = 7;

		for(int n = 0; n < this.allies.size(); ++n) {
			ActorSprite sprite = (ActorSprite) this.allies.elementAt(n);
			this.setClipRect(graphics, sprite.posX * screenWidth / this.levelEnd, sprite.posY * 12 / this.levelLengths[this.levelGroup()] + 22 - 2, this.labelWidths[allyLabel], this.images[42].getHeight());
			graphics.drawImage(this.images[42], sprite.posX * screenWidth / this.levelEnd + this.labelOffsets[allyLabel], sprite.posY * 12 / this.levelLengths[this.levelGroup()] + 22 - 2, Graphics.LEFT | Graphics.TOP);
		}

		if(this.player.health >= 0) {
			int heroLabel;
			// The player's marker (5 or 6) depends on the sign of vars[2].
			if(this.player.vars[2] > 0) {
				heroLabel = 5;
			} else {
				heroLabel = 6;
			}

			this.setClipRect(graphics, this.player.posX * screenWidth / this.levelEnd, this.player.posY * 12 / this.levelLengths[this.levelGroup()] + 22 - 2, this.labelWidths[heroLabel], this.images[42].getHeight());
			graphics.drawImage(this.images[42], this.player.posX * screenWidth / this.levelEnd + this.labelOffsets[heroLabel], this.player.posY * 12 / this.levelLengths[this.levelGroup()] + 22 - 2, Graphics.LEFT | Graphics.TOP);
		}

		// Counters are placed one frame width of image 12 right of their icons.
		int digitTile = 12;
		this.setFont(0);
		this.drawText(graphics, "" + this.score, 69, 5, Graphics.TOP | Graphics.RIGHT);
		this.drawText(graphics, "" + this.allyCount, 76 + this.images[digitTile].getWidth() / this.tileCounts[digitTile].length, 5, Graphics.TOP | Graphics.LEFT);
		this.drawText(graphics, "" + this.player.vars[7] + "/" + this.upgrades[7], 98 + this.images[digitTile].getWidth() / this.tileCounts[digitTile].length, 5, Graphics.TOP | Graphics.LEFT);
		if(this.shakeFrames > 0) {
			graphics.setClip(0, 0, screenWidth, screenHeight);

			for(int lineY = 36; lineY < screenHeight; lineY += this.images[43].getHeight()) {
				graphics.drawImage(this.images[43], 0, lineY, Graphics.TOP | Graphics.LEFT);
			}

			// Decremented while painting, so the overlay lasts as many paints as the value.
			--this.shakeFrames;
		}

	}

	/**
	 * Per-frame play step: ticks every list, runs collisions, then removes dead sprites. Removal
	 * comes last so collision loops never see a list shrink, and every loop runs backward so
	 * removeElementAt cannot skip an entry.
	 */
	public final void updateGameplay() {
		// Vertical parallax is player.posY over the usable height, times the front layer's range. For
		// group 0: y 446, range -5, height 1340 − 130, so −2230 / 1210 = −1, since Java truncates
		// toward zero. This matches drawLayers, so particles move with the front layer.
		this.scrollY = this.player.posY * this.playerLayers[this.levelGroup()][this.playerLayers[this.levelGroup()].length - 1][4] / (this.levelLengths[this.levelGroup()] - this.sizes[this.player.type][1]);

		int i;
		for(i = this.decoys.size() - 1; i >= 0; --i) {
			((ActorSprite) this.decoys.elementAt(i)).tick();
		}

		// Decoys, crates, shots and smoke move even while enemies are frozen.
		for(i = this.crates.size() - 1; i >= 0; --i) {
			((ActorSprite) this.crates.elementAt(i)).tick();
		}

		for(i = this.parachutes.size() - 1; i >= 0; --i) {
			((ActorSprite) this.parachutes.elementAt(i)).tick();
		}

		for(i = this.smokes.size() - 1; i >= 0; --i) {
			((ActorSprite) this.smokes.elementAt(i)).tick();
		}

		this.player.tick();
		// While upgrades[1] is positive it counts down and convoy, enemies and spawning all stand
		// still; only when it is zero do they tick.
		if(this.upgrades[1] <= 0) {
			for(i = this.allies.size() - 1; i >= 0; --i) {
				((ActorSprite) this.allies.elementAt(i)).tick();
			}

			for(i = this.groundTargets.size() - 1; i >= 0; --i) {
				((ActorSprite) this.groundTargets.elementAt(i)).tick();
			}

			for(i = this.missiles.size() - 1; i >= 0; --i) {
				((ActorSprite) this.missiles.elementAt(i)).tick();
			}

			for(i = this.flyingEnemies.size() - 1; i >= 0; --i) {
				((ActorSprite) this.flyingEnemies.elementAt(i)).tick();
			}

			for(i = this.bombers.size() - 1; i >= 0; --i) {
				((ActorSprite) this.bombers.elementAt(i)).tick();
			}

			for(i = this.bunkers.size() - 1; i >= 0; --i) {
				((ActorSprite) this.bunkers.elementAt(i)).tick();
			}

			this.spawnEnemy();
		} else {
			--this.upgrades[1];
		}

		for(i = this.shells.size() - 1; i >= 0; --i) {
			((ActorSprite) this.shells.elementAt(i)).tick();
		}

		if(this.upgrades[2] > 0) {
			--this.upgrades[2];
		}

		if(this.upgrades[5] > 0) {
			--this.upgrades[5];
		}

		for(i = this.decoys.size() - 1; i >= 0; --i) {
			ActorSprite decoy = (ActorSprite) this.decoys.elementAt(i);
			// Touching a decoy marks it with health -1000; the cleanup loops below drop sprites
			// whose stillActive returns false.
			if(decoy.containsCenterOf(this.player) && this.player.health > 0) {
				decoy.health = -1000;
			}
		}

		this.updateProjectiles(this.bulletX, this.bulletY, this.bulletDx, this.bulletDy, this.bulletLife);
		this.updateProjectiles(this.missileX, this.missileY, this.missileDx, this.missileDy, this.missileLife);
		this.updateProjectiles(this.shellX, this.shellY, this.shellDx, this.shellDy, this.shellLife);
		this.updateProjectiles(this.mineX, this.mineY, this.mineDx, this.mineDy, this.mineLife);
		this.updateProjectiles(this.bombX, this.bombY, this.bombDx, this.bombDy, this.bombLife);

		// A shell keeps testing the remaining allies after a hit, so one shell can damage several
		// allies in the same frame before it is removed; each hit also throws a debris burst from
		// a random point in the shell's box.
		for(i = this.shells.size() - 1; i >= 0; --i) {
			ActorSprite missile = (ActorSprite) this.shells.elementAt(i);

			for(int n = this.allies.size() - 1; n >= 0; --n) {
				ActorSprite ally = (ActorSprite) this.allies.elementAt(n);
				if(missile.overlaps(ally)) {
					ally.takeDamage(this.scaleBy20(missile.value), (byte) 1);
					missile.health = -3;
					this.spawnWave(missile.posX + this.randomInt(this.sizes[missile.type][0]), missile.posY + this.randomInt(this.sizes[missile.type][1]), 2);
				}
			}

			if(missile.overlaps(this.player) && this.player.health > 0) {
				this.player.attackPlayer(this.scaleBy20(missile.value), (byte) 1);
				this.spawnWave(missile.posX + this.randomInt(this.sizes[missile.type][0]), missile.posY + this.randomInt(this.sizes[missile.type][1]), 2);
				missile.health = -3;
			}
		}

		// Missiles and allies damage each other every frame they overlap horizontally, using each
		// other's value.
		for(i = this.missiles.size() - 1; i >= 0; --i) {
			ActorSprite missile = (ActorSprite) this.missiles.elementAt(i);

			for(int n = this.allies.size() - 1; n >= 0; --n) {
				ActorSprite ally = (ActorSprite) this.allies.elementAt(n);
				if(missile.overlapsHorizontally(ally)) {
					missile.takeDamage(ally.value, (byte) 0);
					ally.takeDamage(this.scaleBy20(missile.value), (byte) 0);
				}
			}
		}

		for(i = this.flyingEnemies.size() - 1; i >= 0; --i) {
			ActorSprite enemy = (ActorSprite) this.flyingEnemies.elementAt(i);

			for(int n = this.allies.size() - 1; n >= 0; --n) {
				ActorSprite ally = (ActorSprite) this.allies.elementAt(n);
				// Sets the flyer's vars[0] to 0 when it overlaps an ally horizontally, its bottom
				// is below the ally's top, and it is either left of two thirds of the ally's width
				// or its bottom reaches below the ally's middle.
				if(enemy.overlapsHorizontally(ally) && enemy.posY + this.sizes[enemy.type][1] > ally.posY && (enemy.posX < ally.posX + this.sizes[ally.type][0] * 2 / 3 || enemy.posY + this.sizes[enemy.type][1] > ally.posY + this.sizes[ally.type][1] / 2)) {
					enemy.vars[0] = 0;
				}
			}

			if(enemy.containsCenterOf(this.player) && this.player.health > 0) {
				// When the player's bottom is more than 130 units above the flyer's top the flag
				// becomes 1; otherwise it becomes 0, and if the player is below the flyer's bottom
				// minus 5, eight bullet bursts fly from the flyer's centre.
				if(this.player.posY + this.sizes[this.player.type][1] < enemy.posY + 130) {
					enemy.vars[0] = 1;
				} else {
					if(this.player.posY + 5 > enemy.posY + this.sizes[enemy.type][1]) {
						for(int n = 0; n < 8; ++n) {
							this.spawnWave(enemy.posX + this.sizes[enemy.type][0] / 2, enemy.posY + this.sizes[enemy.type][1] / 2, 0);
						}
					}

					enemy.vars[0] = 0;
				}
			}
		}

		for (i = this.bombers.size() - 1; i >= 0; --i) {
			ActorSprite bomber = (ActorSprite)this.bombers.elementAt(i);
			for(int n = this.allies.size() - 1; n >= 0; --n) {
				// A bomber is removed when it contains the centre of any ally, or of the living
				// player unless it is type 11.
				if (bomber.containsCenterOf((ActorSprite)this.allies.elementAt(n))) {
					bomber.health = -1;
				}
			}
			if (bomber.type != 11 && bomber.containsCenterOf(this.player) && this.player.health > 0) {
				bomber.health = -1;
			}
		}
		for (i = this.bunkers.size() - 1; i >= 0; --i) {
			ActorSprite bunker = (ActorSprite)this.bunkers.elementAt(i);
			for(int n = this.allies.size() - 1; n >= 0; --n) {
				ActorSprite ally = (ActorSprite)this.allies.elementAt(n);
				if (bunker.overlapsHorizontally(ally)) {
					bunker.takeDamage(ally.value, (byte)0);
					ally.takeDamage(this.scaleBy20(bunker.value), (byte)0);
				}
			}
			// A bunker and the living player exchange damage every frame while the bunker contains
			// the player's centre.
			if (bunker.containsCenterOf(this.player) && this.player.health > 0) {
				bunker.takeDamage(this.player.value, (byte)0);
				this.player.attackPlayer(this.scaleBy20(bunker.value), (byte)0);
			}
		}
		for (i = this.groundTargets.size() - 1; i >= 0; --i) {
			ActorSprite target = (ActorSprite)this.groundTargets.elementAt(i);
			// Running over a ground target costs the player its remaining health, scaled by
			// scaleBy20, and removes the target.
			if (this.player.containsCenterOf(target) && this.player.health > 0) {
				this.player.attackPlayer(this.scaleBy20(target.health), (byte)0);
				target.health = -1;
			}
		}
		// Each shot tests ground targets, missiles, flyers, bombers and bunkers in that order and
		// stops at its first hit: it is set to -3, and later blocks run only while its health is
		// non-negative.
		for (i = this.parachutes.size() - 1; i >= 0; --i) {
			ActorSprite shot = (ActorSprite)this.parachutes.elementAt(i);
			int n;
			for (n = this.groundTargets.size() - 1; n >= 0; --n) {
				ActorSprite target = (ActorSprite)this.groundTargets.elementAt(n);
				if (shot.containsCenterOf(target)) {
					target.takeDamage(shot.value, (byte)1);
					// Each level of upgrade 10 gives one extra roll with a 1-in-10 chance of
					// double damage, e.g. level 2 gives 1 - 0.9² = 19% for at least one extra hit.
					for(int roll = 0; roll < this.upgrades[10]; ++roll) {
						if (this.randomInt(10) == 5) {
							target.takeDamage(shot.value, (byte)1);
							this.shakeFrames = 1;
							this.spawnWave(shot.posX + this.randomInt(this.sizes[shot.type][0]), shot.posY + this.randomInt(this.sizes[shot.type][1]), 2);
						}
					}
					this.spawnWave(shot.posX + this.randomInt(this.sizes[shot.type][0]), shot.posY + this.randomInt(this.sizes[shot.type][1]), 2);
					shot.health = -3;
					break;
				}
			}
			if (shot.health >= 0) {
				for (n = this.missiles.size() - 1; n >= 0; --n) {
					ActorSprite target = (ActorSprite)this.missiles.elementAt(n);
					if (shot.containsCenterOf(target)) {
						for(int roll = 0; roll < this.upgrades[10]; ++roll) {
							if (this.randomInt(10) == 5) {
								this.shakeFrames = 1;
							}
						}
						target.health = -3;
						shot.health = -3;
						break;
					}
				}
				if (shot.health >= 0) {
					for (n = this.flyingEnemies.size() - 1; n >= 0; --n) {
						ActorSprite target = (ActorSprite)this.flyingEnemies.elementAt(n);
						if (shot.containsCenterOf(target)) {
							// Hitting a flyer within 130 units of its top sets its flag to 1;
							// lower hits set it to 0 and may throw extra bursts.
							if (shot.posY < target.posY + 130) {
								target.vars[0] = 1;
							}
							else {
								target.vars[0] = 0;
								for (int roll = 0; roll < this.upgrades[10]; ++roll) {
									if (this.randomInt(10) == 5) {
										this.spawnWave(target.posX + this.sizes[target.type][0] / 2, target.posY + this.sizes[target.type][1] / 2, 0);
										this.shakeFrames = 1;
									}
								}
							}
							shot.health = -3;
							break;
						}
					}
					if (shot.health >= 0) {
						for (n = this.bombers.size() - 1; n >= 0; --n) {
							ActorSprite target = (ActorSprite)this.bombers.elementAt(n);
							if (shot.containsCenterOf(target)) {
								for (int roll = 0; roll < this.upgrades[10]; ++roll) {
									if (this.randomInt(10) == 5) {
										this.spawnWave(target.posX + this.sizes[target.type][0] / 2, target.posY + this.sizes[target.type][1] / 2, 0);
										this.shakeFrames = 1;
									}
								}
								target.health = -3;
								shot.health = -3;
								break;
							}
						}
						if (shot.health >= 0) {
							for (n = this.bunkers.size() - 1; n >= 0; --n) {
								ActorSprite target = (ActorSprite)this.bunkers.elementAt(n);
								if (shot.overlaps(target)) {
									target.takeDamage(shot.value, (byte)1);
									for (int roll = 0; roll < this.upgrades[10]; ++roll) {
										// randomInt(10) >= 9 is also a 1-in-10 chance per roll,
										// like the == 5 tests above.
										if (this.randomInt(10) >= 9) {
											target.takeDamage(shot.value, (byte)1);
											this.shakeFrames = 1;
											this.spawnWave(shot.posX + this.randomInt(this.sizes[shot.type][0]), shot.posY + this.randomInt(this.sizes[shot.type][1]), 2);
										}
									}
									this.spawnWave(shot.posX + this.randomInt(this.sizes[shot.type][0]), shot.posY + this.randomInt(this.sizes[shot.type][1]), 2);
									shot.health = -3;
									break;
								}
							}
						}
					}
				}
			}
		}

		// Dead sprites are removed only after all collision checks have used the lists.
		for(i = this.parachutes.size() - 1; i >= 0; --i) {
			if(!((ActorSprite) this.parachutes.elementAt(i)).stillActive()) {
				this.parachutes.removeElementAt(i);
			}
		}

		for(i = this.allies.size() - 1; i >= 0; --i) {
			if(!((ActorSprite) this.allies.elementAt(i)).stillActive()) {
				this.allies.removeElementAt(i);
			}
		}

		for(i = this.groundTargets.size() - 1; i >= 0; --i) {
			if(!((ActorSprite) this.groundTargets.elementAt(i)).stillActive()) {
				this.groundTargets.removeElementAt(i);
			}
		}

		for(i = this.missiles.size() - 1; i >= 0; --i) {
			if(!((ActorSprite) this.missiles.elementAt(i)).stillActive()) {
				this.missiles.removeElementAt(i);
			}
		}

		for(i = this.flyingEnemies.size() - 1; i >= 0; --i) {
			if(!((ActorSprite) this.flyingEnemies.elementAt(i)).stillActive()) {
				this.flyingEnemies.removeElementAt(i);
			}
		}

		for(i = this.shells.size() - 1; i >= 0; --i) {
			if(!((ActorSprite) this.shells.elementAt(i)).stillActive()) {
				this.shells.removeElementAt(i);
			}
		}

		for(i = this.bombers.size() - 1; i >= 0; --i) {
			if(!((ActorSprite) this.bombers.elementAt(i)).stillActive()) {
				this.bombers.removeElementAt(i);
			}
		}

		for(i = this.bunkers.size() - 1; i >= 0; --i) {
			if(!((ActorSprite) this.bunkers.elementAt(i)).stillActive()) {
				this.bunkers.removeElementAt(i);
			}
		}

		for(i = this.crates.size() - 1; i >= 0; --i) {
			if(!((ActorSprite) this.crates.elementAt(i)).stillActive()) {
				this.crates.removeElementAt(i);
			}
		}

		for(i = this.decoys.size() - 1; i >= 0; --i) {
			if(!((ActorSprite) this.decoys.elementAt(i)).stillActive()) {
				this.decoys.removeElementAt(i);
			}
		}

		for(i = this.smokes.size() - 1; i >= 0; --i) {
			if(!((ActorSprite) this.smokes.elementAt(i)).stillActive()) {
				this.smokes.removeElementAt(i);
			}
		}

	}

	/**
	 * Outro step: the same ticks, particle motion and cleanup as play, but with no collisions and
	 * no spawning, and the convoy keeps moving while enemies are frozen.
	 */
	public final void updateLevelBackground() {
		this.scrollY = this.player.posY * this.playerLayers[this.levelGroup()][this.playerLayers[this.levelGroup()].length - 1][4] / (this.levelLengths[this.levelGroup()] - this.sizes[this.player.type][1]);

		int i;
		for(i = this.decoys.size() - 1; i >= 0; --i) {
			((ActorSprite) this.decoys.elementAt(i)).tick();
		}

		for(i = this.crates.size() - 1; i >= 0; --i) {
			((ActorSprite) this.crates.elementAt(i)).tick();
		}

		for(i = this.parachutes.size() - 1; i >= 0; --i) {
			((ActorSprite) this.parachutes.elementAt(i)).tick();
		}

		for(i = this.allies.size() - 1; i >= 0; --i) {
			((ActorSprite) this.allies.elementAt(i)).tick();
		}

		for(i = this.smokes.size() - 1; i >= 0; --i) {
			((ActorSprite) this.smokes.elementAt(i)).tick();
		}

		this.player.tick();
		if(this.upgrades[1] <= 0) {
			for(i = this.groundTargets.size() - 1; i >= 0; --i) {
				((ActorSprite) this.groundTargets.elementAt(i)).tick();
			}

			for(i = this.missiles.size() - 1; i >= 0; --i) {
				((ActorSprite) this.missiles.elementAt(i)).tick();
			}

			for(i = this.flyingEnemies.size() - 1; i >= 0; --i) {
				((ActorSprite) this.flyingEnemies.elementAt(i)).tick();
			}

			for(i = this.bombers.size() - 1; i >= 0; --i) {
				((ActorSprite) this.bombers.elementAt(i)).tick();
			}

			for(i = this.bunkers.size() - 1; i >= 0; --i) {
				((ActorSprite) this.bunkers.elementAt(i)).tick();
			}
		} else {
			--this.upgrades[1];
		}

		for(i = this.shells.size() - 1; i >= 0; --i) {
			((ActorSprite) this.shells.elementAt(i)).tick();
		}

		this.updateProjectiles(this.bulletX, this.bulletY, this.bulletDx, this.bulletDy, this.bulletLife);
		this.updateProjectiles(this.missileX, this.missileY, this.missileDx, this.missileDy, this.missileLife);
		this.updateProjectiles(this.shellX, this.shellY, this.shellDx, this.shellDy, this.shellLife);
		this.updateProjectiles(this.mineX, this.mineY, this.mineDx, this.mineDy, this.mineLife);
		this.updateProjectiles(this.bombX, this.bombY, this.bombDx, this.bombDy, this.bombLife);

		for(i = this.parachutes.size() - 1; i >= 0; --i) {
			if(!((ActorSprite) this.parachutes.elementAt(i)).stillActive()) {
				this.parachutes.removeElementAt(i);
			}
		}

		for(i = this.allies.size() - 1; i >= 0; --i) {
			if(!((ActorSprite) this.allies.elementAt(i)).stillActive()) {
				this.allies.removeElementAt(i);
			}
		}

		for(i = this.groundTargets.size() - 1; i >= 0; --i) {
			if(!((ActorSprite) this.groundTargets.elementAt(i)).stillActive()) {
				this.groundTargets.removeElementAt(i);
			}
		}

		for(i = this.missiles.size() - 1; i >= 0; --i) {
			if(!((ActorSprite) this.missiles.elementAt(i)).stillActive()) {
				this.missiles.removeElementAt(i);
			}
		}

		for(i = this.flyingEnemies.size() - 1; i >= 0; --i) {
			if(!((ActorSprite) this.flyingEnemies.elementAt(i)).stillActive()) {
				this.flyingEnemies.removeElementAt(i);
			}
		}

		for(i = this.shells.size() - 1; i >= 0; --i) {
			if(!((ActorSprite) this.shells.elementAt(i)).stillActive()) {
				this.shells.removeElementAt(i);
			}
		}

		for(i = this.bombers.size() - 1; i >= 0; --i) {
			if(!((ActorSprite) this.bombers.elementAt(i)).stillActive()) {
				this.bombers.removeElementAt(i);
			}
		}

		for(i = this.bunkers.size() - 1; i >= 0; --i) {
			if(!((ActorSprite) this.bunkers.elementAt(i)).stillActive()) {
				this.bunkers.removeElementAt(i);
			}
		}

		for(i = this.crates.size() - 1; i >= 0; --i) {
			if(!((ActorSprite) this.crates.elementAt(i)).stillActive()) {
				this.crates.removeElementAt(i);
			}
		}

		for(i = this.decoys.size() - 1; i >= 0; --i) {
			if(!((ActorSprite) this.decoys.elementAt(i)).stillActive()) {
				this.decoys.removeElementAt(i);
			}
		}

		for(i = this.smokes.size() - 1; i >= 0; --i) {
			if(!((ActorSprite) this.smokes.elementAt(i)).stillActive()) {
				this.smokes.removeElementAt(i);
			}
		}

		if(this.upgrades[2] > 0) {
			--this.upgrades[2];
		}

		if(this.upgrades[5] > 0) {
			--this.upgrades[5];
		}

	}

	public final void drawStats(Graphics graphics) {
		this.setClipRect(graphics, 0, 0, screenWidth, screenHeight);
		this.fillBackground(graphics);
		int leftX = 5;
		int rightX = 127;
		int startY = 40;
		int lineGap = 12;
		// Tally and total while the timer is not positive; afterwards only the verdict, success
		// when bonusTarget is positive.
		if(this.transitionTimer <= 0) {
			this.setFont(1);
			this.drawText(graphics, this.statLabels[0], 66, startY, Graphics.HCENTER | Graphics.TOP);
			this.setFont(0);
			this.drawText(graphics, this.statLabels[1], leftX, startY + 20 + lineGap, Graphics.LEFT | Graphics.TOP);
			this.drawText(graphics, this.statLabels[2], leftX, startY + 20 + lineGap * 2, Graphics.LEFT | Graphics.TOP);
			this.drawText(graphics, this.statLabels[3], leftX, startY + 20 + lineGap * 3, Graphics.LEFT | Graphics.TOP);
			this.drawText(graphics, this.statLabels[4], leftX, startY + 20 + lineGap * 4, Graphics.LEFT | Graphics.TOP);
			this.drawText(graphics, this.statLabels[5], leftX, startY + 20 + 10 + lineGap * 5, Graphics.LEFT | Graphics.TOP);
			this.setFont(1);
			this.drawText(graphics, "" + this.smallHits, rightX, startY + 20 + lineGap, Graphics.RIGHT | Graphics.TOP);
			this.drawText(graphics, "" + this.mediumHits, rightX, startY + 20 + lineGap * 2, Graphics.RIGHT | Graphics.TOP);
			this.drawText(graphics, "" + this.largeHits, rightX, startY + 20 + lineGap * 3, Graphics.RIGHT | Graphics.TOP);
			this.drawText(graphics, "" + this.bigHits, rightX, startY + 20 + lineGap * 4, Graphics.RIGHT | Graphics.TOP);
			this.drawText(graphics, "" + this.score, rightX, startY + 20 + 10 + lineGap * 5, Graphics.RIGHT | Graphics.TOP);
		} else {
			this.setFont(0);
			if(this.bonusTarget > 0) {
				this.drawText(graphics, this.statLabels[6], 66, 83, Graphics.HCENTER | Graphics.TOP);
			} else {
				this.drawText(graphics, this.statLabels[7], 66, 83, Graphics.HCENTER | Graphics.TOP);
			}
		}

	}

	public final void spawnEnemy() {
		// Total hostile sprites; nothing spawns while 50 or more are alive, and since the cooldown
		// is not reset then, a spawn is tried every frame until the count drops.
		int enemyCount = this.groundTargets.size() + this.missiles.size() + this.flyingEnemies.size() + this.bombers.size() + this.bunkers.size();
		int convoyFront = 0;
		int convoyRear = 0;
		// Convoy x range: the first ally plus one ally width gives the front, the last ally gives
		// the rear; both stay 0 with no allies.
		if(this.allies.size() > 0) {
			convoyFront = ((ActorSprite) this.allies.elementAt(0)).posX + this.sizes[3][0];
			convoyRear = ((ActorSprite) this.allies.lastElement()).posX + this.sizes[3][0];
		}

		if(this.spawnCooldown <= 0) {
			// A roll of 0..799 picks the spawn by thresholds, and a branch whose level or position
			// check fails falls through to the next, so at level 0 every roll becomes a bomber.
			int roll = this.randomInt(800);
			if(enemyCount < 50) {
				// A new bunker needs level above 5, a convoy front more than 7000 units short of
				// the end, and the last bunker already wholly before levelEnd.
				if (roll < 50 && this.level > 5 && convoyFront < this.levelEnd - 7000 && this.bunkers.size() > 0 && ((ActorSprite)this.bunkers.lastElement()).posX + this.sizes[((ActorSprite)this.bunkers.lastElement()).type][0] < this.levelEnd) {
					this.bunkers.addElement(new ActorSprite(this, (byte)8, this.levelEnd, 0, 0, 0));
				} else if (roll < 150 && this.level > 2) {
					this.groundTargets.addElement(new ActorSprite(this, (byte)9, this.levelEnd, this.randomInt(this.levelLengths[this.levelGroup()] - this.sizes[9][1] - this.sizes[3][1]), 0, 0));
				} else if (roll < 350 && this.level > 3) {
					// A ground target dropped from above the field, somewhere between the convoy's
					// rear and the end.
					this.groundTargets.addElement(new ActorSprite(this, (byte)9, convoyRear + this.randomInt(this.levelEnd - convoyRear), -this.sizes[3][1], 0, 0));
				} else if (roll < 650 && this.level > 0) {
					this.flyingEnemies.addElement(new ActorSprite(this, (byte)31, convoyRear + this.randomInt(this.levelEnd - convoyRear), 0, 0, 0));
				} else {
					this.bombers.addElement(new ActorSprite(this, (byte)10, this.levelEnd, -1000, 0, 0));
				}
				// After a spawn the next one waits calcSpawnDelay(level) frames.
				this.spawnCooldown = this.calcSpawnDelay(this.level);
			}
		} else {
			--this.spawnCooldown;
		}

	}

	/**
	 * Builds a mission's layout left to right from x 8000: each pass spends budget on one group,
	 * places it and moves x past the group plus a random gap under 2500. Example: at level 0 the
	 * budget of 5 buys five plain groups of 5 bombers each.
	 */
	public final void spawnLevel() {
		int spawnBudget = this.offsetFive(this.level);
		int spawnTotalX = 8000;
		while (spawnBudget > 0) {
			int enemySpread = this.randomInt(85);
			int groundOffsetX = 0;
			int enemyOffsetX = 0;
			// Mixed group for 3 budget: 3 bombers and 4 ground targets in two rows spaced one to
			// four sprite widths apart, plus a flyer over the bomber row.
			if (spawnBudget > 2 && enemySpread < 20 && this.level > 2) {
				spawnBudget -= 3;
				int count = 0;
				while (count < 3) {
					this.bombers.addElement(new ActorSprite(this, (byte)10, spawnTotalX + enemyOffsetX, -1000, 0, 0));
					enemyOffsetX += this.sizes[10][0] + this.randomInt(this.sizes[10][0] * 3);
					++count;
				}
				count = 0;
				while (count < 4) {
					this.groundTargets.addElement(new ActorSprite(this, (byte)9, spawnTotalX + groundOffsetX, this.randomInt(this.levelLengths[this.levelGroup()] - this.sizes[9][1]), 0, 0));
					groundOffsetX += this.sizes[9][0] + this.randomInt(this.sizes[9][0] * 3);
					++count;
				}
				this.flyingEnemies.addElement(new ActorSprite(this, (byte)31, spawnTotalX + this.randomInt(enemyOffsetX), 0, 0, 0));
				int groupEnd;
				if (enemyOffsetX > groundOffsetX) {
					groupEnd = spawnTotalX + enemyOffsetX;
				} else {
					groupEnd = spawnTotalX + groundOffsetX;
				}
				spawnTotalX = groupEnd + this.randomInt(2500);
				continue;
			}
			// Bunker group for 4 budget: a bunker with 4 ground targets scattered around it and a
			// flyer.
			if (spawnBudget > 3 && enemySpread < 40 && this.level > 6) {
				spawnBudget -= 4;
				this.bunkers.addElement(new ActorSprite(this, (byte)8, spawnTotalX, 0, 0, 0));
				int count = 0;
				while (count < 4) {
					this.groundTargets.addElement(new ActorSprite(this, (byte)9, spawnTotalX + (count - 1) * this.sizes[9][0] * 4 + this.randomInt(this.sizes[9][0] * 4) - this.sizes[9][0] * 2, this.randomInt(this.levelLengths[this.levelGroup()] - this.sizes[9][1]), 0, 0));
					enemyOffsetX += this.sizes[10][0] + this.randomInt(this.sizes[10][0] * 3);
					++count;
				}
				this.flyingEnemies.addElement(new ActorSprite(this, (byte)31, spawnTotalX + this.randomInt(enemyOffsetX), 0, 0, 0));
				spawnTotalX = spawnTotalX + (enemyOffsetX + this.sizes[8][0]) + this.randomInt(2500);
				continue;
			}
			// Missile field for 5 budget, entered with only 4 left: 10 to 19 missiles between two
			// mines plus a flyer; the budget may then drop below zero, which ends the loop.
			if (spawnBudget > 3 && enemySpread < 60 && this.level > 5) {
				spawnBudget -= 5;
				this.mines.addElement(new ActorSprite(this, (byte)32, spawnTotalX, 0, 0, 0));
				int groupWidth = enemyOffsetX + (this.sizes[32][0] + this.sizes[7][0] * 3);
				int missileCount = this.randomInt(10) + 10;
				int count = 0;
				while (count < missileCount) {
					this.missiles.addElement(new ActorSprite(this, (byte)7, spawnTotalX + groupWidth, 0, 0, 0));
					groupWidth += this.sizes[7][0] * 2 + this.randomInt(this.sizes[7][0] * 6);
					++count;
				}
				this.mines.addElement(new ActorSprite(this, (byte)32, spawnTotalX + groupWidth, 0, 0, 0));
				int totalWidth = groupWidth + this.sizes[32][0];
				this.flyingEnemies.addElement(new ActorSprite(this, (byte)31, spawnTotalX + this.randomInt(totalWidth), 0, 0, 0));
				spawnTotalX = spawnTotalX + totalWidth + this.randomInt(2500);
				continue;
			}
			// Plain group for 1 budget: 5 bombers 2 to 6 widths apart, with a flyer from level 2
			// on.
			--spawnBudget;
			int count = 0;
			while (count < 5) {
				this.bombers.addElement(new ActorSprite(this, (byte)10, spawnTotalX + enemyOffsetX, -1000, 0, 0));
				enemyOffsetX += this.sizes[10][0] * 2 + this.randomInt(this.sizes[10][0] * 4);
				++count;
			}
			if (this.level > 1) {
				this.flyingEnemies.addElement(new ActorSprite(this, (byte)31, spawnTotalX + this.randomInt(enemyOffsetX), 0, 0, 0));
			}
			spawnTotalX += enemyOffsetX + this.randomInt(2500);
		}
		// The end of the last group becomes the mission's end and the minimap's width.
		this.levelEnd = spawnTotalX;
		this.randomInt(20);
	}

	/**
	 * Clears every list and particle, makes a new player and convoy, then lays out the mission.
	 * Upgrade timers 0, 1, 2 and 5 reset, while upgrade levels carry over.
	 */
	public final void resetLevel() {
		this.groundTargets.removeAllElements();
		this.missiles.removeAllElements();
		this.flyingEnemies.removeAllElements();
		this.shells.removeAllElements();
		this.bombers.removeAllElements();
		this.bunkers.removeAllElements();
		this.mines.removeAllElements();
		this.smokes.removeAllElements();
		this.parachutes.removeAllElements();
		this.allies.removeAllElements();
		this.crates.removeAllElements();
		this.decoys.removeAllElements();
		this.bonusBase = 0;
		this.player = new ActorSprite(this, (byte) 0, 0, 0, 0, 0);
		this.upgrades[0] = 0;
		this.upgrades[1] = 0;
		this.upgrades[2] = 0;
		this.upgrades[5] = 0;
		int i;
		for(i = 0; i < this.bulletLife.length; ++i) {
			this.bulletLife[i] = 0;
		}

		for(i = 0; i < this.missileLife.length; ++i) {
			this.missileLife[i] = 0;
		}

		for(i = 0; i < this.shellLife.length; ++i) {
			this.shellLife[i] = 0;
		}

		for(i = 0; i < this.mineLife.length; ++i) {
			this.mineLife[i] = 0;
		}

		for(i = 0; i < this.bombLife.length; ++i) {
			this.bombLife[i] = 0;
		}

		// Allies line up behind x 0 with three ally widths between them, e.g. ally 2 starts at
		// -3660.
		for(i = 0; i < this.allyCount; ++i) {
			this.allies.addElement(new ActorSprite(this, (byte) 3, -this.sizes[3][0] * 3 * i, 0, 20, 0));
		}

		this.spawnLevel();
	}

	public final void drawLayers(Graphics graphics, short[][][] layers, Image[] layerImages) {
		graphics.setClip(0, 0, screenWidth, screenHeight);

		for(int layer = 0; layer < layers[this.levelGroup()].length; ++layer) {
			// Vertical shift: player y times the layer's range over the usable height (field
			// height minus player height), so the shift moves from 0 to the range as the player
			// moves down.
			int offsetY = this.player.posY * layers[this.levelGroup()][layer][4] / (this.levelLengths[this.levelGroup()] - this.sizes[this.player.type][1]);
			if(layers[this.levelGroup()][layer][2] > 0) {
				short tileWidth = layers[this.levelGroup()][layer][6];
				// Start x of the first tile: camera x over the speed divisor plus the phase,
				// modulo tile width, negated. E.g. row {27,108,1,20,-6,…,520,-100} at camera 4000
				// gives 4000/20 - 100 = 100, so one tile is drawn at -100 and the next, at 420, is
				// off screen.
				int tileX = -((this.scrollOffset / layers[this.levelGroup()][layer][3] + layers[this.levelGroup()][layer][7]) % tileWidth);
				do {
					graphics.drawImage(layerImages[layer], tileX, layers[this.levelGroup()][layer][1] + offsetY, Graphics.TOP | Graphics.LEFT);
					tileX += tileWidth;
				} while(tileX < screenWidth);
			} else {
				graphics.drawImage(layerImages[layer], 0, layers[this.levelGroup()][layer][1] + offsetY, Graphics.TOP | Graphics.LEFT);
			}
		}

	}

	public void playMusic(int number, int count, boolean loop) {
		// начать играть тему
		if(this.settings[2] > 0) {

			try {
				// Switching themes stops the previous player first, so one theme plays at a time;
				// asking for the current theme just starts its player again.
				if(this.currentMusic != number) {
					// если что-то играет
					if(this.currentMusic != -1) this.players[this.currentMusic].stop();

					this.currentMusic = number;
				}

				this.players[number].start();

			} catch(Exception e) {

			}
		}

	}

	public void stopMusic() {
		// остановить тему
		if (currentMusic < 0)
			return;

		// если что-то играет, остановить
		if(this.players[currentMusic] != null)
			try {
				this.players[currentMusic].stop();
			} catch(Exception e) {
			}
	}

	public void setVolume(int level) {
		// Clamps to 0..100 and unmutes each loaded player before setting its level.
		if(level > 100) {
			level = 100;
		}

		if(level < 0) {
			level = 0;
		}

		for(int i = 0; i < this.volumeControls.length; ++i) {
			if(this.volumeControls[i] != null) {
				this.volumeControls[i].setMute(false);
				this.volumeControls[i].setLevel(level);
			}
		}

	}

	public final void drawSplash(Graphics graphics) {
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.setColor(0, 0, 0);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		graphics.drawImage(this.splashImage, 66, 88, Graphics.VCENTER | Graphics.HCENTER);

		// Fills the overlay with black at the current alpha, covering the 112 by 101 region at the
		// splash image's position.
		for(int n = 0; n < 11312; ++n) {
			this.fadePixels[n] = this.fadeAlpha << 24;
		}

		graphics.drawRGB(this.fadePixels, 0, 0, (screenWidth - this.splashImage.getWidth()) / 2, (screenHeight - this.splashImage.getHeight()) / 2 + 1, 112, 101, true);
		// The alpha for the next paint: a fade-in over the first 16 frames, e.g. frame 4 gives
		// 191, and a fade-out over the last 16, e.g. frame 72 gives 127; between them it is clear.
		if(this.splashTimer < 16) {
			this.fadeAlpha = (16 - this.splashTimer) * 255 / 16;
		} else if(this.splashTimer > splashDuration - 16) {
			this.fadeAlpha = (this.splashTimer - (splashDuration - 16)) * 255 / 16;
		} else {
			this.fadeAlpha = 0;
		}

	}

	public void advanceSplash(boolean skipPressed, int nextState) {
		// Counts frames; ending drops the image and requests garbage collection to free its memory
		// before loading.
		++this.splashTimer;
		if(this.splashTimer >= splashDuration || skipPressed) {
			this.state = nextState;
			this.splashImage = null;
			System.gc();
		}

	}

	// reads the XOR-masked splash resource: key byte, header length, header, image data
	public void loadSplashImage() {

		try {
			// The first pass only counts bytes: the count starts at 1, so it ends equal to the
			// file size minus the key byte.
			DataInputStream input = new DataInputStream(this.getClass().getResourceAsStream("/b"));
			byte key = input.readByte();
			byte headerLength = (byte) (input.readByte() ^ key);
			int length = 1;

			try {
				while(true) {
					input.readByte();
					++length;
				}
			} catch(Exception endOfStream) {
				input.close();
				DataInputStream reread = new DataInputStream(this.getClass().getResourceAsStream("/b"));
				byte[] data = new byte[length];
				// The second pass skips the key byte and unmasks the rest, so data[0] is the
				// header length, the header follows, and the image starts at 1 + headerLength.
				reread.readByte();

				for(int i = 0; i < data.length; ++i) {
					data[i] = (byte) (reread.readByte() ^ key);
				}
				reread.close();

				this.splashImage = Image.createImage(data, 1 + headerLength, data.length - 1 - headerLength);
			}
		} catch(Exception e) {
		}

	}

	// reads the XOR-masked logo resource; header bytes become logo parameters
	public void loadLogoImage() {
		try {
			// Same two-pass unmasking as the splash loader, but the header bytes are kept as logo
			// parameters.
			DataInputStream input = new DataInputStream(this.getClass().getResourceAsStream("/a"));
			byte key = input.readByte();
			byte headerLength = (byte) (input.readByte() ^ key);
			int length = 1;

			try {
				while(true) {
					input.readByte();
					++length;
				}
			} catch(Exception endOfStream) {
				input.close();
				DataInputStream reread = new DataInputStream(this.getClass().getResourceAsStream("/a"));
				byte[] data = new byte[length];
				reread.readByte();

				for(int i = 0; i < data.length; ++i) {
					data[i] = (byte) (reread.readByte() ^ key);
				}
				reread.close();

				this.logoParams = new int[headerLength];

				for(int i = 0; i < this.logoParams.length; ++i) {
					// Bytes are signed in Java, so negative values get 256 added to read them as
					// 0..255.
					this.logoParams[i] = data[i + 1];
					if(this.logoParams[i] < 0) {
						this.logoParams[i] += 256;
					}
				}

				this.logoImage = Image.createImage(data, 1 + headerLength, data.length - 1 - headerLength);
				// -1 tells advanceLogo to start timing on its first call rather than at load time.
				this.logoStartTime = -1L;
			}
		} catch(Exception e) {
			;
		}
	}

	public void advanceLogo(boolean skip, int next) {
		long now = System.currentTimeMillis();
		if(this.logoStartTime < 0L) {
			this.logoStartTime = now;
		}

		// Ends on skip, after logoParams[3] tenths of a second, e.g. 25 gives 2.5 s, or at once if
		// the logo failed to load; the null check comes first, so logoParams is not read then.
		if(this.logoImage == null || now - this.logoStartTime >= this.logoParams[3] * 100 || skip) {
			this.state = next;
			this.logoImage = null;
			System.gc();
		}

	}

	public void drawLogo(Graphics graphics) {
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.setColor(this.logoParams[0], this.logoParams[1], this.logoParams[2]);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		// A logo position of 0 centres the image; otherwise it is drawn at the header's x and y
		// with anchor 0.
		if(this.logoParams[4] == 0) {
			graphics.drawImage(this.logoImage, 66, 88, Graphics.VCENTER | Graphics.HCENTER);
		} else {
			graphics.drawImage(this.logoImage, this.logoParams[5], this.logoParams[6], 0);
		}

	}

	/**
	 * Selects bitmap font slot 0 or 1, as loaded in state 28.
	 */
	public void setFont(int font) {
		this.textRenderer.setCurrentFont(font);
	}

	public void drawText(Graphics graphics, String text, int x, int y, int anchor) {
		// Anchors follow Graphics constants, and all drawing goes through the renderer's stored
		// Graphics rather than the one passed in.
		this.textRenderer.drawString(text, x, y, anchor);
	}
}
