/*
 * Checks KeyInput's frame model: a press is seen by exactly one poll even when released first,
 * down follows press and release, each key code maps to one bit, and a combo matches only the
 * latest presses and then resets.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(PhoneRunner.class)
public class KeyInputTest {

    @Before
    public void init() {
        KeyInput.init();
    }

    @Test
    public void aPressCountsOnceEvenWhenReleasedBeforeThePoll() {
        // Code 5 maps to bit 1048576; the release clears down but not pending, so the next poll
        // still reports the press.
        KeyInput.onPress(5);
        KeyInput.onRelease(5);
        KeyInput.poll();
        assertTrue(KeyInput.isHeld(1048576));
        assertFalse(KeyInput.isDown(1048576));
        KeyInput.poll();
        assertFalse(KeyInput.isHeld(1048576));
    }

    @Test
    public void aKeyStaysDownUntilReleased() {
        KeyInput.onPress(5);
        KeyInput.poll();
        KeyInput.poll();
        assertTrue(KeyInput.isDown(1048576));
        assertFalse(KeyInput.isHeld(1048576));
        KeyInput.onRelease(5);
        assertFalse(KeyInput.isDown(1048576));
    }

    @Test
    public void keyCodesMapToTheirBits() {
        int[] codes = { 1, 2, 3, 4, 6, 7, '0', '9', '*', '#' };
        // Digits give 16 shifted by the digit, so '0' is 16 and '9' is 16 << 9 = 8192.
        int[] bits = { 1, 2, 4, 8, 65536, 131072, 16, 8192, 16384, 32768 };
        for (int i = 0; i < codes.length; i++) {
            KeyInput.onPress(codes[i]);
            KeyInput.poll();
            assertTrue("key " + codes[i], KeyInput.isHeld(bits[i]));
            assertFalse("key " + codes[i], KeyInput.isHeld(~bits[i]));
        }
    }

    @Test
    public void aComboMatchesTheLastPressesOnce() {
        int[] combo = { 32, 128, 2048, 8192, 8192, 2048, 128, 32 };
        // The leading '5' and the withheld final '1' leave the last eight presses as
        // 5,1,3,7,9,9,7,3 at first, which must not match.
        int[] keys = { '5', '1', '3', '7', '9', '9', '7', '3', '1' };
        for (int i = 0; i < keys.length - 1; i++) {
            KeyInput.onPress(keys[i]);
        }
        assertFalse(KeyInput.matchesCombo(combo));
        KeyInput.onPress(keys[keys.length - 1]);
        assertTrue(KeyInput.matchesCombo(combo));
        assertFalse(KeyInput.matchesCombo(combo));
    }
}
