/*
 * Drives the game canvas through a simulated Phone under PhoneRunner by pressing keys, running
 * frames and reading canvas fields. The tests cover the start-up prompts, main menu navigation,
 * the sound toggle, the info and high-score pages, and pausing. Each test builds its own Phone
 * with start or menu, so no state carries between tests.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(PhoneRunner.class)
public class StartTest {

    @Test
    public void splashSoundPromptTitleThenMainMenu() {
        Phone phone = Phone.start();
        assertEquals(5, phone.canvas.screen);
        phone.until(15);
        phone.press(Phone.FIRE).until(16);
        // FIRE at the prompt leaves sound on, where the right soft key in the next test turns it
        // off.
        assertTrue(phone.canvas.enableSound);
        phone.press(Phone.FIRE).until(3);
        assertEquals(0, phone.canvas.menuIndex);
        assertEquals("New Game", PetGameCanvas.texts[MenuText.mainMenu[0]]);
    }

    @Test
    public void rightSoftKeyAtThePromptTurnsSoundOff() {
        Phone phone = Phone.start().until(15);
        phone.press(Phone.RIGHT_SOFT).until(16);
        assertFalse(phone.canvas.enableSound);
    }

    @Test
    public void menuSkipsContinueWithoutAPetAndMoreGamesWithoutAnAddress() {
        Phone phone = Phone.menu();
        // Without a pet or an address, RIGHT jumps from 0 straight to 4. With the sound test, this
        // gives the order 0, 4, 6, 7.
        phone.press(Phone.RIGHT);
        assertEquals(4, phone.canvas.menuIndex);
        phone.press(Phone.RIGHT).press(Phone.RIGHT);
        assertEquals(7, phone.canvas.menuIndex);
        phone.press(Phone.LEFT).press(Phone.LEFT).press(Phone.LEFT);
        assertEquals(0, phone.canvas.menuIndex);
    }

    @Test
    public void menuOffersContinueOnceAPetExists() {
        Phone phone = Phone.menu().newPet();
        phone.canvas.setGameMode((byte) 8);
        // Once a pet exists, the same single RIGHT from 0 stops at 1 instead of 4.
        phone.until(3).press(Phone.RIGHT);
        assertEquals(1, phone.canvas.menuIndex);
    }

    @Test
    public void soundEntryTogglesTheSound() {
        Phone phone = Phone.menu();
        phone.press(Phone.RIGHT).press(Phone.RIGHT);
        assertEquals(6, phone.canvas.menuIndex);
        phone.press(Phone.FIRE);
        assertFalse(phone.canvas.enableSound);
        phone.press(Phone.FIRE);
        assertTrue(phone.canvas.enableSound);
    }

    @Test
    public void gameInfoPagesUpAndDownAndGoesBack() {
        Phone phone = Phone.menu();
        phone.press(Phone.LEFT).press(Phone.LEFT).press(Phone.LEFT);
        assertEquals(7, phone.canvas.menuIndex);
        phone.press(Phone.FIRE).until(10);
        TextLayout info = phone.canvas.gameInfoText;
        // Paging is only testable when the text spans two or more pages. Two UP presses from page
        // 1 show the page stops at 0.
        assertTrue(info.pageCount > 1);
        phone.press(Phone.DOWN);
        assertEquals(1, info.currentPage);
        phone.press(Phone.UP).press(Phone.UP);
        assertEquals(0, info.currentPage);
        phone.press(Phone.RIGHT_SOFT).until(3);
    }

    @Test
    public void highScoresListTheDefaultsAndScroll() {
        Phone phone = Phone.menu();
        phone.press(Phone.RIGHT);
        phone.press(Phone.FIRE).until(14);
        // 800 heads the default table, and one DOWN moves the scroll from 0 to 1.
        assertEquals(800, phone.canvas.highScores[0]);
        phone.press(Phone.DOWN);
        assertEquals(1, phone.canvas.scoreScroll);
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(3, phone.canvas.screen);
    }

    @Test
    public void hidingTheGamePausesItUntilFire() {
        Phone phone = Phone.menu();
        // hideNotify is the MIDP callback for the canvas leaving the display. One frame after it,
        // the screen is 17.
        phone.canvas.hideNotify();
        phone.frames(1);
        assertEquals(17, phone.canvas.screen);
        phone.press(Phone.FIRE);
        assertEquals(3, phone.canvas.screen);
    }
}
