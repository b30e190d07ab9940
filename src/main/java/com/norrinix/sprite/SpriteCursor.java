/*
 * Walks a chain through StartupData.transitions, where column 2 holds the next index and a
 * negative value ends the chain; advance stays put at the end.
 */
package com.norrinix.sprite;

import com.norrinix.tables.StartupData;

public final class SpriteCursor {

    public short index = 0;

    public final boolean advance() {
        if (StartupData.transitions[index][2] >= 0) {
            index = StartupData.transitions[index][2];
            return true;
        } else {
            return false;
        }
    }

    public final boolean isLast() {
        return StartupData.transitions[index][2] < 0;
    }
}
