/**
 * A fixed-size set of bits 0..n-1: the resource sets of GameMain and the object lists of
 * TileMap. rewind() and next() walk the set bits in ascending order; next() gives -1 at the end.
 */
public class BitFlags {
    private final int[] words;
    private int cursor;

    public BitFlags(int n) {
        // Rounded up to whole 32-bit words: n = 33 gives 2 words, and bits up to 63 exist.
        words = new int[(n + 31) >> 5];
    }

    public void set(int i) {
        words[i >> 5] |= 1 << (i & 31);
    }

    public void clear(int i) {
        words[i >> 5] &= ~(1 << (i & 31));
    }

    /** Turns every bit off. */
    public void clear() {
        for (int i = 0; i < words.length; i++) {
            words[i] = 0;
        }
    }

    public void clearAll() {
        clear();
    }

    public boolean isSet(int i) {
        return (words[i >> 5] & 1 << (i & 31)) != 0;
    }

    public void rewind() {
        cursor = 0;
    }

    /** The next set bit from the cursor on, or -1 when none is left. */
    public int next() {
        // next() carries on from the last position; call rewind() before each new walk.
        while (cursor < words.length << 5) {
            if (isSet(cursor++)) {
                return cursor - 1;
            }
        }
        return -1;
    }
}
