import java.util.Random;

/**
 * Small number helpers: big-endian reads from byte arrays, integer maths, the one random
 * source, and sin/cos of degrees scaled by 1024.
 */
public class ByteUtil {
    private static final Random random = new Random();

    /** Signed big-endian 16-bit value at off. */
    public static int readShort(byte[] data, int off) {
        // The cast sign-extends: FF FF gives -1.
        return (short) (data[off] << 8 | data[off + 1] & 0xff);
    }

    /** Big-endian 32-bit value at off. */
    public static int readInt(byte[] data, int off) {
        // The top byte is not masked, so its sign is the result's sign.
        return data[off] << 24 | (data[off + 1] & 0xff) << 16 | (data[off + 2] & 0xff) << 8 | data[off + 3] & 0xff;
    }

    /** a / b rounded up (a >= 0, b > 0). */
    public static int ceilDiv(int a, int b) {
        // For example ceilDiv(17, 16) = 2.
        return (a + b - 1) / b;
    }

    public static int clamp(int v, int min, int max) {
        return v < min ? min : v > max ? max : v;
    }

    /** Decimal digits of a non-negative value (1 for 0). */
    public static int digitCount(int v) {
        int n = 1;
        while (v >= 10) {
            v /= 10;
            n++;
        }
        return n;
    }

    /** Straight-line distance between two points, rounded down. */
    public static int distance(int x1, int y1, int x2, int y2) {
        int dx = x2 - x1, dy = y2 - y1;
        // Squares are taken in double so large offsets do not overflow int.
        return (int) Math.sqrt((double) dx * dx + (double) dy * dy);
    }

    /** A random value from min to max, both included. */
    public static int randomRange(int min, int max) {
        // max must be at least min; Random.nextInt throws on a bound of 0 or less.
        return min + random.nextInt(max - min + 1);
    }

    /** sin of an angle in degrees, times 1024. */
    public static int sin(int degrees) {
        // Adding 0.5 then flooring rounds to nearest: sin(90) = 1024, sin(30) = 512.
        return (int) Math.floor(Math.sin(Math.toRadians(degrees)) * 1024 + 0.5);
    }

    /** cos of an angle in degrees, times 1024. */
    public static int cos(int degrees) {
        return (int) Math.floor(Math.cos(Math.toRadians(degrees)) * 1024 + 0.5);
    }

    /** Whether (x, y) lies in the rectangle at (rx, ry) of size rw x rh. */
    public static boolean inRect(int x, int y, int rx, int ry, int rw, int rh) {
        return x >= rx && y >= ry && x < rx + rw && y < ry + rh;
    }
}
