/*
 * The player-controlled unit. Each update reads key state into an action code, moves the unit,
 * counts down a hit-protection timer and then runs the step for the current state (1 to 5). Damage
 * either rebuilds the chain of up to four Enemy clones and the hit count (positive amount) or,
 * while the timer is zero, spends hit count and can drop the unit into state 1. Static fields hold
 * values shared game-wide, such as the energy value in counters[3]. load and save serialise one
 * instance in a fixed field order, and recalculateStats merges base stats with skill bonuses
 * before handing hitPoints[2] and [3] to setEffect.
 */
package com.norrinix.sprite;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import com.norrinix.tables.StartupData;
import com.norrinix.data.GameCanvas;
import com.norrinix.engine.GraphicsUtil;
import com.norrinix.engine.PlayerData;
import com.norrinix.font.sprite.TileBank;
import com.norrinix.input.KeyState;
import com.norrinix.scene.GameScreen;

import javax.microedition.lcdui.Graphics;

public final class Fighter extends Actor {

	/**
	 * Set by activate() to the total duration of sequence 0 of sprite TileBank.stepY.
	 */
	public static short pendingHealth;
	public static boolean layerEffect;
	public static boolean shielded;
	public static boolean rageUsed;
	/**
	 * When true, render draws sprite 6 frame 1 and suppresses the shield overlay.
	 */
	public static boolean blocking;
	// Set by revive(); GameCanvas clears it again after 200 frames of play.
	public static boolean revive;

	// 下一次保护计时的指定时长，<= 0 时使用配置值
	public static short pendingDuration = 0;
	// 为 true 时本帧跳过按键读取
	public static boolean skipInput = false;
	public static long timestamp = 0L;

	// 受击时仍可触发保护计时的剩余次数
	public static int  lives = 1;

	/**
	 * Accumulated by addExperience; every full 200 points above the threshold becomes one step of
	 * level2.
	 */
	public short       experience;
	public byte        level2;

	public int         score;

	/** 当前输入动作 ID */
	public short       action;
	/** 上一帧动作 ID（用于检测动作变化） */
	public short       lastAction;

	/**
	 * Hits that can be absorbed before damage moves the unit to state 1; refilled by reset() from
	 * levelA.
	 */
	public int         hitCount;

	public boolean     magnetActive     = false;

	/**
	 * Created or replaced through setEffect. onStateChange, updateSpecial, updateCharge and stop
	 * use it without a null check, so recalculateStats must have run first.
	 */
	public Spawner     effect      = null;

	private int        tickCount   = 0;

	// 下标 3 为能量值
	public static int[]       counters    = new int[5];
	public static boolean[]   flags       = new boolean[5];
	public boolean     visible     = true;
	/**
	 * Number of filled slots at the front of clones, from 0 to 4.
	 */
	public int         cloneCount  = 0;
	public Enemy[]     clones      = null;
	public Vector      events      = null;

	/**
	 * Slots may be null; save writes -1 for them and load turns -1 back into null.
	 */
	public SpriteCursor[] skills = null;

	/**
	 * Animation state shared by the overlays drawn in render; zeroed whenever the protection timer
	 * is raised, so the overlay restarts.
	 */
	private byte[] frames = new byte[2];

	/** 受击保护计时（帧）及其最近一次设定的时长 */
	public long timer;
	/**
	 * Duration most recently assigned by resetTimer or revive; timer itself only counts down.
	 */
	public long timerMax;

	short lastSlot = -1;
	short nextSlot = -1;

	// 保护计时的时长配置（帧数）
	public static final short[] durations = {
		300, 350, 400, 450, 500
	};

	/**
	 * Each new clone is built from the previous clone, or from the fighter for the first one, so
	 * the clones form a chain. The array is allocated lazily, and calls beyond four clones are
	 * ignored.
	 */
	private void addClone() {
		if(cloneCount+1 > 4){
			return;
		}

		if(clones == null){
			clones = new Enemy[4];
		}

		if(cloneCount == 0){
			clones[cloneCount] = new Enemy(this);
		}else{
			clones[cloneCount] = new Enemy(this.clones[cloneCount - 1]);
		}

		clones[cloneCount].setSpellType(Enemy.currentSpell);
		cloneCount++;
	}

	/**
	 * counters is static, so constructing any Fighter resets the shared energy value to levelE for
	 * the current playerType.
	 */
	public Fighter() {
		this.counters[3] = PlayerData.getInstance().levelE[GameCanvas.playerType];
		this.events = new Vector();
	}

	/**
	 * Keeps velX/velY inside viewBounds, inset 15 horizontally and 25 vertically. For example,
	 * bounds {0,0,240,320} give x in 15..225 and y in 25..295.
	 */
	private final void clampPosition() {
		final short minX = (short)(GameCanvas.viewBounds[0] + 15);
		final short maxX = (short)(GameCanvas.viewBounds[2] - 15);
		final short minY = (short)(GameCanvas.viewBounds[1] + 25);
		final short maxY = (short)(GameCanvas.viewBounds[3] - 25);
		if(this.velX<minX){
			this.velX = minX;
		}else{
			if(this.velX>maxX){
				this.velX = maxX;
			}
		}
		if(this.velY<minY){
			this.velY = minY;
		}else{
			if(this.velY>maxY){
				this.velY = maxY;
			}
		}
	}

	/**
	 * Fields are read in exactly the order save writes them, including the second sortKey slot,
	 * so any change here must be mirrored in save.
	 */
	public static final Fighter load(final DataInputStream dis) throws Exception {
		final Fighter fighter = new Fighter();
		fighter.experience = dis.readShort();
		fighter.level2 = dis.readByte();
		fighter.score = dis.readInt();
		fighter.behaviorId = dis.readShort();
		fighter.animId = dis.readShort();
		fighter.sortKey = dis.readShort();
		fighter.type = dis.readShort();
		fighter.posX = dis.readShort();
		fighter.posY = dis.readShort();
		fighter.rank = dis.readShort();
		fighter.sortKey = dis.readShort();
		fighter.statType = dis.readShort();
		// hitPoints is a length-prefixed short array in the format written by
		// GraphicsUtil.writeShorts.
		fighter.hitPoints = GraphicsUtil.readShorts(dis);
		final byte skillCount = dis.readByte();
		fighter.skills = new SpriteCursor[skillCount];
		for(int i = 0 ; i<skillCount ; ++i){
			final short index = dis.readShort();
			fighter.skills[i] = ((index == -1) ? null : SpriteFactory.create(index));
		}
		// Stats at indices 1..4 are recomputed from rank, statType and skills instead of being
		// read back; this also creates the effect.
		fighter.recalculateStats();
		return fighter;
	}

	public static final void save(final Fighter fighter, final DataOutputStream dos) throws Exception {
		dos.writeShort(fighter.experience);
		dos.writeByte(fighter.level2);
		dos.writeInt(fighter.score);
		dos.writeShort(fighter.behaviorId);
		dos.writeShort(fighter.animId);
		dos.writeShort(fighter.sortKey);
		dos.writeShort(fighter.type);
		dos.writeShort(fighter.posX);
		dos.writeShort(fighter.posY);
		dos.writeShort(fighter.rank);
		dos.writeShort(fighter.sortKey);
		dos.writeShort(fighter.statType);
		GraphicsUtil.writeShorts(dos, fighter.hitPoints);
		// The slot count is written as one byte, so it must stay within 0..127 to read back as the
		// same value.
		dos.writeByte(fighter.skills.length);
		int i = 0;
		while(i<fighter.skills.length){
			final SpriteCursor skill = fighter.skills[i];
			if(skill == null){
				dos.writeShort( -1);
			}else{
				dos.writeShort(skill.index);
			}
			++i;
			i = (byte)i;
		}
	}

	/**
	 * 获取当前能量值
	 */
	public static int getRage() {
		return Fighter.counters[3];
	}

	/**
	 * 能量值 +10
	 */
	public static void addRage() {
		Fighter.counters[3] += 10;
	}

	/**
	 * 消耗一点能量
	 * 仅在 counters[3] > 0 时生效
	 */
	public static void consumeRage() {
		if(Fighter.counters[3]>0){
			Fighter.rageUsed = true;
			Fighter.flags[3] = true;
			--Fighter.counters[3];
		}
	}

	public final int indexOfClone(final Enemy enemy) {
		if(this.cloneCount>0){
			for(int i = 0 ; i<this.cloneCount ; ++i){
				if(enemy == this.clones[i]){
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * A positive amount rebuilds clones and hitCount through reset(false). A negative amount acts
	 * only while the timer is 0: it spends a life to start protection, then uses up hitCount. With
	 * hitCount 1, the count falls to 0 and state 1 is set in the same call. Zero does nothing.
	 */
	@Override
	public final void damage(final int damage) {
		if(damage>0){
			this.reset(false);
		}else if(damage<0&&this.timer<= 0){
			if(lives>0){
				--lives;
				this.resetTimer();
			}
			if(this.hitCount<=0) {
				this.setState((byte)1);
			} else {
				--this.hitCount;
				GameCanvas.addScreenEffect(new int[]{6, 6, 6});
				if(this.timer<20L){
					this.timer = 20L;
					this.frames[0] = 0;
					this.frames[1] = 0;
				}
				if(this.hitCount<=0) {
					this.setState((byte)1);
				}
			}
		}
	}

	@Override
	public final void render(final Graphics graphics, final int screenX, final int screenY) {
		super.render(graphics, screenX, screenY);
		// In state 1 only the base sprite is drawn.
		if(this.state!=1){
			if(Fighter.shielded&&!Fighter.blocking){
				TileBank.sprites[65].drawObject(graphics, (short)4, this.frames, screenX, screenY, false);
			}
			if(Fighter.blocking){
				TileBank.sprites[6].drawObject(graphics, (short)1, this.frames, screenX, screenY, false);
			}
			if(this.visible){
				for(int i = 0 ; i<this.cloneCount ; ++i){
					this.clones[i].draw(graphics);
				}
			}
			if(this.timer>0L){
				TileBank.sprites[6].drawObject(graphics, (short)9, this.frames, screenX, screenY, false);
			}
			if(this.isAtAnimEnd()&&GameCanvas.gameState==3){
				this.getFrameKind();
			}
			this.events.size();
		}
	}

	/**
	 * which 0 swaps the Spawner only when the kind differs, releasing the old one first. which 1
	 * stores the kind in hitPoints[3]. Other values are ignored.
	 */
	public final void setEffect(final short effectKind, final byte which) {
		switch(which){
		case 0:
			if(this.effect!=null){
				if(this.effect.kind != effectKind){
					this.effect.release();
					this.effect = null;
					this.effect = Spawner.create(effectKind, this);
				}
			}else{
				this.effect = Spawner.create(effectKind, this);
			}
			break;
		case 1:
			this.hitPoints[3] = effectKind;
			break;
		}
	}

	// 重建分身并重置受击次数
	public final void reset(final boolean maxClones) {
		this.cloneCount = 0;
		this.clones = new Enemy[4];

		// addClone stops at four, so a levelC above 4 still yields four clones.
		final short count = maxClones ? 4
		    : PlayerData.getInstance().levelC[GameCanvas.playerType];

		for(int i = 0 ; i<count ; ++i){
			this.addClone();
		}

		this.hitCount = PlayerData.getInstance().levelA[GameCanvas.playerType];
	}

	// 每帧为玩家单位执行行为更新，包括输入和状态机
	@Override
	public final boolean update() {
		// skipInput makes one frame reuse the previous action, then clears itself.
		if(!Fighter.skipInput){
			// 斜向组合键优先，其次单方向键，最后功能键
			if(KeyState.isPressed(32)||KeyState.isHeld(32)||(KeyState.isPressed(1)&&KeyState.isPressed(4))||(KeyState.isHeld(1)&&KeyState.isHeld(4))){
				this.action = 5;
			}else if(KeyState.isPressed(64)||KeyState.isHeld(64)||(KeyState.isPressed(1)&&KeyState.isPressed(8))||(KeyState.isHeld(1)&&KeyState.isHeld(8))){
				this.action = 6;
			}else if(KeyState.isPressed(256)||KeyState.isHeld(256)||(KeyState.isPressed(2)&&KeyState.isPressed(4))||(KeyState.isHeld(2)&&KeyState.isHeld(4))){
				this.action = 7;
			}else if(KeyState.isPressed(512)||KeyState.isHeld(512)||(KeyState.isPressed(2)&&KeyState.isPressed(8))||(KeyState.isHeld(2)&&KeyState.isHeld(8))){
				this.action = 8;
			}else if(KeyState.isPressed(1)||KeyState.isHeld(1)){
				this.action = 1;
			}else if(KeyState.isPressed(2)||KeyState.isHeld(2)){
				this.action = 2;
			}else if(KeyState.isPressed(4)||KeyState.isHeld(4)){
				this.action = 3;
			}else if(KeyState.isPressed(8)||KeyState.isHeld(8)){
				this.action = 4;
			}else if(KeyState.isPressed(128)){
				this.action = 9;
			}else if(KeyState.isPressed(2048)){
				this.action = 10;
			}else if(KeyState.isPressed(1024)){
				this.action = 11;
			}else{
				this.action = 0;
			}
		}else{
			Fighter.skipInput = false;
		}

		// Action 9 is cancelled while gameState is 9.
		if(this.action == 9&&GameCanvas.gameState == 9){
			this.action = 0;
		}

		this.applyVelocity();
		if(this.age<Short.MAX_VALUE){
			++this.age;
		}
		// While immune, the protection timer does not count down.
		if(this.timer>0L&&!this.immune){
			--this.timer;
		}

		this.requestSlot();

		// State 1 runs think, 2 reacts to action changes, 3 updates clones and the special, 4 runs
		// the charge, and 5 waits for idle before moving to 3.
		switch(this.state){
		case 1:
			this.clampPosition();
			this.think();
			break;
		case 2:
		{
			this.clampPosition();
			if(this.action != this.lastAction){
				this.onStateChange();
			}
			break;
		}
		case 3:
		{
			KeyState.isPressed(16);
			for(int i = 0 ; i<this.cloneCount ; ++i){
				this.clones[i].updateClone();
			}
			this.clampPosition();
			this.updateSpecial();
			break;
		}
		case 4:
			this.clampPosition();
			this.updateCharge();
			break;
		case 5:
			if(this.isIdle()){
				this.setState((byte) 3);
			}
			break;
		}
		// Stored last, so the next frame's action != lastAction checks detect a change of input.
		this.lastAction = this.action;
		return true;
	}

	/**
	 * Example: experience 150 plus 130 gives 280, so level2 rises by 1 and experience becomes 80.
	 * Exactly 200 does not convert. When level2 passes 6, it is reduced by whole sixes (7 becomes
	 * 1) and hitPoints[5] rises by one, however many sixes were removed.
	 */
	public final void addExperience(final int amount) {
		this.experience += amount;
		if(this.experience>200){
			final int levels = this.experience/200;
			this.level2 += levels;
			this.experience -= levels*200;
			if(this.level2>6){
				++this.hitPoints[5];
				final int wraps = this.level2/6;
				this.level2 -= wraps*6;
			}
		}
		GameScreen.updateAnimation(this, (byte)1);
	}

	@Override
	public final void onStateChange() {
		// Actions 0..8 set the effect phase, add experience from levelPatterns[state][action] and
		// reset posX/posY to the current frame's anchor. Higher actions only add
		// levelPatterns[state][0].
		if(this.action<9){
			this.effect.phase = (byte)this.action;
			this.addExperience(levelPatterns[this.state][this.action]);
			this.posX = TileBank.sprites[this.animId].getAnchorX(this.frame);
			this.posY = TileBank.sprites[this.animId].getAnchorY(this.frame);
		}else{
			this.addExperience(levelPatterns[this.state][0]);
		}
	}

	/**
	 * Event 2 adds a clone, 5 forces level2 to 2 and calls useSpecial, 6 adds one energy point;
	 * other types are only printed.
	 */
	public final void handleEvent(final int eventType) {
		System.out.println("type:" + eventType);
		switch(eventType){
		case 2:
			this.addClone();
			break;
		case 5:
			this.level2 = 2;
			this.useSpecial();
			break;
		case 6:
			++counters[3];
			break;
		}
	}

	@Override
	public final void think() {
		this.triggerKeyFrame();
		if(this.age == 0){
			this.setFlag(64);
		}else if(this.age>0&&this.isIdle()){
			GameScreen.switchPage((byte)3);
		}
	}

	public final void refreshClones() {
		for(int i = 0 ; i<this.cloneCount ; ++i){
			this.clones[i].setSpellType(Enemy.currentSpell);
		}
	}

	/**
	 * Clears slots from the end backwards, nulling each one, until cloneCount is 0.
	 */
	public final void removeClones() {
		final int count = this.cloneCount;
		for(int i = 0 ; i<count ; ++i){
			if(this.cloneCount-1>=0){
				this.clones[this.cloneCount-1] = null;
				--this.cloneCount;
			}
		}
	}

	// 重新创建技能并重算属性
	@Override
	public final void resetHp() {
		// Rebuilds skills and base stats for statType. damage(hitPoints[1]) then calls
		// reset(false) when that value is positive.
		this.skills = SpriteFactory.createAll((byte)this.statType);
		this.hitPoints = computeStats(this.rank, this.statType);
		this.recalculateStats();
		this.damage(this.hitPoints[1]);
	}

	/**
	 * updateBounds runs again after animState and bounds are allocated, so it also sees the new
	 * arrays.
	 */
	public final void activate() {
		GameCanvas.slowMotion = false;
		this.setState((byte)5);
		this.updateBounds();
		if(TileBank.sprites[this.animId] != null){
			this.posX = TileBank.sprites[this.animId].getAnchorX(this.frame);
			this.posY = TileBank.sprites[this.animId].getAnchorY(this.frame);
		}
		if(this.animState == null){
			this.animState = new byte[2];
		}
		if(this.bounds == null){
			this.bounds = new short[4];
		}
		this.updateBounds();
		Fighter.pendingHealth = (short)TileBank.sprites[TileBank.stepY].getTotalDuration(0);
	}

	/**
	 * States 5 and 1 are kept and every other state becomes 2; the effect delay is zeroed in all
	 * cases.
	 */
	public final void stop() {
		switch(this.state){
		case 5:
		case 1:
			break;
		default:
			this.setState((byte)2);
			break;
		}
		this.effect.delay = 0;
	}

	public final void finishAttack() {
		if(this.state == 2){
			this.setState((byte)3);
		}
	}

	/**
	 * posX/posY are added to velX/velY each frame, with the camera speed added on the vertical
	 * axis.
	 */
	public final void applyVelocity() {
		this.velX += this.posX;
		this.velY += this.posY+GameCanvas.cameraSpeed;
		this.updateBounds();
	}

	public final void updateSpecial() {
		this.effect.update();
		switch(this.action){
		case 9:
			// A special needs hitPoints[5] > 0; updateCharge spends one when the charge animation
			// goes idle.
			if(this.hitPoints[5]>0){
				GameCanvas.clearLowerEffects();
				this.resetTimer();
				this.setState((byte)4);
			}
			break;
		case 10:
			break;
		case 11:
			break;
		default:
			if(this.action != this.lastAction){
				this.onStateChange();
			}
			break;
		}
	}

	public final void updateCharge() {
		this.effect.delay = 0;
		if(this.isIdle()){
			--this.hitPoints[5];
			this.setState((byte)3);
			this.resetTimer();
		}
		this.triggerKeyFrame();
		if(!GameCanvas.slowMotion){
			// This offsets the decrement in update, so the protection timer holds still while
			// charging, unless slow motion is on or the fighter is immune.
			++this.timer;
			switch(this.action){
			case 9:
			case 10:
			case 11:
				break;
			default:
				if(this.action != this.lastAction){
					// The animation position is saved around onStateChange, so a direction change
					// while charging does not restart the charge animation.
					final byte savedTick = this.animState[1];
					final byte savedFrame = this.animState[0];
					this.onStateChange();
					this.animState[1] = savedTick;
					this.animState[0] = savedFrame;
				}
				break;
			}
		}
	}

	public final boolean isBusy() {
		return this.state != 1;
	}

	public final void recalculateStats() {
		// Copies only indices 1..4; index 0 and anything past 4 keep their current values.
		System.arraycopy(computeStats(this.rank, this.statType), 1, this.hitPoints, 1, 4);
		for(int i = 0 ; i<this.skills.length ; ++i, i = (byte)i){
			final SpriteCursor skill = this.skills[i];
			// An empty slot (null) adds nothing.
			if(skill == null){
				continue;
			}
			final short[] bonus = StartupData.skillStats[skill.index];
			this.hitPoints[1] += bonus[1];
			this.hitPoints[2] += bonus[2];
			this.hitPoints[3] += bonus[3];
			this.hitPoints[4] += bonus[4];
		}
		this.setEffect(this.hitPoints[2], (byte)0);
		this.setEffect(this.hitPoints[3], (byte)1);
	}

	/**
	 * A positive pendingDuration is a one-shot override. Otherwise durations[levelF] is used, so
	 * levelF must be 0..4. The timer is only raised: with levelF 2 and timer 120, timer becomes
	 * 400, while a timer of 450 stays.
	 */
	public final void resetTimer() {
		short duration;
		if(pendingDuration<=0){
			duration = durations[PlayerData.getInstance().levelF[GameCanvas.playerType]];
		}else{
			duration = pendingDuration;
			pendingDuration = 0;
		}
		this.timerMax = duration;
		if(this.timer<this.timerMax){
			this.timer = this.timerMax;
			this.frames[0] = 0;
			this.frames[1] = 0;
		}
	}

	/**
	 * Levels 1 and 6 always allow a skill. Levels 2, 3 and 5 allow one unless skills 0, 1 or 2
	 * respectively reports isLast. Level 4 and any other value refuse.
	 */
	public final boolean canUseSkill() {
		boolean allowed = true;
		switch(this.level2){
		case 6:
		case 1:
			break;
		case 2:
			if(this.skills[0].isLast()){
				allowed = false;
			}
			break;
		case 3:
			if(this.skills[1].isLast()){
				allowed = false;
			}
			break;
		case 5:
			if(this.skills[2].isLast()){
				allowed = false;
			}
			break;
		default:
			allowed = false;
			break;
		}
		return allowed;
	}

	/**
	 * Only level 2 acts: when skills[0] advances, stats are recomputed and hitPoints[4] gains 5
	 * per levelB point.
	 */
	public final void useSpecial() {
		switch(this.level2){
		case 2:
			if(this.skills[0].advance()){
				this.recalculateStats();
				this.hitPoints[4] += 5*PlayerData.getInstance().levelB[GameCanvas.playerType];
				break;
			}
			break;
		}
	}

	/**
	 * Forces at least 1800 frames of protection and adds 10 energy. It places the unit at the
	 * horizontal centre, 50 below the bottom of the view, in state 5.
	 */
	public final void revive() {
		this.damage(this.hitPoints[1]);
		counters[3] += 10;
		this.timerMax = 1800L;
		if(this.timer<1800L){
			this.timer = 1800L;
			this.frames[0] = 0;
			this.frames[1] = 0;
		}
		this.reset(false);
		this.clearFlag(64);
		this.setFlag(16);
		this.setFlag(8);
		this.setFlag(4);
		this.velX = (short)(GameCanvas.viewBounds[0] + GameCanvas.viewBounds[2] >> 1);
		this.velY = (short)(GameCanvas.viewBounds[3] + 50);
		this.setState((byte)5);
		Fighter.revive = true;
	}
}
