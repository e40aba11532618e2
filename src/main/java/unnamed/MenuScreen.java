/*
 * Drives the title menu of a 240 by 320 MIDP game as a state machine held in the state field.
 * handleKey turns translated key actions into state changes and sound settings. update performs
 * the entry the cursor has selected, or builds a message panel. paintScreen draws whichever state
 * is current. loadScreen must run before state 1 is painted, because it loads the menu strip,
 * computes item geometry and creates the renderer. The cursor walks two lists, the menu entries
 * built in the constructor and the save-slot dates added in loadScreen, and its state and depth
 * decide what update acts on.
 */
package unnamed;

import Engine.Midlet;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements Overlay and hands itself to the MenuRenderer built in loadScreen, so that renderer
 * keeps a reference back to this screen.
 */
public final class MenuScreen extends BaseScreen implements Overlay {
    /**
     * Main menu entries, filled in the constructor from one of the two code lists; the cursor
     * holds this Vector at index 1 of its list array.
     */
    private Vector menuItems = new Vector();
    /**
     * One entry per save slot, labelled with the three saved dates read in loadScreen; it is
     * cursor list 2, where update loads slot depth + 1.
     */
    private Vector saveSlotItems = new Vector();
    /**
     * Created afresh in update state 253 and then drawn and scrolled in state 252; it is null
     * before the first message is built.
     */
    private TextPanel textPanel;
    /**
     * Link of the chosen pending message, set in update state 253 and opened on confirm in state
     * 252; locals named url in handleKey and update hide this field.
     */
    private String url = null;
    /**
     * Optional picture for the chosen message; when set, the message states paint it on black
     * instead of drawing the menu behind the panel.
     */
    private Image bannerImage = null;
    /**
     * Geometry of the message box, set in update state 253: width 238 at x 2, with height and top
     * derived from the font height.
     */
    private int panelWidth = 0;
    private int panelHeight = 0;
    private int panelX = 0;
    private int panelTop = 0;
    /**
     * Non-null only when the chosen message has a non-empty url; it gates both the left button and
     * the confirm action in state 252.
     */
    private String actionLabel = null;
    /**
     * Vertical strip with one row per menu item; its height divided by itemCount gives itemHeight.
     */
    private Image menuImage;
    private Image backgroundImage;
    /**
     * 251 is the opening sound prompt; loadScreen switches to 1 (main menu) when launchMode is
     * already 1.
     */
    private int state = 251;
    /**
     * Computed default menu position, used only when the GameUtils skin or plain coordinates are
     * zero.
     */
    private int menuX = 0;
    private int menuY = 0;
    /**
     * Height of one row of menuImage, and the step between highlight slices in paintMenu.
     */
    private int itemHeight;
    /**
     * Set when both skin coordinates are non-zero; it switches the highlight from a strip slice to
     * the system_9 tile set.
     */
    private boolean useSkin = false;
    /**
     * Maps a cursor depth to its menu code; it always points at one of the two static arrays
     * below.
     */
    private String[] itemCodes;
    /**
     * List array indexed by cursor state: slot 1 is menuItems, slot 2 is saveSlotItems, and the
     * other three slots are null.
     */
    private MenuCursor cursor = new MenuCursor(new Vector[] {null, menuItems, saveSlotItems, null, null});

    /**
     * Six codes used while GameUtils.gameOver is false; entries 0 and 1 are acted on by position
     * in update, later entries by their code.
     */
    private static final String[] menuCodesShort = new String[] {"1", "2", "3", "4", "5", "6"};
    /**
     * The full list inserts "7" before "6", so the exit code stays last and the list grows to
     * seven rows.
     */
    private static final String[] menuCodesFull = new String[] {"1", "2", "3", "4", "5", "7", "6"};
    /**
     * Ten values passed unchanged to GameUtils.addButtons for either code list.
     */
    private static final int[] menuDefaults = new int[] {0, 2, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Number of menu rows, kept equal to the length of itemCodes so the strip split matches the
     * entries.
     */
    private int itemCount = 0;
    private MenuRenderer renderer;

    /**
     * Clears both lists and fills menuItems from the list chosen by GameUtils.gameOver, setting
     * itemCodes and itemCount from that same array so that update's code lookup and loadScreen's
     * row height agree.
     */
    public MenuScreen() {
        this.menuItems.removeAllElements();
        this.saveSlotItems.removeAllElements();
        if (!GameUtils.gameOver) {
            GameUtils.addButtons(this.menuItems, menuCodesShort, menuDefaults);
            this.itemCodes = menuCodesShort;
            this.itemCount = menuCodesShort.length;
        } else {
            GameUtils.addButtons(this.menuItems, menuCodesFull, menuDefaults);
            this.itemCodes = menuCodesFull;
            this.itemCount = menuCodesFull.length;
        }
    }

    /**
     * Reads the save dates, loads images and builds the renderer; an exception anywhere aborts the
     * remaining steps and clears the GameUtils cache, so the renderer is not rebuilt.
     */
    public final void loadScreen() {
        try {
            this.context.game.loadSaveDates();
            // Adds three slot entries labelled with savedDates 0 to 2, passing no defaults.
            GameUtils.addButtons(this.saveSlotItems, new String[] {this.context.game.savedDates[0], this.context.game.savedDates[1], this.context.game.savedDates[2]}, null);
            // launchMode is set to 1 further down, so on any later load the sound prompt is
            // skipped and the menu opens directly.
            if (this.context.launchMode == 1) {
                this.state = 1;
            }

            this.backgroundImage = GameUtils.loadImage("/logoback.png");
            this.menuImage = GameUtils.loadImage("/menu.png");
            // Music starts here only when it is not already playing and the prompt is not pending;
            // in state 251 the prompt's answer starts it instead.
            if (!this.context.sound.isPlaying() && this.state != 251) {
                this.context.sound.play(0, -1);
            }

            this.context.launchMode = 1;
            // The strip is split evenly: a 210 pixel strip with 7 items gives 30 pixel rows, and
            // integer division drops any remainder.
            this.itemHeight = this.menuImage.getHeight() / this.itemCount;
            // Centers the strip in the 240 wide screen and places one row 10 pixels above the
            // bottom, so 30 pixel rows give menuY 280.
            this.menuX = (240 - this.menuImage.getWidth()) / 2;
            this.menuY = 320 - this.itemHeight - 10;
            if (GameUtils.skinMenuX != 0 && GameUtils.skinMenuY != 0) {
                this.useSkin = true;
                ImageLoader.preload("system_9");
            }

            // The renderer needs the images, cursor and skin flag set above, so it must be built
            // after them.
            this.renderer = new MenuRenderer(this);
            renderer.setup(backgroundImage, menuImage, cursor, useSkin);
            renderer.setPosition(menuX, menuY);
        } catch (Exception e) {
            GameUtils.clearCache();
        }

    }

    /**
     * Translates the raw key once, then dispatches on state; each state accepts its own actions
     * and returns on the rest.
     */
    public final void handleKey(int keyCode) {
        int action = this.translateKey(keyCode);
        switch (this.state) {
            // Actions 2 and 5 move the cursor one entry up or down; any other action leaves the
            // switch unhandled, and update reads the selection from the cursor.
            case 1:
                if (action == 2) {
                    this.cursor.move(-1);
                    return;
                }

                if (action == 5) {
                    this.cursor.move(1);
                    return;
                }
                break;
            // Action -7 moves on to the message state 252, and -6 goes back to the menu and resets
            // ScreenManager.
            case 100:
                switch (action) {
                    case -7:
                        this.state = 252;
                        return;
                    case -6:
                        this.state = 1;
                        ScreenManager.reset();
                        return;
                    default:
                        return;
                }
            case 101:
                switch (action) {
                    case -6:
                    case 8:
                        // exitGame sits in finally, so the game exits whether platformRequest
                        // succeeds or throws, even though the catch returns.
                        String url = Midlet.getProperty("WAPURL");

                        try {
                            Midlet.app.platformRequest(url);
                        } catch (Exception e) {
                            return;
                        } finally {
                            this.context.exitGame();
                        }

                        return;
                    case -7:
                        this.context.exitGame();
                        return;
                    default:
                        return;
                }
            // Action -7 goes back to the menu; confirm moves to state 101, whose confirm opens the
            // WAPURL link.
            case 102:
                switch (action) {
                    case -7:
                        this.state = 1;
                        return;
                    case -6:
                    case 8:
                        this.state = 101;
                        return;
                    default:
                        return;
                }
            // Confirm behaves as in state 101, but -7 returns to the menu instead of exiting.
            case 250:
                switch (action) {
                    case -6:
                    case 8:
                        String url = Midlet.getProperty("WAPURL");

                        try {
                            Midlet.app.platformRequest(url);
                        } catch (Exception e) {
                            return;
                        } finally {
                            this.context.exitGame();
                        }

                        return;
                    case -7:
                        this.state = 1;
                        return;
                    default:
                        return;
                }
            // Answers the sound prompt: -6 unmutes, lifts a zero volume to 2, starts playback and
            // saves flag 1; -7 mutes, zeroes the volume and saves flag 0. Both open the menu.
            case 251:
                switch (action) {
                    case -6:
                        this.context.sound.setMuted(false);
                        if (GameUtils.volume == 0) {
                            GameUtils.volume = 2;
                        }

                        this.context.sound.play(0, -1);
                        this.state = 1;
                        ScreenManager.reset();
                        GameUtils.saveSettings(true, this.context, 1);
                        return;
                    case -7:
                        this.context.sound.setMuted(true);
                        GameUtils.volume = 0;
                        GameUtils.saveSettings(true, this.context, 0);
                        this.state = 1;
                        ScreenManager.reset();
                        return;
                    default:
                        return;
                }
            // A message without a link has no confirm action, because confirm needs actionLabel;
            // actions 1 and 6 go to the text panel for scrolling.
            case 252:
                if (action == -7) {
                    this.context.exitGame();
                    return;
                }

                if ((action == -6 || action == 8) && this.actionLabel != null) {
                    try {
                        Midlet.app.platformRequest(this.url);
                    } catch (Exception e) {
                    }

                    this.context.exitGame();
                    return;
                }

                if (action == 1 || action == 6) {
                    this.textPanel.scroll(action);
                    return;
                }
                break;
            // Volume screen, entered from menu code 5, which stores the starting volume in
            // GameUtils.defaultVolume.
            case 255:
                switch (action) {
                    // Keeps the current volume and saves flag 0 when it is zero, otherwise flag 1.
                    case -6:
                    case 8:
                        if (GameUtils.volume == 0) {
                            GameUtils.saveSettings(true, this.context, 0);
                        } else {
                            GameUtils.saveSettings(true, this.context, 1);
                        }

                        ScreenManager.reset();
                        this.state = 1;
                        return;
                    case -7:
                        // Cancelling restores the volume saved when this screen was entered, then
                        // brings the player state in line with it.
                        GameUtils.volume = GameUtils.defaultVolume;
                        this.context.sound.setVolume(GameUtils.defaultVolume * 10);
                        // Example: entering at 4 and lowering to 0 mutes playback; cancel sets the
                        // volume back to 4 and, as the player is muted, unmutes and restarts it.
                        if (this.context.sound.isMuted() && GameUtils.defaultVolume > 0) {
                            this.context.sound.setMuted(false);
                            this.context.sound.play(0, -1);
                        } else if (GameUtils.volume <= 0) {
                            this.context.sound.setMuted(true);
                            this.context.sound.stop();
                        }

                        ScreenManager.reset();
                        this.state = 1;
                        return;
                    default:
                        return;
                    case 2:
                        // Volume runs 0 to 9 and the player volume is volume times 10, so level 9
                        // maps to 90.
                        if (GameUtils.volume > 0) {
                            --GameUtils.volume;
                            this.context.sound.setVolume(GameUtils.volume * 10);
                        }

                        // Once volume reaches 0 and the player is not muted, playback is muted
                        // and paused.
                        if (GameUtils.volume > 0 || this.context.sound.isMuted()) {
                            return;
                        }

                        this.context.sound.setMuted(true);
                        this.context.sound.pause();
                        return;
                    case 5:
                        if (GameUtils.volume < 9) {
                            ++GameUtils.volume;
                            this.context.sound.setVolume(GameUtils.volume * 10);
                        }

                        // A muted player is unmuted and restarted from the start after raising the
                        // volume.
                        if (this.context.sound.isMuted()) {
                            this.context.sound.setMuted(false);
                            this.context.sound.play(0, -1);
                            return;
                        }

                        return;
                }
        }

    }

    /**
     * Drops image and renderer references before asking for collection, then pauses the music and
     * leaves the screen.
     */
    public final void unload() {
        this.backgroundImage = null;
        this.menuImage = null;
        this.renderer = null;
        System.gc();
        this.context.sound.pause();
        ScreenManager.reset();
    }

    /**
     * In state 1 it performs the selected entry; in state 253 it builds the message panel and
     * switches to 252; other states do nothing.
     */
    public final void update() {
        switch (this.state) {
            case 1:
                // Selection acts only while no box is open and the cursor is on the
                // second level.
                if (this.context.game.dialog.isDone()) {
                    // Nothing happens unless getLevel is 2; cursor.state then picks the list, and
                    // depth the entry within it.
                    int level = this.cursor.getLevel();
                    int idx = this.cursor.depth;
                    if (level == 2) {
                        // Entry 0 sets the context flag and runs trigger 0; entry 1 loads slot 1
                        // and runs trigger 100, or shows an info message when loading fails.
                        if (this.cursor.state == 1) {
                            switch (idx) {
                                case 0:
                                    this.context.setFlag(true);
                                    this.context.game.runCommand(new String[] {"trigger", "0"}, false);
                                    break;
                                case 1:
                                    if (!this.context.game.loadGame(1)) {
                                        this.context.game.runCommand(new String[] {"info", "Lưu trữ không hợp lệ!", "30", "1"}, false);
                                    } else {
                                        this.context.game.runCommand(new String[] {"trigger", "100"}, false);
                                    }

                                    // The cursor position is reset after the slot 1 attempt,
                                    // whether or not the load worked.
                                    this.cursor.row = 1;
                                    this.cursor.col = 0;
                                    break;
                                default:
                                    // == compares references, and these match because itemCodes
                                    // holds the literals of the static arrays, which the language
                                    // interns like the literals written here.
                                    if (this.itemCodes[idx] == "3") {
                                        this.context.showHelp(true);
                                    }

                                    if (this.itemCodes[idx] == "4") {
                                        this.context.showHelp(false);
                                    }

                                    if (this.itemCodes[idx] == "5") {
                                        // Recording the current volume lets cancel on the volume
                                        // screen restore it.
                                        this.state = 255;
                                        GameUtils.defaultVolume = GameUtils.volume;
                                        break;
                                    }

                                    // Code 7 exists only in the full list, which is chosen when
                                    // GameUtils.gameOver is set.
                                    if (GameUtils.gameOver && this.itemCodes[idx] == "7") {
                                        try {
                                            String url = Midlet.getProperty("WAPURL");
                                            Midlet.app.platformRequest(url);
                                        } catch (Exception exception) {
                                        }

                                        break;
                                    }

                                    // With pending messages a message is shown next (state 253);
                                    // otherwise the game ends.
                                    if (this.itemCodes[idx] == "6") {
                                        if (SceneScreen.pendingMessages != null) {
                                            this.state = 253;
                                            break;
                                        }

                                        this.context.exitGame();
                                    }
                                    break;
                            }
                        }

                        // A slot entry runs trigger 100 and then loads slot depth + 1, so depth 0
                        // loads slot 1; on failure messages[25] is shown and the cursor row is
                        // left unchanged.
                        if (this.cursor.state == 2) {
                            this.context.game.runCommand(new String[] {"trigger", "100"}, false);
                            if (!this.context.game.loadGame(this.cursor.depth + 1)) {
                                this.context.game.showMessage(-1, GameUtils.messages[25], null, true);
                                return;
                            }

                            this.cursor.row = 1;
                        }
                    }
                }

                return;
            // With a 16 pixel font the panel is 16 * 4 + 4 = 68 tall and panelTop is 320 - 68 - 2
            // - 16 - 10 = 224, leaving room for the button row below it.
            case 253:
                int appColor = GameUtils.titleColor;
                this.textPanel = new TextPanel();
                this.panelWidth = 238;
                this.panelHeight = (TextMetrics.fontHeight << 2) + 4;
                this.panelX = 2;
                this.panelTop = 320 - this.panelHeight - 2 - TextMetrics.fontHeight - 10;
                // pendingMessages holds groups of three: text, url and image path. size / 3 counts
                // the groups, and group i starts at i * 3, so with six elements group 1 uses
                // elements 3, 4 and 5.
                int index = GameUtils.nextRandomPositive(SceneScreen.pendingMessages.size() / 3);

                try {
                    String resPath;
                    // A non-empty path loads the image from the jar root and switches the text to
                    // white for the black background; a failed load leaves no banner and keeps the
                    // title color, because the color is only changed after createImage returns.
                    if ((resPath = (String)SceneScreen.pendingMessages.elementAt(index * 3 + 2)).length() > 0) {
                        this.bannerImage = Image.createImage(new StringBuffer("/").append(resPath).toString());
                        appColor = 16777215;
                    } else {
                        this.bannerImage = null;
                        appColor = GameUtils.titleColor;
                    }
                } catch (Exception exception) {
                    this.bannerImage = null;
                }

                this.url = (String)SceneScreen.pendingMessages.elementAt(index * 3 + 1);
                if (this.url != null) {
                    this.actionLabel = "Download";
                } else {
                    this.actionLabel = null;
                }

                // An empty url clears the label as well.
                if (this.url == null || this.url.length() <= 0) {
                    this.actionLabel = null;
                }

                String message = (String)SceneScreen.pendingMessages.elementAt(index * 3);
                // Moving to 252 right after building the panel means this setup runs once per
                // message, not on every update.
                this.textPanel.show(message, this.panelX, this.panelTop, this.panelWidth, this.panelHeight, appColor, 20);
                this.state = 252;
                break;
            // State 254 is left without any action.
            case 254:
                return;
            default:
                break;
        }

    }

    /**
     * Draws the same states as paintScreen, but gives every soft-key frame a fixed width of twice
     * sidePadding plus 4 instead of measuring each label.
     */
    private void paintOverlay(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        switch (this.state) {
            case 1:
                this.renderer.paint(graphics);
                break;
            case 100:
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                graphics.setColor(16777215);
                // Anchor 17 is Graphics HCENTER|TOP; 36 and 40 are BOTTOM|LEFT and BOTTOM|RIGHT,
                // so the two answers sit in the bottom corners at x 5 and 235.
                graphics.drawString("Xác nhận thoát?", 120, 160 - TextMetrics.fontHeight / 2, 17);
                graphics.drawString("Không", 5, 315, 36);
                graphics.drawString("Có", 235, 315, 40);
                return;
            case 101:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                graphics.setColor(16777215);
                graphics.drawString("Game khác", 120, 160 - TextMetrics.fontHeight, 17);
                graphics.drawString("Tất cả đều có tại mục Game khác", 120, 160, 17);
                break;
            case 102:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                graphics.setColor(16777215);
                graphics.drawString("Xác nhận thoát?", 120, 160 - TextMetrics.fontHeight / 2, 17);
                break;
            case 250:
            case 252:
                graphics.setClip(0, 0, 240, 320);
                if (this.bannerImage != null) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 320);
                    // (320 - (320 - panelTop) - height) / 2 reduces to (panelTop - height) / 2,
                    // centering the banner above the panel: panelTop 224 and a 100 pixel image
                    // give y 62.
                    graphics.drawImage(this.bannerImage, (240 - this.bannerImage.getWidth()) / 2, (320 - (320 - this.panelTop) - this.bannerImage.getHeight()) / 2, 20);
                } else {
                    this.renderer.paint(graphics);
                    graphics.setColor(GameUtils.panelColors[2]);
                    graphics.fillRect(0, this.panelTop - 2, 239, this.panelHeight + 2);
                    graphics.setColor(16777215);
                    graphics.drawRect(0, this.panelTop - 2, 239, this.panelHeight + 2);
                }

                // Any exception while drawing the panel or the buttons ends the paint quietly;
                // both paths return, so the shared button row below is skipped.
                try {
                    this.textPanel.paint(graphics);
                    graphics.setClip(0, 0, 240, 320);
                    if (this.actionLabel != null) {
                        // -16777216 is 0xFF000000, so the OR sets the full alpha byte on the
                        // gradient color.
                        GameUtils.drawFrameWithColors(graphics, 0, 320 - TextMetrics.fontHeight - 5, (TextMetrics.sidePadding << 1) + 4, TextMetrics.fontHeight + 5, GameUtils.gradientColors[1] | -16777216);
                    }

                    GameUtils.drawFrameWithColors(graphics, 240 - (TextMetrics.sidePadding << 1) - 4, 320 - TextMetrics.fontHeight - 5, (TextMetrics.sidePadding << 1) + 4, TextMetrics.fontHeight + 5, GameUtils.gradientColors[1] | -16777216);
                    graphics.setColor(GameUtils.titleColor);
                    if (this.actionLabel != null) {
                        GameUtils.drawText(graphics, this.actionLabel, 2, 320 - TextMetrics.fontHeight - 3);
                    }

                    GameUtils.drawText(graphics, "Thoát", 240 - (TextMetrics.sidePadding << 1) - 2, 320 - TextMetrics.fontHeight - 3);
                    return;
                } catch (Exception exception) {
                    return;
                }
            // Sound prompt screen; it returns early because it draws its own pair of buttons.
            case 251:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                graphics.setColor(255, 255, 255);
                BaseScreen.drawText(graphics, "Có bật âm thanh không?", (240 - BaseScreen.textWidth("Có bật âm thanh không?")) / 2, (320 - TextMetrics.fontHeight) / 2);
                int y = 320 - TextMetrics.fontHeight - 4;
                GameUtils.drawFrame(graphics, 0, y, (TextMetrics.sidePadding << 1) + 4, TextMetrics.fontHeight + 4, GameUtils.gradientColors);
                GameUtils.drawFrame(graphics, 240 - (TextMetrics.sidePadding << 1) - 4, y, (TextMetrics.sidePadding << 1) + 4, TextMetrics.fontHeight + 4, GameUtils.gradientColors);
                graphics.setColor(GameUtils.titleColor);
                BaseScreen.drawText(graphics, "Mở", 2, y + 2);
                BaseScreen.drawText(graphics, "Đóng", 240 - (TextMetrics.sidePadding << 1) - 2, y + 2);
                return;
            case 255:
                GameUtils.drawVolumeBar(graphics);
                break;
            default:
                break;
        }

        // States that break out of the switch reach this shared bar: the left frame is always
        // drawn, the right one only away from the main entry list or on the volume screen.
        int btnY = 320 - TextMetrics.fontHeight - 4;
        GameUtils.drawFrame(graphics, 0, btnY, (TextMetrics.sidePadding << 1) + 4, TextMetrics.fontHeight + 4, GameUtils.gradientColors);
        if (this.cursor.state != 1 || this.state == 255) {
            GameUtils.drawFrame(graphics, 240 - (TextMetrics.sidePadding << 1) - 4, btnY, (TextMetrics.sidePadding << 1) + 4, TextMetrics.fontHeight + 4, GameUtils.gradientColors);
        }

        graphics.setColor(GameUtils.titleColor);
        BaseScreen.drawText(graphics, "Xác nhận", 2, btnY + 2);
        if (this.cursor.state != 1 || this.state == 255) {
            BaseScreen.drawText(graphics, "Hủy bỏ", 240 - (TextMetrics.sidePadding << 1) - 2, btnY + 2);
        }
    }

    /**
     * Draws the highlight for the current entry and returns true, except in cursor state 2, where
     * it draws nothing and returns false.
     */
    public final boolean paintMenu(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        int level = this.cursor.depth;
        int menuXOffset;
        int menuYOffset;
        if (this.useSkin) {
            // A zero coordinate counts as unset and falls back to the computed menuX or menuY.
            menuXOffset = GameUtils.skinMenuX != 0 ? GameUtils.skinMenuX : this.menuX;
            menuYOffset = GameUtils.skinMenuY != 0 ? GameUtils.skinMenuY : this.menuY;
        } else {
            menuXOffset = GameUtils.plainMenuX != 0 ? GameUtils.plainMenuX : this.menuX;
            menuYOffset = GameUtils.plainMenuY != 0 ? GameUtils.plainMenuY : this.menuY;
        }

        switch (this.cursor.state) {
            case 1:
                if (!this.useSkin) {
                    // Uses level * itemHeight as the offset into the strip, so with 30 pixel rows
                    // the third entry (level 2) takes the slice at 60.
                    ImageUtil.drawTile(graphics, this.menuImage, menuXOffset, menuYOffset, 0, level * this.itemHeight, this.menuImage.getWidth(), this.itemHeight);
                    break;
                }

                // The skinned highlight moves down by GameUtils.skinRowStep pixels per item.
                ImageLoader.getTileSet("system_9").draw(graphics, menuXOffset, menuYOffset + level * GameUtils.skinRowStep);
                break;
            case 2:
                return false;
            default:
                break;
        }
        return true;
    }

    /**
     * Draws nothing and returns false for any item.
     */
    public final boolean drawListItem(Graphics graphics, Object item, int x, int y) {
        return false;
    }

    /**
     * Clips to the full screen and paints the current state; states 100, 250, 252 and 251 return
     * early, and the rest fall through to the shared bottom bar.
     */
    public final void paintScreen(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        switch (this.state) {
            case 1:
                this.renderer.paint(graphics);
                break;
            case 100:
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                graphics.setColor(16777215);
                graphics.drawString("Xác nhận thoát?", 120, 160 - TextMetrics.fontHeight / 2, 17);
                graphics.drawString("Không", 5, 315, 36);
                graphics.drawString("Có", 235, 315, 40);
                return;
            case 101:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                graphics.setColor(16777215);
                graphics.drawString("Game khác", 120, 160 - TextMetrics.fontHeight, 17);
                graphics.drawString("Tất cả đều có tại mục Game khác", 120, 160, 17);
                break;
            case 102:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                graphics.setColor(16777215);
                graphics.drawString("Xác nhận thoát?", 120, 160 - TextMetrics.fontHeight / 2, 17);
                break;
            case 250:
            case 252:
                graphics.setClip(0, 0, 240, 320);
                if (this.bannerImage != null) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 320);
                    graphics.drawImage(this.bannerImage, (240 - this.bannerImage.getWidth()) / 2, (320 - (320 - this.panelTop) - this.bannerImage.getHeight()) / 2, 20);
                } else {
                    this.renderer.paint(graphics);
                    graphics.setColor(GameUtils.panelColors[2]);
                    graphics.fillRect(0, this.panelTop - 2, 239, this.panelHeight + 2);
                    graphics.setColor(16777215);
                    graphics.drawRect(0, this.panelTop - 2, 239, this.panelHeight + 2);
                }

                try {
                    this.textPanel.paint(graphics);
                    graphics.setClip(0, 0, 240, 320);
                    if (this.actionLabel != null) {
                        // Message buttons are the label width plus 4, so the right frame starts at
                        // 240 minus its width and its text sits 2 pixels inside it.
                        int actionW = BaseScreen.textWidth(this.actionLabel) + 4;
                        GameUtils.drawFrameWithColors(graphics, 0, 320 - TextMetrics.fontHeight - 5, actionW, TextMetrics.fontHeight + 5, GameUtils.gradientColors[1] | -16777216);
                    }

                    int exitW = BaseScreen.textWidth("Thoát") + 4;
                    GameUtils.drawFrameWithColors(graphics, 240 - exitW, 320 - TextMetrics.fontHeight - 5, exitW, TextMetrics.fontHeight + 5, GameUtils.gradientColors[1] | -16777216);
                    graphics.setColor(GameUtils.titleColor);
                    if (this.actionLabel != null) {
                        GameUtils.drawText(graphics, this.actionLabel, 2, 320 - TextMetrics.fontHeight - 3);
                    }

                    GameUtils.drawText(graphics, "Thoát", 240 - exitW + 2, 320 - TextMetrics.fontHeight - 3);
                    return;
                } catch (Exception exception) {
                    return;
                }
            case 251:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                graphics.setColor(255, 255, 255);
                BaseScreen.drawText(graphics, "Có bật âm thanh không?", (240 - BaseScreen.textWidth("Có bật âm thanh không?")) / 2, (320 - TextMetrics.fontHeight) / 2);
                int y = 320 - TextMetrics.fontHeight - 4;
                // Prompt buttons are the text width plus 8 with the text 4 pixels in, so each
                // frame scales to its own word.
                int openW = BaseScreen.textWidth("Mở") + 8;
                GameUtils.drawFrame(graphics, 0, y, openW, TextMetrics.fontHeight + 4, GameUtils.gradientColors);
                int closeW = BaseScreen.textWidth("Đóng") + 8;
                GameUtils.drawFrame(graphics, 240 - closeW, y, closeW, TextMetrics.fontHeight + 4, GameUtils.gradientColors);
                graphics.setColor(GameUtils.titleColor);
                BaseScreen.drawText(graphics, "Mở", 4, y + 2);
                BaseScreen.drawText(graphics, "Đóng", 240 - closeW + 4, y + 2);
                return;
            case 255:
                GameUtils.drawVolumeBar(graphics);
                break;
            default:
                break;
        }

        int bottomY = 320 - TextMetrics.fontHeight - 4;
        // Bottom bar frames are sized the same way, and the cancel frame and label appear only
        // away from the main entry list or on the volume screen.
        int confirmW = BaseScreen.textWidth("Xác nhận") + 8;
        int cancelW = BaseScreen.textWidth("Hủy bỏ") + 8;
        GameUtils.drawFrame(graphics, 0, bottomY, confirmW, TextMetrics.fontHeight + 4, GameUtils.gradientColors);
        if (this.cursor.state != 1 || this.state == 255) {
            GameUtils.drawFrame(graphics, 240 - cancelW, bottomY, cancelW, TextMetrics.fontHeight + 4, GameUtils.gradientColors);
        }

        graphics.setColor(GameUtils.titleColor);
        BaseScreen.drawText(graphics, "Xác nhận", 4, bottomY + 2);
        if (this.cursor.state != 1 || this.state == 255) {
            BaseScreen.drawText(graphics, "Hủy bỏ", 240 - cancelW + 4, bottomY + 2);
        }
    }
}
