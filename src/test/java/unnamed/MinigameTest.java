/*
 * Plays the two minigames through Phone presses and frames, checking movement, win and loss
 * states, and the score and coins a win pays. Entering a secret key combo turns on the stats
 * overlay, after which the '0' key wins a running minigame. Two wins lead to a grown pet, and a
 * proxy Player counts how often the old music player is closed.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.media.Player;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(PhoneRunner.class)
public class MinigameTest {
    /**
     * Key codes whose bits, 16 << digit, form the same sequence KeyInputTest matches.
     */
    private static final int[] COMBO = { '1', '3', '7', '9', '9', '7', '3', '1' };

    /** From the pet screen: slot 2, then the game in the care column */
    private static Scene startGame(Phone phone, int game) {
        phone.press(Phone.RIGHT).press(Phone.RIGHT).press(Phone.FIRE);
        // Focus moving to column 1 shows the play slot was accepted.
        assertEquals(1, phone.canvas.gameState.focusedColumn);
        for (int i = 0; i < game; i++) {
            phone.press(Phone.DOWN);
        }
        // Screen 1 is waited for before the second FIRE starts the chosen game.
        phone.press(Phone.FIRE).until(1);
        phone.press(Phone.FIRE);
        return phone.canvas.minigame;
    }

    /** The secret combo's debug overlay lets the '0' key win a minigame */
    private static Phone cheatingPet() {
        Phone phone = Phone.menu().newPet();
        for (int i = 0; i < COMBO.length; i++) {
            phone.press(COMBO[i]);
        }
        assertTrue(phone.canvas.gameState.showStats);
        return phone;
    }

    private static void winBamboo(Phone phone) {
        Scene scene = startGame(phone, 0);
        assertTrue(scene instanceof BambooScene);
        phone.press('0');
        assertEquals(2, scene.state);
        assertTrue(scene.won);
        phone.press(Phone.FIRE).until(0);
    }

    @Test
    public void bambooMovesThePetAndAWinRaisesScoreAndCoins() {
        Phone phone = cheatingPet();
        BambooScene scene = (BambooScene) startGame(phone, 0);
        assertEquals(1, scene.state);
        phone.press(Phone.RIGHT);
        assertEquals(3, scene.petColumn);
        phone.press(Phone.LEFT).press(Phone.LEFT).press(Phone.LEFT).press(Phone.LEFT);
        // From column 3, four LEFT presses are expected to end on column 4.
        assertEquals(4, scene.petColumn);
        phone.press('0').press(Phone.FIRE).until(0);
        // One win on a new pet is expected to pay 25 points and 1000 coins and leave no gift
        // pending.
        assertEquals(25, phone.canvas.pet.score);
        assertEquals(1000, phone.canvas.pet.coins);
        assertFalse(phone.canvas.pet.hasPendingGift);
    }

    @Test
    public void bambooIsLostWhenTimeRunsOut() {
        Phone phone = Phone.menu().newPet();
        Scene scene = startGame(phone, 0);
        phone.frames(2);
        // Two frames first let the game run; zeroing its timer then forces the timeout path.
        scene.timer.current = 0;
        phone.frames(2);
        assertEquals(2, scene.state);
        assertFalse(scene.won);
        phone.press(Phone.FIRE).until(0);
        assertEquals(0, phone.canvas.pet.score);
    }

    @Test
    public void twoWinsMakeThePetGrowUp() {
        Phone phone = cheatingPet();
        winBamboo(phone);
        winBamboo(phone);
        // After the second win a gift is pending and the canvas waits on message 112 in sub-phase
        // 7.
        assertTrue(phone.canvas.pet.hasPendingGift);
        assertEquals(7, phone.canvas.subPhase);
        assertEquals(PetGameCanvas.texts[112], phone.canvas.messageText.text);
        // loading the grown pet's music closes the player of the one before
        final int[] closedPlayers = new int[1];
        // Replaces the current player: it counts close calls, reports REALIZED from getState and
        // returns null for every other method.
        phone.canvas.sound.singlePlayer = (Player) Proxy.newProxyInstance(Player.class.getClassLoader(),
                new Class[] { Player.class }, new InvocationHandler() {
                    public Object invoke(Object player, Method method, Object[] args) {
                        closedPlayers[0] += method.getName().equals("close") ? 1 : 0;
                        return method.getName().equals("getState") ? Integer.valueOf(Player.REALIZED) : null;
                    }
                });
        // Leaving the message passes through screen 2 back to the pet screen; exactly one close is
        // expected, and the grown pet is level 1 with a 160-pixel-wide image.
        phone.press(Phone.FIRE).until(2).until(0);
        assertEquals(1, closedPlayers[0]);
        assertEquals(1, phone.canvas.pet.level);
        assertFalse(phone.canvas.pet.hasPendingGift);
        assertEquals(160, phone.canvas.pet.image.getWidth());
    }

    @Test
    public void flyingRisesWhileFireIsHeldAndAWinPaysByLivesLeft() {
        Phone phone = cheatingPet();
        FlyPandaScreen scene = (FlyPandaScreen) startGame(phone, 1);
        phone.frames(90);
        assertEquals(2, scene.subState);
        int y = scene.pandaY;
        phone.canvas.keyPressed(Phone.FIRE);
        phone.frames(5);
        // Holding FIRE without a release lifts the panda by flapSpeed in each of the five frames.
        assertEquals(y - 5 * scene.flapSpeed, scene.pandaY);
        phone.canvas.keyReleased(Phone.FIRE);
        phone.frames(5);
        assertTrue(scene.pandaY > y - 5 * scene.flapSpeed);
        scene.livesLeft = 4;
        phone.press('0').press(Phone.FIRE).until(0);
        assertEquals(25, phone.canvas.pet.score);
        // With four lives left the win pays 1200 coins, against bamboo's 1000.
        assertEquals(1200, phone.canvas.pet.coins);
    }

    @Test
    public void flyingIsLostWithTheLastLife() {
        Phone phone = Phone.menu().newPet();
        FlyPandaScreen scene = (FlyPandaScreen) startGame(phone, 1);
        phone.frames(90);
        // With no lives left, two frames end the game as lost.
        scene.livesLeft = 0;
        phone.frames(2);
        assertEquals(2, scene.state);
        assertFalse(scene.won);
    }
}
