/*
 * JUnit tests that drive the real MIDlet through Phone's key presses and check the menu, the
 * falling pair, clearing and combos, game over and pausing. Board cells are reached as
 * ktaul[kind[y * 6 + x]], six columns wide with row 9 at the bottom. Each board set-up runs inside
 * onEventThread so that it does not race the game's own updates, and waitFor polls until the
 * game's timed steps reach the expected state.
 */
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class GameTest {

	// The column's stone at row y
	static Kivi stone(JRCanvas peli, int x, int y) {
		// kind maps a cell index to a stone in ktaul; for example, column 2 of row 9 is index 9 *
		// 6 + 2 = 56.
		return peli.ktaul[peli.kind[y * 6 + x]];
	}

	static JRCanvas newGame(Phone phone) {
		// FIRE on the default NEW GAME item starts a new game.
		phone.press(Phone.FIRE);
		phone.waitFor("the game", () -> phone.current() == phone.menu.peli);
		return phone.menu.peli;
	}

	@Test
	public void menuOpensHighScoresAndHidesContinueWithoutGame() {
		Phone phone = Phone.start();
		assertEquals(1, phone.menu.valittu);
		phone.press(Phone.UP);
		assertEquals("no CONTINUE above NEW GAME", 1, phone.menu.valittu);
		// DOWN moves to HIGH SCORES (code 2), and FIRE then opens it.
		phone.press(Phone.DOWN, Phone.FIRE);
		phone.waitFor("the high scores", () -> phone.current() == phone.menu.scoreBoard);
		phone.press(Phone.FIRE);
		phone.waitFor("the menu", () -> phone.current() == phone.menu);
	}

	@Test
	public void pairFallsMovesTurnsSwapsAndDrops() {
		Phone phone = Phone.start();
		JRCanvas peli = newGame(phone);
		assertEquals(1, phone.menu.peliKesken);
		phone.waitFor("the pair to fall", () -> peli.palay > -3);
		int t0 = peli.pala[0].t, t1 = peli.pala[1].t;
		// The three presses move the pair, turn it and swap the types of its two stones, as the
		// assertions after them check.
		phone.press('4', Phone.UP, '5');
		assertEquals(2, peli.palax);
		assertEquals("turned left of the first stone", 1, peli.palas);
		assertEquals(t1, peli.pala[0].t);
		assertEquals(t0, peli.pala[1].t);
		phone.press(Phone.DOWN);
		// After the turn the first stone is in column 2 and the second is left of it in column 1,
		// so after the swap t1 lands in column 2 and t0 in column 1.
		phone.waitFor("the pair on the bottom row", () -> stone(peli, 2, 9).t == t1 && stone(peli, 1, 9).t == t0);
		phone.waitFor("the next pair", () -> peli.tila == 0 && peli.palay == -3);
	}

	@Test
	public void joinedStonesVanishAndTheStonesAboveFallIntoACombo() {
		Phone phone = Phone.start();
		JRCanvas peli = newGame(phone);
		phone.onEventThread(() -> {
			// Columns 0 and 1 get three stones each in rows 7 to 9, of types 0 and 1, and the
			// pair's types 1 and 0 are chosen to complete them into groups of four.
			for (int y = 7; y < 10; y++) {
				stone(peli, 0, y).t = 0;
				stone(peli, 1, y).t = 1;
			}
			peli.pala[0].t = 1;
			peli.pala[1].t = 0;
			peli.power = 40;
		});
		// Three LEFTs push the pair to the left wall before DOWN drops it onto the prepared
		// columns.
		phone.press(Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.DOWN);
		// 4 x 10 for the first four, then 4 x 10 x 2 when the fallen stone joins column 1
		phone.waitFor("both groups gone", () -> peli.pist == 120 && stone(peli, 1, 7).t == -1 && peli.tila == 0);
		// Column 0 must be empty after its group vanished, and the level must have risen to 2.
		for (int y = 0; y < 10; y++)
			assertEquals(-1, stone(peli, 0, y).t);
		assertEquals(2, peli.level);
	}

	@Test
	public void gameOverAsksTheNameForTheHighScores() throws Exception {
		Phone phone = Phone.start();
		JRCanvas peli = newGame(phone);
		phone.onEventThread(() -> {
			// Column 3 is filled from row 1 down with alternating types 0 and 1, so nothing
			// matches and the pair of types 2 and 3 has no room, which ends the game.
			for (int y = 1; y < 10; y++)
				stone(peli, 3, y).t = y % 2;
			peli.pala[0].t = 2;
			peli.pala[1].t = 3;
			peli.pist = 150;
		});
		phone.press(Phone.DOWN);
		phone.waitFor("GAME OVER!", () -> peli.gameOver);
		phone.waitFor("the name", () -> phone.current() instanceof TextBox);
		// peliKesken is already cleared while the name is asked, so the menu will hide CONTINUE.
		assertEquals(0, phone.menu.peliKesken);
		((TextBox) phone.current()).setString("ANNA");
		// command() chooses the name box's OK command, just as its soft key would.
		phone.command();
		phone.waitFor("the menu", () -> phone.current() == phone.menu);
		HSItem first = phone.menu.scoreBoard.localScore[0];
		assertEquals("ANNA", first.name);
		assertEquals(150, first.score);
		assertEquals(1, first.level);
		// Only one score was filed, so the rest of the local list keeps its EMPTY entries.
		assertEquals("EMPTY", phone.menu.scoreBoard.localScore[1].name);
		assertEquals("NEW GAME selected", 1, phone.menu.valittu);
	}

	@Test
	public void softKeyLeavesToTheMenuAndContinueResumesPaused() throws Exception {
		Phone phone = Phone.start();
		JRCanvas peli = newGame(phone);
		phone.waitFor("the pair to fall", () -> peli.palay > -2);
		phone.press(Phone.SOFT1);
		phone.waitFor("the menu", () -> phone.current() == phone.menu);
		// The soft key leaves the game in progress, so the menu comes back with CONTINUE, code 5,
		// chosen.
		assertEquals("CONTINUE selected", 5, phone.menu.valittu);
		phone.press(Phone.FIRE);
		phone.waitFor("the game", () -> phone.current() == peli);
		// A resumed game starts paused: the pair's row must not change over a second, until RIGHT
		// unpauses it and also moves it one column right to 4.
		assertTrue("PAUSED!", peli.isPaused);
		int y = peli.palay;
		Thread.sleep(1000); // more than a row's fall
		assertEquals(y, peli.palay);
		phone.press(Phone.RIGHT);
		assertFalse(peli.isPaused);
		assertEquals(4, peli.palax);
		phone.waitFor("the pair to fall on", () -> peli.palay > y);
		assertSame(peli, phone.current());
	}
}
