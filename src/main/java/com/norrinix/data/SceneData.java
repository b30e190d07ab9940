/*
 * Loads one scene. loadScene reads a header and per-section short arrays from /data/p.dat, the
 * scene's string group from /data/s.dat, and its TileMap. produceActors then walks the sections
 * once: it picks the background image, camera speed and music, creates actors into
 * GameCanvas.actors, places the player, and drops the section data. drawBackground tiles the
 * background vertically with a parallax offset each frame, and release frees the images, the
 * layout and the weather effect. The order loadScene, produceActors, drawBackground, release is
 * required, because drawing needs the tile size that produceActors sets.
 */
package com.norrinix.data;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.norrinix.engine.GraphicsUtil;
import com.norrinix.font.sprite.TileBank;
import com.norrinix.font.sprite.TileMap;
import com.norrinix.sprite.Actor;

/** 关卡数据类 - 负责加载和管理关卡信息 */
public final class SceneData {

    public static byte currentScene = 0;

    /** Scene cache, one slot per level of e.dat; nothing fills it yet. */
    public static SceneData[] scenes = new SceneData[TileBank.layerCount];

    /** 字符串表索引 */
    public short stringsIndex;

    public int screenWidth;

    /** 标志位 */
    public int flags;

    /** 是否有中间层 */
    public boolean hasMidLayout;

    public short mapHeight;

    /** 数据段数量 */
    public short sectionCount;

    /** 实体数量 */
    public short actorCount;

    /** 关卡字符串数组 */
    public String[] strings;

    /** 关卡单元格数据 */
    private short[][] cells;

    /** 关卡地图 */
    public TileMap layout;

    /**
     * Starts at -1 and is the key passed to WeatherEffects when the background loads and again on
     * release.
     */
    public byte layerIndex;

    public byte musicTrack;
    public byte scrollY;
    public byte specialValue;
    public byte lastActorIndex;
    public byte actorValue;
    public Actor midActor;

    /** 图片 */
    public Image image;

    /** 关卡图片 */
    private Image tileImage;

    /** 图片宽度 */
    private short tileWidth;

    /** 图片高度 */
    private short tileHeight;

    /** 滚动因子1 */
    private int scrollNum;

    /** 滚动因子2 */
    private int scrollDen;

    /** 中间层图片 */
    private Image midImage;

    /** 中间层宽度 */
    private short midWidth;

    /** 中间层高度 */
    private short midHeight;

    private int loopCountA;

    private int loopCountB;

    public SceneData() {
        this.cells = null;
        this.layout = null;
        this.layerIndex = (byte) -1;
        this.musicTrack = (byte) 0;
        this.scrollY = (byte) 0;
        this.specialValue = (byte) 0;
        this.lastActorIndex = (byte) 0;
        this.actorValue = (byte) 0;
        this.midActor = null;
        this.image = null;
        this.tileImage = null;
        this.tileWidth = (short) 0;
        this.tileHeight = (short) 0;
        // scrollNum/scrollDen is the background parallax ratio; 2/4 moves the background at half
        // the camera's vertical speed.
        this.scrollNum = 2;
        this.scrollDen = 4;
        this.midImage = null;
        this.midWidth = (short) 0;
        this.midHeight = (short) 0;
        this.loopCountA = 3;
        this.loopCountB = 4;
    }

    /**
     * Reads scene sceneIndex from /data/p.dat at TileBank.layerOffsets[sceneIndex]. The header is a short
     * string-group index, a short width, int flags (bit 1 mid layer, bit 0 isFlagSet), a short
     * height and a short section count. Then come count+1 int offsets and each section's shorts.
     * On an exception the partly filled object, or null, is returned.
     */
    public static SceneData loadScene(byte sceneIndex) {
        SceneData sceneData = null;
        try {
            DataInputStream stream = TileBank.openStream("/data/p.dat");
            
            sceneData = new SceneData();
            // The stream has just been opened, so the offset counts from the start of the file.
            stream.skip(TileBank.layerOffsets[sceneIndex]);
            sceneData.stringsIndex = stream.readShort();
            sceneData.screenWidth = stream.readShort();
            
            sceneData.flags = stream.readInt();
            sceneData.hasMidLayout = (sceneData.flags & 2) == 2;
            System.out.println("temp_scene.hasMidLayout:" + sceneData.hasMidLayout);

            sceneData.mapHeight = stream.readShort();
            
            sceneData.sectionCount = stream.readShort();
            // There is one more offset than there are sections, so each section's byte size is the
            // gap between neighbouring offsets.
            int[] offsets = new int[(sceneData.sectionCount + 1)];
            for (int indexOffset = 0; indexOffset < offsets.length; indexOffset++) {
                offsets[indexOffset] = stream.readInt();
            }
            
            sceneData.cells = new short[sceneData.sectionCount][];
            for (int rowIndex = 0; rowIndex < sceneData.cells.length; rowIndex++) {
                // The byte size shifted right by one gives the count of shorts: offsets 40 and 78
                // give 19 shorts.
                sceneData.cells[rowIndex] = new short[((offsets[rowIndex + 1] - offsets[rowIndex]) >> 1)];
                for (int colIndex = 0; colIndex < sceneData.cells[rowIndex].length; colIndex++) {
                    sceneData.cells[rowIndex][colIndex] = stream.readShort();
                }
            }
            
            stream.close();
            // loadStrings catches its own errors, so a bad group leaves strings null or partly
            // filled.
            sceneData.strings = loadStrings(sceneData.stringsIndex);
            sceneData.layout = TileMap.load(sceneIndex);
            
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return sceneData;
    }

    /**
     * s.dat starts with a short group count and count+1 int offsets. skip moves forward from the
     * end of that table, so the offsets are relative to it. A negative group skips nothing and
     * reads the first block after the table.
     */
    private static String[] loadStrings(int group) {
        DataInputStream dataInputStream;
        String[] strings = null;
        int[] offsets;
        try {
            dataInputStream = TileBank.openStream("/data/s.dat");
            offsets = new int[(dataInputStream.readShort() + 1)];
            for (int i = 0; i < offsets.length; i++) {
                offsets[i] = dataInputStream.readInt();
            }
            if (group >= 0) {
                dataInputStream.skip(offsets[group]);
            }
            // Each group is a short string count followed by that many UTF strings.
            strings = new String[dataInputStream.readShort()];
            for (int i = 0; i < strings.length; i++) {
                strings[i] = dataInputStream.readUTF();
            }
            dataInputStream.close();
            return strings;
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return strings;
    }

    public final void produceActors() {
        this.layout.rebuildCache();
        GameCanvas.lastActorIndex = this.sectionCount;
        // One slot per section at the same index, plus 80 spare slots; section i's actor goes into
        // actors[i].
        GameCanvas.actors = new Actor[(this.sectionCount + 80)];
        this.lastActorIndex = (byte) -1;
        this.specialValue = (byte) -1;
        for (short i = 0; i < this.sectionCount; i = (short) (i + 1)) {
            short type = this.cells[i][0];
            // Flag 2 marks the background row: column 15 is the image number, 16 the camera speed,
            // 17 the music track and 18 scrollY.
            if (TileBank.hasFlag(type, 2)) {
                GameCanvas.cameraSpeed = this.cells[i][16];
                System.out.println("载入第" + this.cells[i][15] + "张图");
                short imageId = this.cells[i][15];
                // Image 0 is loaded as 1, but the mid layer below still uses the raw column value.
                if (imageId == 0) {
            	    imageId = 1;
                }
                this.tileImage = GraphicsUtil.loadImage(String.valueOf(imageId));
                if (tileImage == null) {
                    System.out.println("第" + this.cells[i][15] + "张图为空");
                }
                if (this.hasMidLayout) {
                    this.midImage = GraphicsUtil.loadImage(String.valueOf(this.cells[i][15]) + "_1");
                    if (this.midImage != null) {
                        this.midWidth = (short) this.midImage.getWidth();
                        this.midHeight = (short) this.midImage.getHeight();
                    }
                }
                this.tileWidth = (short) this.tileImage.getWidth();
                this.tileHeight = (short) this.tileImage.getHeight();
                // Centres the camera horizontally: a layout width of 800 and a tile width of 480
                // give cameraX 160.
                GameCanvas.cameraX = (this.layout.width - this.tileWidth) >> 1;
                this.musicTrack = (byte) this.cells[i][17];
                this.scrollY = (byte) this.cells[i][18];
                WeatherEffects.enableEffect(this.layerIndex);
            } else if (TileBank.hasFlag(type, 8)) {
                // A flag-8 row only records its column 6.
                this.specialValue = (byte) this.cells[i][6];
            } else if (TileBank.hasFlag(type, 16)) {
                // Only the first flag-16 row makes the mid actor; later ones are skipped.
                if (this.midActor == null) {
                    this.midActor = GameCanvas.createActor(type);
                    this.midActor.applyData(this.cells[i]);
                }
            } else if ((this.cells[i][2] & 2) != 2) {
                // A row without the create mark makes no actor.
            } else if (TileBank.entryParams[type] == 0) {
                // An entryParams value of 0 marks the player row. The existing player is reused,
                // and the row's column 6 is replaced by the sound id for the player's statType
                // before applyData reads the row.
                this.actorValue = (byte) this.cells[i][1];
                this.cells[i][6] = GameCanvas.sfxIds[GameCanvas.player.statType];
                GameCanvas.player.applyData(this.cells[i]);
                GameCanvas.actors[i] = GameCanvas.player;
                GameCanvas.player.subType = this.actorValue;
            } else {
                // createActor may return null, which leaves the slot empty. Flag-1 types add to
                // actorCount, which this method never resets.
                GameCanvas.actors[i] = GameCanvas.createActor(type);
                if (GameCanvas.actors[i] != null) {
                    if (TileBank.hasFlag(type, 1)) {
                        this.actorCount = (short) (this.actorCount + 1);
                    }
                    GameCanvas.actors[i].setup(this.cells[i]);
                }
            }
        }
        // The section data is dropped, so produceActors can run only once per loaded scene; a
        // second call throws on the null cells.
        this.cells = null;
    }

    public final void drawBackground(Graphics graphics) {
        // The parallax offset is kept in [0, tileHeight): cameraY -100 with 2/4 gives -50, and -50
        // % 300 is -50, shifted to 250. tileHeight stays 0 until produceActors loads an image, and
        // until then this line divides by zero.
        int offset = ((GameCanvas.cameraY * this.scrollNum) / this.scrollDen) % this.tileHeight;
        if (offset < 0) {
            offset += this.tileHeight;
        }
        // y steps in tile heights; the extra offset in the bound covers the gap left because each
        // tile is drawn offset pixels higher.
        for (short y = 0; y <= 800 + offset; y = (short) (y + this.tileHeight)) {
            if (this.tileImage != null) {
                // Tiles are centred on x=240 and stacked until 800 pixels are covered.
                graphics.drawImage(this.tileImage, 240, y - offset, Graphics.TOP | Graphics.HCENTER);
            }
        }
    }

    public final boolean isFlagSet() {
        return (this.flags & 1) != 0;
    }

    public final void release() {
        this.tileImage = null;
        this.midImage = null;
        this.midActor = null;
        // layout must still be set, so calling release twice throws on the null layout.
        this.layout.releaseData();
        this.layout = null;
        this.strings = null;
        this.cells = null;
        // Uses the same layerIndex key that produceActors passed to enableEffect.
        WeatherEffects.disableEffect(this.layerIndex);
        this.image = null;
    }
}
