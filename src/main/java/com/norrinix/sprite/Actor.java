/*
 * Holds the state of one game actor: position, status bits, animation progress, hit points, and an
 * optional scripted movement path. Actors are built either from a level data row through setup,
 * which calls applyData and then resetHp, or by copying a prefab with spawnCopy. Each frame,
 * update queues the actor with the level, and runs think only in the dead state. tick and the
 * script and animation methods advance the frame that TileBank sprites draw and test. statusFlags
 * and animState are shared by most methods, so the order of flag changes matters.
 */
package com.norrinix.sprite;

import com.norrinix.tables.AnimData;
import com.norrinix.tables.StartupData;
import com.norrinix.data.GameCanvas;
import com.norrinix.data.LevelData;
import com.norrinix.font.sprite.TileBank;
import javax.microedition.lcdui.Graphics;

public class Actor implements GameTables {
    public static final int STATUS_FALLING  = 64;
    public static final int STATUS_AIRBORNE = 128;
    public static final int STATUS_SHIELDED = 512;
    public static final int STATUS_PAUSED   = 2048;
    public static final int STATUS_INVISIBLE = 4096;

    /**
     * State value that update treats as the only one needing think; damage and advanceScript
     * switch to it when hit points reach zero.
     */
    public static final byte ST_DEAD   = 1;
    public static byte aux;

    public static byte baseCooldown = 20;
    public static byte baseStrength = 3;
    public static byte baseRange    = 10;

    public short type;
    public short subType;
    public short age = -1;
    public byte state;
    public byte prevState;
    public short statusFlags;
    public short animId;
    public short behaviorId;
    public short groupId;

    public short posX, posY;
    public short spawnX, spawnY;
    public short velX, velY;
    public short frame;
    public short frameNum;
    /**
     * Index 0 is the frame within the current animation and index 1 its tick counter, as
     * resetFrame shows; both are null until an animId above zero is applied.
     */
    public byte[] animState;

    public boolean marked;
    public int cooldown;
    public int stunTimer;
    public long damageCooldown = 250L;
    public long lastDamageTime = 0L;

    public short[] bounds;
    public short[] frameScales;
    public boolean hurt = false;
    public short[] hitPoints;
    public short[] stats;
    public short rank = 1;
    public short statType;
    public short sortKey;

    public boolean paused = false;
    public boolean needsRecolor = false;
    public boolean immune = false;
    public short remaining = 0;
    public short counter = 0;
    int seqCounter = 0;
    public byte attributes = 0;
    byte[] tmpBuffer = new byte[2];

    public short[] extraData;
    public byte[] buffer;
    long lastTickTime = 0L;

    int seqIndex = 0;
    public byte frameCounter = 0;

    public short[] hitBox;

    public short seqId = -1;
    public short seqRow = 0;
    public short seqStep = 0;
    public short seqSub = 1;

    public short spawnTrigger;
    public short group;

    public static void init() {}

    public static final Actor spawnCopy(Actor prefab, short x, short y) {
        // The new actor shares nothing mutable with the prefab: hitBox and extraData are fresh
        // arrays, so changing the copy leaves the prefab as it was.
        Actor e = GameCanvas.createActor(prefab.type);
        e.type = prefab.type;
        e.animId = prefab.animId;
        e.behaviorId = prefab.behaviorId;
        e.groupId = -1;
        e.spawnTrigger = prefab.spawnTrigger;
        e.statusFlags = prefab.statusFlags;
        e.attributes = prefab.attributes;
        e.spawnX = x; e.velX = x;
        e.spawnY = y; e.velY = y;
        e.seqId = prefab.seqId;
        e.hitBox = new short[4];
        // Shifts the prefab's hit box by the offset between spawn points, e.g. prefab spawnX 100,
        // hitBox[0] 90, new x 150 gives 90 + 150 - 100 = 140.
        e.hitBox[0] = (short)(prefab.hitBox[0] + e.spawnX - prefab.spawnX);
        e.hitBox[1] = (short)(prefab.hitBox[1] + e.spawnY - prefab.spawnY);
        e.hitBox[2] = (short)(prefab.hitBox[2] + e.spawnX - prefab.spawnX);
        e.hitBox[3] = (short)(prefab.hitBox[3] + e.spawnY - prefab.spawnY);
        if (prefab.extraData != null) {
            e.extraData = new short[prefab.extraData.length];
            System.arraycopy(prefab.extraData, 0, e.extraData, 0, prefab.extraData.length);
        }
        // Hit points come from rank and statType, which are not copied from the prefab, so the
        // copy uses its own defaults.
        e.resetHp();
        if (e.animId > 0) {
            e.animState = new byte[2];
            e.bounds = new short[4];
            e.updateBounds();
        }
        return e;
    }

    // Each stat follows a cubic curve over (rank - 1), coefficients scaled by 1/100.
    public static short[] computeStats(short rank, short type) {
        short[] r = new short[12];
        short level = (short)(rank - 1);
        // A rank below 1 or a negative type returns all zeros.
        if (level < 0 || type < 0) return r;

        for (int j = 0; j < r.length; j++) {
            short a = StartupData.statCurves[type][j][0];
            short b = StartupData.statCurves[type][j][1];
            short c = StartupData.statCurves[type][j][2];
            short d = StartupData.statCurves[type][j][3];
            // Each term is divided by 100 on its own before summing, so remainders are lost per
            // term; with a=100, b=200, c=300, d=500 and level 2 this gives 8 + 8 + 6 + 5 = 27.
            r[j] = (short)(a * level * level * level / 100 + b * level * level / 100 + c * level / 100 + d / 100);
        }
        // A negative maximum, from a curve whose result wrapped past the short range, is raised to
        // Short.MAX_VALUE.
        if (r[1] < 0) r[1] = Short.MAX_VALUE;
        return r;
    }

    public final void tick() {
        // Age stops at Short.MAX_VALUE instead of wrapping, so age > 0 tests stay true on
        // long-lived actors.
        if (age < Short.MAX_VALUE) age++;
        if (!hasFlag(STATUS_SHIELDED)) {
            TileBank.sprites[animId].advance(animId, frame, animState);
        }
    }

    public final void updateBounds() {
        TileBank.sprites[animId].copyRect(frame, animState[0], bounds);
        // velX and velY act as the actor's world offset here: the sprite's frame rectangle is
        // translated by them.
        bounds[0] += velX;
        bounds[1] += velY;
        bounds[2] += velX;
        bounds[3] += velY;
    }

    public final boolean isAtAnimEnd() {
        // True only on tick 0 of a frame that the sprite marks with a flag, so a key frame fires
        // once per pass through that frame.
        return animState[1] == 0 && TileBank.sprites[animId].isFlagSet(frame, animState[0]);
    }

    public final int getFrameKind() {
        return TileBank.sprites[animId].getBlendMode(frame, animState[0]);
    }

    public final int getFrameValue() {
        return TileBank.sprites[animId].getLayer(frame, animState[0]);
    }

    public final void triggerKeyFrame() {
        if (isAtAnimEnd()) {
            int kind = getFrameKind();
            // Kinds above 10 fold onto the base kinds, so 19 acts as 9.
            if (kind > 10) kind -= 10;
            switch (kind) {
                case 9:
                    Sprite.spawnSprites(this, hitPoints[3], true);
                    break;
                case 0:
                case 1:
                    int row = TileBank.sprites[animId].getFlags(frame, animState[0]) & 0xFF;
                    Sprite.spawnSprites(this, AnimData.shotPatterns[row][0][0], false);
                    break;
                case 2: case 3: case 4:
                    break;
                case 5:
                    // Each kind-5 key frame toggles slow motion, so a second one turns it back
                    // off.
                    GameCanvas.slowMotion = !GameCanvas.slowMotion;
                    break;
                default:
                    System.out.println("备注:未定义的关键帧特效");
                    break;
            }
        }
    }

    public final void updateGravity() {
        // Bit 16 is the draw bit that render checks, so this call hides the actor.
        clearFlag(16);
        // An ungrouped actor goes straight to airborne; a grouped one is first marked falling and
        // only becomes airborne on the next call.
        if (groupId < 0 || hasFlag(STATUS_FALLING)) {
            clearFlag(STATUS_FALLING);
            clearFlag(8);
            setFlag(STATUS_AIRBORNE);
        } else {
            setFlag(STATUS_FALLING);
        }
    }

    public final boolean advanceScript() {
        if (seqId < 0) return false;
        short[][] seq = AnimData.scripts[seqId];
        while (seqRow < seq.length) {
            while (seqStep < seq[seqRow][1]) {
                // A ShuttleEnemy with no hit points left dies on the last frame instead of
                // stepping further.
                if (frameCounter + 1 == frameNum && this instanceof ShuttleEnemy && hitPoints[0] <= 0) {
                    hitPoints[0] = 0;
                    setState(ST_DEAD);
                    return false;
                }
                // Each row holds a step table index, a repeat count and an animation id; setAnim
                // restarts only when the id changes.
                setAnim(seq[seqRow][2]);
                byte[] step = AnimData.stepData[seq[seqRow][0]];
                // The step table is read as dx,dy byte pairs starting at pair 1. Each call applies
                // one pair and returns false, e.g. a 6-byte table yields pairs 1 and 2 per repeat.
                if (seqSub < step.length >> 1) {
                    velX += step[seqSub << 1];
                    velY += step[(seqSub << 1) + 1];
                    seqSub++;
                    return false;
                }
                seqStep++;
                seqSub = 1;
            }
            seqStep = 0;
            seqRow++;
        }
        // Reaching the end of all rows rewinds to the first row and reports completion with true.
        seqRow = 0;
        return true;
    }

    public final void decayStun() {
        if (stunTimer > 0) stunTimer--;
        else stunTimer = 0;
    }

    public final void setState(byte s) {
        prevState = state;
        state = s;
        // Age -1 makes the next tick reach 0, so think's age > 0 test delays gravity until the
        // second tick in a new state.
        age = -1;
        onStateChange();
    }

    public void damage(int dmg) {
        if (dmg < 0) {
            hurt = true;
            // A negative value is damage. It lowers hit points only when more than damageCooldown
            // milliseconds have passed since lastDamageTime, but the death check below runs either
            // way.
            if (System.currentTimeMillis() - lastDamageTime > damageCooldown) {
                hitPoints[0] += dmg;
            }
            if (hitPoints[0] <= 0) {
                hitPoints[0] = 0;
                setState(ST_DEAD);
                // Every death except a Fighter's adds one to the global energy.
                if (!(this instanceof Fighter)) GameCanvas.currentEnergy++;
            }
        } else {
            hitPoints[0] += dmg;
            // A positive value heals, capped at the maximum in hitPoints[1].
            if (hitPoints[0] > hitPoints[1]) hitPoints[0] = hitPoints[1];
        }
    }

    public void render(Graphics g, int screenX, int screenY) {
        // Nothing is drawn unless bit 16 is set.
        if (hasFlag(16)) {
            if (frameScales != null && frameScales.length > 0) {
                TileBank.sprites[animId].drawAnimated(g, frame, animState[0], screenX, screenY, frameScales);
                // A recolor request is honored once, after the scaled draw, by switching the
                // pieces back to scale 128.
                if (needsRecolor) {
                    needsRecolor = false;
                    setBlend(false);
                }
            } else {
                TileBank.sprites[animId].drawFrame(g, frame, animState[0], screenX, screenY, false);
            }
        }
    }

    public final void setVelocity(short vx, short vy) {
        velX = vx;
        velY = vy;
    }

    /**
     * Row layout: 0 type, 1 subType, 2 status flags, 4 spawn trigger, 5 group, 6 sprite id, 7
     * animation, 8 and 9 spawn point, 10 to 13 hit box.
     */
    public void applyData(short[] data) {
        type = data[0];
        subType = data[1];
        animId = data[6];
        behaviorId = TileBank.entryParams[type];
        frame = data[7];
        groupId = data[5];
        statusFlags = data[2];
        attributes = TileBank.entryFlagsB[type];
        spawnX = data[8]; velX = spawnX;
        spawnY = data[9]; velY = spawnY;
        spawnTrigger = data[4];
        hitBox = new short[4];
        hitBox[0] = data[10];
        hitBox[1] = data[11];
        hitBox[2] = data[12];
        hitBox[3] = data[13];
        if (animId > 0) {
            animState = new byte[2];
            bounds = new short[4];
            updateBounds();
        }
    }

    public boolean update() {
        // The first update stamps the damage clock, so damage that arrives earlier measures its
        // cooldown from time zero.
        if (lastDamageTime == 0L) lastDamageTime = System.currentTimeMillis();
        requestSlot();
        switch (state) {
            case ST_DEAD:
                think();
                return true;
            default: return false;
        }
    }

    public final boolean overlaps(Actor other) {
        // Edges are inclusive, so boxes that only touch count as overlapping.
        return bounds[0] <= other.bounds[2] && other.bounds[0] <= bounds[2]
            && bounds[1] <= other.bounds[3] && other.bounds[1] <= bounds[3];
    }

    public void setInvisible() {
        setFlag(STATUS_INVISIBLE);
    }

    public final void setAnim(short id) {
        if (frame != id) {
            frame = id;
            animState[1] = 0;
            animState[0] = 0;
        }
    }

    public final void setBlend(boolean useAlt) {
        // stats[6] is the sprite id column of the data row given to setup, which also stores that
        // row as stats.
        com.norrinix.font.sprite.Sprite sprite = stats[6] != -1 ? TileBank.sprites[stats[6]] : null;
        if (frameScales == null && stats[6] != -1) {
            frameScales = sprite.getCachedIds();
        }
        if (frameScales != null && frameScales.length > 0) {
            short[][] pieceColors = sprite.getChildLists();
            for (int i = 0; i < sprite.objectCount; i++) {
                short[] colors = pieceColors[i];
                if (colors != null && colors.length > 0) {
                    // Only pieces with a non-empty child list get a scale: 256 for the alternate
                    // look, 128 otherwise.
                    if (useAlt) frameScales[i] = 256;
                    else frameScales[i] = 128;
                }
            }
        } else {
            frameScales = null;
        }
    }

    public final void setup(short[] data) {
        // The row is kept by reference, so later edits to the array show up in stats.
        stats = data;
        applyData(data);
        resetHp();
        LevelData.registerActor(this);
        // Branch 1 raises current hit points by half and branch 2 doubles them, e.g. 40 becomes 60
        // or 80, which may exceed hitPoints[1] until clampHp runs.
        if (GameCanvas.branchChoice == 1) hitPoints[0] = (short)(hitPoints[0] * 1.5);
        else if (GameCanvas.branchChoice == 2) hitPoints[0] = (short)(hitPoints[0] * 2);
    }

    public void onStateChange() {}

    public void think() {
        spawnTrigger = 0;
        if (age > 0 && isIdle()) updateGravity();
    }

    public final void setFlag(int flag) { statusFlags |= flag; }
    public final void clearFlag(int flag) { statusFlags &= ~flag; }
    public final boolean hasFlag(int flag) { return (statusFlags & flag) != 0; }

    public void resetHp() {
        hitPoints = computeStats(rank, statType);
        hitPoints[0] = hitPoints[1];
    }

    public final boolean hasAttr(int flag) { return (attributes & flag) != 0; }

    /**
     * Queues the actor only when it belongs to a group, is not paused and the level has no event
     * actor; the result is always false.
     */
    public final boolean requestSlot() {
        if (groupId >= 0 && !hasFlag(STATUS_PAUSED) && GameCanvas.levelData.eventActor == null) {
            GameCanvas.levelData.queueActor(this);
        }
        return false;
    }

    public final void clampHp() {
        if (hitPoints[0] < 0) hitPoints[0] = 0;
        else if (hitPoints[0] > hitPoints[1]) hitPoints[0] = hitPoints[1];
    }

    public final void resetFrame() {
        // Jumps to the final tick of the last frame, e.g. 4 frames with a last-frame duration of 3
        // gives animState {3, 2}.
        byte lastFrame = (byte)(TileBank.sprites[animId].getFrameCount(frame) - 1);
        byte duration = (byte)(TileBank.sprites[animId].getDuration(frame, lastFrame) - 1);
        animState[0] = lastFrame;
        animState[1] = duration;
    }

    public final boolean isIdle() {
        // Idle means the actor has lived past its first tick and its animation counters are both
        // back at zero.
        return age > 0 && animState[0] == 0 && animState[1] == 0;
    }
}
