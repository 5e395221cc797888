/*
 * Runs each test class inside one shared headless MicroEmulator. The first runner builds an
 * emulator context with a no-UI display and desktop input and fonts, starts the emulator with
 * record stores kept in memory, and creates a class loader. Every test class is then reloaded
 * through that loader, so tests and game share one set of game classes while the game classes get
 * the emulator's instrumentation.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.InitializationError;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.classloader.ClassPreprocessor;
import org.microemu.app.classloader.InstrumentationConfig;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.MIDletResourceLoader;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Starts a headless MicroEmulator once, set up as org.microemu.app.Headless does, and runs
 * each test class in a class loader that loads the game as the emulator does.
 */
public class PhoneRunner extends BlockJUnit4ClassRunner {
    /**
     * Created once, under the class lock in load, and shared by all test classes; null until the
     * first runner is built.
     */
    private static ClassLoader gameLoader;

    public PhoneRunner(Class<?> testClass) throws InitializationError {
        // JUnit runs the copy of the test class that gameLoader defines, not the one it was
        // handed.
        super(load(testClass));
    }

    private static synchronized Class<?> load(Class<?> testClass) throws InitializationError {
        if (gameLoader == null) {
            EmulatorContext context = new EmulatorContext() {
                private final DisplayComponent display = new NoUiDisplayComponent();
                private final InputMethod input = new J2SEInputMethod();
                private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
                private final FontManager fonts = new J2SEFontManager();

                public DisplayComponent getDisplayComponent() {
                    return display;
                }

                public InputMethod getDeviceInputMethod() {
                    return input;
                }

                public DeviceDisplay getDeviceDisplay() {
                    return deviceDisplay;
                }

                public FontManager getDeviceFontManager() {
                    return fonts;
                }

                public InputStream getResourceAsStream(String name) {
                    // Resource names come with a leading '/', which ClassLoader lookups do not
                    // take, so it is cut off; the loader is the one Phone.restart sets.
                    return MIDletResourceLoader.classLoader.getResourceAsStream(name.substring(1));
                }

                public boolean platformRequest(String url) {
                    // No platform request is carried out.
                    return false;
                }
            };
            Common emulator = new Common(context);
            List<String> params = new ArrayList<String>();
            // Record stores live in memory, so they last only while this JVM runs.
            params.add("--rms");
            params.add("memory");
            emulator.initParams(params, new DeviceEntry("Default device", null,
                    "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
            emulator.initMIDlet(true);
            gameLoader = new GameLoader(PhoneRunner.class.getClassLoader());
        }
        try {
            // Initialising the class here runs its static setup against gameLoader's game classes.
            return Class.forName(testClass.getName(), true, gameLoader);
        } catch (ClassNotFoundException e) {
            throw new InitializationError(e);
        }
    }

    /**
     * Loads the game and its tests apart from the runner; the game's classes are instrumented
     * as MicroEmulator's MIDlet class loader does (resources, threads), the tests are not.
     */
    private static final class GameLoader extends ClassLoader {
        GameLoader(ClassLoader parent) {
            super(parent);
        }

        protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            // Only game and unnamed classes are defined here; everything else, and PhoneRunner
            // with its nested and anonymous classes, goes to the parent, so the runner's static
            // gameLoader stays a single instance.
            if (!(name.startsWith("game.") || name.startsWith("unnamed.")) || name.startsWith(PhoneRunner.class.getName())) {
                return super.loadClass(name, resolve);
            }
            // defineClass may not define a name twice in one loader, so an earlier result is
            // reused.
            Class<?> loaded = findLoadedClass(name);
            if (loaded == null) {
                URL url = getParent().getResource(name.replace('.', '/') + ".class");
                try {
                    InputStream in = url.openStream();
                    byte[] code;
                    // Test classes, found under the test-classes output directory, are defined
                    // unchanged; the rest go through MicroEmulator's preprocessor first.
                    if (url.getPath().contains("/test-classes/")) {
                        code = new byte[in.available()];
                        new DataInputStream(in).readFully(code);
                    } else {
                        code = ClassPreprocessor.instrument(in, new InstrumentationConfig());
                    }
                    in.close();
                    loaded = defineClass(name, code, 0, code.length);
                } catch (IOException e) {
                    throw new ClassNotFoundException(name, e);
                }
            }
            return loaded;
        }
    }
}
