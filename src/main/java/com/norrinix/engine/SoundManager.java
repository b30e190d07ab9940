/*
 * Singleton that plays short effects through one SoundPool and looping tracks through one
 * MediaPlayer per track id. Effects are loaded under consecutive ids from a data file that lists
 * sound names and lookup tables, and are then played by id. Music players get their data source in
 * loadMusic and are prepared on every play. The effectsEnabled and musicEnabled flags gate
 * playback, and the enable and disable calls pause or resume the pool or the current track.
 * currentMusic records the last track started by playMusic, and pauseMusic, resumeMusic and
 * restartMusic act on it.
 */
package com.norrinix.engine;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.HashMap;

public class SoundManager {
   private static SoundManager instance = null;
   /**
    * Maps each track id to its MediaPlayer. The music methods that look up or add players
    * synchronize on this map.
    */
   private SparseArray mediaPlayers = new SparseArray();
   /**
    * Maps each effect id to the stream id from its most recent play.
    */
   private SparseIntArray streamIds = new SparseIntArray();
   /**
    * Maps each effect id to the SoundPool sound id returned by load.
    */
   private SparseIntArray effectIds = new SparseIntArray();
   /**
    * Up to 5 simultaneous streams on the music stream. Quality is 0.
    */
   private SoundPool soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
   private float effectVolume = 1.0F;
   private float musicVolume = 1.0F;
   /**
    * -1 means no track has been started.
    */
   private int currentMusic = -1;
   /**
    * Maps a category to a table from a packed key to a short value. The packed key holds key1 in
    * the high 16 bits and key2 in the low 16 bits. loadEffects builds these tables.
    */
   private HashMap lookupTables;
   private String[] soundNames = null;
   private boolean effectsEnabled = true;
   private boolean musicEnabled = true;

   public static SoundManager getInstance() {
      // Creation is locked on the class, so concurrent first calls create only one instance.
      synchronized(SoundManager.class) {
         if (instance == null) {
            instance = new SoundManager();
         }
      }

      return instance;
   }

   private void loadEffect(int effectId, AssetFileDescriptor aid) {
      // The pool id is stored under the caller's effect id so that playEffect can find it.
      int soundId = this.soundPool.load(aid, 0);
      this.effectIds.put(effectId, soundId);
      Log.d("SoundManager", "loadEffect:effectID " + effectId + " load success.");
   }

   /**
    * For example, key1 3 and key2 5 give key 0x00030005. Both put and get box their keys as
    * Integer, which is why loadEffects casts category to int. Returns -1 when the table or the
    * entry is missing.
    */
   public final short getLookup(int category, int key1, int key2) {
      HashMap lkup = (HashMap)this.lookupTables.get(category);
      if (lkup != null) {
         Short val = (Short)lkup.get(key1 << 16 | key2);
         if (val != null) {
            return val;
         }
      }

      return -1;
   }

   public final void playEffect(int effectId) {
      if (this.effectsEnabled) {
         // SparseIntArray.get returns 0 for an unknown id, so the sid > 0 test skips effects that
         // were never loaded.
         int sid = this.effectIds.get(effectId);
         if (sid > 0 && this.effectsEnabled) {
            // Plays at full volume with priority 0, no loop and normal rate, then sets the stream
            // to effectVolume. A stream id of 0 means the play failed, and that stream is not
            // recorded.
            int streamId = this.soundPool.play(sid, 1.0F, 1.0F, 0, 0, 1.0F);
            if (streamId > 0) {
               this.soundPool.setVolume(streamId, this.effectVolume, this.effectVolume);
               this.streamIds.put(effectId, streamId);
            }
         }
      }

   }

   public final void loadEffectFromAsset(Context ctx, int effectId, String file) {
      AssetFileDescriptor aid = AssetOpener.openAsset(ctx, file);
      this.loadEffect(effectId, aid);
   }

   /**
    * Runs once, because a non-null lookupTables makes later calls return at once. The file holds a
    * short count of names, each read as UTF. Then comes a short count of tables, each made of a
    * category, an entry count, and triples of key1, key2 and value.
    */
   public final void loadEffects(Context ctx, String fileName) {
      try {
         if (this.lookupTables != null) {
            return;
         }

         // lookupTables is set before any reading, so after a read failure it is still non-null
         // and later calls skip loading.
         this.lookupTables = new HashMap();
         DataInputStream dis = new DataInputStream(StringTable.openStream(fileName));
         short numFiles = dis.readShort();
         this.soundNames = new String[numFiles];

         int i;
         for(i = 0; i < numFiles; ++i) {
            this.soundNames[i] = dis.readUTF();
         }

         short numLookups = dis.readShort();

         for(i = 0; i < numLookups; ++i) {
            short category = dis.readShort();
            short count = dis.readShort();
            HashMap lkup = new HashMap();

            for(int j = 0; j < count; ++j) {
               short k1 = dis.readShort();
               short k2 = dis.readShort();
               short v = dis.readShort();
               int key = k1 << 16 | k2;
               lkup.put(key, v);
            }

            this.lookupTables.put((int)category, lkup);
         }

         dis.close();
         // Effects take ids after those already loaded. With 2 loaded and 3 names, the names get
         // ids 2, 3 and 4. Each name is translated through StringTable and opened under data/.
         int effectId = this.effectIds.size();

         for(i = 0; i < this.soundNames.length; ++i) {
            this.loadEffect(effectId, AssetOpener.openAsset(ctx, "data/" + StringTable.translate(this.soundNames[i])));
            ++effectId;
         }
      } catch (Exception ex) {
         // Any failure is printed and stops loading; effects loaded before it remain.
         ex.printStackTrace();
      }

   }

   public final int getEffectCount() {
      return this.effectIds.size();
   }

   /**
    * Pauses the recorded track before switching. An unknown soundId plays nothing and leaves
    * currentMusic unchanged.
    */
   public final void playMusic(int soundId) {
      if (this.musicEnabled) {
         if (this.currentMusic != -1) {
            this.pauseMusic();
         }

         synchronized(this.mediaPlayers) {
            MediaPlayer player = (MediaPlayer)this.mediaPlayers.get(soundId);
            if (player != null) {
               try {
                  // Prepared on every play. A prepare refused because the player is already
                  // prepared is logged and start is still called; an I/O failure plays nothing.
                  player.prepare();
               } catch (IllegalStateException ex) {
                  ex.printStackTrace();
               } catch (IOException ex) {
                  ex.printStackTrace();
                  return;
               }

               player.start();
               // A volume of 0 skips setVolume and leaves the player's own volume in place.
               if (this.musicVolume > 0.0F) {
                  player.setVolume(this.musicVolume, this.musicVolume);
               }

               player.setLooping(true);
               this.currentMusic = soundId;
            }
         }

      }
   }

   /**
    * An asset that can't be opened adds no player. Reusing a soundId replaces the player stored
    * under it.
    */
   public final void loadMusic(Context ctx, int soundId, String file) {
      AssetFileDescriptor aid = AssetOpener.openAsset(ctx, file);
      if (aid != null) {
         synchronized(this.mediaPlayers) {
            try {
               MediaPlayer player = new MediaPlayer();
               player.setDataSource(aid.getFileDescriptor(), aid.getStartOffset(), aid.getLength());
               this.mediaPlayers.put(soundId, player);
               Log.d("SoundManager", "loadSound:SoundId " + soundId + " load success.");
               aid.close();
            } catch (IllegalArgumentException ex) {
               ex.printStackTrace();
            } catch (IllegalStateException ex) {
               ex.printStackTrace();
            } catch (IOException ex) {
               ex.printStackTrace();
            }
         }
      }

   }

   public final int getMusicCount() {
      return this.mediaPlayers.size();
   }

   /**
    * Replays the recorded track through the same prepare, start and loop steps as playMusic,
    * without changing currentMusic.
    */
   public final void restartMusic() {
      if (this.musicEnabled) {
         if (this.currentMusic != -1) {
            this.pauseMusic();
         }

         synchronized(this.mediaPlayers) {
            MediaPlayer player = (MediaPlayer)this.mediaPlayers.get(this.currentMusic);
            if (player != null) {
               try {
                  player.prepare();
               } catch (IllegalStateException ex) {
                  ex.printStackTrace();
               } catch (IOException ex) {
                  ex.printStackTrace();
                  return;
               }

               player.start();
               if (this.musicVolume > 0.0F) {
                  player.setVolume(this.musicVolume, this.musicVolume);
               }

               player.setLooping(true);
            }
         }

      }
   }

   public final void pauseMusic() {
      if (this.currentMusic != -1) {
         synchronized(this.mediaPlayers) {
            MediaPlayer player = (MediaPlayer)this.mediaPlayers.get(this.currentMusic);
            // Only a player that is currently playing is paused.
            if (player != null && player.isPlaying()) {
               player.pause();
            }
         }
      }

   }

   public final void resumeMusic() {
      // Resumes SoundPool streams paused by autoPause while effects are on, then restarts the
      // current track if it has stopped and music is on.
      if (this.effectsEnabled) {
         this.soundPool.autoResume();
      }

      if (this.currentMusic != -1 && this.musicEnabled) {
         synchronized(this.mediaPlayers) {
            MediaPlayer player = (MediaPlayer)this.mediaPlayers.get(this.currentMusic);
            if (player != null && !player.isPlaying()) {
               player.start();
            }
         }
      }

   }

   public final void enableEffects() {
      this.effectsEnabled = true;
      // autoResume resumes the pool streams that autoPause paused.
      this.soundPool.autoResume();
   }

   public final void disableEffects() {
      this.effectsEnabled = false;
      this.soundPool.autoPause();
   }

   public final void enableMusic() {
      this.musicEnabled = true;
      // Turning music back on goes through restartMusic, which pauses and then prepares and starts
      // the recorded track.
      this.restartMusic();
   }

   public final void disableMusic() {
      this.musicEnabled = false;
      this.pauseMusic();
   }
}
