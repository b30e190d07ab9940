/*
 * Reads l.dat three times: loadSwitches and loadChoices fill the static tables shared by all
 * levels, and loadLevel fills this instance's tables by skipping to its level record through the
 * offset table. During play, queueActor starts an actor group's event and updateLevel then runs
 * its commands. The position is kept in the static eventIndex, commandIndex and waitFrames, so it
 * survives while the dialog, choice and results states run. Commands write switches and values,
 * branch on choiceResults and set GameCanvas fields for the states they hand over to.
 * registerActor reads GameCanvas.levelData, so the level must be loaded before actors register.
 */
package com.norrinix.data;

import com.norrinix.engine.GraphicsUtil;
import com.norrinix.engine.StringTable;
import com.norrinix.input.KeyState;
import com.norrinix.sprite.Actor;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The level scripts, read from l.dat. All levels share the switches, the saved values and the
 * choices; each level has its dialog texts, pictures and one event per actor group. An event runs
 * in game state 8 and hands over to the dialog (9), choice (13) and results (4) states, which come
 * back to state 8, or ends in play (3), stage passed (6) or a level change (12).
 */
public final class LevelData {
    /**
     * Switches. GameCanvas keeps switch 6 on and reads switch 2 as "game cleared".
     */
    public static short[] switches;
    /**
     * Per switch: 0 kept, 1 cleared at a new game, 2 cleared at every level start.
     */
    public static byte[] switchResets;
    /**
     * Script values, saved with the player in PRMS_ROL.
     */
    public static short[] values;
    /**
     * choiceTitles[i] is the title of choice slot i and levelChoices[i] holds its answers; the
     * three choice arrays have the same length.
     */
    public static String[] choiceTitles;
    public static String[][] levelChoices;
    /**
     * The answer given to each choice, -1 until it is answered.
     */
    public static int[] choiceResults;
    /**
     * The running event, the position of its next command and the frames still to wait.
     */
    public static short eventIndex;
    /**
     * Points at the opcode of the next command in events[eventIndex]; it starts at 2, after the
     * trigger and the switch.
     */
    public static short commandIndex;
    /**
     * Counted down by one on each updateLevel call, before any command runs.
     */
    public static short waitFrames;

    /**
     * events[g] is the event of actor group g: trigger (0 when its actor asks, 1 when that actor
     * is dying), the switch that must be on (-1 none), then the commands.
     */
    public short[][] events;
    public String[] levelText;
    /**
     * Per dialog text, (column, kind, argument) triples read by GameCanvas.drawDialog.
     */
    public short[][] levelScripts;
    /**
     * Indexed by picture commands; an entry is null when its image failed to load.
     */
    public Image[] levelImages;
    /**
     * The picture shown over the world while the event runs, or null.
     */
    public Image levelSprite;
    /**
     * The actor whose event runs. It is paused, so it does not ask again.
     */
    public Actor levelActor;
    /**
     * Cleared with levelActor by the end command; while it is null, updateLevel goes back to play.
     */
    public Actor eventActor;

    /**
     * l.dat starts with a byte count and count+1 int offsets of the level records, measured from
     * the end of this table.
     */
    private static int[] readOffsets(DataInputStream stream) throws Exception {
        // A count byte of n gives n+1 ints; with n = 2 the table takes 1 + 3 * 4 = 13 bytes, and
        // the stream is left just after it.
        int[] offsets = new int[stream.readByte() + 1];
        for (int i = 0; i < offsets.length; i++) {
            offsets[i] = stream.readInt();
        }
        return offsets;
    }

    /**
     * Reads the switch statuses and the value count. Read errors are printed and swallowed.
     */
    public static void loadSwitches() {
        try {
            DataInputStream stream = new DataInputStream(StringTable.openStream("/data/l.dat"));
            // The offsets are read only to move past them.
            readOffsets(stream);
            // The length of the reset table sets the switch count, one byte per switch.
            switchResets = new byte[stream.readShort()];
            StringTable.readFully(stream, switchResets);
            switches = new short[switchResets.length];
            // The file stores only how many values there are; every value and every switch starts
            // at 0.
            values = new short[stream.readShort()];
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the choices, which follow the switch table that loadSwitches read. Read errors are
     * printed and swallowed.
     */
    public static void loadChoices() {
        try {
            DataInputStream stream = new DataInputStream(StringTable.openStream("/data/l.dat"));
            // Needs switchResets from loadSwitches; without it the skip throws
            // NullPointerException, which is printed and leaves the choice tables unset.
            readOffsets(stream);
            // Two counts and one byte per switch.
            stream.skip(4 + switchResets.length);
            // Each choice is a UTF title, an answer count and that many UTF answers.
            choiceTitles = new String[stream.readShort()];
            levelChoices = new String[choiceTitles.length][];
            choiceResults = new int[choiceTitles.length];
            for (int i = 0; i < choiceTitles.length; i++) {
                choiceTitles[i] = stream.readUTF();
                levelChoices[i] = new String[stream.readShort()];
                for (int j = 0; j < levelChoices[i].length; j++) {
                    levelChoices[i][j] = stream.readUTF();
                }
                // -1 matches no answer index of 0 or more, so a branch command skips its block
                // until the choice is answered.
                choiceResults[i] = -1;
            }
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the texts, pictures and events of the level. Read errors are printed and swallowed,
     * so the tables may be partly filled.
     */
    public final void loadLevel(byte level) {
        try {
            DataInputStream stream = new DataInputStream(StringTable.openStream("/data/l.dat"));
            int[] offsets = readOffsets(stream);
            // The skip counts from where readOffsets left the stream; with offsets {120, 480},
            // level 1 starts 480 bytes after the table.
            stream.skip(offsets[level]);
            levelText = new String[stream.readShort()];
            levelScripts = new short[levelText.length][];
            for (int i = 0; i < levelText.length; i++) {
                levelText[i] = stream.readUTF();
                // The file stores the triple count, so 4 triples read 12 shorts.
                levelScripts[i] = new short[stream.readShort() * 3];
                for (int j = 0; j < levelScripts[i].length; j++) {
                    levelScripts[i][j] = stream.readShort();
                }
            }
            levelImages = new Image[stream.readShort()];
            for (int i = 0; i < levelImages.length; i++) {
                // Each name goes through loadImage, which adds the folder and extension and gives
                // null on failure.
                levelImages[i] = GraphicsUtil.loadImage(stream.readUTF());
            }
            events = new short[stream.readShort()][];
            for (int i = 0; i < events.length; i++) {
                // An empty event is allowed; registerActor then removes that group from every
                // actor that has it.
                events[i] = new short[stream.readShort()];
                for (int j = 0; j < events[i].length; j++) {
                    events[i][j] = stream.readShort();
                }
            }
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * An actor whose group has no event in the loaded level is given no group, so it never asks
     * for one.
     */
    public static void registerActor(Actor actor) {
        short[][] events = GameCanvas.levelData.events;
        // Example: with 3 events, groupId 5 becomes -1, as does groupId 1 when events[1] is empty;
        // groupId -1 stays as it is.
        if (actor.groupId >= 0 && (events == null || actor.groupId >= events.length
                || events[actor.groupId].length == 0)) {
            actor.groupId = -1;
        }
    }

    /**
     * Called while the actor is updated. Its event starts when its trigger and switch allow it:
     * the actor is paused and the game switches to state 8.
     */
    public final void queueActor(Actor actor) {
        // groupId must be within events, as registerActor leaves it for the actors it keeps.
        short[] event = events[actor.groupId];
        // Trigger 0 starts at once; any other trigger waits for the falling status. A required
        // switch must hold a non-zero value.
        if ((event[0] == 0 || actor.hasFlag(Actor.STATUS_FALLING))
                && (event[1] < 0 || switches[event[1]] != 0)) {
            eventActor = actor;
            levelActor = actor;
            actor.setFlag(Actor.STATUS_PAUSED);
            eventIndex = actor.groupId;
            commandIndex = 2;
            waitFrames = 0;
            GameCanvas.changeState((byte) 8);
        }
    }

    /**
     * Called on entering state 8 from any state but the pause, so that keys pressed for the state
     * before do not carry over into the event.
     */
    public static void enterLevel() {
        KeyState.reset();
    }

    /**
     * Called on leaving state 8 for any state but the pause. The picture is shown only in state 8.
     */
    public static void clearPicture() {
        // Only the picture is cleared; the running event and its position stay.
        GameCanvas.levelData.levelSprite = null;
    }

    /**
     * Runs the event's commands until one hands over to another state or waits. With no event
     * running, as after results reached outside an event, play resumes.
     */
    public final void updateLevel() {
        if (eventActor == null) {
            GameCanvas.changeState((byte) 3);
            return;
        }
        // A wait of N skips the next N calls: with 2, two calls only count down and the third runs
        // commands again.
        if (waitFrames > 0) {
            waitFrames--;
            return;
        }
        short[] event = events[eventIndex];
        // Commands run back to back within one call while the game stays in state 8 and no wait is
        // set, so switch, value and branch commands take no frame. The loop stops once gameState
        // is no longer 8 after a command calls changeState.
        while (GameCanvas.gameState == 8 && waitFrames == 0) {
            switch (event[commandIndex]) {
                case 0:
                    // The actor stays paused, so its event does not run again.
                    eventActor = null;
                    levelActor = null;
                    GameCanvas.changeState((byte) 3);
                    break;
                case 1:
                    // Text (and portrait action), speaker actor, panel, mode.
                    GameCanvas.dialogTrack = event[commandIndex + 1];
                    GameCanvas.dialogActorId = event[commandIndex + 2];
                    GameCanvas.dialogScript = event[commandIndex + 3];
                    GameCanvas.dialogMode = event[commandIndex + 4];
                    GameCanvas.dialogFaces = new byte[5][2];
                    // The index moves past the opcode and its four arguments before the dialog
                    // state takes over, so the event goes on at the next command when state 8
                    // returns.
                    commandIndex += 5;
                    GameCanvas.changeState((byte) 9);
                    break;
                case 2:
                    // The slot indexes the choice tables; a later command 3 can test choiceResults
                    // at that slot.
                    GameCanvas.choiceSlot = (byte) event[commandIndex + 1];
                    commandIndex += 2;
                    GameCanvas.changeState((byte) 13);
                    break;
                case 3:
                    // Slot, answer, length: the next length shorts run only for that answer.
                    short length = event[commandIndex + 3];
                    // Example: at index 10, the command 3 0 1 5 runs the next 5 shorts only if
                    // choice 0 was answered 1; otherwise commandIndex becomes 10 + 5 + 4 = 19, the
                    // first short after them.
                    if (choiceResults[event[commandIndex + 1]] != event[commandIndex + 2]) {
                        commandIndex += length;
                    }
                    commandIndex += 4;
                    break;
                case 4:
                    // Any non-zero value turns the switch on for the test in queueActor.
                    switches[event[commandIndex + 1]] = event[commandIndex + 2];
                    commandIndex += 3;
                    break;
                case 5:
                    values[event[commandIndex + 1]] = event[commandIndex + 2];
                    commandIndex += 3;
                    break;
                case 6:
                    // Results and stage passed take only the opcode, so the index moves by one
                    // before the state change.
                    commandIndex += 1;
                    GameCanvas.changeState((byte) 4);
                    break;
                case 7:
                    commandIndex += 1;
                    GameCanvas.changeState((byte) 6);
                    break;
                case 8:
                    // Level, x, y, side for GameCanvas.startRespawn, called by state 12.
                    GameCanvas.warpLevel = (byte) event[commandIndex + 1];
                    GameCanvas.warpX = event[commandIndex + 2];
                    GameCanvas.warpY = event[commandIndex + 3];
                    GameCanvas.warpSide = (byte) event[commandIndex + 4];
                    commandIndex += 5;
                    GameCanvas.changeState((byte) 12);
                    break;
                case 9:
                    // Picture (-1 none) and the frames to wait.
                    levelSprite = event[commandIndex + 1] < 0 ? null : levelImages[event[commandIndex + 1]];
                    // With a wait of 0, the next command runs in the same call.
                    waitFrames = event[commandIndex + 2];
                    commandIndex += 3;
                    break;
            }
        }
    }

    /**
     * State 8 shows the world, frozen, and the picture if there is one.
     */
    public static void drawLevel(Graphics g) {
        GameCanvas.renderWorld(g);
        if (GameCanvas.levelData.levelSprite != null) {
            // 240, 400 is the middle of the 480 by 800 area that GraphicsUtil resets the clip to,
            // and the anchor centres the picture on it.
            g.drawImage(GameCanvas.levelData.levelSprite, 240, 400, Graphics.VCENTER | Graphics.HCENTER);
        }
    }
}
