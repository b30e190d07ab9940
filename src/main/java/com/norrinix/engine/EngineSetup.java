/*
 * Its only step loads the string table through StringTable.
 */
package com.norrinix.engine;

/**
 * First step of start-up: every later file name goes through StringTable.translate.
 */
public final class EngineSetup {
   public static void init() {
      StringTable.loadStrings();
   }
}
