/*
 * Loads the game's music and effects into the SoundManager singleton using the host activity. It
 * loads ten tracks under consecutive music ids, then the effect set listed in /data/r.dat. Last it
 * loads two cursor sounds and keeps their effect ids in soundIds for getSoundId.
 */
package com.norrinix.loader;

import android.app.Activity;

import com.norrinix.MainActivity;
import com.norrinix.engine.StringTable;
import com.norrinix.engine.SoundManager;

public final class ResourceLoader {
   public static int lastSoundId = -1;
   public static byte stateOff = 0;
   public static byte stateOn = 1;
   private static final String[] cursorSounds = new String[]{"cursor03.ogg", "cursor09.ogg"};
   private static final int[] soundIds = new int[2];
   private static final String[] midiFiles = new String[]{"0.mid", "1.mid", "2.mid", "3.mid", "4.mid", "5.mid", "6.mid", "7.mid", "8.mid", "9.mid"};

   public static int getSoundId(int id) {
      // id must be 0 or 1.
      return soundIds[id];
   }

   public static void loadSounds() {
      Activity activity = MainActivity.hostActivity;
      SoundManager mgr = SoundManager.getInstance();
      // Ids continue after any tracks already loaded, so a first run gives ids 0 to 9.
      int musicId = mgr.getMusicCount();

      for(int i = 0; i < midiFiles.length; ++i) {
         mgr.loadMusic(activity, musicId, "data/" + StringTable.translate(midiFiles[i]));
         ++musicId;
      }

      SoundManager.getInstance().loadEffects(activity, "/data/r.dat");
      // The count is read after loadEffects, so the cursor sounds get the ids after the listed
      // effects. With 12 effects loaded, they get 12 and 13.
      int effectId = mgr.getEffectCount();

      for(int i = 0; i < cursorSounds.length; ++i) {
         soundIds[i] = effectId;
         mgr.loadEffectFromAsset(activity, effectId, "data/" + StringTable.translate(cursorSounds[i]));
         ++effectId;
      }

   }
}
