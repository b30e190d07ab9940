/*
 * Maps file-name keys to replacement names read from /data/w.dat. It also opens data streams
 * through the device after translating the file name in a path. translate falls back to the key
 * itself, so unknown names pass through unchanged. reverseLookup maps a name back to its key.
 */
package com.norrinix.engine;

import com.lm.fm.core.DeviceManager;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;

public final class StringTable {
   public static HashMap strings = new HashMap();

   public static String translate(String key) {
      String val = (String)strings.get(key);
      return val != null ? val : key;
   }

   public static void loadStrings() {
      try {
         // The file holds an int count, then that many pairs of a UTF key and a UTF value. A later
         // duplicate key overwrites an earlier one.
         DataInputStream dis = new DataInputStream(openStream("/data/w.dat"));
         int count = dis.readInt();

         for(int i = 0; i < count; ++i) {
            String key = dis.readUTF();
            String val = dis.readUTF();
            strings.put(key, val);
         }

         dis.close();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   public static void readFully(DataInputStream dis, byte[] data) throws IOException {
      dis.readFully(data);
   }

   /**
    * Scans the table in order and returns the first key whose value equals value, or an empty
    * string when none does.
    */
   public static String reverseLookup(String value) {
      String key = "";
      Iterator iterator = strings.keySet().iterator();

      while(iterator.hasNext()) {
         key = (String)iterator.next();
         if (((String)strings.get(key)).equals(value)) {
            return key;
         }
      }

      key = "";
      return key;
   }

   public static InputStream openStream(String path) {
      // Only the part after the last slash is translated, so /data/r.dat opens /data/ followed by
      // the translation of r.dat. A path with no slash is translated whole. The method returns
      // null when the device can't open the file.
      String dirPath = path.substring(0, path.lastIndexOf("/") + 1);
      String fileName = translate(path.substring(path.lastIndexOf("/") + 1));
      InputStream inputStream = null;

      try {
         inputStream = DeviceManager.device.openStream(dirPath + fileName);
      } catch (IOException e) {
         e.printStackTrace();
      }

      return inputStream;
   }
}
