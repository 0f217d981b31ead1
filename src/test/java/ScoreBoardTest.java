/*
 * Tests the high-score screen: clearing the local list behind a yes-or-no question, syncing with a
 * score server over HTTP, and recovering from a failed sync. The server is the ScoreServer program
 * run as a child JVM on a free local port, and the game reaches it because http.proxyHost and
 * http.proxyPort point there, so whatever URL it posts to lands on that server. Each test opens
 * the screen through the menu with highScores.
 */
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ScoreBoardTest {

	static int freePort() throws Exception {
		// Port 0 lets the system pick a free port, which is released on close, so another process
		// could take it before the server binds it.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	// Starts stubs/ScoreServer.java as the README does and points the game at it
	static Process scoreServer(int port) throws Exception {
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		// The java launcher runs the source file directly, so no compiled copy of the server is
		// needed.
		Process server = new ProcessBuilder(java, "stubs/ScoreServer.java", "" + port).inheritIO().start();
		// Up to 600 tries 50 ms apart, about 30 seconds, until a connection shows the server is
		// listening.
		for (int i = 0; i < 600; i++) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				return server;
			} catch (Exception e) {
				Thread.sleep(50);
			}
		}
		server.destroy();
		throw new AssertionError("the score server did not start");
	}

	static void proxy(int port) {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + port);
	}

	static ScoreBoard highScores(Phone phone) {
		phone.press(Phone.DOWN, Phone.FIRE);
		phone.waitFor("the high scores", () -> phone.current() == phone.menu.scoreBoard);
		return phone.menu.scoreBoard;
	}

	static String names(HSItem[] list) {
		String s = "";
		for (HSItem e : list)
			s += e.name + " ";
		// Names are joined by single spaces, so ten EMPTY entries give the string compared in the
		// clearing test.
		return s.trim();
	}

	@Test
	public void clearingTheLocalListAsksYesOrNo() {
		Phone phone = Phone.start();
		ScoreBoard board = highScores(phone);
		board.lisaa("ANNA", 150, 1);
		phone.press(Phone.UP, Phone.LEFT, Phone.FIRE, Phone.FIRE); // CLEAR, NO
		assertEquals("ANNA", board.localScore[0].name);
		phone.press(Phone.FIRE, Phone.LEFT, Phone.FIRE); // CLEAR, YES
		assertEquals("EMPTY EMPTY EMPTY EMPTY EMPTY EMPTY EMPTY EMPTY EMPTY EMPTY", names(board.localScore));
		phone.press(Phone.DOWN, Phone.FIRE);
		phone.waitFor("the menu", () -> phone.current() == phone.menu);
	}

	@Test
	public void syncFillsTheGlobalListWithEveryPlayersScores() throws Exception {
		int port = freePort();
		Process server = scoreServer(port);
		try {
			proxy(port);
			Phone first = Phone.start();
			ScoreBoard board = highScores(first);
			board.lisaa("ANNA", 150, 1);
			board.lisaa("BERT", 90, 2);
			first.press(Phone.UP, Phone.FIRE); // SYNC
			// The server keeps its list sorted by score, so the 150 entry comes first, 90 second,
			// and the remaining rows stay EMPTY.
			first.waitFor("the global list", () -> board.globalScore[0].name.equals("ANNA"));
			assertEquals("ANNA BERT EMPTY", names(board.globalScore).substring(0, 15));
			assertEquals(90, board.globalScore[1].score);
			assertEquals(2, board.globalScore[1].level);
			first.press(Phone.UP, Phone.FIRE); // GLOBAL
			assertEquals(1, Phone.field(board, "showScore"));

			// A new start wipes the local record store but not the server's list, so the 120 entry
			// is merged between the earlier 150 and 90 entries.
			Phone second = Phone.start();
			ScoreBoard board2 = highScores(second);
			board2.lisaa("CARL", 120, 3);
			second.press(Phone.UP, Phone.FIRE);
			second.waitFor("the global list", () -> board2.globalScore[1].name.equals("CARL"));
			assertEquals("ANNA CARL BERT EMPTY", names(board2.globalScore).substring(0, 20));
		} finally {
			server.destroy();
		}
	}

	@Test
	public void failedSyncOffersTryAgainAndBack() throws Exception {
		int port = freePort();
		// The proxy points at a port where nothing listens, so the first sync fails.
		proxy(port);
		Phone phone = Phone.start();
		ScoreBoard board = highScores(phone);
		board.lisaa("DORA", 60, 1);
		phone.press(Phone.UP, Phone.FIRE);
		phone.waitFor("SYNCHRONIZATION FAILED", () -> ScoreBoard.dlgTxt1.equals("SYNCHRONIZATION FAILED"));
		// The failure dialog opens with valittu 12, from which FIRE tries again and RIGHT then
		// FIRE goes back.
		assertEquals(12, Phone.field(board, "valittu"));
		phone.press(Phone.RIGHT, Phone.FIRE); // BACK
		assertEquals(false, Phone.field(board, "errorDlg"));
		phone.press(Phone.UP, Phone.FIRE); // GLOBAL
		assertEquals(1, Phone.field(board, "showScore"));
		phone.press(Phone.DOWN, Phone.FIRE); // SYNC again, still no server
		phone.waitFor("the failure again", () -> Phone.field(board, "errorDlg").equals(true));
		// The server starts only now, so the retry from the still open dialog succeeds.
		Process server = scoreServer(port);
		try {
			phone.press(Phone.FIRE); // TRY AGAIN
			phone.waitFor("the global list", () -> board.globalScore[0].name.equals("DORA"));
		} finally {
			server.destroy();
		}
	}
}
