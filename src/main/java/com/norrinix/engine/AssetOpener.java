/*
 * Opens a file from the app's assets as a descriptor through the context's AssetManager, and
 * returns null after logging when it can't be opened.
 */
package com.norrinix.engine;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.IOException;

public final class AssetOpener {
   public static AssetFileDescriptor openAsset(Context ctx, String filePath) {
      AssetFileDescriptor aid = null;

      try {
         AssetManager am = ctx.getAssets();
         aid = am.openFd(filePath);
      } catch (IOException e) {
         e.printStackTrace();
         // The log shows the string-table key whose value equals the file name after the last
         // slash, or an empty key if no value matches.
         Log.d("ResReader", "can't read:" + StringTable.reverseLookup(filePath.substring(filePath.lastIndexOf("/") + 1)));
      }

      return aid;
   }
}
