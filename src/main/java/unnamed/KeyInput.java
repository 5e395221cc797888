package unnamed;

/**
 * Key state of the canvas. Presses are kept as bits and read once a frame,
 * after poll(), so that a menu steps once per press.
 */
public final class KeyInput {
    /** Keys down now */
    private static int down;

    /** Keys pressed since the last poll */
    private static int pending;

    /** Keys pressed before the current frame's poll */
    private static int pressed;

    /** The last presses, newest last, for key combos */
    private static int[] recent;

    public static void init() {
        down = 0;
        pending = 0;
        pressed = 0;
        recent = new int[16];
    }

    /** Maps Math.abs(keyCode) to its key bit */
    private static int toBits(int keyCode) {
        switch (keyCode) {
        case 1:
            return 1;
        case 2:
            return 2;
        case 3:
            return 4;
        case 4:
            return 8;
        case 5:
            return 1048576;
        case 6:
            return 65536;
        case 7:
            return 131072;
        case '*':
            return 16384;
        case '#':
            return 32768;
        default:
            if (keyCode >= '0' && keyCode <= '9') {
                return 16 << (keyCode - '0');
            }
            return 0;
        }
    }

    public static void onPress(int keyCode) {
        int bits = toBits(keyCode);
        down |= bits;
        pending |= bits;
        System.arraycopy(recent, 1, recent, 0, recent.length - 1);
        recent[recent.length - 1] = bits;
    }

    public static void onRelease(int keyCode) {
        down &= ~toBits(keyCode);
    }

    /** Called once a frame, before the keys are read */
    public static void poll() {
        pressed = pending;
        pending = 0;
    }

    /** The key was pressed since the previous poll */
    public static boolean isHeld(int bits) {
        return (pressed & bits) != 0;
    }

    /** The key is down now */
    public static boolean isDown(int bits) {
        return (down & bits) != 0;
    }

    /** The last presses equal the sequence; then they are forgotten */
    public static boolean matchesCombo(int[] combo) {
        int start = recent.length - combo.length;
        for (int i = 0; i < combo.length; i++) {
            if (recent[start + i] != combo[i]) {
                return false;
            }
        }
        recent = new int[recent.length];
        return true;
    }
}
