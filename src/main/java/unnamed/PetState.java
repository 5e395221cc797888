/*
 * Holds the pet's four 0 to 100 stats and its life flags, saves them as strings to the "pet"
 * record store and reads them back. The canvas drives it: update runs each frame to end timed
 * actions and to put the pet to sleep at night or wake it by day, onHourPassed wears the stats
 * down, and checkHealth turns them into sickness and death. applyItem either starts a 40-frame
 * busy action or hands off to a minigame. Coins earned there make growth due once a young pet
 * reaches 2000.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The pet: its stats, its life by day and night, sickness, growth and score.
 */
public final class PetState {
    /** How many frames an action shows the busy frame */
    private static final int ACTION_FRAMES = 40;

    /** Coins a young pet needs to grow up */
    private static final int GROWTH_COINS = 2000;

    /**
     * Owner canvas; it supplies the entered name, the day and night state, the slot images and the
     * mode switches.
     */
    public PetGameCanvas canvas;

    public String petName;

    /** 0 - 100, 100 is best */
    public int hunger;

    public int cleanness;

    public int mood;

    public int tiredness;

    public int days;

    /** Counting the days the pet has been sick */
    public boolean isCounting;

    public int countedDays;

    public int score;

    public int coins;

    /** 0 young, 1 grown */
    public int level;

    public boolean isSick;

    public boolean isDead;

    /** Growth is due */
    public boolean hasPendingGift;

    /** 0 idle, 1 busy with an action, 4 asleep */
    public int activity;

    /** 0 while asleep, 1 once awake */
    public int sleepState;

    public int actionTimer;

    /** Four frames side by side: idle, busy, asleep, sick */
    public Image image;

    public PetState(PetGameCanvas canvas) {
        this.canvas = canvas;
    }

    /**
     * Starts a new pet at full stats with the name the canvas holds; days, coins, level and the
     * flags keep whatever values they already have.
     */
    public final void init() {
        petName = canvas.enteredName;
        hunger = 100;
        cleanness = 100;
        mood = 100;
        tiredness = 100;
    }

    public final void save() {
        try {
            // Booleans are stored as "1" or "0" and numbers as decimal strings; a failure is only
            // printed.
            SaveStore store = new SaveStore();
            store.openStore("pet");
            store.putString("name", petName);
            store.putString("hunger", "" + hunger);
            store.putString("cleanness", "" + cleanness);
            store.putString("mood", "" + mood);
            store.putString("tiredness", "" + tiredness);
            store.putString("days", "" + days);
            store.putString("isCounting", "" + (isCounting ? 1 : 0));
            store.putString("countedDays", "" + countedDays);
            store.putString("score", "" + score);
            store.putString("coins", "" + coins);
            store.putString("level", "" + level);
            store.putString("isSick", "" + (isSick ? 1 : 0));
            store.putString("isDead", "" + (isDead ? 1 : 0));
            store.putString("hasPendingGift", "" + (hasPendingGift ? 1 : 0));
            store.putString("activity", "" + activity);
            store.putString("sleepState", "" + sleepState);
            store.save();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void load() {
        try {
            SaveStore store = new SaveStore();
            store.openStore("pet");
            // getString and getInt read the static table that openStore has just filled; an absent
            // key gives the default, and an absent name gives null.
            petName = SaveStore.getString("name");
            hunger = SaveStore.getInt("hunger", 100);
            cleanness = SaveStore.getInt("cleanness", 100);
            mood = SaveStore.getInt("mood", 100);
            tiredness = SaveStore.getInt("tiredness", 100);
            days = SaveStore.getInt("days", 0);
            isCounting = SaveStore.getInt("isCounting", 0) == 1;
            countedDays = SaveStore.getInt("countedDays", 0);
            score = SaveStore.getInt("score", 0);
            coins = SaveStore.getInt("coins", 0);
            level = SaveStore.getInt("level", 0);
            isSick = SaveStore.getInt("isSick", 0) == 1;
            isDead = SaveStore.getInt("isDead", 0) == 1;
            hasPendingGift = SaveStore.getInt("hasPendingGift", 0) == 1;
            activity = SaveStore.getInt("activity", 0);
            sleepState = SaveStore.getInt("sleepState", 0);
            // Writes the unchanged table back, which also closes the store.
            store.save();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Takes the level and loads its art */
    public final void setLevel(int level) {
        this.level = level;
        // Growth is due only for a young pet with at least 2000 coins; level 0 with 2150 coins
        // sets it, level 1 never does.
        hasPendingGift = level == 0 && coins >= GROWTH_COINS;
        try {
            // Level 0 loads /res/panda0.png; if loading fails, the previous image stays.
            image = Image.createImage("/res/panda" + level + ".png");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void release() {
        image = null;
    }

    /** Draws the frame for the pet's state above the slot row */
    public final void render(Graphics g) {
        // Sickness wins over sleep, and sleep wins over a busy action, so a pet that is both sick
        // and asleep shows frame 3.
        int frame = 0;
        if (isSick) {
            frame = 3;
        } else if (activity == 4) {
            frame = 2;
        } else if (activity != 0) {
            frame = 1;
        }
        // The pet stands on a line at 160 minus two slot rows and is centred in a 128 wide area;
        // with 20 px slots and a 48 px frame it is drawn at x 40, with its bottom at y 120.
        int bottom = 160;
        if (canvas.slotImages != null) {
            bottom -= canvas.slotImages[0].getHeight() * 2;
        }
        PetGameCanvas.drawFrame(g, image, frame, (128 - PetGameCanvas.frameWidth(image)) / 2,
                bottom - PetGameCanvas.frameHeight(image));
        PetGameCanvas.resetScreen(g);
    }

    /** Each frame on the pet screen */
    public final void update() {
        // While an action runs nothing else changes; day and night are checked only once the timer
        // is 0, so a pet that is busy at nightfall goes to sleep after the action ends.
        if (actionTimer > 0) {
            actionTimer--;
            if (actionTimer == 0) {
                finishAction();
            }
        } else if (!canvas.gameState.isDay && activity != 4) {
            activity = 4;
            sleepState = 0;
        } else if (canvas.gameState.isDay && activity == 4) {
            finishAction();
        }
    }

    /** Each game hour */
    public final void onHourPassed() {
        // Awake, each hour takes 4 hunger, 3 cleanness, 3 mood and 4 tiredness; asleep, tiredness
        // recovers 10 and hunger drops 2. An awake pet at 3 hunger falls to 0 and turns sick in
        // checkHealth.
        if (activity != 4) {
            adjustHunger(-4);
            adjustCleanness(-3);
            mood = clamp(mood - 3);
            adjustTiredness(-4);
        } else {
            adjustTiredness(10);
            adjustHunger(-2);
        }
        checkHealth();
    }

    /** Hunger or cleanness at 0 makes the pet sick; two days sick and it dies */
    private void checkHealth() {
        // Sickness restarts the sick-day count at 0; this method never raises countedDays, it only
        // checks whether the count has reached 2.
        if (!isSick && (hunger == 0 || cleanness == 0)) {
            isSick = true;
            isCounting = true;
            countedDays = 0;
        }
        if (isSick && countedDays >= 2) {
            isDead = true;
            // Marks the pet dead and sets the canvas's subPhase to 3.
            canvas.subPhase = 3;
        }
    }

    /** After load() and the offline penalty */
    public final void resume() {
        // actionTimer is not among the saved keys, so an action saved as busy ends at once instead
        // of waiting.
        if (activity == 1) {
            finishAction();
        }
        checkHealth();
    }

    private static int clamp(int value) {
        // Keeps every stat in 0..100: 97 + 25 gives 100, and 2 - 4 gives 0.
        return Math.max(0, Math.min(100, value));
    }

    public final void adjustHunger(int delta) {
        hunger = clamp(hunger + delta);
    }

    public final void adjustTiredness(int delta) {
        tiredness = clamp(tiredness + delta);
    }

    public final void adjustCleanness(int delta) {
        cleanness = clamp(cleanness + delta);
    }

    /**
     * @param kind 0 medicine, 1 play (item 0 bamboo, 1 flying), 2 food, 3 tool
     */
    public final void applyItem(byte item, int kind) {
        // Medicine cures the pet and stops the sick-day count but changes no stat; food adds 25
        // hunger, and a tool adds 30 cleanness.
        switch (kind) {
        case 0:
            isSick = false;
            isCounting = false;
            countedDays = 0;
            break;

        case 1:
            // Play raises mood by 20, lowers tiredness by 10 and switches the canvas to mode 3
            // with the item as the minigame type. It returns before the busy timer is set, so the
            // activity stays as it was.
            mood = clamp(mood + 20);
            adjustTiredness(-10);
            canvas.minigameType = item;
            canvas.setGameMode((byte) 3);
            return;

        case 2:
            adjustHunger(25);
            break;

        case 3:
            adjustCleanness(30);
            break;

        default:
            // An unknown kind changes nothing.
            return;
        }
        // The busy frame shows for 40 update calls, then finishAction runs.
        activity = 1;
        actionTimer = ACTION_FRAMES;
    }

    /** Back to idle, awake */
    public final void finishAction() {
        // sleepState 1 marks the pet awake; update also calls this to wake the pet at daybreak.
        activity = 0;
        sleepState = 1;
    }

    /** After a win adds to the score */
    public final void refreshScore() {
        // The score is kept only by saving every field.
        save();
    }

    /** A win's reward */
    public final void addCoins(int n) {
        coins += n;
        // Same growth rule as setLevel: at level 0, 1990 coins plus 10 reaches 2000 and makes
        // growth due.
        hasPendingGift = level == 0 && coins >= GROWTH_COINS;
    }
}
