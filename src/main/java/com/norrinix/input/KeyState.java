/*
 * Tracks keys as bitmasks, one bit per key from toKeyMask. pressKeys adds bits to held and queues
 * a snapshot. Each update takes the oldest queued snapshot, or held when none is queued, and works
 * out which bits went down or up since the last update. A repeat press of the same keys within a
 * short window shows in tapped for one update.
 */
package com.norrinix.input;

public final class KeyState {

    private static int lastKeys = 0;
    private static int pressedKeys = 0;
    private static int pressTimer = 0;
    private static int queueHead = 0;
    private static int queueTail = 0;
    public static int tapped = 0;
    public static int tapCandidate = 0;
    public static int held = 0;
    private static int releasedKeys = 0;
    /**
     * Ring buffer read at queueHead and written at queueTail. One slot always stays empty so that
     * full can be told from empty, which means it holds at most five snapshots.
     */
    private static int[] keyQueue = new int[6];

    public static void reset() {
        pressedKeys = 0;
        lastKeys = 0;
        releasedKeys = 0;
        tapped = 0;
        tapCandidate = 0;
        pressTimer = 0;
        held = 0;
        int i = 0;
        do {
            if (i >= 6) {
                queueHead = 0;
                queueTail = 0;
                return;
            }
            keyQueue[i] = 0;
            i++;
        } while (true);
    }

    public static boolean enqueue(int keys) {
        boolean success = false;
        int newTail = (queueTail + 1) % 6;
        // Full when the tail would meet the head, for example head 0 and tail 5 gives newTail 0.
        // The snapshot is then dropped.
        if (newTail == queueHead) return false;
        keyQueue[queueTail] = keys;
        queueTail = (queueTail + 1) % 6;
        success = true;
        return success;
    }

    public static void trimKeys() {
        // Keeps only the four lowest bits everywhere, queued snapshots included. Only keys mapped
        // to 1, 2, 4 or 8 survive, and pressTimer is capped at 15.
        pressedKeys &= 0xf;
        lastKeys &= 0xf;
        releasedKeys &= 0xf;
        tapped &= 0xf;
        tapCandidate &= 0xf;
        pressTimer &= 0xf;
        held &= 0xf;
        int i = 0;
        do {
            if (i >= 6) {
                return;
            }
            keyQueue[i] &= 0xf;
            i++;
        } while (true);
    }

    public static boolean isHeld(int keys) {
        return (lastKeys & keys) != 0;
    }

    public static void update() {
        int keys;
        if (queueTail == queueHead) {
            keys = held;
        } else {
            keys = keyQueue[queueHead];
            queueHead = (queueHead + 1) % 6;
        }

        pressedKeys = ~lastKeys & keys;
        releasedKeys = lastKeys & ~keys;
        lastKeys = keys;
        pressTimer++;
        if (pressedKeys != 0) {
            // A tap needs exactly the same keys again within five updates. A first press at update
            // n sets pressTimer to 0. A repeat at n+5 sees 5 and taps, while one at n+6 sees 6 and
            // becomes a new candidate.
            if (tapCandidate != 0 && pressTimer < 6 && tapCandidate == pressedKeys) {
                tapped = pressedKeys;
                tapCandidate = 0;
            } else {
                pressTimer = 0;
                tapped = 0;
                tapCandidate = pressedKeys;
            }
        } else if (tapped != 0) {
            tapped = 0;
        }
    }

    public static final void pressKeys(int keys) {
        held |= keys;
        enqueue(held);
    }

    public static boolean anyPressed() {
        return pressedKeys != 0;
    }

    public static boolean isPressed(int keys) {
        // A zero argument asks whether nothing was newly pressed; otherwise any shared bit counts.
        return (keys == 0 && pressedKeys == 0) || (pressedKeys & keys) != 0;
    }

    /**
     * Codes 1 and 50 both give 1, and two codes likewise share each of 2, 4 and 8. Unlisted codes
     * give 0.
     */
    public static int toKeyMask(int keyCode) {
        int mask;
        switch (keyCode) {
            case -1:
                mask = 32768;
                break;
            case 1:
            case 50:
                mask = 1;
                break;
            case 56:
            case 2:
                mask = 2;
                break;
            case 52:
            case 3:
                mask = 4;
                break;
            case 54:
            case 4:
                mask = 8;
                break;
            case 5:
                mask = 16384;
                break;
            case 6:
                mask = 4096;
                break;
            case 7:
                mask = 8192;
                break;
            case 42:
                mask = 1024;
                break;
            case 35:
                mask = 2048;
                break;
            case 48:
                mask = 16;
                break;
            case 49:
                mask = 32;
                break;
            case 51:
                mask = 64;
                break;
            case 53:
                mask = 128;
                break;
            case 55:
                mask = 256;
                break;
            case 57:
                mask = 512;
                break;
            default:
                mask = 0;
                break;
        }

        return mask;
    }
}
