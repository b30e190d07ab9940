/*
 * Prints an error message to standard output after an ERROR prefix.
 */
package com.norrinix.engine;

public final class ErrorLog {
   public static void logError(String error) {
      System.out.println("ERROR >> " + error);
   }
}
