/*
 * Draws the start menu and routes its keys to the game, the score board or exit. valittu holds the
 * code of the chosen item, not its row: kohdat maps the four rows to codes 5, 1, 2 and 3, and the
 * CONTINUE row (code 5) is drawn and reachable only while peliKesken is nonzero. lisaaScore stores
 * a score and level so that commandAction can file them with the name typed into the TextBox that
 * gameOver shows.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class MainMenu extends FullCanvas implements CommandListener {

	private CrystaixMIDlet parent = null;
	JRCanvas peli = null;
	ScoreBoard scoreBoard = null;
	int valittu = 1; // Valittu kohta
	int peliKesken = 0; // Peli kesken, kun ei nolla
	private int score = 0;
	private int level = 0;

	// Kohdat ruudulla ylhäältä alas, jatka vain kun peli kesken
	private static final int[] kohdat = { 5, 1, 2, 3 };
	private static final String[] tekstit = { "CONTINUE", "NEW GAME", "HIGH SCORES", "EXIT" };

	public MainMenu(CrystaixMIDlet aparent) {
		parent = aparent;
		peli = new JRCanvas(parent, this);
		scoreBoard = new ScoreBoard(parent, this);
	}

	public void paint(Graphics g) {
		g.setClip(0, 0, getWidth(), getHeight());
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, getWidth(), getHeight());
		// Starting at row 1 hides CONTINUE when no game is in progress, and each row is drawn 30
		// pixels below the one before.
		for (int i = (peliKesken != 0) ? 0 : 1; i < 4; i++) {
			peli.tekstaa2(g, 88, 40 + i * 30, tekstit[i], Graphics.HCENTER | Graphics.TOP, Font.SIZE_LARGE);
			if (kohdat[i] == valittu)
				JRCanvas.drawValn(g, 28, 36 + i * 30, 120, 24);
		}
	}

	public void keyPressed(int keyCode) {
		int action = getGameAction(keyCode);
		// valittu must always hold one of the codes in kohdat, because this search has no bound of
		// its own.
		int i = 0;
		while (kohdat[i] != valittu)
			i++;
		// UP stops at row 0 during a game and at row 1 otherwise, so from NEW GAME (row 1) UP
		// reaches CONTINUE (code 5) only when peliKesken is nonzero.
		if (action == UP && i > ((peliKesken != 0) ? 0 : 1))
			valittu = kohdat[i - 1];
		else if (action == DOWN && i < 3)
			valittu = kohdat[i + 1];
		else if (action == FIRE)
			tmi();
		repaint();
	}

	// Valitun kohdan toiminto
	void tmi() {
		// NEW GAME resets the game and marks it in progress, then falls into the next branch,
		// which shows and starts it.
		if (valittu == 1) { // Uusi peli
			peli.uusiPeli();
			peliKesken = 1;
		}
		if (valittu == 1 || valittu == 5) { // Peliin
			parent.setDisplayable(peli);
			peli.start();
		} else if (valittu == 2) {
			parent.setDisplayable(scoreBoard);
		} else if (valittu == 3) {
			// destroyApp is called before notifyDestroyed so the state is saved, because
			// notifyDestroyed does not call destroyApp itself.
			parent.destroyApp(true);
			parent.notifyDestroyed();
		}
	}

	// Pelin loppupisteet talteen
	public void lisaaScore(int score, int level) {
		this.score = score;
		this.level = level;
	}

	// Peli loppui, kysytään nimi
	public void gameOver() {
		// The game is stopped before the TextBox replaces it, and the name box takes at most 10
		// characters of any kind.
		peli.stop();
		TextBox nimi = new TextBox("NAME", "", 10, TextField.ANY);
		nimi.addCommand(new Command("OK", Command.OK, 1));
		nimi.setCommandListener(this);
		parent.setDisplayable(nimi);
	}

	public void commandAction(Command c, Displayable d) {
		// This listener is set only on the name TextBox, so the cast holds, and even an empty name
		// is filed.
		scoreBoard.lisaa(((TextBox) d).getString(), score, level);
		parent.setDisplayable(this);
	}
}
