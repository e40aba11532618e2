/*
 * Runs a turn-based battle screen: loadScreen and then loadBattle build the arena, allies and
 * enemies, update advances one game tick, paintScreen draws a frame, and handleKey or
 * pointerPressed feed player input. One byte, phase, selects the current step: choosing a member,
 * the command menu, attack, skill, item, shop, flee, victory, party down or the special command.
 * Flags such as enemyTurn, targeting, skillCasting and usingItem say which side acts and whether
 * an action animation is running. Damage and healing are applied in update when an animation frame
 * carries a hit marker, but the hand-over after a finished animation happens inside paintScreen,
 * so both must run every frame. Feedback text, phase jumps and leaving the fight go through
 * messageQueue, which processMessages drains one entry per tick.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FightScreen extends BaseScreen {

    // === Layout ===
    private short[][] allyPos = {{160, 230}, {135, 230, 190, 220}, {105, 230, 160, 235, 205, 200}};
    /**
     * Enemy standing points in the same layout, indexed by enemyCount - 1 and by enemy slot rather
     * than combatant index; with three enemies, slot 2 is at (40, 150). Enemy markers, bars and
     * damage numbers are all placed from this table.
     */
    private short[][] enemyPos = {{100, 115}, {135, 105, 65, 130}, {170, 100, 100, 115, 40, 150}};
    /**
     * Per-frame movement of a floating number once it starts showing: paintEffects adds row frame
     * to x and y and removes the effect after the eleventh row. Summed over all rows, the number
     * drifts 2 pixels right and 13 pixels up.
     */
    private static final byte[][] knockbackOffsets = {{1, -2}, {1, -2}, {1, -2}, {1, -2}, {0, -2}, {0, -1}, {0, -1}, {-1, -1}, {-1, 0}, {0, 0}, {0, 0}};
    /**
     * Origin of the status panel; every part of the panel is placed at this point plus an offset
     * read from the current cursorAnim frame.
     */
    private int originX = 120;
    private int originY = 160;

    // === Flash effect ===
    private static final byte[] stateCodes = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
    /**
     * Row of flashColors being played, or -1 while the normal background is drawn. update sets it
     * from a skill frame's flash marker minus one, and paintScreen sets it back to -1 when the row
     * ends.
     */
    private byte flashIndex = -1;
    /**
     * Position inside the flash row; paintScreen advances it once per frame and resets it to 0
     * when the flash ends.
     */
    private byte flashStep = 0;
    /**
     * Each entry picks the screen fill for one frame: 0 white, 1 red, 2 black, -1 the normal
     * background. paintScreen ends the flash when the step reaches length - 1, so entries 0 to 10
     * of the 12 are shown, one per frame.
     */
    private static final byte[][] flashColors = {
        {0, 0, 2, 2, 0, 0, 2, 2, 0, 0, 2, 2},
        {1, 1, 2, 2, 1, 1, 2, 2, 1, 1, 2, 2},
        {1, 1, -1, -1, 1, 1, -1, -1, 1, 1, -1, -1},
        {0, 0, -1, -1, 0, 0, -1, -1, 0, 0, -1, -1}
    };
    /**
     * Command labels indexed by menuIndex, drawn as the panel title in the command-menu layout;
     * the order must match the confirm branches in handleKey phase 1 (0 attack, 1 skill list, 2
     * item list, 3 shop, 4 the special command).
     */
    private static final String[] menuLabels = {"Công kích", "Kỹ năng", "Hành lý", "Cửa hàng", "Nhất kích tất sát"};

    // === Data ===
    private Vector listItems = null;
    /**
     * All fighters: allies at indexes 0 to allyCount - 1, then enemies at allyCount to allyCount +
     * enemyCount - 1. Created empty by loadScreen and filled by loadBattle; enemy slot s is
     * combatant allyCount + s.
     */
    private Vector combatants = null;
    /**
     * Floating numbers waiting or moving on screen; paintEffects ages and removes them, and the
     * victory step waits until this is empty before handing out rewards.
     */
    private Vector effects = null;
    /**
     * First-in, first-out queue of String[] messages whose first element names the handler (info,
     * ChangeGS, ExitFight, ptext); processMessages takes one per tick, so several queued lines
     * show one after another.
     */
    private Vector messageQueue = null;

    // === Animations ===
    private SpriteAnim skillAnim = null;
    /**
     * Status-panel animation. The value set through setFrame picks the panel layout that
     * paintScreen and update branch on (0 member, 1 command menu, 2 skill list, 3 item list, 4
     * shop, 5 whole party), and its frame offsets and anchors give each element's position.
     */
    private SpriteAnim cursorAnim = null;
    /**
     * Marker drawn over the highlighted member, target or menu entry; update also advances it so
     * the selection pulses.
     */
    private SpriteAnim attackAnim = null;
    /**
     * Row cursor in the skill, item and shop lists and in the purchase quantity box.
     */
    private SpriteAnim selectorAnim = null;
    /**
     * One portrait animation per ally slot, loaded from the member's sprite name. Frame 0 is set
     * while the player chooses and frame 1 while targets are picked or enemies act.
     */
    private SpriteAnim[] memberAnims = new SpriteAnim[3];

    // === UI ===
    private String hpFontKey = "system_6";
    private String mpFontKey = "system_7";
    /**
     * Last feedback line that input or flee handling put on the message queue.
     */
    private String resultText = "";
    /**
     * Instruction line drawn in the panel; rebuilt at the end of every update from the panel
     * layout and phase.
     */
    private String hintText = "";
    /**
     * Graphics of backgroundImage, used in loadBattle to compose the tile map into it once.
     */
    private Graphics mapGraphics = null;
    private DataInputStream mapStream = null;
    /**
     * Current battle step: 0 choose a member or let an enemy pick its actor, 1 command menu or
     * enemy action choice, 2 plain attack, 3 skill, 4 item, 5 shop, 6 flee roll, 7 victory, 8
     * party down, 9 special command. Both update and paintScreen branch on it and both change it.
     */
    private byte phase = 0;
    /**
     * Row-major tile numbers of the battle map, read as signed bytes and widened to 0..255 when
     * drawn.
     */
    private byte[] mapTiles = null;

    // === Indices ===
    private int activeIndex = 0;
    /**
     * Target of the current action. For player attacks, kind 24 skills and ally picks it is a slot
     * within that side; when an enemy casts kind 20 or 22 it holds a full combatant index, so
     * painting subtracts allyCount.
     */
    private int targetIndex = 0;
    /**
     * Number of enemies; enemyPos has rows for counts 1 to 3.
     */
    private int enemyCount = 0;
    private int allyCount = 0;
    /**
     * currentValue of the animation at which the last hit was applied, so a hit frame that lasts
     * several ticks is counted once. Reset to -1 when an action starts so its first hit always
     * counts.
     */
    private int lastFrameTick = -1;
    /**
     * The same guard for the flash markers of skillAnim.
     */
    private int lastSelected = -1;
    /**
     * Cursor row inside the visible page of listItems; the selected entry is pageStart +
     * scrollOffset.
     */
    private int scrollOffset = 0;
    /**
     * Index of the first list entry on screen.
     */
    private int pageStart = 0;
    /**
     * Highlighted command, 0 to 4, matching menuLabels.
     */
    private int menuIndex = 0;
    /**
     * -1 while no skill is chosen. For an ally it is an index into listItems; for an enemy it is
     * the skill id taken from Combatant.skills and looked up with ItemRegistry.getItem, so code
     * reading it must branch on the caster's side.
     */
    private int selectedSkillIndex = -1;
    /**
     * Index into listItems of the chosen bag or shop entry, or -1 while the list is browsed.
     */
    private int selectedItemIndex = -1;
    /**
     * Purchase choice 0..2 in the shop box, mapping to 1, 3 or 10 units at 1, 3 or 10 times the
     * price.
     */
    private int quantityIndex = 0;

    // === Images ===
    private Image hpBarFill = null;
    private Image mpBarFill = null;
    private Image digitFont = null;
    private Image mapTileset = null;
    private Image backgroundImage = null;
    private Image scrollUpImage = null;
    private Image scrollDownImage = null;
    private Image statusIcon = null;
    private Image goldDigits = null;

    // === Flags ===
    private boolean allowSpecial = false;
    /**
     * True while an attack, skill or item animation runs; handleKey ignores input while it is set,
     * and paintScreen clears it when the animation ends.
     */
    private boolean targeting = false;
    /**
     * True from confirming an item until its effect animation ends.
     */
    private boolean usingItem = false;
    /**
     * True from confirming a skill until its effect animation ends; enemy casts set it as well.
     */
    private boolean skillCasting = false;
    /**
     * True while enemies act; the enemy logic in update runs only then, and input is ignored.
     */
    private boolean enemyTurn = false;
    /**
     * True while the quantity box for a shop entry is open.
     */
    private boolean shopOpen = false;
    /**
     * Set once a flee roll succeeds so phase 6 does not roll again while the exit messages drain.
     */
    private boolean fleeSucceeded = false;
    /**
     * Set when a command has been queued and its result not yet read; phases 5, 8 and 9 wait for
     * it with context.game.busy clear and then read context.game.battleResult.
     */
    private boolean pendingAction = false;
    /**
     * Command number sent through context.game.sendSms on the next update, or -1 when nothing is
     * queued.
     */
    private int queuedCommand = -1;
    /**
     * Lets the victory rewards be handed out once; cleared when they are computed.
     */
    private boolean dropsPending = true;
    /**
     * Blocks input after a shop-triggered command until phase 5 reads its result.
     */
    private boolean actionLocked = false;
    /**
     * Vertical pixel scroll of the description text; -20 starts the text one 20-pixel line below
     * the top of its box.
     */
    private int textScroll = 0;

    // === Scene ===
    private int savedSceneId = 0;
    private int savedSubId = 0;

    /**
     * Sets up one battle from scripted parameters. params[2] is the special-command flag,
     * params[3] is the map index, params[4] is the enemy count or -1 for random, and the following
     * entries are enemy ids. This must run after loadScreen, because loadScreen creates the combatants
     * vector. Any exception silently leaves the battle partly built.
     */
    public final void loadBattle(String[] params, String mapPaths) {
        try {
            // params[1] is only parsed; a non-number there throws before any field is changed.
            Integer.parseInt(params[1]);
            // Fields are read from params[2] on; idx advances once per field, so the enemy ids
            // start right after the count. Example: {a, b, "0", "3", "2", "17", "18"} gives no
            // special command, map 3 and two enemies with ids 17 and 18.
            int idx = 2;
            allowSpecial = Integer.parseInt(params[idx++]) == 1;

            int tileIndex = Integer.parseInt(params[idx++]);
            // The tileset name is the one character after the first underscore of mapPaths; for
            // "f_2x" it is "2". With no underscore, indexOf returns -1 and the name becomes the
            // first character.
            String mapName = mapPaths.substring(mapPaths.indexOf("_") + 1, mapPaths.indexOf("_") + 2);

            // A negative map index selects a ready-made picture: -4 loads /mappic/4.png and no
            // tiles are drawn.
            if (tileIndex < 0) {
                backgroundImage = Image.createImage("/mappic/" + (-Integer.parseInt(params[idx - 1])) + ".png");
            } else {
                mapTileset = Image.createImage("/mappic/" + mapName + ".png");
                // Otherwise a 240x320 mutable image is composed once from the tileset and the map
                // data, so paintScreen only has to draw it.
                backgroundImage = Image.createImage(240, 320);
                mapGraphics = backgroundImage.getGraphics();
                mapStream = new DataInputStream(getClass().getResourceAsStream("/mapdata/" + params[idx - 1] + ".map"));
                // Map file header: width and height as ints and one byte that is skipped, then
                // width * height tile bytes.
                int mapWidth = mapStream.readInt();
                int mapHeight = mapStream.readInt();
                mapStream.readByte();
                mapTiles = new byte[mapWidth * mapHeight];
                mapStream.readFully(mapTiles, 0, mapWidth * mapHeight);

                // Only the top-left 11 columns by 14 rows are drawn; at 24 pixels that is 264x336,
                // covering the whole 240x320 screen, so the map must be at least 11 wide and 14
                // high.
                for (int y = 0; y < 14; y++) {
                    for (int x = 0; x < 11; x++) {
                        int tile;
                        // Bytes are signed, so values above 127 come back negative; adding 256
                        // restores 0..255. Tile 0 is left undrawn.
                        if ((tile = mapTiles[y * mapWidth + x]) < 0) {
                            tile += 256;
                        }
                        if (tile > 0) {
                            // The tileset is a grid with width / 24 columns. Drawing the whole
                            // sheet shifted by the tile's column and row, clipped to one cell,
                            // shows just that tile: on a 240-wide sheet, tile 23 is column 3, row
                            // 2, so the sheet is drawn 72 pixels left and 48 up.
                            int offX = -(tile % (mapTileset.getWidth() / 24)) * 24;
                            int offY = -(tile / (mapTileset.getWidth() / 24)) * 24;
                            mapGraphics.setClip(x * 24, y * 24, 24, 24);
                            mapGraphics.drawImage(mapTileset, x * 24 + offX, y * 24 + offY, 20);
                        }
                    }
                }
                mapStream.close();
                // The sheet is dropped after composing; only backgroundImage is kept.
                mapTileset = null;
            }

            // Party members are added as the same objects, so HP and status changes made in battle
            // stay on the party.
            allyCount = context.game.party.size();

            for (int i = 0; i < allyCount; i++) {
                combatants.addElement((Combatant) context.game.party.elementAt(i));
                ((Combatant) combatants.elementAt(i)).setPos(allyPos[allyCount - 1][i << 1], allyPos[allyCount - 1][(i << 1) + 1]);
                ((Combatant) combatants.elementAt(i)).actionState = 0;

                // Dead members keep their slot but are not ready and show action 4; living ones
                // start ready in action 0.
                if (!((Combatant) combatants.elementAt(i)).dead) {
                    ((Combatant) combatants.elementAt(i)).ready = true;
                    ((Combatant) combatants.elementAt(i)).setAction(0);
                } else {
                    ((Combatant) combatants.elementAt(i)).ready = false;
                    ((Combatant) combatants.elementAt(i)).setAction(4);
                }

                String spriteName = ((Combatant) combatants.elementAt(i)).spriteName;
                // Portrait for the status panel, named after the member's sprite.
                memberAnims[i] = new SpriteAnim("/system/ani/3_" + spriteName + ".sp2", "/system/ani/3_" + spriteName);
                memberAnims[i].setFrame(0);
            }

            // The count field after the map index; -1 asks for random enemies drawn from
            // context.data.enemyIds, any other value means that many enemy ids follow.
            enemyCount = GameUtils.parseValue(params[idx++]);
            if (enemyCount == -1) {
                enemyCount = GameUtils.randomRange(1, 4);
                for (int i = 0; i < enemyCount; i++) {
                    combatants.addElement(new Combatant(context.data.enemyIds[GameUtils.randomRange(0, context.data.enemyIds.length)], true));
                    ((Combatant) combatants.elementAt(allyCount + i)).setPos(enemyPos[enemyCount - 1][i << 1], enemyPos[enemyCount - 1][(i << 1) + 1]);
                    ((Combatant) combatants.elementAt(allyCount + i)).actionState = 0;
                    ((Combatant) combatants.elementAt(allyCount + i)).ready = true;
                }
            } else {
                for (int i = 0; i < enemyCount; i++) {
                    // Enemy i takes its id from the field i places after the count.
                    combatants.addElement(new Combatant(GameUtils.parseValue(params[i + idx]), true));
                    ((Combatant) combatants.elementAt(allyCount + i)).setPos(enemyPos[enemyCount - 1][i << 1], enemyPos[enemyCount - 1][(i << 1) + 1]);
                    ((Combatant) combatants.elementAt(allyCount + i)).actionState = 0;
                    ((Combatant) combatants.elementAt(allyCount + i)).ready = true;
                }
            }

            // The panel starts on the first living ally; if none is alive, activeIndex keeps its
            // previous value.
            for (int i = 0; i < allyCount; i++) {
                if (!((Combatant) combatants.elementAt(i)).dead) {
                    activeIndex = i;
                    return;
                }
            }
        } catch (Exception e) {
            // battle setup failed
        }
    }

    /**
     * Prepares shared battle resources and resets turn flags. The collections are created fresh
     * here, so loadBattle must follow this call. The scene ids are remembered so unload can return
     * there.
     */
    public final void loadScreen() {
        try {
            // Caches the two number fonts that paintEffects draws with.
            ImageLoader.preload(hpFontKey, 12);
            ImageLoader.preload(mpFontKey, 12);

            cursorAnim = new SpriteAnim("/system/ani/0.sp2", "/system/ani/0");
            attackAnim = new SpriteAnim("/system/ani/9.sp2", "/system/ani/9");
            selectorAnim = new SpriteAnim("/system/ani/2.sp2", "/system/ani/2");
            cursorAnim.setFrame(0);
            attackAnim.setFrame(0);

            statusIcon = Image.createImage("/system/99.png");
            hpBarFill = Image.createImage("/system/100.png");
            mpBarFill = Image.createImage("/system/101.png");
            digitFont = Image.createImage("/system/102.png");
            scrollUpImage = Image.createImage("/system/103.png");
            scrollDownImage = Image.createImage("/system/104.png");
            goldDigits = Image.createImage("/system/105.png");
            Image.createImage("/system/10.png");

            // Fresh collections on each call, which also drops the fighters of an earlier fight;
            // loadBattle appends to these.
            combatants = new Vector();
            effects = new Vector();
            listItems = new Vector();
            messageQueue = new Vector();

            // Turn flags are reset so a new fight starts with the player side choosing; phase
            // itself is set back to 0 by unload.
            menuIndex = 0;
            fleeSucceeded = false;
            targeting = false;
            usingItem = false;
            skillCasting = false;
            enemyTurn = false;
            shopOpen = false;
            pendingAction = false;
            dropsPending = true;
            actionLocked = false;

            // Saved so unload can switch back to the screen that started the fight.
            savedSceneId = context.screens.sceneId;
            savedSubId = context.screens.subId;

            context.game.setMenu(1, -1, false);
        } catch (Exception e) {
        }
    }

    /**
     * Releases what loadScreen and loadBattle built and returns to the saved scene. Portraits are
     * released for the first allyCount slots, the ones loadBattle created.
     */
    public final void unload() {
        ImageLoader.release(hpFontKey);
        ImageLoader.release(mpFontKey);
        cursorAnim.release();
        cursorAnim = null;
        attackAnim.release();
        attackAnim = null;
        selectorAnim.release();
        selectorAnim = null;

        for (int i = 0; i < allyCount; i++) {
            memberAnims[i].release();
            memberAnims[i] = null;
        }

        backgroundImage = null;
        mapGraphics = null;
        mapTileset = null;
        goldDigits = null;
        combatants = null;
        effects = null;
        hpBarFill = null;
        mpBarFill = null;
        digitFont = null;
        listItems = null;
        // Phase is reset here so the next fight starts in phase 0.
        phase = 0;

        context.screens.switchTo(savedSceneId, savedSubId);
    }

    /**
     * Draws one frame. It also detects the end of attack, skill and item animations and hands the
     * turn to the next fighter or side, so it must run every frame for the battle to progress.
     */
    public final void paintScreen(Graphics g) {
        // With no flash playing, the composed background is drawn; during a flash each frame fills
        // the screen with the colour of the current flashColors entry.
        if (flashIndex == -1) {
            g.drawImage(backgroundImage, 0, 0, 20);
        } else {
            if (flashColors[flashIndex][flashStep] == 0) {
                g.setColor(16777215);
                g.fillRect(0, 0, 240, 320);
            } else if (flashColors[flashIndex][flashStep] == 1) {
                g.setColor(16711680);
                g.fillRect(0, 0, 240, 320);
            } else if (flashColors[flashIndex][flashStep] == 2) {
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
            } else if (flashColors[flashIndex][flashStep] == -1) {
                g.drawImage(backgroundImage, 0, 0, 20);
            }

            // The step advances after drawing. When it reaches length - 1 the flash ends and the
            // step resets; for a 12-entry row that happens after 11 frames.
            flashIndex = (++flashStep == flashColors[flashIndex].length - 1) ? -1 : flashIndex;
            if (flashIndex == -1) {
                flashStep = 0;
            }
        }

        // Each side is drawn in a fixed order: allies from the highest slot down to 0, enemies
        // from slot 0 up.
        int allyPaintIdx = 0;
        int enemyPaintIdx = 0;
        int[][] allyPaintOrder = new int[][]{{0}, {1, 0}, {2, 1, 0}};
        int[][] enemyPaintOrder = new int[][]{{allyCount}, {allyCount, allyCount + 1}, {allyCount, allyCount + 1, allyCount + 2}};

        // The side that is acting is drawn last, on top of the other side
        while (true) {
            int paintIdx;
            if (enemyTurn) {
                // During the enemy turn all allies are taken first, then enemies; otherwise the
                // reverse. Each pass picks one index, and the loop ends when both order lists are
                // used up.
                if (allyPaintIdx < allyPaintOrder[allyCount - 1].length) {
                    paintIdx = allyPaintOrder[allyCount - 1][allyPaintIdx];
                    allyPaintIdx++;
                } else {
                    if (enemyPaintIdx >= enemyPaintOrder[enemyCount - 1].length) {
                        break;
                    }
                    paintIdx = enemyPaintOrder[enemyCount - 1][enemyPaintIdx];
                    enemyPaintIdx++;
                }
            } else if (enemyPaintIdx < enemyPaintOrder[enemyCount - 1].length) {
                paintIdx = enemyPaintOrder[enemyCount - 1][enemyPaintIdx];
                enemyPaintIdx++;
            } else {
                if (allyPaintIdx >= allyPaintOrder[allyCount - 1].length) {
                    break;
                }
                paintIdx = allyPaintOrder[allyCount - 1][allyPaintIdx];
                allyPaintIdx++;
            }

            Combatant combatant;
            // actionState decides what is drawn: 0, 2 and 4 draw the current pose, 1 plays the
            // attack animation, and 3 plays the reaction set on a target that survived a hit.
            switch ((combatant = (Combatant) combatants.elementAt(paintIdx)).actionState) {
                case 0:
                    combatant.paint(g);
                    break;
                case 1:
                    // drawAnim returns true when the attack animation has finished, and the turn
                    // hand-over happens right here in the paint pass.
                    if (combatant.drawAnim(g)) {
                        if (combatant.isEnemy) {
                            // An enemy attacker goes back to its own slot; activeIndex is its
                            // combatant index, so its slot is activeIndex - allyCount.
                            combatant.setPos(enemyPos[enemyCount - 1][(activeIndex - allyCount) << 1], enemyPos[enemyCount - 1][((activeIndex - allyCount) << 1) + 1]);
                            combatant.setAction(0);
                            enemyTurn = false;
                            targeting = false;
                            // Phase becomes 8 unless some ally still lives. The enemy turn
                            // continues only if another living enemy is still ready; otherwise
                            // every living ally is made ready for a new round.
                            phase = 8;

                            for (int i = 0; i < allyCount; i++) {
                                if (!((Combatant) combatants.elementAt(i)).dead) {
                                    phase = 0;
                                }
                            }

                            for (int i = allyCount; i < enemyCount + allyCount; i++) {
                                if (((Combatant) combatants.elementAt(i)).ready && !((Combatant) combatants.elementAt(i)).dead && phase != 8) {
                                    enemyTurn = true;
                                    break;
                                }
                            }

                            if (!enemyTurn) {
                                for (int i = 0; i < allyCount; i++) {
                                    if (!((Combatant) combatants.elementAt(i)).dead) {
                                        ((Combatant) combatants.elementAt(i)).ready = true;
                                    }
                                }
                            }
                        } else {
                            // An ally attacker goes back to its slot. The turn passes to the
                            // enemies unless another living ally is still ready, phase becomes 7
                            // when no enemy lives, and on a hand-over all living enemies are made
                            // ready.
                            combatant.setPos(allyPos[allyCount - 1][activeIndex << 1], allyPos[allyCount - 1][(activeIndex << 1) + 1]);
                            combatant.setAction(0);
                            phase = 0;
                            targeting = false;
                            enemyTurn = true;

                            for (int i = 0; i < allyCount; i++) {
                                if (((Combatant) combatants.elementAt(i)).ready && !((Combatant) combatants.elementAt(i)).dead && phase != 8) {
                                    enemyTurn = false;
                                    break;
                                }
                            }

                            phase = 7;
                            for (int i = allyCount; i < enemyCount + allyCount; i++) {
                                if (!((Combatant) combatants.elementAt(i)).dead) {
                                    phase = 0;
                                }
                            }

                            if (enemyTurn) {
                                for (int i = allyCount; i < enemyCount + allyCount; i++) {
                                    if (!((Combatant) combatants.elementAt(i)).dead) {
                                        ((Combatant) combatants.elementAt(i)).ready = true;
                                    }
                                }
                            }
                        }

                        // The panel moves to the first living ally that is still ready; if there
                        // is none, activeIndex keeps the attacker.
                        for (int i = 0; i < allyCount; i++) {
                            if (((Combatant) combatants.elementAt(i)).ready && !((Combatant) combatants.elementAt(i)).dead) {
                                activeIndex = i;
                                break;
                            }
                        }

                        // Target resets to slot 0. Panel frame 0 and portrait frame 0 mean the
                        // player picks again; frame 5 and portrait frame 1 are used for the enemy
                        // turn or an ended fight.
                        targetIndex = 0;
                        if (!enemyTurn && phase != 8 && phase != 7) {
                            cursorAnim.setFrame(0);

                            for (int i = 0; i < allyCount; i++) {
                                memberAnims[i].setFrame(0);
                            }
                        } else {
                            cursorAnim.setFrame(5);

                            for (int i = 0; i < allyCount; i++) {
                                memberAnims[i].setFrame(1);
                            }
                        }
                    }
                    break;
                case 2:
                    combatant.paint(g);
                    break;
                case 3:
                    // A hit reaction plays once and returns the fighter to the idle pose.
                    if (combatant.drawAnim(g)) {
                        combatant.setAction(0);
                    }
                    break;
                case 4:
                    combatant.paint(g);
                    break;
                default:
                    break;
            }
        }

        switch (phase) {
            case 0:
                // Phase 0 on the player's turn: the marker sits over the member that can be
                // picked.
                if (!enemyTurn) {
                    attackAnim.draw(g, allyPos[allyCount - 1][activeIndex << 1], allyPos[allyCount - 1][(activeIndex << 1) + 1]);
                }
                break;
            case 2:
                // Target view for a plain attack: marker over the chosen enemy slot and a bar
                // under it, 34 pixels at full value. With 50 of 200, 50 * 100 / 200 = 25 and 25 *
                // 34 / 100 = 8 pixels of fill inside a 35x3 outline.
                if (!targeting && !enemyTurn) {
                    attackAnim.draw(g, enemyPos[enemyCount - 1][targetIndex << 1], enemyPos[enemyCount - 1][(targetIndex << 1) + 1]);
                    Combatant target = (Combatant) combatants.elementAt(allyCount + targetIndex);
                    int maxHp = target.getStat(3, 0);
                    int maxStaminaVal = target.getStat(2, 3);
                    attackAnim.draw(g, enemyPos[enemyCount - 1][targetIndex << 1], enemyPos[enemyCount - 1][(targetIndex << 1) + 1]);
                    g.setColor(0);
                    g.drawRect(enemyPos[enemyCount - 1][targetIndex << 1] - 17 - 1, enemyPos[enemyCount - 1][(targetIndex << 1) + 1] + 35, 35, 3);
                    g.setColor(65280);
                    g.fillRect(enemyPos[enemyCount - 1][targetIndex << 1] - 17, enemyPos[enemyCount - 1][(targetIndex << 1) + 1] + 36, maxHp * 100 / maxStaminaVal * 34 / 100, 2);
                }
                break;
            case 3:
                // Phase 3 before casting, for an ally: markers show who the chosen skill will
                // reach. Kinds 20 and 22 mark one ally, 21, 23 and 26 every living ally, 24 one
                // enemy with its bar, 25 and 27 every living enemy with bars.
                if (selectedSkillIndex != -1 && !enemyTurn && !skillCasting) {
                    switch (((Item) listItems.elementAt(selectedSkillIndex)).kind) {
                        case 20:
                            attackAnim.draw(g, allyPos[allyCount - 1][targetIndex << 1], allyPos[allyCount - 1][(targetIndex << 1) + 1]);
                            break;
                        case 21:
                        case 26:
                            for (int i = 0; i < allyCount; i++) {
                                if (!((Combatant) combatants.elementAt(i)).dead) {
                                    attackAnim.draw(g, allyPos[allyCount - 1][i << 1], allyPos[allyCount - 1][(i << 1) + 1]);
                                }
                            }
                            break;
                        case 22:
                            attackAnim.draw(g, allyPos[allyCount - 1][targetIndex << 1], allyPos[allyCount - 1][(targetIndex << 1) + 1]);
                            break;
                        case 23:
                            for (int i = 0; i < allyCount; i++) {
                                if (!((Combatant) combatants.elementAt(i)).dead) {
                                    attackAnim.draw(g, allyPos[allyCount - 1][i << 1], allyPos[allyCount - 1][(i << 1) + 1]);
                                }
                            }
                            break;
                        case 24: {
                            Combatant target = (Combatant) combatants.elementAt(allyCount + targetIndex);
                            int maxHp = target.getStat(3, 0);
                            int maxStaminaVal = target.getStat(2, 3);
                            attackAnim.draw(g, enemyPos[enemyCount - 1][targetIndex << 1], enemyPos[enemyCount - 1][(targetIndex << 1) + 1]);
                            g.setColor(0);
                            g.drawRect(enemyPos[enemyCount - 1][targetIndex << 1] - 17 - 1, enemyPos[enemyCount - 1][(targetIndex << 1) + 1] + 35, 35, 3);
                            g.setColor(65280);
                            g.fillRect(enemyPos[enemyCount - 1][targetIndex << 1] - 17, enemyPos[enemyCount - 1][(targetIndex << 1) + 1] + 36, maxHp * 100 / maxStaminaVal * 34 / 100, 2);
                            break;
                        }
                        case 25:
                        case 27:
                            for (int i = 0; i < enemyCount; i++) {
                                Combatant target;
                                if (!(target = (Combatant) combatants.elementAt(i + allyCount)).dead) {
                                    int maxHp = target.getStat(3, 0);
                                    int maxStaminaVal = target.getStat(2, 3);
                                    attackAnim.draw(g, enemyPos[enemyCount - 1][i << 1], enemyPos[enemyCount - 1][(i << 1) + 1]);
                                    g.setColor(0);
                                    g.drawRect(enemyPos[enemyCount - 1][i << 1] - 17 - 1, enemyPos[enemyCount - 1][(i << 1) + 1] + 35, 35, 3);
                                    g.setColor(65280);
                                    g.fillRect(enemyPos[enemyCount - 1][i << 1] - 17, enemyPos[enemyCount - 1][(i << 1) + 1] + 36, maxHp * 100 / maxStaminaVal * 34 / 100, 2);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    // This break leaves the phase switch, so the casting block below runs only
                    // once skillCasting is set.
                    break;
                }

                // While a skill plays, drawAndHit is given the point or points the effect is drawn
                // at and returns true when the animation has finished.
                if (selectedSkillIndex != -1 && skillCasting && skillAnim != null) {
                    boolean doneCasting = false;
                    Combatant caster;
                    // An enemy caster looks its skill up by id rather than in listItems. Its own
                    // side is the enemy side, so kinds 20 and 22 aim at enemyPos for targetIndex -
                    // allyCount and kind 24 at the ally in targetIndex; 21, 23 and 25 play at the
                    // screen centre (120, 160).
                    if ((caster = (Combatant) combatants.elementAt(activeIndex)).isEnemy) {
                        switch (ItemRegistry.getItem(selectedSkillIndex).kind) {
                            case 20:
                            case 22:
                                doneCasting = skillAnim.drawAndHit(g, new int[]{
                                    enemyPos[enemyCount - 1][(targetIndex - allyCount) << 1],
                                    enemyPos[enemyCount - 1][((targetIndex - allyCount) << 1) + 1]
                                });
                                break;
                            case 21:
                            case 23:
                            case 25:
                                doneCasting = skillAnim.drawAndHit(g, new int[]{120, 160});
                                break;
                            case 24:
                                doneCasting = skillAnim.drawAndHit(g, new int[]{
                                    allyPos[allyCount - 1][targetIndex << 1],
                                    allyPos[allyCount - 1][(targetIndex << 1) + 1]
                                });
                                break;
                            case 26:
                                // Kind 26 plays on every enemy standing point: the row for
                                // enemyCount is copied pair by pair, so two enemies give {135,
                                // 105, 65, 130}.
                                int[] enemyFrame = new int[enemyCount << 1];
                                for (int i = 0; i < enemyFrame.length; i += 2) {
                                    enemyFrame[i] = enemyPos[enemyCount - 1][i];
                                    enemyFrame[i + 1] = enemyPos[enemyCount - 1][i + 1];
                                }
                                doneCasting = skillAnim.drawAndHit(g, enemyFrame);
                                break;
                            case 27:
                                // Kind 27 plays on every ally standing point in the same way.
                                int[] allyFrame = new int[allyCount << 1];
                                for (int i = 0; i < allyFrame.length; i += 2) {
                                    allyFrame[i] = allyPos[allyCount - 1][i];
                                    allyFrame[i + 1] = allyPos[allyCount - 1][i + 1];
                                }
                                doneCasting = skillAnim.drawAndHit(g, allyFrame);
                                break;
                            default:
                                break;
                        }

                        // Same hand-over as at the end of an enemy attack: phase 8 if no ally
                        // lives, the enemy turn continues while a living enemy is still ready,
                        // otherwise living allies are made ready.
                        if (doneCasting) {
                            caster.setAction(0);
                            phase = 0;
                            selectedSkillIndex = -1;
                            skillCasting = false;
                            targeting = false;
                            enemyTurn = false;
                            phase = 8;

                            for (int i = 0; i < allyCount; i++) {
                                if (!((Combatant) combatants.elementAt(i)).dead) {
                                    phase = 0;
                                }
                            }

                            for (int i = allyCount; i < enemyCount + allyCount; i++) {
                                if (((Combatant) combatants.elementAt(i)).ready && !((Combatant) combatants.elementAt(i)).dead && phase != 8) {
                                    enemyTurn = true;
                                    break;
                                }
                            }

                            if (!enemyTurn) {
                                for (int i = 0; i < allyCount; i++) {
                                    if (!((Combatant) combatants.elementAt(i)).dead) {
                                        ((Combatant) combatants.elementAt(i)).ready = true;
                                    }
                                }
                            }
                        }
                    } else {
                        // An ally caster reads its skill from listItems. Kinds 20 and 22 aim at
                        // the ally in targetIndex, 24 at the enemy slot, 26 at all ally points and
                        // 27 at all enemy points.
                        switch (((Item) listItems.elementAt(selectedSkillIndex)).kind) {
                            case 20:
                            case 22:
                                doneCasting = skillAnim.drawAndHit(g, new int[]{
                                    allyPos[allyCount - 1][targetIndex << 1],
                                    allyPos[allyCount - 1][(targetIndex << 1) + 1]
                                });
                                break;
                            case 21:
                            case 23:
                            case 25:
                                doneCasting = skillAnim.drawAndHit(g, new int[]{120, 160});
                                break;
                            case 24:
                                doneCasting = skillAnim.drawAndHit(g, new int[]{
                                    enemyPos[enemyCount - 1][targetIndex << 1],
                                    enemyPos[enemyCount - 1][(targetIndex << 1) + 1]
                                });
                                break;
                            case 26:
                                int[] allyFrame = new int[allyCount << 1];
                                for (int i = 0; i < allyFrame.length; i += 2) {
                                    allyFrame[i] = allyPos[allyCount - 1][i];
                                    allyFrame[i + 1] = allyPos[allyCount - 1][i + 1];
                                }
                                doneCasting = skillAnim.drawAndHit(g, allyFrame);
                                break;
                            case 27:
                                int[] enemyFrame = new int[enemyCount << 1];
                                for (int i = 0; i < enemyFrame.length; i += 2) {
                                    enemyFrame[i] = enemyPos[enemyCount - 1][i];
                                    enemyFrame[i + 1] = enemyPos[enemyCount - 1][i + 1];
                                }
                                doneCasting = skillAnim.drawAndHit(g, enemyFrame);
                                break;
                            default:
                                break;
                        }

                        // Same hand-over as at the end of an ally attack, including phase 7 when
                        // no enemy is left.
                        if (doneCasting) {
                            caster.setAction(0);
                            phase = 0;
                            selectedSkillIndex = -1;
                            skillCasting = false;
                            targeting = false;
                            enemyTurn = true;
                            for (int i = 0; i < allyCount; i++) {
                                if (((Combatant) combatants.elementAt(i)).ready && !((Combatant) combatants.elementAt(i)).dead && phase != 8) {
                                    enemyTurn = false;
                                    break;
                                }
                            }

                            phase = 7;
                            for (int i = allyCount; i < enemyCount + allyCount; i++) {
                                if (!((Combatant) combatants.elementAt(i)).dead) {
                                    phase = 0;
                                }
                            }

                            if (enemyTurn) {
                                for (int i = allyCount; i < enemyCount + allyCount; i++) {
                                    if (!((Combatant) combatants.elementAt(i)).dead) {
                                        ((Combatant) combatants.elementAt(i)).ready = true;
                                    }
                                }
                            }
                        }
                    }

                    // After either side finishes, panel, target and portraits are reset as after
                    // an attack, and the effect animation is released so the next skill or item
                    // builds its own.
                    if (doneCasting) {
                        for (int i = 0; i < allyCount; i++) {
                            if (((Combatant) combatants.elementAt(i)).ready && !((Combatant) combatants.elementAt(i)).dead) {
                                activeIndex = i;
                                break;
                            }
                        }

                        targetIndex = 0;
                        if (!enemyTurn && phase != 8 && phase != 7) {
                            cursorAnim.setFrame(0);

                            for (int i = 0; i < allyCount; i++) {
                                memberAnims[i].setFrame(0);
                            }
                        } else {
                            cursorAnim.setFrame(5);

                            for (int i = 0; i < allyCount; i++) {
                                memberAnims[i].setFrame(1);
                            }
                        }

                        skillAnim.release();
                        skillAnim = null;
                    }
                }
                break;
            case 4:
                // Phase 4 before use: markers show who the chosen item reaches. Kinds 0 and 2 mark
                // one ally, 1, 3 and 6 all allies, 4 one enemy, 5 and 7 all enemies; unlike
                // skills, dead fighters are marked too.
                if (selectedItemIndex != -1 && !enemyTurn && !usingItem) {
                    switch (((Item) listItems.elementAt(selectedItemIndex)).kind) {
                        case 0:
                            attackAnim.draw(g, allyPos[allyCount - 1][targetIndex << 1], allyPos[allyCount - 1][(targetIndex << 1) + 1]);
                            break;
                        case 1:
                        case 6:
                            for (int i = 0; i < allyCount; i++) {
                                attackAnim.draw(g, allyPos[allyCount - 1][i << 1], allyPos[allyCount - 1][(i << 1) + 1]);
                            }
                            break;
                        case 2:
                            attackAnim.draw(g, allyPos[allyCount - 1][targetIndex << 1], allyPos[allyCount - 1][(targetIndex << 1) + 1]);
                            break;
                        case 3:
                            for (int i = 0; i < allyCount; i++) {
                                attackAnim.draw(g, allyPos[allyCount - 1][i << 1], allyPos[allyCount - 1][(i << 1) + 1]);
                            }
                            break;
                        case 4:
                            attackAnim.draw(g, enemyPos[enemyCount - 1][targetIndex << 1], enemyPos[enemyCount - 1][(targetIndex << 1) + 1]);
                            break;
                        case 5:
                        case 7:
                            for (int i = 0; i < enemyCount; i++) {
                                attackAnim.draw(g, enemyPos[enemyCount - 1][i << 1], enemyPos[enemyCount - 1][(i << 1) + 1]);
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                }

                // Only the player uses items, so only the player-side hand-over follows when the
                // effect ends.
                if (selectedItemIndex != -1 && !enemyTurn && usingItem && skillAnim != null) {
                    Item selectedItem = (Item) listItems.elementAt(selectedItemIndex);
                    boolean doneCasting = false;

                    switch (selectedItem.kind) {
                        case 0:
                            doneCasting = skillAnim.drawAndHit(g, new int[]{
                                allyPos[allyCount - 1][targetIndex << 1],
                                allyPos[allyCount - 1][(targetIndex << 1) + 1]
                            });
                            break;
                        case 1:
                        case 3:
                        case 5:
                            // Kinds 1, 3 and 5 play once at the screen centre.
                            doneCasting = skillAnim.drawAndHit(g, new int[]{120, 160});
                            break;
                        case 2:
                            doneCasting = skillAnim.drawAndHit(g, new int[]{
                                allyPos[allyCount - 1][targetIndex << 1],
                                allyPos[allyCount - 1][(targetIndex << 1) + 1]
                            });
                            break;
                        case 4:
                            doneCasting = skillAnim.drawAndHit(g, new int[]{
                                enemyPos[enemyCount - 1][targetIndex << 1],
                                enemyPos[enemyCount - 1][(targetIndex << 1) + 1]
                            });
                            break;
                        case 6:
                            int[] allyFrame = new int[allyCount << 1];
                            for (int i = 0; i < allyFrame.length; i += 2) {
                                allyFrame[i] = allyPos[allyCount - 1][i];
                                allyFrame[i + 1] = allyPos[allyCount - 1][i + 1];
                            }
                            doneCasting = skillAnim.drawAndHit(g, allyFrame);
                            break;
                        case 7:
                            int[] enemyFrame = new int[enemyCount << 1];
                            for (int i = 0; i < enemyFrame.length; i += 2) {
                                enemyFrame[i] = enemyPos[enemyCount - 1][i];
                                enemyFrame[i + 1] = enemyPos[enemyCount - 1][i + 1];
                            }
                            doneCasting = skillAnim.drawAndHit(g, enemyFrame);
                            break;
                        default:
                            break;
                    }

                    // The turn passes to the enemies unless a living ally is still ready, and then
                    // living enemies are made ready; the item's restore was already applied in
                    // update on its hit frame.
                    if (doneCasting) {
                        phase = 0;
                        selectedItemIndex = -1;
                        usingItem = false;
                        targeting = false;
                        enemyTurn = true;

                        for (int i = 0; i < allyCount; i++) {
                            if (((Combatant) combatants.elementAt(i)).ready && !((Combatant) combatants.elementAt(i)).dead && phase != 8) {
                                enemyTurn = false;
                                break;
                            }
                        }

                        if (enemyTurn) {
                            for (int i = allyCount; i < enemyCount + allyCount; i++) {
                                if (!((Combatant) combatants.elementAt(i)).dead) {
                                    ((Combatant) combatants.elementAt(i)).ready = true;
                                }
                            }
                        }

                        for (int i = 0; i < allyCount; i++) {
                            if (((Combatant) combatants.elementAt(i)).ready && !((Combatant) combatants.elementAt(i)).dead) {
                                activeIndex = i;
                                break;
                            }
                        }

                        targetIndex = 0;
                        if (enemyTurn) {
                            cursorAnim.setFrame(5);

                            for (int i = 0; i < allyCount; i++) {
                                memberAnims[i].setFrame(1);
                            }
                        } else {
                            cursorAnim.setFrame(0);

                            for (int i = 0; i < allyCount; i++) {
                                memberAnims[i].setFrame(0);
                            }
                        }

                        skillAnim.release();
                        skillAnim = null;
                    }
                }
                break;
            // Party down. With allowSpecial, command 20 is queued once and its result is awaited
            // in update; otherwise the result is set to 0 and ExitFight is queued.
            case 8:
                if (allowSpecial) {
                    if (!pendingAction) {
                        queuedCommand = 20;
                        pendingAction = true;
                    }
                } else {
                    context.game.battleResult = 0;
                    messageQueue.addElement(new String[] {"ExitFight"});
                }
                break;
            default:
                break;
        }

        // The panel is drawn over the fighters; its animation index selects one of six layouts
        // below.
        cursorAnim.draw(g, originX, originY);

        int maxStamina = 0;
        int currentHp = 0;
        int maxStaminaVal = 0;
        int currentMp = 0;
        int hpBarWidth = 0;
        int mpBarWidth = 0;

        Combatant activeCombatant;
        switch (cursorAnim.animIndex()) {
            // Member view: portrait, two bar backgrounds, the two fills clipped to their share of
            // full width, both values with their maxima, and the hint. On the enemy turn the
            // values stay 0, so the bars are empty.
            case 0:
                activeCombatant = (Combatant) combatants.elementAt(activeIndex);
                if (!enemyTurn) {
                    maxStamina = activeCombatant.getStat(2, 3);
                    currentHp = activeCombatant.getStat(3, 0);
                    maxStaminaVal = activeCombatant.getStat(4, 3);
                    currentMp = activeCombatant.getStat(5, 0);
                    // Fill width = current * 100 / max * image width / 100; with 30 of 120 and a
                    // 60-pixel fill, 30 * 100 / 120 = 25 and 25 * 60 / 100 = 15 pixels.
                    hpBarWidth = currentHp * 100 / maxStamina * hpBarFill.getWidth() / 100;
                    mpBarWidth = currentMp * 100 / maxStaminaVal * mpBarFill.getWidth() / 100;
                }

                memberAnims[activeIndex].draw(g, originX + cursorAnim.offsetX(cursorAnim.frame(), 0), originY + cursorAnim.offsetY(cursorAnim.frame(), 0));
                g.drawImage(statusIcon, originX + cursorAnim.offsetX(cursorAnim.frame(), 1), originY + cursorAnim.offsetY(cursorAnim.frame(), 1), 20);
                g.drawImage(statusIcon, originX + cursorAnim.offsetX(cursorAnim.frame(), 2), originY + cursorAnim.offsetY(cursorAnim.frame(), 2), 20);
                // The fill image is drawn whole but clipped to the computed width, so only its
                // left part shows.
                g.setClip(originX + cursorAnim.offsetX(cursorAnim.frame(), 1), originY + cursorAnim.offsetY(cursorAnim.frame(), 1), hpBarWidth, hpBarFill.getHeight());
                g.drawImage(hpBarFill, originX + cursorAnim.offsetX(cursorAnim.frame(), 1), originY + cursorAnim.offsetY(cursorAnim.frame(), 1), 20);
                g.setClip(originX + cursorAnim.offsetX(cursorAnim.frame(), 2), originY + cursorAnim.offsetY(cursorAnim.frame(), 2), mpBarWidth, mpBarFill.getHeight());
                g.drawImage(mpBarFill, originX + cursorAnim.offsetX(cursorAnim.frame(), 2), originY + cursorAnim.offsetY(cursorAnim.frame(), 2), 20);
                // drawDigits gets the glyph width as the strip width / 13, one thirteenth of
                // digitFont.
                GameUtils.drawDigits(g, digitFont, currentHp, maxStamina, originX + cursorAnim.offsetX(cursorAnim.frame(), 3), originY + cursorAnim.offsetY(cursorAnim.frame(), 3), digitFont.getWidth() / 13, digitFont.getHeight());
                GameUtils.drawDigits(g, digitFont, currentMp, maxStaminaVal, originX + cursorAnim.offsetX(cursorAnim.frame(), 4), originY + cursorAnim.offsetY(cursorAnim.frame(), 4), digitFont.getWidth() / 13, digitFont.getHeight());
                // Clip goes back to the full screen before text; otherwise the text would be cut
                // to the last bar.
                g.setClip(0, 0, 240, 320);
                g.setColor(16777215);
                g.drawString(hintText, originX + cursorAnim.offsetX(cursorAnim.frame(), 5), originY + cursorAnim.offsetY(cursorAnim.frame(), 5) - TextMetrics.lineHeight / 2, 17);
                break;
            // Command menu: the member view plus the marker at offset 6 + menuIndex and the
            // command's label in place of the hint.
            case 1:
                activeCombatant = (Combatant) combatants.elementAt(activeIndex);
                if (!enemyTurn) {
                    maxStamina = activeCombatant.getStat(2, 3);
                    currentHp = activeCombatant.getStat(3, 0);
                    maxStaminaVal = activeCombatant.getStat(4, 3);
                    currentMp = activeCombatant.getStat(5, 0);
                    hpBarWidth = currentHp * 100 / maxStamina * hpBarFill.getWidth() / 100;
                    mpBarWidth = currentMp * 100 / maxStaminaVal * mpBarFill.getWidth() / 100;
                }

                memberAnims[activeIndex].draw(g, originX + cursorAnim.offsetX(cursorAnim.frame(), 0), originY + cursorAnim.offsetY(cursorAnim.frame(), 0));
                g.drawImage(statusIcon, originX + cursorAnim.offsetX(cursorAnim.frame(), 1), originY + cursorAnim.offsetY(cursorAnim.frame(), 1), 20);
                g.drawImage(statusIcon, originX + cursorAnim.offsetX(cursorAnim.frame(), 2), originY + cursorAnim.offsetY(cursorAnim.frame(), 2), 20);
                g.setClip(originX + cursorAnim.offsetX(cursorAnim.frame(), 1), originY + cursorAnim.offsetY(cursorAnim.frame(), 1), hpBarWidth, hpBarFill.getHeight());
                g.drawImage(hpBarFill, originX + cursorAnim.offsetX(cursorAnim.frame(), 1), originY + cursorAnim.offsetY(cursorAnim.frame(), 1), 20);
                g.setClip(originX + cursorAnim.offsetX(cursorAnim.frame(), 2), originY + cursorAnim.offsetY(cursorAnim.frame(), 2), mpBarWidth, mpBarFill.getHeight());
                g.drawImage(mpBarFill, originX + cursorAnim.offsetX(cursorAnim.frame(), 2), originY + cursorAnim.offsetY(cursorAnim.frame(), 2), 20);
                GameUtils.drawDigits(g, digitFont, currentHp, maxStamina, originX + cursorAnim.offsetX(cursorAnim.frame(), 3), originY + cursorAnim.offsetY(cursorAnim.frame(), 3), digitFont.getWidth() / 13, digitFont.getHeight());
                GameUtils.drawDigits(g, digitFont, currentMp, maxStaminaVal, originX + cursorAnim.offsetX(cursorAnim.frame(), 4), originY + cursorAnim.offsetY(cursorAnim.frame(), 4), digitFont.getWidth() / 13, digitFont.getHeight());
                attackAnim.draw(g, originX + cursorAnim.offsetX(cursorAnim.frame(), 6 + menuIndex), originY + cursorAnim.offsetY(cursorAnim.frame(), 6 + menuIndex));
                g.setClip(0, 0, 240, 320);
                g.setColor(16777215);
                g.drawString(menuLabels[menuIndex], originX + cursorAnim.offsetX(cursorAnim.frame(), 5), originY + cursorAnim.offsetY(cursorAnim.frame(), 5) - TextMetrics.lineHeight / 2, 17);
                break;
            // Skill list: the value column shows attributes[2], the cost that handleKey checks
            // against stat 5 when a skill is chosen.
            case 2: {
                activeCombatant = (Combatant) combatants.elementAt(activeIndex);
                if (!enemyTurn) {
                    maxStamina = activeCombatant.getStat(2, 3);
                    currentHp = activeCombatant.getStat(3, 0);
                    maxStaminaVal = activeCombatant.getStat(4, 3);
                    currentMp = activeCombatant.getStat(5, 0);
                    hpBarWidth = currentHp * 100 / maxStamina * hpBarFill.getWidth() / 100;
                    mpBarWidth = currentMp * 100 / maxStaminaVal * mpBarFill.getWidth() / 100;
                }

                memberAnims[activeIndex].draw(g, originX + cursorAnim.offsetX(cursorAnim.frame(), 0), originY + cursorAnim.offsetY(cursorAnim.frame(), 0));
                g.drawImage(statusIcon, originX + cursorAnim.offsetX(cursorAnim.frame(), 1), originY + cursorAnim.offsetY(cursorAnim.frame(), 1), 20);
                g.drawImage(statusIcon, originX + cursorAnim.offsetX(cursorAnim.frame(), 2), originY + cursorAnim.offsetY(cursorAnim.frame(), 2), 20);
                g.setClip(originX + cursorAnim.offsetX(cursorAnim.frame(), 1), originY + cursorAnim.offsetY(cursorAnim.frame(), 1), hpBarWidth, hpBarFill.getHeight());
                g.drawImage(hpBarFill, originX + cursorAnim.offsetX(cursorAnim.frame(), 1), originY + cursorAnim.offsetY(cursorAnim.frame(), 1), 20);
                g.setClip(originX + cursorAnim.offsetX(cursorAnim.frame(), 2), originY + cursorAnim.offsetY(cursorAnim.frame(), 2), mpBarWidth, mpBarFill.getHeight());
                g.drawImage(mpBarFill, originX + cursorAnim.offsetX(cursorAnim.frame(), 2), originY + cursorAnim.offsetY(cursorAnim.frame(), 2), 20);
                GameUtils.drawDigits(g, digitFont, currentHp, maxStamina, originX + cursorAnim.offsetX(cursorAnim.frame(), 3), originY + cursorAnim.offsetY(cursorAnim.frame(), 3), digitFont.getWidth() / 13, digitFont.getHeight());
                GameUtils.drawDigits(g, digitFont, currentMp, maxStaminaVal, originX + cursorAnim.offsetX(cursorAnim.frame(), 4), originY + cursorAnim.offsetY(cursorAnim.frame(), 4), digitFont.getWidth() / 13, digitFont.getHeight());
                g.setClip(0, 0, 240, 320);
                g.setColor(16777215);
                g.drawString(hintText, originX + cursorAnim.offsetX(cursorAnim.frame(), 5), originY + cursorAnim.offsetY(cursorAnim.frame(), 5) - TextMetrics.lineHeight / 2, 17);
                if (listItems.size() != 0) {
                    g.setClip(0, 0, 240, 320);
                    // Up arrow when rows are hidden above; down arrow while the selected entry is
                    // not the last and the list is longer than one page.
                    if (pageStart > 0) {
                        g.drawImage(scrollUpImage, originX + cursorAnim.offsetX(cursorAnim.frame(), 6), originY + cursorAnim.offsetY(cursorAnim.frame(), 6), 3);
                    }

                    if (pageStart + scrollOffset < listItems.size() - 1 && listItems.size() > cursorAnim.height(cursorAnim.frame(), 0) / 20) {
                        g.drawImage(scrollDownImage, originX + cursorAnim.offsetX(cursorAnim.frame(), 7), originY + cursorAnim.offsetY(cursorAnim.frame(), 7), 3);
                    }

                    // The list box is part 0 of the frame and the description box part 1; rows are
                    // 20 pixels, so a 100-high box shows 5 rows.
                    int listX = originX + cursorAnim.anchorX(cursorAnim.frame(), 0);
                    int listY = originY + cursorAnim.anchorY(cursorAnim.frame(), 0);
                    int listWidth = cursorAnim.width(cursorAnim.frame(), 0);
                    int listHeight = cursorAnim.height(cursorAnim.frame(), 0);
                    int visibleRows = listHeight / 20;
                    g.setColor(16777215);
                    g.setClip(listX, listY, listWidth, listHeight);

                    // Rows from pageStart are drawn until the box or the list runs out, with the
                    // value right-aligned at the box edge.
                    for (int row = pageStart; row < visibleRows + pageStart && row < listItems.size(); row++) {
                        g.setClip(0, 0, 240, 320);
                        GameUtils.drawText(g, ((Item) listItems.elementAt(row)).name, listX, listY);
                        g.drawString(String.valueOf(((Item) listItems.elementAt(row)).attributes[2]), listX + listWidth, listY, 24);
                        listY += 20;
                    }

                    int cursorY = originY + cursorAnim.anchorY(cursorAnim.frame(), 0);
                    // The row cursor sits scrollOffset rows below the top of the box.
                    selectorAnim.draw(g, listX, cursorY + scrollOffset * 20);
                    int descX = originX + cursorAnim.anchorX(cursorAnim.frame(), 1);
                    int descY = originY + cursorAnim.anchorY(cursorAnim.frame(), 1);
                    int descWidth = cursorAnim.width(cursorAnim.frame(), 1);
                    int descHeight = cursorAnim.height(cursorAnim.frame(), 1);
                    // The description wraps by character count: charsPerLine = box width /
                    // character width, and character i goes to column i % charsPerLine on line i /
                    // charsPerLine.
                    int charsPerLine = descWidth / TextMetrics.charWidth;
                    String itemDescription;
                    if ((itemDescription = ((Item) listItems.elementAt(pageStart + scrollOffset)).description) != null) {
                        int totalLines;
                        // When the text needs more lines than box height / 20, it scrolls up one
                        // pixel per frame and restarts 20 below the top after passing the end. 50
                        // characters at 10 per line are 5 lines; in a 60-high box 3 fit, so
                        // textScroll runs from -20 until it passes 5 * 20 - 60 + 20 = 60.
                        if ((totalLines = itemDescription.length() % charsPerLine == 0 ? itemDescription.length() / charsPerLine : itemDescription.length() / charsPerLine + 1) > descHeight / 20) {
                            if (textScroll++ > totalLines * 20 - descHeight + 20) {
                                textScroll = -20;
                            }
                        } else {
                            textScroll = 0;
                        }

                        g.setColor(16777215);
                        g.setClip(descX, descY, descWidth, descHeight);

                        for (int i = 0; i < itemDescription.length(); i++) {
                            g.drawChar(itemDescription.charAt(i), descX + i % charsPerLine * TextMetrics.charWidth, descY + i / charsPerLine * TextMetrics.lineHeight - textScroll, 20);
                        }
                    }
                }
                break;
            }
            // Item list: the same layout as the skill list, with each entry's count in the value
            // column.
            case 3: {
                activeCombatant = (Combatant) combatants.elementAt(activeIndex);
                if (!enemyTurn) {
                    maxStamina = activeCombatant.getStat(2, 3);
                    currentHp = activeCombatant.getStat(3, 0);
                    maxStaminaVal = activeCombatant.getStat(4, 3);
                    currentMp = activeCombatant.getStat(5, 0);
                    hpBarWidth = currentHp * 100 / maxStamina * hpBarFill.getWidth() / 100;
                    mpBarWidth = currentMp * 100 / maxStaminaVal * mpBarFill.getWidth() / 100;
                }

                memberAnims[activeIndex].draw(g, originX + cursorAnim.offsetX(cursorAnim.frame(), 0), originY + cursorAnim.offsetY(cursorAnim.frame(), 0));
                g.drawImage(statusIcon, originX + cursorAnim.offsetX(cursorAnim.frame(), 1), originY + cursorAnim.offsetY(cursorAnim.frame(), 1), 20);
                g.drawImage(statusIcon, originX + cursorAnim.offsetX(cursorAnim.frame(), 2), originY + cursorAnim.offsetY(cursorAnim.frame(), 2), 20);
                g.setClip(originX + cursorAnim.offsetX(cursorAnim.frame(), 1), originY + cursorAnim.offsetY(cursorAnim.frame(), 1), hpBarWidth, hpBarFill.getHeight());
                g.drawImage(hpBarFill, originX + cursorAnim.offsetX(cursorAnim.frame(), 1), originY + cursorAnim.offsetY(cursorAnim.frame(), 1), 20);
                g.setClip(originX + cursorAnim.offsetX(cursorAnim.frame(), 2), originY + cursorAnim.offsetY(cursorAnim.frame(), 2), mpBarWidth, mpBarFill.getHeight());
                g.drawImage(mpBarFill, originX + cursorAnim.offsetX(cursorAnim.frame(), 2), originY + cursorAnim.offsetY(cursorAnim.frame(), 2), 20);
                GameUtils.drawDigits(g, digitFont, currentHp, maxStamina, originX + cursorAnim.offsetX(cursorAnim.frame(), 3), originY + cursorAnim.offsetY(cursorAnim.frame(), 3), digitFont.getWidth() / 13, digitFont.getHeight());
                GameUtils.drawDigits(g, digitFont, currentMp, maxStaminaVal, originX + cursorAnim.offsetX(cursorAnim.frame(), 4), originY + cursorAnim.offsetY(cursorAnim.frame(), 4), digitFont.getWidth() / 13, digitFont.getHeight());
                g.setClip(0, 0, 240, 320);
                g.setColor(16777215);
                g.drawString(hintText, originX + cursorAnim.offsetX(cursorAnim.frame(), 5), originY + cursorAnim.offsetY(cursorAnim.frame(), 5) - TextMetrics.lineHeight / 2, 17);
                if (listItems.size() != 0) {
                    int listX = originX + cursorAnim.anchorX(cursorAnim.frame(), 0);
                    int listY = originY + cursorAnim.anchorY(cursorAnim.frame(), 0);
                    int listWidth = cursorAnim.width(cursorAnim.frame(), 0);
                    int listHeight = cursorAnim.height(cursorAnim.frame(), 0);
                    int visibleRows = listHeight / 20;
                    g.setColor(16777215);
                    g.setClip(listX, listY, listWidth, listHeight);

                    for (int row = pageStart; row < visibleRows + pageStart && row < listItems.size(); row++) {
                        g.setClip(0, 0, 240, 320);
                        GameUtils.drawText(g, ((Item) listItems.elementAt(row)).name, listX, listY);
                        g.drawString(String.valueOf(((Item) listItems.elementAt(row)).count), listX + listWidth, listY, 24);
                        listY += 20;
                    }

                    int cursorY = originY + cursorAnim.anchorY(cursorAnim.frame(), 0);
                    selectorAnim.draw(g, listX, cursorY + scrollOffset * 20);
                    g.setClip(0, 0, 240, 320);
                    if (pageStart > 0) {
                        g.drawImage(scrollUpImage, originX + cursorAnim.offsetX(cursorAnim.frame(), 6), originY + cursorAnim.offsetY(cursorAnim.frame(), 6), 3);
                    }

                    if (pageStart + scrollOffset < listItems.size() - 1 && listItems.size() > cursorAnim.height(cursorAnim.frame(), 0) / 20) {
                        g.drawImage(scrollDownImage, originX + cursorAnim.offsetX(cursorAnim.frame(), 7), originY + cursorAnim.offsetY(cursorAnim.frame(), 7), 3);
                    }

                    int descX = originX + cursorAnim.anchorX(cursorAnim.frame(), 1);
                    int descY = originY + cursorAnim.anchorY(cursorAnim.frame(), 1);
                    int descWidth = cursorAnim.width(cursorAnim.frame(), 1);
                    int descHeight = cursorAnim.height(cursorAnim.frame(), 1);
                    int charsPerLine = descWidth / TextMetrics.charWidth;
                    String itemDescription;
                    if ((itemDescription = ((Item) listItems.elementAt(pageStart + scrollOffset)).description) != null) {
                        int totalLines;
                        if ((totalLines = itemDescription.length() % charsPerLine == 0 ? itemDescription.length() / charsPerLine : itemDescription.length() / charsPerLine + 1) > descHeight / 20) {
                            if (textScroll++ > totalLines * 20 - descHeight + 20) {
                                textScroll = -20;
                            }
                        } else {
                            textScroll = 0;
                        }

                        g.setColor(16777215);
                        g.setClip(descX, descY, descWidth, descHeight);

                        for (int i = 0; i < itemDescription.length(); i++) {
                            g.drawChar(itemDescription.charAt(i), descX + i % charsPerLine * TextMetrics.charWidth, descY + i / charsPerLine * TextMetrics.lineHeight - textScroll, 20);
                        }
                    }
                }
                break;
            }
            // Shop: entries with their price, the gold total at offset 8, and the description of
            // the selected entry.
            case 4: {
                activeCombatant = (Combatant) combatants.elementAt(activeIndex);
                if (!enemyTurn) {
                    maxStamina = activeCombatant.getStat(2, 3);
                    currentHp = activeCombatant.getStat(3, 0);
                    maxStaminaVal = activeCombatant.getStat(4, 3);
                    currentMp = activeCombatant.getStat(5, 0);
                    hpBarWidth = currentHp * 100 / maxStamina * hpBarFill.getWidth() / 100;
                    mpBarWidth = currentMp * 100 / maxStaminaVal * mpBarFill.getWidth() / 100;
                }

                memberAnims[activeIndex].draw(g, originX + cursorAnim.offsetX(cursorAnim.frame(), 0), originY + cursorAnim.offsetY(cursorAnim.frame(), 0));
                g.drawImage(statusIcon, originX + cursorAnim.offsetX(cursorAnim.frame(), 1), originY + cursorAnim.offsetY(cursorAnim.frame(), 1), 20);
                g.drawImage(statusIcon, originX + cursorAnim.offsetX(cursorAnim.frame(), 2), originY + cursorAnim.offsetY(cursorAnim.frame(), 2), 20);
                g.setClip(originX + cursorAnim.offsetX(cursorAnim.frame(), 1), originY + cursorAnim.offsetY(cursorAnim.frame(), 1), hpBarWidth, hpBarFill.getHeight());
                g.drawImage(hpBarFill, originX + cursorAnim.offsetX(cursorAnim.frame(), 1), originY + cursorAnim.offsetY(cursorAnim.frame(), 1), 20);
                g.setClip(originX + cursorAnim.offsetX(cursorAnim.frame(), 2), originY + cursorAnim.offsetY(cursorAnim.frame(), 2), mpBarWidth, mpBarFill.getHeight());
                g.drawImage(mpBarFill, originX + cursorAnim.offsetX(cursorAnim.frame(), 2), originY + cursorAnim.offsetY(cursorAnim.frame(), 2), 20);
                GameUtils.drawDigits(g, digitFont, currentHp, maxStamina, originX + cursorAnim.offsetX(cursorAnim.frame(), 3), originY + cursorAnim.offsetY(cursorAnim.frame(), 3), digitFont.getWidth() / 13, digitFont.getHeight());
                GameUtils.drawDigits(g, digitFont, currentMp, maxStaminaVal, originX + cursorAnim.offsetX(cursorAnim.frame(), 4), originY + cursorAnim.offsetY(cursorAnim.frame(), 4), digitFont.getWidth() / 13, digitFont.getHeight());
                g.setClip(0, 0, 240, 320);
                g.setColor(16777215);
                g.drawString(hintText, originX + cursorAnim.offsetX(cursorAnim.frame(), 5), originY + cursorAnim.offsetY(cursorAnim.frame(), 5) - TextMetrics.lineHeight / 2, 17);
                int listX = originX + cursorAnim.anchorX(cursorAnim.frame(), 0);
                int listY = originY + cursorAnim.anchorY(cursorAnim.frame(), 0);
                int listWidth = cursorAnim.width(cursorAnim.frame(), 0);
                int listHeight = cursorAnim.height(cursorAnim.frame(), 0);
                int visibleRows = listHeight / 20;
                g.setColor(16777215);
                g.setClip(listX, listY, listWidth, listHeight);

                for (int row = pageStart; row < visibleRows + pageStart && row < listItems.size(); row++) {
                    g.setClip(0, 0, 240, 320);
                    GameUtils.drawText(g, ((Item) listItems.elementAt(row)).name, listX, listY);
                    g.drawString(String.valueOf(((Item) listItems.elementAt(row)).price), listX + listWidth, listY, 24);
                    listY += 20;
                }

                int cursorY = originY + cursorAnim.anchorY(cursorAnim.frame(), 0);
                selectorAnim.draw(g, listX, cursorY + scrollOffset * 20);
                g.setClip(0, 0, 240, 320);
                if (pageStart > 0) {
                    g.drawImage(scrollUpImage, originX + cursorAnim.offsetX(cursorAnim.frame(), 6), originY + cursorAnim.offsetY(cursorAnim.frame(), 6), 3);
                }

                if (pageStart + scrollOffset < listItems.size() - 1 && listItems.size() > cursorAnim.height(cursorAnim.frame(), 0) / 20) {
                    g.drawImage(scrollDownImage, originX + cursorAnim.offsetX(cursorAnim.frame(), 7), originY + cursorAnim.offsetY(cursorAnim.frame(), 7), 3);
                }

                GameUtils.drawAlignedDigits(g, goldDigits, context.game.gold, originX + cursorAnim.offsetX(cursorAnim.frame(), 8), originY + cursorAnim.offsetY(cursorAnim.frame(), 8), goldDigits.getWidth() / 10, goldDigits.getHeight(), 24);
                int descX = originX + cursorAnim.anchorX(cursorAnim.frame(), 1);
                int descY = originY + cursorAnim.anchorY(cursorAnim.frame(), 1);
                int descWidth = cursorAnim.width(cursorAnim.frame(), 1);
                int descHeight = cursorAnim.height(cursorAnim.frame(), 1);
                int charsPerLine = descWidth / TextMetrics.charWidth;
                String itemDescription;
                if ((itemDescription = ((Item) listItems.elementAt(pageStart + scrollOffset)).description) != null) {
                    int totalLines;
                    if ((totalLines = itemDescription.length() % charsPerLine == 0 ? itemDescription.length() / charsPerLine : itemDescription.length() / charsPerLine + 1) > descHeight / 20) {
                        if (textScroll++ > totalLines * 20 - descHeight + 20) {
                            textScroll = -20;
                        }
                    } else {
                        textScroll = 0;
                    }

                    g.setColor(16777215);
                    g.setClip(descX, descY, descWidth, descHeight);

                    for (int i = 0; i < itemDescription.length(); i++) {
                        g.drawChar(itemDescription.charAt(i), descX + i % charsPerLine * TextMetrics.charWidth, descY + i / charsPerLine * TextMetrics.lineHeight - textScroll, 20);
                    }
                }

                // With the quantity box open, a frame shows the three choices and the cost of the
                // highlighted one: price 40 with quantityIndex 1 shows 120.
                if (shopOpen) {
                    Item selectedItem = (Item) listItems.elementAt(selectedItemIndex);
                    int[] prices = new int[]{selectedItem.price, selectedItem.price * 3, selectedItem.price * 10};
                    GameUtils.drawFrame(g, 65, 110, 110, 100, GameUtils.gradientColors);
                    g.setColor(16777215);
                    g.drawString("Mua 1 cái", 90, 115, 20);
                    g.drawString("Mua 3 cái", 90, 135, 20);
                    g.drawString("Mua 10 cái", 90, 155, 20);
                    g.drawString("Cần " + prices[quantityIndex] + " lượng", 70, 175, 20);
                    selectorAnim.draw(g, 90, 115 + quantityIndex * 20);
                }
                break;
            }
            // Whole-party view: member i uses offset i for the portrait, 3 + i and 6 + i for the
            // bars, 9 + i and 12 + i for the numbers, and offset 15 holds the hint. Values are
            // shown even on the enemy turn.
            case 5:
                for (int i = 0; i < allyCount; i++) {
                    maxStamina = ((Combatant) combatants.elementAt(i)).getStat(2, 3);
                    currentHp = ((Combatant) combatants.elementAt(i)).getStat(3, 0);
                    maxStaminaVal = ((Combatant) combatants.elementAt(i)).getStat(4, 3);
                    currentMp = ((Combatant) combatants.elementAt(i)).getStat(5, 0);
                    hpBarWidth = currentHp * 100 / maxStamina * hpBarFill.getWidth() / 100;
                    mpBarWidth = currentMp * 100 / maxStaminaVal * mpBarFill.getWidth() / 100;
                    memberAnims[i].draw(g, originX + cursorAnim.offsetX(cursorAnim.frame(), i), originY + cursorAnim.offsetY(cursorAnim.frame(), i));
                    g.drawImage(statusIcon, originX + cursorAnim.offsetX(cursorAnim.frame(), 3 + i), originY + cursorAnim.offsetY(cursorAnim.frame(), 3 + i), 20);
                    g.drawImage(statusIcon, originX + cursorAnim.offsetX(cursorAnim.frame(), 6 + i), originY + cursorAnim.offsetY(cursorAnim.frame(), 6 + i), 20);
                    g.setClip(originX + cursorAnim.offsetX(cursorAnim.frame(), 3 + i), originY + cursorAnim.offsetY(cursorAnim.frame(), 3 + i), hpBarWidth, hpBarFill.getHeight());
                    g.drawImage(hpBarFill, originX + cursorAnim.offsetX(cursorAnim.frame(), 3 + i), originY + cursorAnim.offsetY(cursorAnim.frame(), 3 + i), 20);
                    g.setClip(originX + cursorAnim.offsetX(cursorAnim.frame(), 6 + i), originY + cursorAnim.offsetY(cursorAnim.frame(), 6 + i), mpBarWidth, mpBarFill.getHeight());
                    g.drawImage(mpBarFill, originX + cursorAnim.offsetX(cursorAnim.frame(), 6 + i), originY + cursorAnim.offsetY(cursorAnim.frame(), 6 + i), 20);
                    GameUtils.drawDigits(g, digitFont, currentHp, maxStamina, originX + cursorAnim.offsetX(cursorAnim.frame(), 9 + i), originY + cursorAnim.offsetY(cursorAnim.frame(), 9 + i), digitFont.getWidth() / 13, digitFont.getHeight());
                    GameUtils.drawDigits(g, digitFont, currentMp, maxStaminaVal, originX + cursorAnim.offsetX(cursorAnim.frame(), 12 + i), originY + cursorAnim.offsetY(cursorAnim.frame(), 12 + i), digitFont.getWidth() / 13, digitFont.getHeight());
                }

                g.setClip(0, 0, 240, 320);
                g.setColor(16777215);
                g.drawString(hintText, originX + cursorAnim.offsetX(cursorAnim.frame(), 15), originY + cursorAnim.offsetY(cursorAnim.frame(), 15) - TextMetrics.lineHeight / 2, 17);
                break;
            default:
                break;
        }

        // Floating numbers go last, above the panel.
        paintEffects(g);
    }

    /**
     * One game tick: either sends a queued command, or handles one message, advances animations,
     * runs the phase step and the fighters' hit checks, and then refreshes the hint.
     */
    public final void update() throws UnsupportedEncodingException {
        // A queued command takes the whole tick: it is sent and cleared, and messages, animations
        // and the phase step wait until the next tick.
        if (queuedCommand != -1) {
            context.game.sendSms(new String[] {"sendmsg", "" + queuedCommand, "1", "0", "1"});
            queuedCommand = -1;
        } else {
            processMessages();
            // unload may have run while handling an ExitFight message, and it clears the
            // animations, so the tick stops here.
            if (cursorAnim == null) {
                return;
            }

            // Only the animations visible in the current layout advance: the member view and menu
            // pulse the marker, list layouts the row cursor, the party view every portrait.
            cursorAnim.advance();
            switch (cursorAnim.animIndex()) {
                case 0:
                    attackAnim.advance();
                    memberAnims[activeIndex].advance();
                    break;
                case 1:
                    attackAnim.advance();
                    memberAnims[activeIndex].advance();
                    break;
                case 2:
                    memberAnims[activeIndex].advance();
                    selectorAnim.advance();
                    break;
                case 3:
                    memberAnims[activeIndex].advance();
                    selectorAnim.advance();
                    break;
                case 4:
                    memberAnims[activeIndex].advance();
                    selectorAnim.advance();
                    break;
                case 5:
                    for (int i = 0; i < allyCount; i++) {
                        memberAnims[i].advance();
                    }
                    break;
                default:
                    break;
            }

            // Phase step. Enemy logic runs in phases 0 to 3 with enemyTurn set; the later phases
            // wait for command results or finish the fight.
            switch (phase) {
                case 0:
                    // The first enemy that is ready and alive acts. If it is still in an animation
                    // the loop stops without choosing, so enemies act one at a time in slot order.
                    if (enemyTurn) {
                        for (int i = allyCount; i < enemyCount + allyCount; i++) {
                            if (((Combatant) combatants.elementAt(i)).ready && !((Combatant) combatants.elementAt(i)).dead) {
                                if (((Combatant) combatants.elementAt(i)).actionState == 0) {
                                    activeIndex = i;
                                    phase = 1;
                                }
                                break;
                            }
                        }
                    }
                    break;
                case 1:
                    if (enemyTurn) {
                        Combatant activeCombatant;
                        // Enemies cycle through their skills list in order, wrapping to the start;
                        // entry 0 means a plain attack and any other value is a skill id. With
                        // skills {0, 31}, turns go attack, skill 31, attack.
                        if ((activeCombatant = (Combatant) combatants.elementAt(activeIndex)).skillIndex >= activeCombatant.skills.length) {
                            activeCombatant.skillIndex = 0;
                        }

                        if (activeCombatant.skills[activeCombatant.skillIndex] == 0) {
                            phase = 2;
                        } else {
                            phase = 3;
                            selectedSkillIndex = activeCombatant.skills[activeCombatant.skillIndex];
                        }

                        ++activeCombatant.skillIndex;
                    }
                    break;
                case 2:
                    if (enemyTurn && !targeting) {
                        // With every ally down there is no living target to draw, so the search is
                        // skipped.
                        boolean validTarget = allAlliesDead();

                        while (!validTarget) {
                            // Retries until a living ally is drawn.
                            targetIndex = GameUtils.nextRandomPositive(allyCount);
                            if (!((Combatant) combatants.elementAt(targetIndex)).dead) {
                                validTarget = true;
                            }
                        }

                        Combatant activeCombatant;
                        (activeCombatant = (Combatant) combatants.elementAt(activeIndex)).setPos(allyPos[allyCount - 1][targetIndex << 1] - 20, allyPos[allyCount - 1][(targetIndex << 1) + 1] - 20);
                        activeCombatant.setAction(1);
                        activeCombatant.ready = false;
                        lastFrameTick = -1;
                        lastSelected = -1;
                        targeting = true;
                    }
                    break;
                case 3:
                    if (enemyTurn && !targeting) {
                        Combatant activeCombatant;
                        (activeCombatant = (Combatant) combatants.elementAt(activeIndex)).setAction(2);
                        activeCombatant.ready = false;
                        lastFrameTick = -1;
                        lastSelected = -1;
                        targeting = true;
                        skillCasting = true;
                        Item skillItem = ItemRegistry.getItem(selectedSkillIndex);
                        skillAnim = new SpriteAnim("/ani/" + skillItem.attributes[1] + ".sp2", "/ani/" + GameUtils.findSpriteName(String.valueOf(skillItem.attributes[1])));
                        // Targets for an enemy skill: kind 20 picks a random enemy, kind 22 the
                        // first dead enemy or a random one if none is dead, kind 24 a random
                        // living ally. For 20 and 22 the value stored is a full combatant index.
                        if (skillItem.kind == 20) {
                            targetIndex = GameUtils.nextRandomPositive(enemyCount) + allyCount;
                        } else if (skillItem.kind == 22) {
                            for (int i = allyCount; i < enemyCount + allyCount; i++) {
                                if (((Combatant) combatants.elementAt(i)).dead) {
                                    targetIndex = i;
                                    break;
                                }

                                if (i == enemyCount + allyCount - 1) {
                                    targetIndex = GameUtils.nextRandomPositive(enemyCount) + allyCount;
                                }
                            }
                        } else if (skillItem.kind == 24) {
                            boolean validTarget = allAlliesDead();

                            while (!validTarget) {
                                targetIndex = GameUtils.nextRandomPositive(allyCount);
                                if (!((Combatant) combatants.elementAt(targetIndex)).dead) {
                                    validTarget = true;
                                }
                            }
                        }
                    }

                    // On the player's turn the marker pulses while the skill list or a target is
                    // being chosen.
                    if (!enemyTurn && !targeting && !usingItem) {
                        attackAnim.advance();
                    }
                    break;
                case 4:
                    // Phase 4 on the player's turn: pulse the marker while browsing, or, while the
                    // item's effect plays, apply the item on each new hit frame.
                    if (!enemyTurn && !targeting && !usingItem) {
                        attackAnim.advance();
                    } else if (usingItem && !enemyTurn && targeting && skillAnim != null) {
                        // hitAt reports a hit marker on the current frame; the lastFrameTick check
                        // applies it once per marked frame.
                        if (skillAnim.hitAt((byte) skillAnim.frame()) != 0 && lastFrameTick != skillAnim.currentValue()) {
                            lastFrameTick = skillAnim.currentValue();
                            Item selectedItem;
                            Combatant activeCombatant;
                            // Kinds 0 and 2 act on the ally in targetIndex, kinds 1, 3 and 6 on
                            // every ally whether alive or not; kinds 5 and 7 change nothing here.
                            switch ((selectedItem = (Item) listItems.elementAt(selectedItemIndex)).kind) {
                                case 0:
                                case 2:
                                    (activeCombatant = (Combatant) combatants.elementAt(targetIndex)).useItem(selectedItem);
                                    // attributes[2] and attributes[3] are the two restore amounts. Each
                                    // non-zero amount gets its own floating number, styled by kind
                                    // 0 or 1.
                                    if (selectedItem.attributes[2] != 0) {
                                        effects.addElement(new FloatingText(selectedItem.attributes[2], activeCombatant.centerX, activeCombatant.centerY, (byte) 0, (byte) 0));
                                    }

                                    if (selectedItem.attributes[3] != 0) {
                                        effects.addElement(new FloatingText(selectedItem.attributes[3], activeCombatant.centerX, activeCombatant.centerY, (byte) 1, (byte) 8));
                                    }
                                    break;
                                case 1:
                                case 3:
                                case 6:
                                    for (int j = 0; j < allyCount; j++) {
                                        (activeCombatant = (Combatant) combatants.elementAt(j)).useItem(selectedItem);
                                        if (selectedItem.attributes[2] != 0) {
                                            effects.addElement(new FloatingText(selectedItem.attributes[2], activeCombatant.centerX, activeCombatant.centerY, (byte) 0, (byte) 0));
                                        }

                                        if (selectedItem.attributes[3] != 0) {
                                            effects.addElement(new FloatingText(selectedItem.attributes[3], activeCombatant.centerX, activeCombatant.centerY, (byte) 1, (byte) 8));
                                        }
                                    }
                                    break;
                                case 5:
                                case 7:
                                    break;
                                default:
                                    break;
                            }
                        }

                        skillAnim.advance();
                    }
                    break;
                case 5:
                    // Phase 5 waits for the result of command 21 while no other mode is above the
                    // fight. Result 1 adds context.data.itemIds[0] gold, the same array whose
                    // later entries are the shop stock; otherwise messageLevel picks one of two
                    // failure lines. Input is unlocked in every case.
                    if (context.game.mode <= 1 && pendingAction && !context.game.busy) {
                        pendingAction = false;
                        if (context.game.battleResult == 1) {
                            context.game.gold += context.data.itemIds[0];
                            context.hud.setValue(1, context.game.gold);
                            messageQueue.addElement(new String[] {"info", "Tìm được" + context.data.itemIds[0] + " lượng!"});
                        } else if (context.game.messageLevel == 0) {
                            messageQueue.addElement(new String[] {"info", "Chức năng Nhắn tin chưa mở!"});
                        } else {
                            messageQueue.addElement(new String[] {"info", "Tin nhắn chưa được gửi đi!"});
                        }

                        actionLocked = false;
                    }
                    break;
                case 6: {
                    // Once a flee has succeeded the tick ends here, so the roll is not repeated
                    // and fighter animations and the hint stay still while the exit messages
                    // drain.
                    if (fleeSucceeded) {
                        return;
                    }

                    int fleeRoll = GameUtils.nextRandomPositive(100);
                    // The flee chance is a percent. It succeeds when the roll in 0..99 is below
                    // GameUtils.fleeChance.
                    if (GameUtils.fleeChance > fleeRoll) {
                        resultText = "Chạy trốn thành công!";
                        messageQueue.addElement(new String[] {"info", resultText});
                        messageQueue.addElement(new String[] {"ExitFight"});
                        context.game.battleResult = 0;
                        fleeSucceeded = true;
                    } else {
                        ((Combatant) combatants.elementAt(activeIndex)).ready = false;
                        enemyTurn = true;

                        for (int i = 0; i < allyCount; i++) {
                            if (((Combatant) combatants.elementAt(i)).ready && !((Combatant) combatants.elementAt(i)).dead) {
                                enemyTurn = false;
                                break;
                            }
                        }

                        if (enemyTurn) {
                            for (int i = allyCount; i < enemyCount + allyCount; i++) {
                                if (!((Combatant) combatants.elementAt(i)).dead) {
                                    ((Combatant) combatants.elementAt(i)).ready = true;
                                }
                            }

                            for (int i = 0; i < allyCount; i++) {
                                if (((Combatant) combatants.elementAt(i)).ready) {
                                    activeIndex = i;
                                    break;
                                }
                            }

                            targetIndex = 0;
                            phase = 0;
                            cursorAnim.setFrame(5);

                            for (int i = 0; i < allyCount; i++) {
                                memberAnims[i].setFrame(1);
                            }
                        } else {
                            phase = 0;
                            cursorAnim.setFrame(0);
                        }

                        resultText = "Chạy trốn thất bại!";
                        messageQueue.addElement(new String[] {"info", resultText});
                    }
                    break;
                }
                case 7:
                    // Victory: every enemy is forced into the dead pose on each tick.
                    for (int i = allyCount; i < allyCount + enemyCount; i++) {
                        Combatant enemy;
                        (enemy = (Combatant) combatants.elementAt(i)).dead = true;
                        enemy.setAction(4);
                    }

                    // Rewards wait until the flash has ended, all floating numbers are gone and no
                    // other mode is active, and run once because dropsPending is cleared.
                    if (flashIndex == -1 && dropsPending && effects.size() == 0 && context.game.mode <= 1) {
                        dropsPending = false;
                        int totalExp = 0;
                        int totalGold = 0;
                        int[] dropItems = new int[20];
                        int dropCount = 0;

                        // Experience and gold are summed over all enemies. drops holds (item id,
                        // percent) pairs: with {12, 30}, item 12 drops when nextRandom(100) is
                        // below 30. dropItems has room for 20 drops.
                        for (int i = allyCount; i < allyCount + enemyCount; i++) {
                            Combatant enemy = (Combatant) combatants.elementAt(i);
                            totalExp += enemy.getStat(1, 0);
                            totalGold += enemy.getStat(11, 0);
                            if (enemy.drops != null) {
                                for (int j = 0; j < enemy.drops.length / 2; j++) {
                                    if (GameUtils.nextRandom(100) < enemy.drops[(j << 1) + 1]) {
                                        dropItems[dropCount] = enemy.drops[j << 1];
                                        ++dropCount;
                                    }
                                }
                            }
                        }

                        // Boosts multiply the whole total, so 120 experience with bonus[1] = 2
                        // gives 240.
                        if (context.game.expBoost) {
                            totalExp *= context.game.bonus[1];
                        }

                        if (context.game.goldBoost) {
                            totalGold *= context.game.bonus[0];
                        }

                        // Each living member gets the full total, not a share.
                        for (int i = 0; i < allyCount; i++) {
                            Combatant member;
                            if (!(member = (Combatant) combatants.elementAt(i)).dead) {
                                boolean leveledUp = false;
                                boolean cantLevelUp = false;
                                // Experience is added only below both the current level cap and
                                // GameUtils.maxLevel.
                                if (member.getStat(0, 0) < context.game.levelCaps[context.game.levelIndex]) {
                                    if (member.getStat(0, 0) < GameUtils.maxLevel) {
                                        member.setStat(1, 0, totalExp, false);
                                    } else {
                                        cantLevelUp = true;
                                    }
                                } else {
                                    cantLevelUp = true;
                                    messageQueue.addElement(new String[] {"info", member.name + "\\nĐến đẳng cấp cao nhất!", "30", "1"});
                                }

                                // Levels are taken while experience reaches LevelTable.expTable
                                // for the current level, and tryLevelUp is given the surplus.
                                // After each level, stat 3 is refilled to its ceiling at (2, 3)
                                // and stat 5 to (4, 3).
                                while (true) {
                                    int level = member.getStat(0, 0);
                                    int expNeeded = LevelTable.expTable[level];
                                    if (member.getStat(1, 0) < expNeeded) {
                                        break;
                                    }

                                    // When tryLevelUp refuses and more caps exist, the loop
                                    // continues, and it ends at the next check, since tryLevelUp
                                    // holds the experience below the next level.
                                    if (!context.game.tryLevelUp(member, member.getStat(1, 0) - expNeeded) && context.game.levelCaps.length - 1 > context.game.levelIndex) {
                                        messageQueue.addElement(new String[] {"info", member.name + "\\nĐến đẳng cấp cao nhất, hãy mở ra!", "30", "1"});
                                        cantLevelUp = true;
                                        continue;
                                    }

                                    member.setStat(3, 0, member.getStat(2, 3), true);
                                    member.setStat(5, 0, member.getStat(4, 3), true);
                                    leveledUp = true;
                                }

                                // The experience line is shown unless the member was capped and
                                // gained no level.
                                if (!cantLevelUp || leveledUp) {
                                    messageQueue.addElement(new String[] {"info", member.name + "\\nNhận được kinh nghiệm: " + totalExp, "30", "1"});
                                }

                                if (leveledUp) {
                                    messageQueue.addElement(new String[] {"info", member.name + "\\nĐẳng cấp tăng lên: " + member.getStat(0, 0), "30", "1"});
                                }
                            }
                        }

                        messageQueue.addElement(new String[] {"info", "Đạt được tiền: " + totalGold, "30", "1"});
                        context.game.gold += totalGold;
                        context.hud.setValue(1, context.game.gold);

                        // Zero entries are unused slots of dropItems; each drop is announced and
                        // added one unit at a time, so an item that dropped twice is added twice.
                        for (int i = 0; i < dropItems.length; i++) {
                            if (dropItems[i] != 0) {
                                messageQueue.addElement(new String[] {"info", "Đạt được vật phẩm: " + ItemRegistry.getItem(dropItems[i]).name, "30", "1"});
                                ItemRegistry.addItem(dropItems[i], 1);
                            }
                        }

                        // battleResult is set to 1 before ExitFight is queued, so the exit sees a
                        // win.
                        context.game.battleResult = 1;
                        messageQueue.addElement(new String[] {"ExitFight"});
                    }
                    break;
                case 8:
                    // Phase 8 with allowSpecial waits for command 20. Result 1 restores the party
                    // through recover, sets every member ready, alive and idle, and restarts at
                    // phase 0; any other result saves progress and exits the game.
                    if (pendingAction && allowSpecial && context.game.mode <= 1 && !context.game.busy) {
                        pendingAction = false;
                        if (context.game.battleResult == 1) {
                            context.game.recover(-1, -1);

                            for (int i = 0; i < allyCount; i++) {
                                Combatant member;
                                (member = (Combatant) combatants.elementAt(i)).setAction(0);
                                member.ready = true;
                                member.dead = false;
                                memberAnims[i].setFrame(0);
                            }

                            cursorAnim.setFrame(0);
                            activeIndex = 0;
                            phase = 0;
                            messageQueue.addElement(new String[] {"info", "Tin nhắn gửi đi thành công!", "30", "1"});
                        } else {
                            messageQueue.addElement(new String[] {"info", "Tin nhắn chưa được gửi đi\\nChuẩn bị thoát khỏi game", "30", "1"});
                            context.screens.saveProgress();
                            context.exitGame();
                        }
                    }
                    break;
                case 9:
                    // Phase 9 waits for command 22 from menu entry 4. On result 1 the queued
                    // ChangeGS message later moves to phase 7, 10000 gold is added and flash row 2
                    // plays; otherwise the command menu returns.
                    if (context.game.mode <= 1 && pendingAction && !context.game.busy) {
                        pendingAction = false;
                        if (context.game.battleResult == 1) {
                            messageQueue.addElement(new String[] {"info", "Tin nhắn gửi đi thành công!", "30", "1"});
                            messageQueue.addElement(new String[] {"ChangeGS", "7"});
                            context.game.gold += 10000;
                            context.hud.setValue(1, context.game.gold);
                            messageQueue.addElement(new String[] {"info", "Nhận được 10000 lượng!\\nHãy lưu trữ kịp thời!", "30", "1"});
                            flashIndex = 2;
                            cursorAnim.setFrame(0);
                        } else if (context.game.messageLevel == 0) {
                            messageQueue.addElement(new String[] {"info", "Chức năng Nhắn tin chưa mở!"});
                            phase = 1;
                        } else {
                            messageQueue.addElement(new String[] {"info", "Tin nhắn chưa được gửi đi!"});
                            phase = 1;
                        }
                    }
                    break;
                default:
                    break;
            }

            // Every fighter's animation advances each tick; attacks and skills also resolve their
            // hits here.
            for (int i = 0; i < combatants.size(); i++) {
                Combatant activeCombatant;
                switch ((activeCombatant = (Combatant) combatants.elementAt(i)).actionState) {
                    case 0:
                        activeCombatant.anim.advance();
                        break;
                    case 1:
                        // An attack applies damage once per hit-marked frame. Enemies aim at the
                        // ally in targetIndex, allies at enemy slot targetIndex. Combatant.attack
                        // returns the number shown; a target at 0 or below is marked dead,
                        // otherwise it plays the hit reaction.
                        if (activeCombatant.anim.hitAt((byte) activeCombatant.anim.frame()) != 0) {
                            if (lastFrameTick != activeCombatant.anim.currentValue()) {
                                lastFrameTick = activeCombatant.anim.currentValue();
                                Combatant targetCombatant;

                                if (activeCombatant.isEnemy) {
                                    targetCombatant = (Combatant) combatants.elementAt(targetIndex);
                                } else {
                                    targetCombatant = (Combatant) combatants.elementAt(allyCount + targetIndex);
                                }

                                int damage = targetCombatant.attack(activeCombatant);
                                short damageX;
                                short damageY;
                                if (targetCombatant.getStat(3, 0) <= 0) {
                                    targetCombatant.dead = true;
                                    targetCombatant.setAction(4);
                                } else {
                                    targetCombatant.setAction(3);
                                }

                                if (targetCombatant.isEnemy) {
                                    damageX = enemyPos[enemyCount - 1][targetIndex << 1];
                                    damageY = enemyPos[enemyCount - 1][(targetIndex << 1) + 1];
                                } else {
                                    damageX = allyPos[allyCount - 1][targetIndex << 1];
                                    damageY = allyPos[allyCount - 1][(targetIndex << 1) + 1];
                                }

                                effects.addElement(new FloatingText(damage, damageX, damageY, (byte) 0, (byte) 0));
                            }
                        }

                        activeCombatant.anim.advance();
                        break;
                    case 2:
                        // Skill resolution runs only while a skill's effect animation exists and
                        // its cast is in progress.
                        if (skillCasting && targeting && skillAnim != null) {
                            Item skill;
                            // A flash marker n on the effect frame starts flashColors row n - 1,
                            // once per marked frame.
                            if (lastSelected != skillAnim.currentValue() && skillAnim.flashAt((byte) skillAnim.frame()) != 0) {
                                lastSelected = skillAnim.currentValue();
                                flashIndex = (byte) (skillAnim.flashAt((byte) skillAnim.frame()) - 1);
                            }

                            if (skillAnim.hitAt((byte) skillAnim.frame()) != 0 && lastFrameTick != skillAnim.currentValue()) {
                                lastFrameTick = skillAnim.currentValue();
                                int damage;
                                Combatant targetCombatant;
                                // For an ally caster, kinds 20 and 22 act on the ally in
                                // targetIndex, 21, 23 and 26 on every living ally, 24 on the enemy
                                // slot, 25 and 27 on every living enemy. applySkill returns the
                                // number shown.
                                if (!activeCombatant.isEnemy) {
                                    switch ((skill = (Item) listItems.elementAt(selectedSkillIndex)).kind) {
                                        case 20:
                                        case 22:
                                            targetCombatant = (Combatant) combatants.elementAt(targetIndex);
                                            damage = targetCombatant.applySkill(activeCombatant, skill);
                                            effects.addElement(new FloatingText(damage, targetCombatant.centerX, targetCombatant.centerY, (byte) 0, (byte) 8));
                                            break;
                                        case 21:
                                        case 23:
                                        case 26:
                                            for (int j = 0; j < allyCount; j++) {
                                                if (!(targetCombatant = (Combatant) combatants.elementAt(j)).dead) {
                                                    damage = targetCombatant.applySkill(activeCombatant, skill);
                                                    effects.addElement(new FloatingText(damage, targetCombatant.centerX, targetCombatant.centerY, (byte) 0, (byte) 8));
                                                }
                                            }
                                            break;
                                        case 24:
                                            targetCombatant = (Combatant) combatants.elementAt(allyCount + targetIndex);
                                            damage = targetCombatant.applySkill(activeCombatant, skill);
                                            effects.addElement(new FloatingText(damage, targetCombatant.centerX, targetCombatant.centerY, (byte) 0, (byte) 8));
                                            break;
                                        case 25:
                                        case 27:
                                            for (int j = 0; j < enemyCount; j++) {
                                                if (!(targetCombatant = (Combatant) combatants.elementAt(allyCount + j)).dead) {
                                                    damage = targetCombatant.applySkill(activeCombatant, skill);
                                                    effects.addElement(new FloatingText(damage, targetCombatant.centerX, targetCombatant.centerY, (byte) 0, (byte) 8));
                                                }
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                } else {
                                    // For an enemy caster the sides swap: 20 and 22 act on
                                    // combatant targetIndex, already a full index; 21, 23 and 26
                                    // on living enemies; 24 on the ally in targetIndex; 25 and 27
                                    // on living allies.
                                    switch ((skill = ItemRegistry.getItem(selectedSkillIndex)).kind) {
                                        case 20:
                                        case 22:
                                            targetCombatant = (Combatant) combatants.elementAt(targetIndex);
                                            damage = targetCombatant.applySkill(activeCombatant, skill);
                                            effects.addElement(new FloatingText(damage, targetCombatant.centerX, targetCombatant.centerY, (byte) 0, (byte) 8));
                                            break;
                                        case 21:
                                        case 23:
                                        case 26:
                                            for (int j = allyCount; j < allyCount + enemyCount; j++) {
                                                if (!(targetCombatant = (Combatant) combatants.elementAt(j)).dead) {
                                                    damage = targetCombatant.applySkill(activeCombatant, skill);
                                                    effects.addElement(new FloatingText(damage, targetCombatant.centerX, targetCombatant.centerY, (byte) 0, (byte) 8));
                                                }
                                            }
                                            break;
                                        case 24:
                                            targetCombatant = (Combatant) combatants.elementAt(targetIndex);
                                            damage = targetCombatant.applySkill(activeCombatant, skill);
                                            effects.addElement(new FloatingText(damage, targetCombatant.centerX, targetCombatant.centerY, (byte) 0, (byte) 8));
                                            break;
                                        case 25:
                                        case 27:
                                            for (int j = 0; j < allyCount; j++) {
                                                if (!(targetCombatant = (Combatant) combatants.elementAt(j)).dead) {
                                                    damage = targetCombatant.applySkill(activeCombatant, skill);
                                                    effects.addElement(new FloatingText(damage, targetCombatant.centerX, targetCombatant.centerY, (byte) 0, (byte) 8));
                                                }
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                        }

                        if (skillAnim != null) {
                            skillAnim.advance();
                        }

                        activeCombatant.anim.advance();
                        break;
                    case 3:
                    case 4:
                        activeCombatant.anim.advance();
                        break;
                    default:
                        break;
                }
            }

            // The hint is chosen from the panel layout and phase after all of this tick's changes;
            // if no case matches, the previous hint stays.
            if (cursorAnim.animIndex() == 0 && phase == 0) {
                hintText = "Hãy chọn nhân vật chính hành động";
            } else if (cursorAnim.animIndex() == 1 && phase == 1) {
                hintText = "Hãy chọn mệnh lệnh hành động";
            } else if (cursorAnim.animIndex() == 0 && phase == 2) {
                hintText = "Hãy chọn đối tượng công kích";
            } else if (cursorAnim.animIndex() == 2 && phase == 3 && selectedSkillIndex == -1 && !skillCasting) {
                hintText = "Hãy chọn kỹ năng sử dụng";
            } else if (cursorAnim.animIndex() == 5 && phase == 3 && selectedSkillIndex != -1 && !skillCasting) {
                hintText = "Hãy chọn đối tượng sử dụng";
            } else if (cursorAnim.animIndex() == 5 && phase == 3 && selectedSkillIndex != -1 && skillCasting) {
                hintText = "Đang thi triển Kỹ năng";
            } else if (cursorAnim.animIndex() == 3 && phase == 4 && selectedItemIndex == -1 && !usingItem) {
                hintText = "Hãy chọn vật phẩm sử dụng";
            } else if (cursorAnim.animIndex() == 5 && phase == 4 && selectedItemIndex != -1 && !usingItem) {
                hintText = "Hãy chọn đối tượng sử dụng";
            } else if (cursorAnim.animIndex() == 5 && phase == 4 && selectedItemIndex != -1 && usingItem) {
                hintText = "Vật phẩm đang sử dụng";
            } else if (cursorAnim.animIndex() == 4 && phase == 5) {
                hintText = "Mua sắm thương phẩm";
            } else if (phase == 7) {
                hintText = "Chiến đấu thắng lợi";
            } else if (cursorAnim.animIndex() == 5 && enemyTurn) {
                hintText = "Địch nhân đang hành động";
            }
        }
    }

    /**
     * Turns one key into a menu move, target choice or action start for the current phase.
     */
    public final void handleKey(int keyCode) {
        // Input counts only on the player's turn, with no action animation running, no other mode
        // above the fight and no command result pending. In this method -6 and 8 confirm, -7 backs
        // out, 1 and 6 move the list cursor up and down, and 2 and 5 step through members and
        // targets.
        if (!targeting && !enemyTurn && context.game.mode <= 1 && !actionLocked) {
            int action = translateKey(keyCode);
            switch (phase) {
                case 0:
                    switch (action) {
                        case -6:
                        case 8: {
                            Combatant combatant;
                            // Only a ready, living member can open the command menu.
                            if ((combatant = (Combatant) combatants.elementAt(activeIndex)).ready && !combatant.dead) {
                                phase = 1;
                                menuIndex = 0;
                                cursorAnim.setFrame(1);
                            } else {
                                resultText = "Không thể hành động!";
                                messageQueue.addElement(new String[] {"info", resultText});
                            }
                            break;
                        }
                        case 2:
                            // Browsing wraps around the party: with three members, moving below 0
                            // goes to 2.
                            activeIndex--;
                            if (activeIndex < 0) {
                                activeIndex = allyCount - 1;
                            }
                            break;
                        case 5:
                            ++activeIndex;
                            if (activeIndex > allyCount - 1) {
                                activeIndex = 0;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 1:
                    // Menu moves form a cross around entry 0: 4 on the 1 side, 2 on the 6 side, 3
                    // on the 2 side and 1 on the 5 side; from an outer entry, moves reach the
                    // adjacent outer entries or return to 0.
                    if (menuIndex == 0) {
                        switch (action) {
                            case 1:
                                menuIndex = 4;
                                break;
                            case 2:
                                menuIndex = 3;
                                break;
                            case 5:
                                menuIndex = 1;
                                break;
                            case 6:
                                menuIndex = 2;
                                break;
                            default:
                                break;
                        }
                    } else if (menuIndex == 1) {
                        switch (action) {
                            case 1:
                                menuIndex = 4;
                                break;
                            case 2:
                                menuIndex = 0;
                                break;
                            case 6:
                                menuIndex = 2;
                                break;
                            default:
                                break;
                        }
                    } else if (menuIndex == 2) {
                        switch (action) {
                            case 1:
                                menuIndex = 0;
                                break;
                            case 2:
                                menuIndex = 3;
                                break;
                            case 5:
                                menuIndex = 1;
                                break;
                            default:
                                break;
                        }
                    } else if (menuIndex == 3) {
                        switch (action) {
                            case 1:
                                menuIndex = 4;
                                break;
                            case 5:
                                menuIndex = 0;
                                break;
                            case 6:
                                menuIndex = 2;
                                break;
                            default:
                                break;
                        }
                    } else if (menuIndex == 4) {
                        switch (action) {
                            case 2:
                                menuIndex = 3;
                                break;
                            case 5:
                                menuIndex = 1;
                                break;
                            case 6:
                                menuIndex = 0;
                                break;
                            default:
                                break;
                        }
                    }

                    switch (action) {
                        // Back returns to choosing a member.
                        case -7:
                            phase = 0;
                            cursorAnim.setFrame(0);
                            break;
                        case -6:
                        case 8:
                            if (menuIndex == 0) {
                                // Attack starts on the first living enemy slot; if all are dead,
                                // targetIndex keeps its old value.
                                for (int i = allyCount; i < enemyCount + allyCount; i++) {
                                    if (!((Combatant) combatants.elementAt(i)).dead) {
                                        targetIndex = i - allyCount;
                                        break;
                                    }
                                }

                                phase = 2;
                                cursorAnim.setFrame(0);
                            } else if (menuIndex == 1) {
                                phase = 3;
                                selectedSkillIndex = -1;
                                cursorAnim.setFrame(2);
                                // listByIds is given the member's skill ids and listItems to fill;
                                // the cursor starts at the top.
                                ItemRegistry.listByIds(((Combatant) combatants.elementAt(activeIndex)).skills, listItems);
                                pageStart = 0;
                                scrollOffset = 0;
                            } else if (menuIndex == 2) {
                                phase = 4;
                                cursorAnim.setFrame(3);
                                // The bag is filled by listItems with the eight values 0 to 7,
                                // matching the item kinds phase 4 handles.
                                ItemRegistry.listItems(new short[]{0, 1, 2, 3, 4, 5, 6, 7}, listItems, 0);
                                pageStart = 0;
                                scrollOffset = 0;
                                selectedItemIndex = -1;
                            } else if (menuIndex == 3) {
                                phase = 5;
                                cursorAnim.setFrame(4);
                                // Shop stock is context.data.itemIds from index 1; index 0 is the
                                // gold amount paid out by command 21 in phase 5.
                                listItems.removeAllElements();

                                for (int i = 1; i < context.data.itemIds.length; i++) {
                                    listItems.addElement(ItemRegistry.getItem(context.data.itemIds[i]));
                                }

                                pageStart = 0;
                                scrollOffset = 0;
                                selectedItemIndex = -1;
                                shopOpen = false;
                            } else if (menuIndex == 4 && allowSpecial) {
                                phase = 9;
                                pendingAction = true;
                                queuedCommand = 22;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 2:
                    switch (action) {
                        case -7:
                            phase = 1;
                            cursorAnim.setFrame(1);
                            break;
                        case -6:
                        case 8: {
                            // A dead enemy slot can be highlighted but not attacked.
                            if (((Combatant) combatants.elementAt(targetIndex + allyCount)).dead) {
                                resultText = "Không có hiệu quả mục tiêu!";
                                messageQueue.addElement(new String[] {"info", resultText});
                                break;
                            }
                            Combatant activeCombatant;
                            // The attack starts only from the idle pose: the member steps 20
                            // pixels down and right of the enemy, loses its ready flag and begins
                            // action 1; damage and hand-over follow in update and paintScreen.
                            if ((activeCombatant = (Combatant) combatants.elementAt(activeIndex)).actionState == 0) {
                                activeCombatant.setPos(enemyPos[enemyCount - 1][targetIndex << 1] + 20, enemyPos[enemyCount - 1][(targetIndex << 1) + 1] + 20);
                                activeCombatant.setAction(1);
                                activeCombatant.ready = false;
                                lastFrameTick = -1;
                                lastSelected = -1;
                                targeting = true;
                            }
                            break;
                        }
                        case 2:
                            // Here 2 moves to the next enemy slot and 5 to the previous, wrapping
                            // at both ends.
                            ++targetIndex;
                            if (targetIndex > enemyCount - 1) {
                                targetIndex = 0;
                            }
                            break;
                        case 5:
                            --targetIndex;
                            if (targetIndex < 0) {
                                targetIndex = enemyCount - 1;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 3:
                    // Phase 3 has three stages: browsing the list, choosing a target once a skill
                    // is picked, and casting, during which nothing here applies.
                    if (selectedSkillIndex == -1 && !skillCasting) {
                        // With an empty list only back works.
                        if (listItems.size() == 0) {
                            switch (action) {
                                case -7:
                                    cursorAnim.setFrame(1);
                                    phase = 1;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }

                        switch (action) {
                            case -7:
                                cursorAnim.setFrame(1);
                                phase = 1;
                                break;
                            case -6:
                            case 8: {
                                Item targetItem = (Item) listItems.elementAt(scrollOffset + pageStart);
                                Combatant activeCombatant = (Combatant) combatants.elementAt(activeIndex);
                                // attributes[2] is the MP cost. It is checked here and subtracted when
                                // the target is confirmed.
                                if (targetItem.attributes[2] > activeCombatant.getStat(5, 0)) {
                                    resultText = "Không đủ Pháp lực!";
                                    messageQueue.addElement(new String[] {"info", resultText});
                                    break;
                                }

                                // selectedSkillIndex is the absolute list index; targets are then
                                // chosen in the party view.
                                selectedSkillIndex = scrollOffset + pageStart;
                                cursorAnim.setFrame(5);

                                for (int i = 0; i < allyCount; i++) {
                                    memberAnims[i].setFrame(1);
                                }

                                Item selectedSkill;
                                // The starting target depends on kind: 20 and 22 start on the
                                // first ready living ally, 24 on the first living enemy slot;
                                // other kinds keep targetIndex.
                                if ((selectedSkill = (Item) listItems.elementAt(selectedSkillIndex)).kind != 20 && selectedSkill.kind != 22) {
                                    if (selectedSkill.kind == 24) {
                                        for (int i = allyCount; i < enemyCount + allyCount; i++) {
                                            if (!((Combatant) combatants.elementAt(i)).dead) {
                                                targetIndex = i - allyCount;
                                                break;
                                            }
                                        }
                                    }
                                } else {
                                    for (int i = 0; i < allyCount; i++) {
                                        if (((Combatant) combatants.elementAt(i)).ready && !((Combatant) combatants.elementAt(i)).dead) {
                                            targetIndex = i;
                                            break;
                                        }
                                    }
                                }
                                break;
                            }
                            case 1:
                                // Up moves the cursor; at the top row with entries hidden above,
                                // the page scrolls instead. The description restarts scrolling on
                                // every move.
                                if (scrollOffset != 0 || pageStart <= 0) {
                                    --scrollOffset;
                                    if (scrollOffset < 0) {
                                        scrollOffset = 0;
                                    }
                                } else {
                                    --pageStart;
                                }

                                textScroll = -20;
                                break;
                            case 6: {
                                // Down: at the last visible row with more entries below, the page
                                // scrolls; otherwise the cursor moves and is clamped to the last
                                // row or the last entry. With 5 rows and 8 entries, the cursor
                                // stops at row 4 and further presses raise pageStart to 3, where
                                // entry 7 is selected.
                                int lastRow = cursorAnim.height(cursorAnim.frame(), 0) / 20 - 1;
                                if (scrollOffset == lastRow && pageStart + scrollOffset < listItems.size() - 1) {
                                    ++pageStart;
                                } else if (listItems.size() > lastRow) {
                                    ++scrollOffset;
                                    if (scrollOffset > lastRow) {
                                        scrollOffset = lastRow;
                                    }
                                } else {
                                    ++scrollOffset;
                                    if (scrollOffset > listItems.size() - 1) {
                                        scrollOffset = listItems.size() - 1;
                                    }
                                }

                                textScroll = -20;
                                break;
                            }
                            default:
                                break;
                        }
                    } else if (selectedSkillIndex != -1 && !skillCasting) {
                        Item targetItem;
                        // Kinds 20 and 22 pick among allies, wrapping at the party size.
                        if ((targetItem = (Item) listItems.elementAt(selectedSkillIndex)).kind == 20 || targetItem.kind == 22) {
                            switch (action) {
                                case 2:
                                    ++targetIndex;
                                    if (targetIndex > allyCount - 1) {
                                        targetIndex = 0;
                                    }
                                    break;
                                case 5:
                                    --targetIndex;
                                    if (targetIndex < 0) {
                                        targetIndex = allyCount - 1;
                                    }
                                    break;
                                default:
                                    break;
                            }

                            switch (action) {
                                case -7:
                                    selectedSkillIndex = -1;
                                    cursorAnim.setFrame(2);

                                    for (int i = 0; i < allyCount; i++) {
                                        memberAnims[i].setFrame(0);
                                    }
                                    break;
                                case -6:
                                case 8: {
                                    Combatant activeCombatant;
                                    (activeCombatant = (Combatant) combatants.elementAt(activeIndex)).setStat(5, 0, -targetItem.attributes[2], false);
                                    activeCombatant.setAction(2);
                                    activeCombatant.ready = false;
                                    lastFrameTick = -1;
                                    lastSelected = -1;
                                    targeting = true;
                                    skillAnim = new SpriteAnim("/ani/" + targetItem.attributes[1] + ".sp2", "/ani/" + GameUtils.findSpriteName(String.valueOf(targetItem.attributes[1])));
                                    skillCasting = true;
                                    break;
                                }
                                default:
                                    break;
                            }
                        } else if (targetItem.kind == 24) {
                            switch (action) {
                                case 2:
                                    ++targetIndex;
                                    if (targetIndex > enemyCount - 1) {
                                        targetIndex = 0;
                                    }
                                    break;
                                case 5:
                                    --targetIndex;
                                    if (targetIndex < 0) {
                                        targetIndex = enemyCount - 1;
                                    }
                                    break;
                                default:
                                    break;
                            }

                            switch (action) {
                                case -7:
                                    selectedSkillIndex = -1;
                                    cursorAnim.setFrame(2);

                                    for (int i = 0; i < allyCount; i++) {
                                        memberAnims[i].setFrame(0);
                                    }
                                    break;
                                case -6:
                                case 8: {
                                    // Kind 24 cannot be cast on a dead enemy slot.
                                    if (((Combatant) combatants.elementAt(targetIndex + allyCount)).dead) {
                                        resultText = "Không có hiệu quả mục tiêu!";
                                        messageQueue.addElement(new String[] {"info", resultText});
                                    } else {
                                        Combatant activeCombatant;
                                        (activeCombatant = (Combatant) combatants.elementAt(activeIndex)).setStat(5, 0, -targetItem.attributes[2], false);
                                        activeCombatant.setAction(2);
                                        activeCombatant.ready = false;
                                        lastFrameTick = -1;
                                        lastSelected = -1;
                                        targeting = true;
                                        skillAnim = new SpriteAnim("/ani/" + targetItem.attributes[1] + ".sp2", "/ani/" + GameUtils.findSpriteName(String.valueOf(targetItem.attributes[1])));
                                        skillCasting = true;
                                    }
                                    break;
                                }
                                default:
                                    break;
                            }
                        } else {
                            // Other kinds choose no target and cast on confirm.
                            switch (action) {
                                case -7:
                                    selectedSkillIndex = -1;
                                    cursorAnim.setFrame(2);

                                    for (int i = 0; i < allyCount; i++) {
                                        memberAnims[i].setFrame(0);
                                    }
                                    break;
                                case -6:
                                case 8: {
                                    Combatant activeCombatant;
                                    (activeCombatant = (Combatant) combatants.elementAt(activeIndex)).setStat(5, 0, -targetItem.attributes[2], false);
                                    activeCombatant.setAction(2);
                                    activeCombatant.ready = false;
                                    lastFrameTick = -1;
                                    lastSelected = -1;
                                    targeting = true;
                                    skillAnim = new SpriteAnim("/ani/" + targetItem.attributes[1] + ".sp2", "/ani/" + GameUtils.findSpriteName(String.valueOf(targetItem.attributes[1])));
                                    skillCasting = true;
                                    break;
                                }
                                default:
                                    break;
                            }
                        }
                    }
                    break;
                case 4:
                    // Phase 4 stages mirror phase 3: browse, choose a target, then wait for the
                    // effect.
                    if (selectedItemIndex == -1 && !usingItem) {
                        if (listItems.size() == 0) {
                            switch (action) {
                                case -7:
                                    cursorAnim.setFrame(1);
                                    phase = 1;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }

                        switch (action) {
                            case -7:
                                cursorAnim.setFrame(1);
                                phase = 1;
                                break;
                            case -6:
                            case 8: {
                                selectedItemIndex = pageStart + scrollOffset;
                                Item item;
                                // Kinds 0 and 2 start on the first ready living ally; other kinds
                                // keep targetIndex.
                                if ((item = (Item) listItems.elementAt(selectedItemIndex)).kind == 0 || item.kind == 2) {
                                    for (int i = 0; i < allyCount; i++) {
                                        if (((Combatant) combatants.elementAt(i)).ready && !((Combatant) combatants.elementAt(i)).dead) {
                                            targetIndex = i;
                                            break;
                                        }
                                    }
                                }

                                cursorAnim.setFrame(5);

                                for (int i = 0; i < allyCount; i++) {
                                    memberAnims[i].setFrame(1);
                                }
                                break;
                            }
                            case 1:
                                if (scrollOffset != 0 || pageStart <= 0) {
                                    --scrollOffset;
                                    if (scrollOffset < 0) {
                                        scrollOffset = 0;
                                    }
                                } else {
                                    --pageStart;
                                }

                                textScroll = -20;
                                break;
                            case 6: {
                                int pageEnd;
                                // Same paging rule as the skill list, with the list-length test
                                // done first.
                                if (listItems.size() > (pageEnd = cursorAnim.height(cursorAnim.frame(), 0) / 20 - 1)) {
                                    if (scrollOffset == pageEnd && pageStart + scrollOffset < listItems.size() - 1) {
                                        ++pageStart;
                                    } else {
                                        ++scrollOffset;
                                        if (scrollOffset > pageEnd) {
                                            scrollOffset = pageEnd;
                                        }
                                    }
                                } else {
                                    ++scrollOffset;
                                    if (scrollOffset > listItems.size() - 1) {
                                        scrollOffset = listItems.size() - 1;
                                    }
                                }

                                textScroll = -20;
                                break;
                            }
                            default:
                                break;
                        }
                    } else if (selectedItemIndex != -1 && !usingItem) {
                        Item item;
                        // Here 2 moves to the previous ally and 5 to the next, the reverse of
                        // skill targeting.
                        if ((item = (Item) listItems.elementAt(selectedItemIndex)).kind == 2 || item.kind == 0) {
                            switch (action) {
                                case 2:
                                    --targetIndex;
                                    if (targetIndex < 0) {
                                        targetIndex = allyCount - 1;
                                    }
                                    break;
                                case 5:
                                    ++targetIndex;
                                    if (targetIndex > allyCount - 1) {
                                        targetIndex = 0;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }

                        // Kind 4 steps through enemy slots.
                        if (item.kind == 4) {
                            switch (action) {
                                case 2:
                                    ++targetIndex;
                                    if (targetIndex > enemyCount - 1) {
                                        targetIndex = 0;
                                    }
                                    break;
                                case 5:
                                    --targetIndex;
                                    if (targetIndex < 0) {
                                        targetIndex = enemyCount - 1;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }

                        switch (action) {
                            case -7:
                                // Back also resets the list to its top.
                                selectedItemIndex = -1;
                                cursorAnim.setFrame(3);

                                for (int i = 0; i < allyCount; i++) {
                                    memberAnims[i].setFrame(0);
                                }

                                pageStart = 0;
                                scrollOffset = 0;
                                break;
                            case -6:
                            case 8: {
                                // The checks read combatants[targetIndex] as an ally: kind 2 needs
                                // a dead target, every other kind a living one, and a kind 0 item
                                // is refused when each value it restores is already at its
                                // ceiling, such as an item with only attributes[2] on a member
                                // whose stat 3 is full.
                                Combatant targetCombatant = (Combatant) combatants.elementAt(targetIndex);
                                Item targetItem;
                                if ((targetItem = (Item) listItems.elementAt(selectedItemIndex)).kind == 2 && !targetCombatant.dead) {
                                    resultText = "Không có hiệu quả mục tiêu!";
                                    messageQueue.addElement(new String[] {"info", resultText});
                                } else if (targetCombatant.dead && targetItem.kind != 2) {
                                    resultText = "Không có hiệu quả mục tiêu!";
                                    messageQueue.addElement(new String[] {"info", resultText});
                                } else if (targetCombatant.getStat(3, 0) >= targetCombatant.getStat(2, 3) && targetItem.attributes[2] != 0 && targetItem.attributes[3] == 0 && targetItem.kind == 0) {
                                    resultText = "Không thể sử dụng!";
                                    messageQueue.addElement(new String[] {"info", resultText});
                                } else if (targetCombatant.getStat(5, 0) >= targetCombatant.getStat(4, 3) && targetItem.attributes[2] == 0 && targetItem.attributes[3] != 0 && targetItem.kind == 0) {
                                    resultText = "Không thể sử dụng!";
                                    messageQueue.addElement(new String[] {"info", resultText});
                                } else if (targetCombatant.getStat(5, 0) >= targetCombatant.getStat(4, 3) && targetCombatant.getStat(3, 0) >= targetCombatant.getStat(2, 3) && targetItem.attributes[2] != 0 && targetItem.attributes[3] != 0 && targetItem.kind == 0) {
                                    resultText = "Không thể sử dụng!";
                                    messageQueue.addElement(new String[] {"info", resultText});
                                } else {
                                    usingItem = true;
                                    // Using an item ends the member's turn, as an attack does.
                                    ((Combatant) combatants.elementAt(activeIndex)).ready = false;
                                    lastFrameTick = -1;
                                    lastSelected = -1;
                                    targeting = true;
                                    skillAnim = new SpriteAnim("/ani/" + targetItem.attributes[1] + ".sp2", "/ani/" + GameUtils.findSpriteName(String.valueOf(targetItem.attributes[1])));
                                    // One unit is taken from the stock as the effect starts; the
                                    // restore itself happens on the effect's hit frame in update.
                                    ItemRegistry.addItem(targetItem.id, -1);
                                }
                                break;
                            }
                            default:
                                break;
                        }
                    }
                    break;
                case 5:
                    // Shop browsing uses the same list moves as the other panels, without the
                    // description reset.
                    if (!shopOpen) {
                        switch (action) {
                            case -7:
                                cursorAnim.setFrame(1);
                                phase = 1;
                                break;
                            case -6:
                            case 8:
                                // Row 0 sends command 21 and locks input until phase 5 reads the
                                // result; any other row opens the quantity box.
                                selectedItemIndex = pageStart + scrollOffset;
                                if (selectedItemIndex == 0) {
                                    queuedCommand = 21;
                                    pendingAction = true;
                                    actionLocked = true;
                                } else {
                                    shopOpen = true;
                                    quantityIndex = 0;
                                }
                                break;
                            case 1:
                                if (scrollOffset != 0 || pageStart <= 0) {
                                    --scrollOffset;
                                    if (scrollOffset < 0) {
                                        scrollOffset = 0;
                                    }
                                } else {
                                    --pageStart;
                                }
                                break;
                            case 6: {
                                int max;
                                if (scrollOffset == (max = cursorAnim.height(cursorAnim.frame(), 0) / 20 - 1) && pageStart + scrollOffset < listItems.size() - 1) {
                                    ++pageStart;
                                } else if (listItems.size() > max) {
                                    ++scrollOffset;
                                    if (scrollOffset > max) {
                                        scrollOffset = max;
                                    }
                                } else {
                                    ++scrollOffset;
                                    if (scrollOffset > listItems.size() - 1) {
                                        scrollOffset = listItems.size() - 1;
                                    }
                                }
                                break;
                            }
                            default:
                                break;
                        }
                    } else {
                        switch (action) {
                            case -7:
                                shopOpen = false;
                                break;
                            case -6:
                            case 8: {
                                Item targetItem = (Item) listItems.elementAt(selectedItemIndex);
                                // Buying: too little gold also sends command 21 and locks input;
                                // an item ItemRegistry.isFull reports full at 99 is refused;
                                // otherwise gold is paid, the units added and the box closed. With
                                // price 25 and 10 units the cost is 250.
                                int[] prices = new int[] {targetItem.price, targetItem.price * 3, targetItem.price * 10};
                                int[] quantities = new int[] {1, 3, 10};
                                if (context.game.gold < prices[quantityIndex]) {
                                    queuedCommand = 21;
                                    pendingAction = true;
                                    actionLocked = true;
                                } else if (ItemRegistry.isFull(targetItem.id, 99, false)) {
                                    messageQueue.addElement(new String[] {"info", "Vật phẩm đã đủ!", "30", "1"});
                                } else {
                                    context.game.gold -= prices[quantityIndex];
                                    context.hud.setValue(1, context.game.gold);
                                    ItemRegistry.addItem(targetItem.id, quantities[quantityIndex]);
                                    shopOpen = false;
                                }
                                break;
                            }
                            case 1:
                                // The quantity choice is clamped to 0..2 without wrapping.
                                --quantityIndex;
                                if (quantityIndex < 0) {
                                    quantityIndex = 0;
                                }
                                break;
                            case 6:
                                ++quantityIndex;
                                if (quantityIndex > 2) {
                                    quantityIndex = 2;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    public final void keyReleased(int keyCode) {
    }

    /**
     * Taps in the bottom 20-pixel strip act as soft keys: the left 48 pixels confirm and the right
     * 48 go back, other taps are ignored. The edge values x 0, 48 and 192 and y 300 do not count.
     */
    public final void pointerPressed(int x, int y) {
        if (x > 0 && x < 48 && 300 < y && y < 320) {
            handleKey(-6);
        } else if (192 < x && x < 240 && 300 < y && y < 320) {
            handleKey(-7);
        }
    }

    public final void pointerReleased(int x, int y) {
    }

    /**
     * True when no ally is alive, and also for a party of zero.
     */
    private boolean allAlliesDead() {
        for (int i = 0; i < allyCount; i++) {
            if (!((Combatant) combatants.elementAt(i)).dead) {
                return false;
            }
        }
        return true;
    }

    /**
     * Each frame ages every floating number; once its timer reaches duration it is drawn 20 pixels
     * left of its point in the font for its kind, then moved by the next knockbackOffsets step.
     * After 11 drawn frames it is removed and i steps back so the effect that moves into that
     * index is not skipped.
     */
    private void paintEffects(Graphics g) {
        for (int i = 0; i < effects.size(); i++) {
            FloatingText effect;
            if (++(effect = (FloatingText) effects.elementAt(i)).timer >= effect.duration) {
                if (effect.kind == 0) {
                    GameUtils.drawNumber(g, hpFontKey, effect.x - 20, effect.y, effect.value, true, true);
                } else if (effect.kind == 1) {
                    GameUtils.drawNumber(g, mpFontKey, effect.x - 20, effect.y, effect.value, true, true);
                }

                effect.x += knockbackOffsets[effect.frame][0];
                effect.y += knockbackOffsets[effect.frame][1];
                ++effect.frame;
                if (effect.frame >= knockbackOffsets.length) {
                    effects.removeElementAt(i);
                    --i;
                }
            }
        }
    }

    /**
     * Nothing is handled while another mode is above the fight, so messages wait until it closes.
     */
    private void processMessages() {
        if (context.game.mode > 1) {
            return;
        }

        if (messageQueue.size() > 0) {
            String[] message = (String[]) messageQueue.elementAt(0);
            messageQueue.removeElementAt(0);
            int handler = -1;
            // The message name is matched by hashCode against the four handler names; a name that
            // matches none is dropped.
            int[][] messageHandlers = new int[][] {{"info".hashCode(), 0}, {"ChangeGS".hashCode(), 1}, {"ExitFight".hashCode(), 2}, {"ptext".hashCode(), 3}};

            int j;
            for (j = 0; j < messageHandlers.length; j++) {
                if (message[0].hashCode() == messageHandlers[j][0]) {
                    handler = messageHandlers[j][1];
                    break;
                }
            }

            switch (handler) {
                case 0:
                    // An info message with only a text uses showMessage; a third field is passed
                    // as a timing value with -2; a fourth field equal to 1 switches the first
                    // argument to -1. The messages carrying "30" and "1" in this class take that
                    // last form.
                    if (message.length <= 2) {
                        context.game.showMessage(-1, message[1], null, true);
                    } else if (message.length <= 3) {
                        context.game.showTimedMessage(-2, message[1], null, true, GameUtils.parseValue(message[2]));
                    } else if (message.length <= 4) {
                        context.game.showTimedMessage((GameUtils.parseValue(message[3]) == 1) ? -1 : -2, message[1], null, true, GameUtils.parseValue(message[2]));
                    }
                    break;
                case 1:
                    // ChangeGS jumps straight to phase stateCodes[n]; after the special command,
                    // victory is reached this way with n = 7.
                    j = Integer.parseInt(message[1]);
                    phase = stateCodes[j];
                    break;
                case 2:
                    // ExitFight steps context.game.mode down by one and then sets mode 4.
                    context.game.mode--;
                    context.game.setMode(4);
                    break;
                case 3:
                    context.game.flushText();
                    break;
                default:
                    break;
            }
        }
    }
}
