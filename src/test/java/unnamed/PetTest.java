/*
 * Walks a new pet, named BAAAA by Phone.newPet, through care, sickness, the day and night cycle,
 * death and a restart. Each test drives the canvas with presses and frames, and sets worldTime or
 * pet fields directly to reach a case quickly. It then checks pet stats, sub-phases, messages and
 * high scores.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

import game.Panda;

@RunWith(PhoneRunner.class)
public class PetTest {

    @Test
    public void newGameShowsTheNamedPet() {
        Phone phone = Phone.menu().newPet();
        PetState pet = phone.canvas.pet;
        assertEquals("BAAAA", pet.petName);
        assertEquals(100, pet.hunger);
        assertEquals(100, pet.cleanness);
        assertTrue(phone.canvas.hasOwnPet);
        // the idle frame of the pet stands above the slot row
        assertEquals(0x222222, phone.frames(1).pixel(64, 100));
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(4, phone.canvas.subPhase);
    }

    @Test
    public void feedingAndWashingRaiseTheirStatsAndKeepThePetBusyAWhile() {
        Phone phone = Phone.menu().newPet();
        PetState pet = phone.canvas.pet;
        pet.hunger = 50;
        pet.cleanness = 90;
        phone.press(Phone.FIRE);
        // Feeding adds 25, from 50 to 75, and sets activity 1, which is back at 0 sixty frames
        // later.
        assertEquals(75, pet.hunger);
        assertEquals(1, pet.activity);
        phone.frames(60);
        assertEquals(0, pet.activity);
        phone.press(Phone.RIGHT).press(Phone.FIRE);
        // Washing from 90 ends at 100, the value a new pet starts with.
        assertEquals(100, pet.cleanness);
    }

    @Test
    public void medicineCuresOnlyASickPet() {
        Phone phone = Phone.menu().newPet();
        PetState pet = phone.canvas.pet;
        phone.press(Phone.LEFT);
        assertEquals(3, phone.canvas.slotCursor);
        phone.press(Phone.FIRE);
        assertEquals(7, phone.canvas.subPhase);
        // Medicine on a healthy pet only shows message 110; the next FIRE returns to sub-phase 0.
        assertEquals(PetGameCanvas.texts[110], phone.canvas.messageText.text);
        phone.press(Phone.FIRE);
        assertEquals(0, phone.canvas.subPhase);

        pet.isSick = true;
        pet.isCounting = true;
        pet.countedDays = 1;
        phone.press(Phone.FIRE);
        assertFalse(pet.isSick);
        assertFalse(pet.isCounting);
        assertEquals(0, pet.countedDays);
    }

    @Test
    public void aSickPetCannotPlay() {
        Phone phone = Phone.menu().newPet();
        phone.canvas.pet.isSick = true;
        phone.press(Phone.RIGHT).press(Phone.RIGHT).press(Phone.FIRE);
        assertEquals(PetGameCanvas.texts[111], phone.canvas.messageText.text);
        // Focus staying at column 0 shows no game was opened.
        assertEquals(0, phone.canvas.gameState.focusedColumn);
    }

    @Test
    public void statsFallEachHourAndThePetSleepsAtNight() {
        Phone phone = Phone.menu().newPet();
        PetState pet = phone.canvas.pet;
        phone.at(999, 1);
        assertEquals(96, pet.hunger);
        assertEquals(97, pet.cleanness);
        assertEquals(97, pet.mood);
        // worldTime 999 with one frame is expected to take 4 hunger, 3 cleanness, 3 mood and 4
        // tiredness from 100.
        assertEquals(96, pet.tiredness);

        phone.at(5000, 2);
        assertFalse(phone.canvas.gameState.isDay);
        // worldTime 5000 is night and puts the pet in activity 4.
        assertEquals(4, pet.activity);
        // fire is ignored while the pet sleeps
        pet.hunger = 50;
        phone.press(Phone.FIRE);
        assertEquals(50, pet.hunger);
        phone.at(5999, 1);
        // While the pet sleeps, hunger still falls from 50 to 48, and tiredness is back at 100.
        assertEquals(48, pet.hunger);
        assertEquals(100, pet.tiredness);

        phone.at(8000, 2);
        assertTrue(phone.canvas.gameState.isDay);
        assertEquals(0, pet.activity);
        // worldTime 8000 is day again, waking the pet and counting one day.
        assertEquals(1, pet.days);
    }

    @Test
    public void aHungryPetFallsSickAndDiesAfterTwoDaysIntoTheHighScores() {
        Phone phone = Phone.menu().newPet();
        PetState pet = phone.canvas.pet;
        pet.hunger = 3;
        pet.score = 950;
        phone.at(999, 1);
        // Hunger 3 at the first hour makes the pet sick and starts the day count.
        assertTrue(pet.isSick);
        assertTrue(pet.isCounting);

        phone.at(8000, 1);
        assertEquals(1, pet.countedDays);
        assertFalse(pet.isDead);
        phone.at(8000, 1);
        // A second pass at worldTime 8000 makes the pet dead, in sub-phase 3.
        assertTrue(pet.isDead);
        assertEquals(3, phone.canvas.subPhase);

        phone.press(Phone.FIRE).until(3);
        // Screen 3 then holds the pet's 950 score and name as the top high score, and no pet is
        // kept.
        assertEquals(950, phone.canvas.highScores[0]);
        assertEquals("BAAAA", phone.canvas.highScoreNames[0]);
        assertFalse(phone.canvas.hasOwnPet);
    }

    @Test
    public void continueAfterLeavingBringsThePetBackWithTheOfflinePenalty() throws Exception {
        Phone phone = Phone.menu().newPet();
        phone.canvas.pet.hunger = 80;
        phone.canvas.pet.score = 225;
        // Destroying the MIDlet is expected to store the pet for Continue.
        Panda.instance.destroyApp(true);

        // twelve hours later
        SaveStore store = new SaveStore();
        store.openStore("time");
        // Backdates the quit time by twelve hours in milliseconds, 12 * 60 * 60 * 1000 = 43200000.
        store.putString("quitingTime", "" + (System.currentTimeMillis() - 12 * 60 * 60 * 1000L));
        store.save();

        // Same splash-to-menu steps as Phone.menu, but on the kept record stores.
        phone = Phone.restart().until(15);
        phone.press(Phone.FIRE).until(16);
        phone.press(Phone.FIRE).until(3);
        phone.press(Phone.RIGHT);
        // Menu index 1 is Continue.
        assertEquals(1, phone.canvas.menuIndex);
        phone.press(Phone.FIRE).until(0);
        PetState pet = phone.canvas.pet;
        assertEquals("BAAAA", pet.petName);
        assertEquals(225, pet.score);
        assertEquals(76, pet.hunger);
        // Twelve offline hours take 4 from hunger, 80 to 76, and 4 from cleanness, 100 to 96.
        assertEquals(96, pet.cleanness);
    }
}
