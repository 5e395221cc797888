package unnamed;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.util.MIDletResourceLoader;

import game.Panda;

/**
 * Drives the MIDlet in the headless MicroEmulator that PhoneRunner starts: paints its
 * canvas into an image frame by frame and presses its keys.
 */
final class Phone {
    /**
     * Negative codes for arrows, fire and soft keys; other keys are pressed as their characters.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    final PetGameCanvas canvas;

    /**
     * Frames are painted into a 128 by 160 image.
     */
    final Image screen = Image.createImage(128, 160);

    private Phone(PetGameCanvas canvas) {
        this.canvas = canvas;
    }

    /** A new MIDlet on empty record stores */
    static Phone start() {
        // MIDP returns null, not an empty array, when there are no stores.
        String[] stores = RecordStore.listRecordStores();
        for (int i = 0; stores != null && i < stores.length; i++) {
            try {
                RecordStore.deleteRecordStore(stores[i]);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        return restart();
    }

    /** A new MIDlet on the record stores as they are */
    static Phone restart() {
        if (Panda.instance != null) {
            // Stops the canvas loop of the MIDlet before it.
            Panda.instance.canvas.running = false;
        }
        MIDletResourceLoader.classLoader = Phone.class.getClassLoader();
        PetGameCanvas.transitionDone = true;
        // each MIDlet gets its own context, as the emulator gives it
        MIDletBridge.setThreadMIDletContext(null);
        // Its canvas is stopped at once, so frames are painted only by frames().
        new Panda().canvas.running = false;
        MIDletBridge.setCurrentMIDlet(Panda.instance);
        return new Phone(Panda.instance.canvas);
    }

    /** Starts a new MIDlet and goes from the splash to the main menu */
    static Phone menu() {
        Phone phone = start().until(15);
        phone.press(FIRE).until(16);
        return phone.press(FIRE).until(3);
    }

    /** From the main menu: a new pet named "BAAAA", on the pet screen */
    Phone newPet() {
        press(FIRE).until(8);
        press(DOWN);
        return press(FIRE).until(0);
    }

    /** The colour of a pixel of the last frame */
    int pixel(int x, int y) {
        // MicroEmulator hands the pixels drawn so far to getRGB when a Graphics is taken
        screen.getGraphics();
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    /** Paints n frames */
    Phone frames(int n) {
        for (int i = 0; i < n; i++) {
            canvas.paint(screen.getGraphics());
        }
        return this;
    }

    /** Sets the game clock, then paints n frames */
    Phone at(int worldTime, int n) {
        // Paints after setting the clock so the hour and day logic runs at the new time.
        canvas.gameState.worldTime = worldTime;
        return frames(n);
    }

    /** Presses and releases a key, with a frame in between */
    Phone press(int keyCode) {
        // The key stays down for one frame so a poll sees it.
        canvas.keyPressed(keyCode);
        frames(1);
        canvas.keyReleased(keyCode);
        return frames(1);
    }

    /** Paints frames until the canvas shows the screen */
    Phone until(int screen) {
        // At most 3000 frames, each with a 1 ms sleep, giving timed screens such as the splash
        // time to pass.
        for (int i = 0; i < 3000 && canvas.screen != screen; i++) {
            frames(1);
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        if (canvas.screen != screen) {
            throw new AssertionError("screen " + canvas.screen + " instead of " + screen);
        }
        // One more frame so the new screen has drawn once.
        return frames(1);
    }
}
