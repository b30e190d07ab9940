package com.norrinix.sprite;

import com.norrinix.data.GameCanvas;

public final class ScriptedSprite extends Actor {
	public boolean active4;
	public ScriptedSprite(){
		active4=false;
	}

	@Override
	public final void applyData(short[] header) {
		super.applyData(header);
		// behaviorId selects the behaviour. Type 104 keeps header values 15 and 16, and the first
		// one is the target camera speed.
		switch (this.behaviorId) {
		case 104:
			this.extraData = new short[2];
			System.arraycopy(header, 15, this.extraData, 0, 2);
			break;
		default:
			break;
		}
	}

	@Override
	public final boolean update() {
		switch (this.behaviorId) {
		case 100:
			requestSlot();
			break;
		case 104: // 镜头速度逐步调整到目标值
			// Steps cameraSpeed by one per frame toward the target. updateGravity runs only once
			// the two match.
			if (GameCanvas.cameraSpeed == this.extraData[0]) {
				this.updateGravity();
			} else if (GameCanvas.cameraSpeed < this.extraData[0]) {
				++GameCanvas.cameraSpeed;
			} else {
				--GameCanvas.cameraSpeed;
			}
			break;
		default:
			break;
		}
		return true;
	}

}
