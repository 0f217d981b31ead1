/*
 * Checks that EXIT saves and the next start restores the local and global score lists, peliKesken,
 * and the game's score, level and every board cell. Phone.restart keeps the record store that
 * Phone.start would wipe, so the second MIDlet reads what the first one's destroyApp wrote.
 */
import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;

public class SaveTest {

	@Test
	public void exitKeepsTheHighScoresAndTheGameForTheNextStart() throws Exception {
		Phone phone = Phone.start();
		ScoreBoard board = phone.menu.scoreBoard;
		board.lisaa("ANNA", 150, 2);
		// parsiJono fills the global list from a reply in the server's format without any network.
		board.parsiJono("OK|BERT|300|4|0|CARL|200|3|0|");
		JRCanvas peli = GameTest.newGame(phone);
		phone.onEventThread(() -> {
			GameTest.stone(peli, 2, 9).t = 5;
			GameTest.stone(peli, 3, 9).t = 6;
			peli.pist = 480;
			peli.level = 3;
		});
		phone.press(Phone.SOFT1);
		phone.waitFor("the menu", () -> phone.current() == phone.menu);
		// Three DOWNs go from CONTINUE to EXIT; FIRE is then sent through display() alone, without
		// the wait that press adds, because this MIDlet is ending.
		phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN);
		phone.display().keyPressed(Phone.FIRE); // EXIT
		phone.waitFor("the end", () -> MIDletBridge.getCurrentMIDlet() != phone.midlet);

		Phone next = Phone.restart();
		assertEquals(1, next.menu.peliKesken);
		ScoreBoard board2 = next.menu.scoreBoard;
		assertEquals(ScoreBoardTest.names(board.localScore), ScoreBoardTest.names(board2.localScore));
		assertEquals(150, board2.localScore[0].score);
		assertEquals(2, board2.localScore[0].level);
		assertEquals("BERT CARL EMPTY", ScoreBoardTest.names(board2.globalScore).substring(0, 15));
		assertEquals(300, board2.globalScore[0].score);
		assertEquals(4, board2.globalScore[0].level);
		next.press(Phone.UP, Phone.FIRE); // CONTINUE
		JRCanvas peli2 = next.menu.peli;
		next.waitFor("the game", () -> next.current() == peli2);
		assertEquals(480, peli2.pist);
		assertEquals(3, peli2.level);
		// All 60 cells of the 6 by 10 board must match the old board cell by cell.
		for (int i = 0; i < 60; i++)
			assertEquals(GameTest.stone(peli, i % 6, i / 6).t, GameTest.stone(peli2, i % 6, i / 6).t);
		assertEquals(5, GameTest.stone(peli2, 2, 9).t);
	}
}
