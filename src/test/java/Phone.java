import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

// Starts the real CrystaixMIDlet in MicroEmulator without a window and works its keys
class Phone {

	/**
	 * SOFT1 matches FullCanvas.KEY_SOFTKEY1.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6;

	final CrystaixMIDlet midlet;
	final MainMenu menu;

	private Phone() {
		midlet = (CrystaixMIDlet) MIDletBridge.getCurrentMIDlet();
		menu = midlet.menu;
	}

	// MicroEmulator keeps its record stores in user.home/.microemulator
	static final File HOME = new File("target/home");
	static {
		// This must run before MicroEmulator first reads user.home.
		System.setProperty("user.home", HOME.getAbsolutePath());
	}

	// Ends the MIDlet that runs and starts a new one on an empty record store
	static Phone start() {
		// notifyDestroyed skips destroyApp, so the old MIDlet writes nothing over the store being
		// deleted.
		if (MIDletBridge.getCurrentMIDlet() instanceof CrystaixMIDlet)
			MIDletBridge.getCurrentMIDlet().notifyDestroyed();
		try (Stream<Path> files = Files.walk(HOME.toPath())) {
			// Reverse order deletes files before their folders; a missing HOME throws, which the
			// catch ignores.
			files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
		} catch (IOException e) {
			// no record store yet
		}
		return restart();
	}

	// Starts a new MIDlet on the record store that the last one left
	static Phone restart() {
		// With the system class loader the MIDlet shares the test's classes, so the cast and
		// ScoreBoard's statics work here.
		Headless.main(new String[] { "--rms", "file", "--usesystemclassloader", "CrystaixMIDlet" });
		Phone phone = new Phone();
		// Headless.main can return before the menu shows, so the test waits for it.
		phone.waitFor("the menu", () -> phone.current() == phone.menu);
		return phone;
	}

	Displayable current() {
		return Display.getDisplay(midlet).getCurrent();
	}

	DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
	}

	// Presses the keys and waits until the MIDlet has handled them
	void press(int... keys) {
		for (int key : keys)
			display().keyPressed(key);
		// An empty serial call queued behind the keys returns only after they are handled.
		onEventThread(() -> {});
	}

	// Runs r where MicroEmulator runs the MIDlet's key and paint calls
	void onEventThread(Runnable r) {
		CountDownLatch done = new CountDownLatch(1);
		Display.getDisplay(midlet).callSerially(() -> {
			r.run();
			done.countDown();
		});
		try {
			// False after 30 s means the event thread is stuck.
			assertTrue("the MIDlet's display answers", done.await(30, TimeUnit.SECONDS));
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	// Chooses the first command of the current screen, as its soft key does
	void command() throws Exception {
		Displayable d = current();
		// getCommands is not public, hence reflection; get(0) throws on a screen without commands.
		Method commands = Displayable.class.getDeclaredMethod("getCommands");
		commands.setAccessible(true);
		display().commandAction((Command) ((Vector<?>) commands.invoke(d)).get(0), d);
	}

	// A private field of the game's screens
	static Object field(Object o, String name) {
		try {
			// getDeclaredField looks only at o's own class, not its superclasses.
			Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	void waitFor(String what, BooleanSupplier done) {
		// Polls every 20 ms and fails after 30 s, naming what it waited for.
		long end = System.currentTimeMillis() + 30000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
