/*
 * Holds the player's chip balance and upgrade levels in a lazily created singleton, and saves
 * through SaveManager after each change to chips. Six level arrays are chosen by a slot index from
 * 0 to 5, and each array is indexed by a group from 0 to 2. The current level indexes
 * upgradeCosts, so an upgrade from level L costs upgradeCosts[L]. isMaxedLevel treats level 4 or
 * higher as maxed.
 */
package com.norrinix.engine;

import com.norrinix.data.SaveManager;

public final class PlayerData {
   private static PlayerData instance = null;
   public int chips = 10000;
   public boolean[] unlockedSlots;
   public boolean[] unlockedModes;
   public short[] levelA;
   public short[] levelB;
   public short[] levelC;
   public short[] levelD;
   public short[] levelE;
   public short[] levelF;
   public boolean enabled;
   public short[] upgradeCosts;

   private PlayerData() {
      // Index 0 of each array starts true and the other two start false.
      this.unlockedSlots = new boolean[]{true, false, false};
      this.unlockedModes = new boolean[]{true, false, false};
      this.levelA = new short[]{2, 1, 1};
      this.levelB = new short[]{0, 0, 0};
      this.levelC = new short[]{2, 1, 1};
      this.levelD = new short[]{0, 0, 0};
      this.levelE = new short[]{1, 1, 1};
      this.levelF = new short[]{0, 0, 0};
      this.enabled = true;
      // Upgrading from level L costs upgradeCosts[L]. For example, going from level 2 to level 3
      // costs 10000.
      this.upgradeCosts = new short[]{1000, 3000, 10000, 15000};
   }

   public static PlayerData getInstance() {
      if (instance == null) {
         instance = new PlayerData();
      }

      return instance;
   }

   public final void applyPenalty() {
      // The balance is not clamped, so 3000 chips become -2000.
      this.chips -= 5000;
      SaveManager.save("PRMS_PACKAGE");
   }

   public final void addChips(int v) {
      this.chips += v;
      SaveManager.save("PRMS_PACKAGE");
   }

   public final boolean isMaxedLevel(int group, int slot) {
      // A slot outside 0 to 5 leaves level at 0, so it reports not maxed.
      short level = 0;
      switch(slot) {
      case 0:
         level = this.levelA[group];
         break;
      case 1:
         level = this.levelB[group];
         break;
      case 2:
         level = this.levelC[group];
         break;
      case 3:
         level = this.levelD[group];
         break;
      case 4:
         level = this.levelE[group];
         break;
      case 5:
         level = this.levelF[group];
      }

      return level >= 4;
   }

   /**
    * When chips cover the cost at the current level, the cost is deducted and the level rises by
    * one. For example, slot 0 in group 1 at level 1 with 10000 chips costs 3000, which leaves 7000
    * chips and level 2.
    */
   public final boolean upgrade(int group, int slot) {
      boolean success = false;
      switch(slot) {
      case 0:
         if (this.chips >= this.upgradeCosts[this.levelA[group]]) {
            this.chips -= this.upgradeCosts[this.levelA[group]];
            ++this.levelA[group];
            success = true;
         }
         break;
      case 1:
         if (this.chips >= this.upgradeCosts[this.levelB[group]]) {
            this.chips -= this.upgradeCosts[this.levelB[group]];
            ++this.levelB[group];
            success = true;
         }
         break;
      case 2:
         if (this.chips >= this.upgradeCosts[this.levelC[group]]) {
            this.chips -= this.upgradeCosts[this.levelC[group]];
            ++this.levelC[group];
            success = true;
         }
         break;
      case 3:
         if (this.chips >= this.upgradeCosts[this.levelD[group]]) {
            this.chips -= this.upgradeCosts[this.levelD[group]];
            ++this.levelD[group];
            success = true;
         }
         break;
      case 4:
         if (this.chips >= this.upgradeCosts[this.levelE[group]]) {
            this.chips -= this.upgradeCosts[this.levelE[group]];
            ++this.levelE[group];
            success = true;
         }
         break;
      case 5:
         if (this.chips >= this.upgradeCosts[this.levelF[group]]) {
            this.chips -= this.upgradeCosts[this.levelF[group]];
            ++this.levelF[group];
            success = true;
         }
      }

      // A failed purchase, including one for an unknown slot, shows the banner. Only a successful
      // purchase is saved.
      if (!success) {
         MessageBanner.show("YOU DO NOT HAVE ENOUGH CHIPS");
      } else {
         SaveManager.save("PRMS_PACKAGE");
      }

      return success;
   }
}
