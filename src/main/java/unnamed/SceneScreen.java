package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

/**
 * The script host and the game state: it runs the commands the screens send, one after another,
 * each waiting while a message or choice box is open; it owns the party, gold, the boxes and the
 * saves. Scripts are read from /data/scripts.txt.
 */
public final class SceneScreen {
    /** Exit adverts as flat triples (text, url, image path); null when there are none. */
    public static Vector pendingMessages;

    /**
     * loadGame replaces this vector rather than refilling it.
     */
    public Vector party = new Vector();
    public int gold;
    /** Battles won, shown beside the gold in the in-game menu. */
    public int battlesWon;
    public int achievementPoints;
    /**
     * The level cap for each stage, picked by levelIndex. tryLevelUp holds members at the cap.
     */
    public int[] levelCaps = {10, 20, 30};
    public int levelIndex;
    /** Gold and experience multipliers, used while goldBoost and expBoost are on. */
    public int[] bonus = {2, 2};
    public boolean goldBoost;
    public boolean expBoost;
    public int introIndex;
    public boolean scriptRunning;
    public Dialog dialog;
    /** The list menu shown over the map is the choice box. */
    public Dialog menu;
    /** Answer of the last choice box, 0 for the first option. */
    public int choice;
    /** Result of the last choice, paid message or load (1 loaded), read by "if result=N". */
    public int result;
    public int busyCount;
    /** 4 on the map, 2 while a box is open over it, 1 elsewhere. */
    public int uiState;
    /** 2 while the in-game menu and 3 while a battle is over the map, which keeps its buffers. */
    public int sceneMode;
    /**
     * Trigger ids for the soft keys, -1 for none. Each map load clears them, and "softkeys" sets
     * them.
     */
    public int[] softKeyTriggers = {-1, -1, -1, -1};
    public int[] fillColor = {0, 0, 0};
    public boolean solidFill;
    /** 1 battle, 2 a box is open, 4 map; 0 until the first of them. */
    public int mode;
    public boolean busy;
    public int battleResult;
    /** Paid messages that went through; 0 means messaging never opened. */
    public int messageLevel;
    /**
     * Index 0..2 holds slots 1..3, filled by loadSaveDates.
     */
    public String[] savedDates = new String[3];

    private final GameContext context;
    private final Vector queue = new Vector();
    private int baseMode;
    private Vector scripts;

    public SceneScreen(GameContext context) {
        this.context = context;
        dialog = new Dialog(this);
        // menu and dialog are one object, so choice boxes and message boxes share one gate on the
        // queue.
        menu = dialog;
    }

    /**
     * Queues a command; with now it runs before the commands already waiting.
     */
    public void runCommand(String[] command, boolean now) {
        if (now) {
            // Several now commands in a row run last first, since each goes to the front.
            queue.insertElementAt(command, 0);
        } else {
            queue.addElement(command);
        }
        // Set at once, so the player cannot start a step before the next update runs the command.
        scriptRunning = true;
    }

    /**
     * Runs the waiting commands until one opens a box, then keeps the modes in step with the boxes.
     */
    public void update() {
        // Ticked first, so a timed message that has just run out lets the waiting commands run in
        // this same update.
        dialog.tick();
        // A command that opens a box ends the loop. The rest wait until the box is done.
        while (queue.size() > 0 && dialog.isDone()) {
            String[] command = (String[]) queue.elementAt(0);
            queue.removeElementAt(0);
            execute(command);
        }
        scriptRunning = queue.size() > 0;
        if (dialog.isDone()) {
            // Once no box is open, mode falls back to the mode last set by setMode or setMenu.
            mode = baseMode;
        }
        if (context.screens.current == context.screens.map) {
            uiState = dialog.isDone() ? 4 : 2;
        } else {
            uiState = 1;
        }
    }

    private void execute(String[] c) {
        String name = c[0];
        if (name.equals("info")) {
            // The form is info text [time] [style]: time in tenths of a second, 0 to wait for a
            // key. Style 1 centres the box; anything else puts it at the bottom.
            int time = c.length > 2 ? GameUtils.parseValue(c[2]) : 0;
            int style = c.length > 3 && GameUtils.parseValue(c[3]) == 1 ? -1 : -2;
            showTimedMessage(style, c[1], null, true, time);
        } else if (name.equals("choose")) {
            // The options in c[3] are separated by '|'. choice later holds the answer, 0 for the
            // first option.
            dialog.choose(GameUtils.parseValue(c[1]), c[2], GameUtils.split(c[3], '|'));
            mode = 2;
        } else if (name.equals("ptext")) {
            // The options come in the order no, yes, so choice 1 means yes.
            dialog.choose(-1, GameUtils.messages[GameUtils.parseValue(c[2])], new String[] {"Không", "Có"});
            mode = 2;
        } else if (name.equals("state")) {
            recover(GameUtils.parseValue(c[1]), GameUtils.parseValue(c[2]));
        } else if (name.equals("trigger")) {
            insertScript(GameUtils.parseValue(c[1]));
        } else if (name.equals("stage")) {
            // sceneMode is cleared before setMode, which for mode 4 returns to the map.
            sceneMode = 0;
            setMode(GameUtils.parseValue(c[1]));
        } else if (name.equals("if")) {
            // The value after '=' is compared with result. On a mismatch the commands up to the
            // matching "end" are dropped. An "end" that is run does nothing.
            if (result != GameUtils.parseValue(c[1].substring(c[1].indexOf('=') + 1))) {
                skipBlock();
            }
        } else if (name.equals("sendmsg")) {
            deliver(c);
        } else if (name.equals("money")) {
            gold += GameUtils.parseValue(c[1]);
            // The toolbar shows the gold, so it is updated with every change.
            context.hud.setValue(1, gold);
        } else if (name.equals("join")) {
            party.addElement(new Combatant(GameUtils.parseValue(c[1]), false));
        } else if (name.equals("item")) {
            ItemRegistry.addItem(GameUtils.parseValue(c[1]), GameUtils.parseValue(c[2]));
        } else if (name.equals("map")) {
            MapLoader.load(context, GameUtils.parseValue(c[1]), c[2], GameUtils.parseValue(c[3]), GameUtils.parseValue(c[4]));
        } else if (name.equals("npc")) {
            MapLoader.addNpc(context.screens.map, GameUtils.parseValue(c[1]), c[2], GameUtils.parseValue(c[3]), GameUtils.parseValue(c[4]), GameUtils.parseValue(c[5]));
        } else if (name.equals("softkeys")) {
            for (int i = 0; i < 4; i++) {
                // "softkeys" needs exactly four ids. With fewer, the command throws
                // ArrayIndexOutOfBoundsException.
                softKeyTriggers[i] = GameUtils.parseValue(c[i + 1]);
            }
        } else if (name.equals("battle")) {
            startBattle(c);
        }
    }

    /**
     * Drops the commands up to the "end" that closes the current "if".
     */
    private void skipBlock() {
        // Starts at 1 for the "if" just run. A nested "if" adds a level, so "if, if, end, end" is
        // dropped through the second "end". It stops quietly if the queue runs out first.
        int depth = 1;
        while (queue.size() > 0 && depth > 0) {
            String name = ((String[]) queue.elementAt(0))[0];
            queue.removeElementAt(0);
            if (name.equals("if")) {
                depth++;
            } else if (name.equals("end")) {
                depth--;
            }
        }
    }

    /**
     * Puts script id in front of the waiting commands.
     */
    private void insertScript(int id) {
        try {
            // Read once, on the first trigger. If reading fails the trigger is dropped, and the
            // next trigger tries again.
            if (scripts == null) {
                scripts = GameUtils.readLines("/data/scripts.txt");
            }
        } catch (Exception e) {
            return;
        }
        // at counts up, so the script keeps its own order ahead of the commands already waiting.
        int at = 0;
        boolean inside = false;
        for (int i = 0; i < scripts.size(); i++) {
            String[] line = (String[]) scripts.elementAt(i);
            // A line "@N" starts script N, which runs to the next "@" line. Lines from every block
            // with that id are taken.
            if (line[0].charAt(0) == '@') {
                inside = GameUtils.parseValue(line[0].substring(1)) == id;
            } else if (inside) {
                queue.insertElementAt(line, at++);
            }
        }
    }

    /**
     * Starts a battle from the map with loadBattle's parameters; the map keeps its buffers.
     */
    void startBattle(String[] params) {
        // sceneMode 3 is set before the switch, so the map keeps its buffers through the battle.
        sceneMode = 3;
        context.screens.switchTo(3, 0);
        context.screens.fight.loadBattle(params, context.screens.map.mapName);
    }

    public void showMessage(int style, String text, String title, boolean wait) {
        showTimedMessage(style, text, title, wait, 0);
    }

    /**
     * Opens a message box; with a time it closes by itself after that many tenths of a second.
     */
    public void showTimedMessage(int style, String text, String title, boolean wait, int time) {
        dialog.box.add(text, style, time);
        // mode 2 marks a box as open until update sees it done.
        mode = 2;
    }

    /**
     * Enters a mode with no menu open; the battle enters mode 1.
     */
    public void setMenu(int mode, int menuId, boolean open) {
        baseMode = mode;
        this.mode = mode;
    }

    /**
     * Mode 4 returns to the map, with the toolbar's gold brought up to date, or to the title when
     * the whole party is down.
     */
    public void setMode(int newMode) {
        baseMode = newMode;
        mode = newMode;
        if (newMode == 4) {
            context.achievements.record(this);
            context.hud.setValue(1, gold);
            context.screens.switchTo(4, 0);
            // Checked after the switch to the map, so a game over replaces the map with the title
            // screen.
            if (!anyAlive()) {
                GameUtils.gameOver = true;
                context.screens.switchTo(0, 0);
            }
        }
    }

    private boolean anyAlive() {
        for (int i = 0; i < party.size(); i++) {
            if (!((Combatant) party.elementAt(i)).dead) {
                return true;
            }
        }
        // An empty party counts as alive, so a game with no members yet never ends this way.
        return party.size() == 0;
    }

    /**
     * Drops the messages still waiting in the box.
     */
    public void flushText() {
        dialog.box.clear();
    }

    /**
     * Sends a paid message ahead of the waiting commands; busy holds until deliver has put the
     * answer in result and battleResult.
     */
    public void sendSms(String[] command) {
        // busy is set before the command is queued. Only deliver clears it.
        busy = true;
        runCommand(command, true);
    }

    /**
     * Hands the message to the carrier: its text is the command's arguments.
     */
    private void deliver(String[] command) {
        StringBuffer text = new StringBuffer();
        for (int i = 1; i < command.length; i++) {
            // Arguments are joined by single spaces: {"sendmsg", "A", "B"} sends "A B".
            text.append(i > 1 ? " " : "").append(command[i]);
        }
        boolean sent = SmsChannel.send(text.toString());
        // result, read by "if result=", and battleResult both get 1 when the message is sent, else
        // 0.
        result = sent ? 1 : 0;
        battleResult = result;
        if (sent) {
            messageLevel++;
        }
        busy = false;
    }

    /**
     * Member -1 is the whole party and value -1 full recovery: HP and MP to their maximum, the
     * fallen revived.
     */
    public void recover(int member, int value) {
        for (int i = 0; i < party.size(); i++) {
            Combatant c = (Combatant) party.elementAt(i);
            if (member == -1 || member == c.id) {
                c.dead = false;
                // HP (stat 3) takes value, or its maximum for -1. MP (stat 5) is always refilled,
                // whatever value is.
                c.setStat(3, 0, value == -1 ? c.getStat(2, 3) : value, true);
                c.setStat(5, 0, c.getStat(4, 3), true);
            }
        }
    }

    /**
     * Raises the member one level, keeping remainingExp, while the level is below the current
     * cap and the highest level; otherwise holds the experience just under the next level.
     */
    public boolean tryLevelUp(Combatant member, int remainingExp) {
        int level = member.getStat(0, 0);
        // Both limits apply. At level 10 with a cap of 10, no level is gained.
        if (level < levelCaps[levelIndex] && level < GameUtils.maxLevel) {
            member.levelUp(remainingExp);
            return true;
        }
        // Experience is held one under the level's requirement, so an expTable[level] of 500 keeps
        // 499.
        member.setStat(1, 0, LevelTable.expTable[level] - 1, true);
        return false;
    }

    BaseScreen screenShown() {
        return context.screens.current;
    }

    /**
     * Opens screen 1, the in-game menu, over the map.
     */
    public void switchTo(int screenId) {
        // sceneMode 2 keeps the map's buffers while the in-game menu shows.
        sceneMode = 2;
        context.screens.switchTo(screenId, 0);
    }

    /**
     * A fresh game: no party, items or gold.
     */
    void newGame() {
        party.removeAllElements();
        ItemRegistry.clear();
        gold = 0;
        battlesWon = 0;
        achievementPoints = 0;
        levelIndex = 0;
        GameUtils.gameOver = false;
        context.achievements.reset();
        context.hud.setValue(1, 0);
    }

    /**
     * Fills savedDates with the date of each slot, or "Trống" for an empty one.
     */
    public void loadSaveDates() {
        for (int i = 0; i < 3; i++) {
            // Set first, so an empty or unreadable slot still shows the empty label.
            savedDates[i] = "Trống";
            try {
                DataInputStream in = openSave(i + 1);
                if (in != null) {
                    // The date string is always the first field of a save.
                    savedDates[i] = in.readUTF();
                }
            } catch (Exception e) {
            }
        }
    }

    private static DataInputStream openSave(int slot) throws Exception {
        // true creates the store, so checking an empty slot leaves an empty store named "save"
        // plus the slot.
        RecordStore store = RecordStore.openRecordStore("save" + slot, true);
        // Only record 1 holds the save.
        byte[] record = store.getNumRecords() > 0 ? store.getRecord(1) : null;
        store.closeRecordStore();
        return record == null ? null : new DataInputStream(new ByteArrayInputStream(record));
    }

    /**
     * Writes the party, gold, inventory, achievements and position (map id, tile x, y) to slot;
     * false when it could not be written.
     */
    public boolean saveGame(int slot, int[] position) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            Calendar now = Calendar.getInstance();
            // Written as day/month hour:minute, with the month counted from 1 and the minutes
            // padded to two digits.
            out.writeUTF(now.get(Calendar.DAY_OF_MONTH) + "/" + (now.get(Calendar.MONTH) + 1) + " " + now.get(Calendar.HOUR_OF_DAY) + ":" + (now.get(Calendar.MINUTE) < 10 ? "0" : "") + now.get(Calendar.MINUTE));
            out.writeInt(gold);
            out.writeInt(battlesWon);
            out.writeInt(achievementPoints);
            // The fields must be written in exactly the order loadGame reads them.
            out.writeInt(party.size());
            for (int i = 0; i < party.size(); i++) {
                ((Combatant) party.elementAt(i)).write(out);
            }
            ItemRegistry.write(out);
            context.achievements.write(out);
            out.writeUTF(context.screens.map.mapName == null ? "" : context.screens.map.mapName);
            for (int i = 0; i < 3; i++) {
                out.writeInt(position[i]);
            }
            byte[] record = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore("save" + slot, true);
            // A new store gets record 1 added. Later saves overwrite record 1.
            if (store.getNumRecords() == 0) {
                store.addRecord(record, 0, record.length);
            } else {
                store.setRecord(1, record, 0, record.length);
            }
            store.closeRecordStore();
            return true;
        } catch (Exception e) {
            // Any failure returns false. A failure before the store write leaves the old save as
            // it was.
            return false;
        }
    }

    /**
     * Reads slot back and puts the party on its map again; false for an empty slot, which leaves
     * the game as it was, or for one that cannot be read.
     */
    public boolean loadGame(int slot) {
        // result is 0 unless the load completes, for scripts that test "if result=1".
        result = 0;
        try {
            DataInputStream in = openSave(slot);
            if (in == null) {
                return false;
            }
            // Skips the date.
            in.readUTF();
            // Gold, battles, points and party are set only after the whole record is read. The
            // inventory and achievements are already replaced by then.
            int newGold = in.readInt();
            int newBattlesWon = in.readInt();
            int newAchievementPoints = in.readInt();
            Vector newParty = new Vector();
            for (int n = in.readInt(); n > 0; n--) {
                newParty.addElement(Combatant.read(in));
            }
            ItemRegistry.read(in);
            context.achievements.read(in);
            String mapName = in.readUTF();
            // Map id, x and y follow in the order of position in saveGame.
            int mapId = in.readInt();
            int x = in.readInt();
            int y = in.readInt();
            gold = newGold;
            battlesWon = newBattlesWon;
            achievementPoints = newAchievementPoints;
            party = newParty;
            GameUtils.gameOver = false;
            context.hud.setValue(1, gold);
            // Loading the map replaces the actors and runs the map's script, as when the player
            // enters it.
            MapLoader.load(context, mapId, mapName, x, y);
            result = 1;
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
