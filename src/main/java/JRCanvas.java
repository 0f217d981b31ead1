/*
 * Runs a falling-pair stone-matching game on a full-screen canvas with a board six columns wide
 * and ten rows tall. A game thread calls repaint about every 60 ms, and paint both advances the
 * game and draws it. It steps a state machine in tila: drop the pair, close gaps, then find
 * groups. Board stones live in ktaul, and kind maps each board cell to a ktaul index, so stones
 * change cells by swapping indices. Keys move, rotate or swap the falling pair, each move checked
 * by tarkSiirto. saveState and loadState write and read the same fields in the same order.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class JRCanvas extends FullCanvas implements Runnable {

	private CrystaixMIDlet parent = null;
	private MainMenu menu = null;
	private volatile Thread peliThread = null;

	/**
	 * Pixel size of one board cell; cell column c and row r map to pixel (c * 20, r * 20).
	 */
	public static final int SSIZE = 20;

	public static final int BOFFX = 0;
	public static final int BOFFY = 4;
	// Kivet
	public static Image[] kivet = null;
	/**
	 * Font strip with glyphs 10 pixels wide, read by drawString2.
	 */
	public static Image fnt = null;
	// Kohdistimen paikka kartalla
	private int kohdx = 4;
	private int kohdy = 4;
	private int valittu = -1; // Merkattu kivi
	int pist = 0;
	int level = 1;
	int rumbleLkm = 3;
	int power = 0;
	int aika = 20 * 60;
	int screenw = 0;
	int screenh = 0;
	Image tausta = null;
	Kivi[] ktaul = null;
	Kivi[] pala = null;
	Kivi nextP1 = null;
	Kivi nextP2 = null;
	int[] kind = new int[10 * 6]; // Indekssit ktaulukkoon

	/**
	 * Draws text with the fnt image, centred on x by moving left by half the width (for "123", 3 *
	 * 10 / 2 = 15 pixels). A 10x10 clip at each character's slot shows one glyph while the whole
	 * strip is drawn shifted left by that glyph's offset. For 'B', indx is 1 and offf is 10, so
	 * strip column 10 lands in the slot.
	 */
	public static void drawString2(Graphics g, String teksti, int x, int y) {
		int offf = 0;
		int indx = 0;
		x -= teksti.length() * 10 / 2;
		char[] merkit = teksti.toCharArray();
		for (int i = 0; i < teksti.length(); i++) {
			indx = merkit[i];
			if (indx == '?') {
				offf = 37 * 10;
			} // ?
			else if (indx == '!') {
				offf = 38 * 10;
			} // !
			else if (indx >= 'A') {
				indx -= 'A';
				offf = indx * 10;
			} else if (indx >= '0') {
				indx -= '0';
				offf = (indx + 26) * 10;
			}

			// A space matches none of the branches above, so indx stays 32 and nothing is drawn,
			// which leaves a gap.
			if (indx != ' ') {
				g.setClip(x + i * 10, y, 10, 10);
				g.drawImage(fnt, x + i * 10 - offf, y, Graphics.LEFT | Graphics.TOP);
			}
		}
	}

	// Alustetaan skarba ja pelin aloitus nappi
	public JRCanvas(CrystaixMIDlet aparent, MainMenu amenu) {
		// If an image fails to load, the exception is swallowed and that image stays null.
		parent = aparent;
		menu = amenu;
		kivet = new Image[9];
		try {
			// Ladataan kuvat
			fnt = Image.createImage("/fnt.png");
			for (int i = 0; i < 9; i++)
				kivet[i] = Image.createImage("/k" + i + ".png");
			tausta = Image.createImage("/ruutu.png");
		} catch (Exception e) {
		}
		luku = new Random();

		ktaul = new Kivi[60];
		pala = new Kivi[2];
		// uusiPeli needs luku, ktaul and pala to exist already, so it runs after they are created.
		uusiPeli();
		screenw = getWidth();
		screenh = getHeight();

		// An offscreen image is made only when the platform does not double buffer; paint then
		// draws into it and copies it to the screen at the end.
		offscreen = isDoubleBuffered() ? null : Image.createImage(getWidth(), getHeight());
	}

	/**
	 * Draws the same 8x8 region of kivet[8] (image columns 100 to 108) at four corners: (x, y), (x
	 * + lev, y), (x + lev, y + kor) and (x, y + kor). Each corner is centred on its point by the
	 * -4 offsets.
	 */
	public static void drawValn(Graphics g, int x, int y, int lev, int kor) {
		g.setClip(x - 4, y - 4, 8, 8);
		g.drawImage(kivet[8], x - 100 - 4, y - 4, Graphics.LEFT | Graphics.TOP);
		g.setClip(x - 4 + lev, y - 4, 8, 8);
		g.drawImage(kivet[8], x - 100 - 4 + lev, y - 4, Graphics.LEFT | Graphics.TOP);
		g.setClip(x - 4 + lev, y - 4 + kor, 8, 8);
		g.drawImage(kivet[8], x - 100 - 4 + lev, y - 4 + kor, Graphics.LEFT | Graphics.TOP);
		g.setClip(x - 4, y - 4 + kor, 8, 8);
		g.drawImage(kivet[8], x - 100 - 4, y - 4 + kor, Graphics.LEFT | Graphics.TOP);
	}

	// Save state to stream
	public void saveState(DataOutputStream dos) throws Exception {
		// loadState reads these values back in exactly this order, so the two methods must change
		// together.
		dos.writeInt(pist);
		dos.writeInt(level);
		dos.writeInt(power);
		dos.writeInt(cntCombo);
		dos.writeInt(tila);
		dos.writeInt(vauhti);
		dos.writeInt(vauhti2);
		dos.writeInt(palax);
		dos.writeInt(palay);
		dos.writeInt(palas);
		dos.writeBoolean(hkesken);
		// Stones are written in board order through kind, so loadState can rebuild them with kind
		// as the identity mapping.
		for (int i = 0; i < 60; i++) {
			dos.writeInt(ktaul[kind[i]].x);
			dos.writeInt(ktaul[kind[i]].y);
			dos.writeInt(ktaul[kind[i]].t);
			dos.writeInt(ktaul[kind[i]].tila);
			dos.writeInt(ktaul[kind[i]].tilaind);
		}
		dos.writeInt(pala[0].t);
		dos.writeInt(pala[1].t);

		dos.writeInt(nextT1);
		dos.writeInt(nextT2);
	}

	// Set state from stream
	public void loadState(DataInputStream dis) throws Exception {
		pist = dis.readInt();
		level = dis.readInt();
		power = dis.readInt();
		cntCombo = dis.readInt();
		tila = dis.readInt();
		vauhti = dis.readInt();
		vauhti2 = dis.readInt();
		palax = dis.readInt();
		palay = dis.readInt();
		palas = dis.readInt();
		hkesken = dis.readBoolean();
		for (int i = 0; i < 60; i++) {
			kind[i] = i;
			ktaul[i] = new Kivi(0, 0, 0);

			ktaul[i].x = dis.readInt();
			ktaul[i].y = dis.readInt();
			ktaul[i].t = dis.readInt();
			ktaul[i].tila = dis.readInt();
			ktaul[i].tilaind = dis.readInt();
		}
		pala[0].t = dis.readInt();
		pala[1].t = dis.readInt();

		// Types were written as int but are kept as byte.
		nextT1 = (byte) dis.readInt();
		nextT2 = (byte) dis.readInt();

		nextP1.t = nextT1;
		nextP2.t = nextT2;
	}

	// Alustetaan uusi peli
	public void uusiPeli() {
		pist = 0;
		level = 1;
		vauhti = 0;
		vauhti2 = 15 - level;
		if (vauhti2 < 1)
			vauhti2 = 1;
		sctekstix = 0;
		sctekstiy = 0;
		palax = 3;
		// A row of -3 starts the pair above the visible board; tarkSiirto skips board checks for
		// negative rows.
		palay = -3;
		palas = 0;
		vauhti2 = 15;
		vauhti = 30;
		tila = 0;
		aika = 20 * 60;
		power = 0;
		cntCombo = 0;
		rumbleLkm = 3;
		siirto = 0;
		valittu = -1;

		// Math.abs turns a negative remainder into a positive one, so types fall in 0 to 6.
		nextT1 = (byte) (Math.abs(luku.nextInt() % 7));
		nextT2 = (byte) (Math.abs(luku.nextInt() % 7));
		nextP1 = new Kivi(138, 148, nextT1);
		nextP2 = new Kivi(138, 148 + SSIZE, nextT2);

		gameOver = false;
		levelUp = false;
		liikkuu = false;
		tarkistettu = false;
		tarkistettava = false;
		uudetTarvitaan = false;
		uudetOtettu = false;
		paikallaan = false;
		mahdTarkistettu = false;
		gameOver = false;
		levelUp = false;
		queHyper = false;
		queTimebomb = false;

		// Uusi peli
		for (int i = 0; i < 60; i++) {
			// Each stone's pixel position follows from its index: 6 per row, so index 13 starts at
			// (20, 40). Type -1 marks an empty cell.
			ktaul[i] = new Kivi((i % 6) * SSIZE, (i / 6) * SSIZE, -1);
			kind[i] = i;
		}

		for (int i = 0; i < 2; i++)
			pala[i] = new Kivi(60, -60, Math.abs(luku.nextInt() % 7));

		ruutuTeksti = "GAME ON!";
		ruutuTekstiDelay = 50;
	}

	Random luku = null;

	public void tekstaa2(Graphics g, int x, int y, String teksti, int algn, int size) {
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, size));
		g.setColor(0, 0, 0);
		g.setClip(0, 0, screenw, screenh);
		g.drawString(teksti, x + 1, y + 1, algn);
		// Draws the text twice in black, offset by one and two pixels, then once in white on top
		// to give a drop shadow.
		g.drawString(teksti, x + 2, y + 2, algn);
		g.setColor(255, 255, 255);
		g.drawString(teksti, x, y, algn);
	}

	void uudetKivet() {
		for (int i = 0; i < 60; i++) {
			// Gives every stone state 4 with value 30, the same call used when a group is removed.
			ktaul[i].setTila(4, 30);
		}
	}

	boolean liikkuu = false;
	boolean tarkistettava = false;
	boolean uudetTarvitaan = false;
	boolean uudetOtettu = false;
	boolean paikallaan = false;
	boolean mahdTarkistettu = false;
	boolean alasMeno = false;
	boolean gameOver = false;
	boolean levelUp = false;
	boolean queHyper = false;
	boolean queTimebomb = false;
	int siirto = 0;
	int demoDelay = 50;
	int goDelay = 0;
	int ruutuTekstiDelay = 0;
	String ruutuTeksti = null;
	int scoreTekstiDelay = 0;
	String scoreTeksti = null;
	int sctekstix = 0;
	int sctekstiy = 0;
	int palax = 3;
	int palay = -3;
	int palas = 0;
	int vauhti2 = 15;
	int vauhti = 30;
	byte nextT1 = 0;
	byte nextT2 = 0;
	boolean otaTyhjat = false;
	boolean tyhjatOtettu = false;
	boolean tarkista = false;
	boolean tarkistettu = false;
	boolean hkesken = false;
	int tila = 0; //0=Alas putoaa 1=Tyhjät 2=Tarkista

	// Selustakuvan Image, johon piirretään ensin koko sisältö
	private Image offscreen = null;
	
	// onko peli pausessa
	public boolean isPaused = false; 

	// Piirtometodi, joka päivittää kentän tilan
	public void paint(Graphics gr2) {
		// When offscreen is null, the platform buffers, so drawing goes straight to the given
		// Graphics.
		Graphics g2 = (offscreen == null) ? gr2 : offscreen.getGraphics();

		g2.setClip(0, 0, 176, 208);
		
		g2.setColor(0, 0, 0);
		g2.fillRect(0, 0, 176, 208);
		g2.drawImage(tausta, 0, 0, Graphics.LEFT | Graphics.TOP);
		if (isPaused){
			tekstaa2(g2, screenw / 2, 70, "PAUSED!", Graphics.HCENTER | Graphics.TOP, Font.SIZE_LARGE);
			// Returns before the board is drawn and before any game step, so time stops while
			// paused.
			return;
		}

		if (gameOver) {
			// goDelay starts at 50, so the score is handed to the menu on the first game-over
			// frame. menu.gameOver is called once the counter drops below zero, about 51 frames
			// later.
			if (goDelay == 50) {
				menu.valittu = 1;
				menu.peliKesken = 0;
				menu.lisaaScore(pist, level);
			}
			goDelay--;
			if (goDelay < 0)
				menu.gameOver();
		}

		// Pudotetaan palaa
		if (!gameOver) {

			// Holding down (alasMeno) forces a drop step every frame instead of waiting vauhti
			// frames.
			if (alasMeno)
				vauhti = -1;
			else
				vauhti--;

			// Jos liike
			if (tila == 0 && vauhti < 0 && !hkesken) {

				vauhti = vauhti2;

				int tmpy = palay;
				alas();
				// If alas could not move the pair, it has landed. Its types are copied into the
				// board cells it covers, skipping cells above row 0, and the machine moves to gap
				// closing.
				if (palay == tmpy) {

					alasMeno = false;
					cntCombo = 0;
					if (palay >= 0)
						ktaul[kind[palay * 6 + palax]].t = pala[0].t;
					// palas places the second stone relative to the first: 0 below, 1 left, 2
					// above, 3 right. Each row guard keeps that cell on the board.
					if (palay >= -1 && palas == 0)
						ktaul[kind[(palay + 1) * 6 + palax]].t = pala[1].t;
					else if (palay >= 0 && palas == 1)
						ktaul[kind[palay * 6 + (palax - 1)]].t = pala[1].t;
					else if (palay >= 1 && palas == 2)
						ktaul[kind[(palay - 1) * 6 + palax]].t = pala[1].t;
					else if (palay >= 0 && palas == 3)
						ktaul[kind[palay * 6 + (palax + 1)]].t = pala[1].t;
					tila = 1;
					// Setting hkesken makes the next state wait at least one frame, and longer
					// while any stone is still animating.
					hkesken = true;
				}
			}
		}

		if (tila == 1 && !hkesken) { //Tyhjät pois
			//Tarkistetaan onko palapala game overissa
			tyhjatPois();
			for (int ts = 0; ts < 6; ts++) {
				// A stone left in the top row after gaps close ends the game, unless its type is
				// 512 or it is already in state 4. All stones are then put into state 4.
				if (ktaul[kind[ts]].t >= 0 && ktaul[kind[ts]].t != 512 && ktaul[kind[ts]].tila != 4) {
					gameOver = true;
					goDelay = 50;
					for (int i = 0; i < 60; i++)
						ktaul[i].setTila(4, 60 * 4);
				}
			}

			tila = 2;
			hkesken = true;
		}
		if (tila == 2 && !hkesken) { //Tarkista
			int yKivet = tarkKentta();
			// Example: 4 matching stones on the second chain step (cntCombo 2) add 8 power and 80
			// points. Any stone removed sends the machine back to close gaps, so chains repeat
			// until no group is found.
			if (yKivet > 0) {
				tila = 1;
				hkesken = true;
				cntCombo++;
				if (cntCombo > 1) {
					ruutuTeksti = cntCombo + "X COMBO!";
					ruutuTekstiDelay = 40;
				}
				power += (yKivet) * cntCombo;
				pist += ((yKivet) * 10) * cntCombo;
				scoreTeksti = ((yKivet) * 10 * cntCombo) + "";
				scoreTekstiDelay = 30;
			} else {
				uusiPala();
				tila = 0;
				hkesken = true;
			}
		}
		// hkesken is rebuilt each frame: it is true only while some board stone has a nonzero
		// tila.
		hkesken = false;
		for (int i = 0; i < 60; i++) {
			if (i < 2) {
				pala[i].spr++;
				if (pala[i].spr > 5)
					pala[i].spr = 0;
			}
			if (ktaul[i].tila != 0)
				hkesken = true;

			ktaul[i].paint(g2);
		}

		// ----------------------------------------------------------------------------------
		// Palan kuvat
		pala[0].x = palax * SSIZE;
		pala[0].y = palay * SSIZE;
		if (palas == 0) {
			pala[1].x = palax * SSIZE;
			pala[1].y = (palay + 1) * SSIZE;
		} else if (palas == 1) {
			pala[1].x = (palax - 1) * SSIZE;
			pala[1].y = (palay) * SSIZE;
		} else if (palas == 2) {
			pala[1].x = (palax) * SSIZE;
			pala[1].y = (palay - 1) * SSIZE;
		} else if (palas == 3) {
			pala[1].x = (palax + 1) * SSIZE;
			pala[1].y = (palay) * SSIZE;
		}
		// The falling pair is hidden while board stones animate or the machine is not in the drop
		// state.
		if (tila == 0 && !hkesken) {
			pala[0].paint(g2);
			pala[1].paint(g2);
		}

		if (power > 45) {
			power = 0;
			level++;
			// Each level shortens the frames per drop by one: level 2 gives 13. From level 14 on
			// it stays at 1.
			vauhti2 = 15 - level;
			vauhti = 0;
			if (vauhti2 < 1)
				vauhti2 = 1;

			ruutuTekstiDelay = 50;
			ruutuTeksti = "LEVEL UP!";
		}

		drawString2(g2, "" + pist, 148, 18);
		drawString2(g2, level + "", 148, 47);

		if (ruutuTekstiDelay > 0) {
			ruutuTekstiDelay--;
			// Adding the shrinking delay makes the text slide up one pixel per frame until it ends
			// 25 pixels above the centre.
			tekstaa2(g2, screenw / 2, screenh / 2 - 25 + ruutuTekstiDelay, ruutuTeksti, Graphics.HCENTER | Graphics.TOP, Font.SIZE_LARGE);
		}

		if (scoreTekstiDelay > 0) {
			scoreTekstiDelay--;
			tekstaa2(g2, sctekstix, -30 + sctekstiy + scoreTekstiDelay, scoreTeksti, Graphics.LEFT | Graphics.TOP, Font.SIZE_SMALL);
		}

		// The clip height equals power, so a strip of the background grows upward from y 122 as
		// power rises. It resets when power passes 45.
		g2.setClip(129, 122 - power, 37, power);
		g2.drawImage(tausta, 129, -132, Graphics.LEFT | Graphics.TOP);

		nextP1.paint(g2);
		nextP2.paint(g2);
		
		if (gameOver)
			tekstaa2(g2, screenw / 2, 70, "GAME OVER!", Graphics.HCENTER | Graphics.TOP, Font.SIZE_LARGE);

		// Piiretään selustakuva ruudulle
        if (offscreen != null) 
            gr2.drawImage(offscreen, 0, 0, Graphics.LEFT | Graphics.TOP);

	}

	int heiluri = 0;
	boolean hsnt = true;

	//Tarkistetaan onko tyhjiä kivepaikkoja
	//Jos on, siirretään ne yhtä pykälää alemmas
	void tyhjatPois() {
		// For each column, finds the topmost filled row eka. Then it walks up from the bottom,
		// closing each empty cell by shifting indices down one step.
		for (int i = 0; i < 6; i++) {
			int kr = 0; // Paljon tyhälpotia
			//Ensin etsitään ylin täysi kivi
			int eka = 0;
			for (int y = 0; y < 10; y++) {
				if (ktaul[kind[y * 6 + i]].t != -1) {
					eka = y;
					break;
				}
			}
			if (eka != 9)
				for (int j = 9; j > eka; j--) {
					int k = j * 6 + i; //Siirretään kaikki keräiset yhtä alemmas
					// The empty stone is moved to row eka and flagged with merk2, so when it comes
					// back down to cell k the loop stops. Example: stone at row 7, gap at 8: kr 1,
					// row 7's index moves to row 8, and the empty stone goes to row 7 with y = -20
					// + 140 = 120.
					while (ktaul[kind[k]].t == -1 && ktaul[kind[k]].merk2 == 0) {
						kr++;
						int tmp = kind[k]; //Pyyhitään alin kerros
						for (int l = j; l >= eka; l--) {
							if (l > eka) {
								kind[l * 6 + i] = kind[(l - 1) * 6 + i];
								// kr counts gaps closed so far in this column, and SSIZE * kr is
								// passed as the animation distance.
								ktaul[kind[l * 6 + i]].setTila(0x80, SSIZE * kr);
							} else {
								kind[eka * 6 + i] = tmp; //Ja siirretään se pariseen yhtä alemmas
								ktaul[kind[eka * 6 + i]].x = i * SSIZE;
								ktaul[kind[eka * 6 + i]].y = -SSIZE * kr + eka * SSIZE;
								ktaul[kind[eka * 6 + i]].setTila(0x80, SSIZE * kr);
								ktaul[kind[eka * 6 + i]].merk2 = 1;
							}
						}
					}
				}
		}
	}

	/**
	 * Returns -1 if the pair's current x, y and palas leave the board or overlap a filled cell,
	 * else 0. Callers change the position first and undo it on -1. Board checks apply only to rows
	 * of 0 or more, so a pair above the board can still move sideways.
	 */
	int tarkSiirto() {
		try {
			if (palay > 9)
				return -1;

			if (palas == 0) {
				if (palay > 8)
					return -1;

				if (palax < 0 || palax > 5)
					return -1;

				if ((palay >= 0) && (ktaul[kind[(palay + 1) * 6 + palax]].t != -1))
					return -1;
			}
			if (palas == 1) {
				if (palay > 9)
					return -1;

				if (palax < 1 || palax > 5)
					return -1;

				if (palay > -1 && ktaul[kind[(palay) * 6 + (palax - 1)]].t != -1)
					return -1;
			}
			if (palas == 2) {
				if (palay > 10)
					return -1;

				if (palax < 0 || palax > 5)
					return -1;

				if ((palay >= 1) && ktaul[kind[(palay - 1) * 6 + palax]].t != -1)
					return -1;
			}
			if (palas == 3) {
				if (palay > 9)
					return -1;

				if (palax < 0 || palax > 4)
					return -1;
				if ((palay >= 0) && ktaul[kind[(palay) * 6 + (palax + 1)]].t != -1)
					return -1;
			}
			//Tarkistetaan ekat
			if (palay >= 0 && ktaul[kind[palay * 6 + palax]].t != -1)
				return -1;
		} catch (Exception e) {
		}
		return 0;
	}

	// Otetaan uusi pala
	void uusiPala() {
		// The preview types become the new pair, and new preview types are drawn.
		pala[0].t = nextT1;
		pala[1].t = nextT2;
		nextT1 = (byte) (Math.abs(luku.nextInt() % 7));
		nextT2 = (byte) (Math.abs(luku.nextInt() % 7));
		nextP1.t = nextT1;
		nextP2.t = nextT2;
		// Uusi pala yläreu'ulta
		palay = -3;
		palax = 3;
		palas = 0;
	}

	// Nappulan painalluksen käsittely
	public void keyPressed(int keyCode) {

		// Number keys 2, 8, 5, 4 and 6 override the platform's game-action mapping.
		int action = getGameAction(keyCode);
		// Numeronäppäimet suuntina
		if (keyCode == KEY_NUM2)
			action = UP;
		if (keyCode == KEY_NUM8)
			action = DOWN;
		if (keyCode == KEY_NUM5)
			action = FIRE;
		if (keyCode == KEY_NUM4)
			action = LEFT;
		if (keyCode == KEY_NUM6)
			action = RIGHT;

		// Any key press leaves pause and is still handled as a move.
		if (isPaused)
			isPaused=false;
		
		switch (action) {
		case UP:
			ylos();
			break;
		case LEFT:
			vasen();
			break;
		case RIGHT:
			oikea();
			break;
		case DOWN:
			alasMeno = true;
			break;
		case FIRE:
			tmi();
			break;
		}
		if (keyCode == KEY_SOFTKEY1){
			// Soft key 1 returns to the menu; the game thread keeps running.
			menu.valittu = 5;
			parent.setDisplayable(menu);
		}

	}

	int[] tmptaul = new int[60];
	int tarkdbg = 0;
	int[] r2 = new int[8];
	int polku = 0;

	//Tarkistetaan kivet, vaihdetaan kivien tilat UV
	// ja poistetaan alle x kiveulan
	int yhtKiv = 0;

	/**
	 * Does the same flood fill as trk from cell k and puts each visited stone into state 4. yhtKiv
	 * counts only those not already in state 4, so a stone is scored once.
	 */
	synchronized void trktuh(int k) {
		int x = k % 6;
		int y = k / 6;
		try {
			ktaul[kind[k]].merk = 1;

			if (x > 0 && ktaul[kind[k - 1]].t == ktaul[kind[k]].t && ktaul[kind[k - 1]].merk == 0)
				trktuh(k - 1);

			if (x < 5 && ktaul[kind[k + 1]].t == ktaul[kind[k]].t && ktaul[kind[k + 1]].merk == 0)
				trktuh(k + 1);

			if (y > 0 && ktaul[kind[k - 6]].t == ktaul[kind[k]].t && ktaul[kind[k - 6]].merk == 0)
				trktuh(k - 6);

			if (y < 9 && ktaul[kind[k + 6]].t == ktaul[kind[k]].t && ktaul[kind[k + 6]].merk == 0)
				trktuh(k + 6);
			ktaul[kind[k]].merk = 0;
			if (ktaul[kind[k]].tila != 4)
				yhtKiv++;
			ktaul[kind[k]].setTila(4, 30);
		} catch (Exception e) {
		}
	}

	// Palautetaan kuinka paljon
	//yhtenäisiä kiviä
	synchronized int trk(int k) {
		int x = k % 6;
		int y = k / 6;
		int lkm = 1;
		try {
			ktaul[kind[k]].merk = 1;

			if (x > 0 && ktaul[kind[k - 1]].t == ktaul[kind[k]].t && ktaul[kind[k - 1]].merk == 0) {
				polku++;
				lkm += trk(k - 1);
			}
			if (x < 5 && ktaul[kind[k + 1]].t == ktaul[kind[k]].t && ktaul[kind[k + 1]].merk == 0) {
				polku++;
				lkm += trk(k + 1);
			}
			if (y > 0 && ktaul[kind[k - 6]].t == ktaul[kind[k]].t && ktaul[kind[k - 6]].merk == 0) {
				polku++;
				lkm += trk(k - 6);
			}
			if (y < 9 && ktaul[kind[k + 6]].t == ktaul[kind[k]].t && ktaul[kind[k + 6]].merk == 0) {
				polku++;
				lkm += trk(k + 6);
			}

			ktaul[kind[k]].merk = 0;
		} catch (Exception e) {
		}

		return lkm;
	}

	/**
	 * Checks every filled cell; a count above 3 removes that group and puts the score text at the
	 * group's start. Returns the number of stones newly removed, and 0 means the board is settled.
	 */
	int tarkKentta() {
		int yhtKivet = 0;
		for (int i = 0; i < 60; i++) {
			int lasku = 0;
			polku = 0;
			if (ktaul[kind[i]].t != -1)
				lasku = trk(i);
			if (lasku > 3) {
				sctekstix = ktaul[kind[i]].x;
				if (sctekstix < 0)
					sctekstix = 0;
				sctekstiy = ktaul[kind[i]].y;
				yhtKiv = 0;
				trktuh(i);
				yhtKivet += yhtKiv;
			}
		}
		return yhtKivet;
	}

	// Pausetetaan kun ruutu piilotetaan
	public void hideNotify() {
		// paint checks this flag and keyPressed clears it.
		isPaused = true;
	}

	int uudetdbg = 0;

	void uudet() {
		// Fills empty cells column by column with new stones. A queued hyper type (7) or timebomb
		// type (8) is used before a random type from 0 to 6.
		for (int i = 0; i < 8; i++) {
			int kr = 0; //Paljonko kerännyt yhteen sarakkeeseen
			for (int j = 7; j >= 0; j--) {
				int k = j * 8 + i; //Siirretään kaikki kerrokset yhtä ylöspäin

				while (ktaul[kind[k]].t == -1) {
					kr++;
					int tmp = kind[k]; //Pyyhitään ylin kerros
					for (int l = j; l >= 0; l--) {
						if (l > 0) {
							//Pudotusanimaatio
							kind[l * 8 + i] = kind[(l - 1) * 8 + i];
							ktaul[kind[l * 8 + i]].setTila(0x80, SSIZE * kr);
						} else {
							kind[i] = tmp; //Ja siirretään se pariseen yhtä ylemmäs
							int nextType = 0;
							if (queHyper) { //Hyper kivi
								nextType = 7;
								queHyper = false;
							} else if (queTimebomb) { //Aikapommikivi
								nextType = 8;
								queTimebomb = false;
							} else { //Normi kivi
								nextType = Math.abs(luku.nextInt() % 7);
							}
							ktaul[kind[i]].setTyyppi(nextType); //Vaihdetaan tyyppi
							ktaul[kind[i]].x = i * SSIZE;
							ktaul[kind[i]].y = -SSIZE * kr;
							ktaul[kind[i]].setTila(0x80, SSIZE * kr); //Ja tilaksi animaatio
						}
					}
				}
			}
		}
	}

	// Toistetaan viimeisin vaihto
	void tVaihto() {
		// Repeats the swap stored by vaihto, using the same arrow-flag mirroring for the second
		// stone.
		int tmp = kind[viimk];
		ktaul[kind[k]].setTila(viims2, 20);

		// Käännetään vielä animaation nuolet
		if (viims2 == 0x10)
			viims2 = 0x08;
		else if (viims2 == 0x08)
			viims2 = 0x10;
		else if (viims2 == 0x20)
			viims2 = 0x40;
		else if (viims2 == 0x40)
			viims2 = 0x20;

		ktaul[kind[viimk + viims]].setTila(viims2, 20);
		kind[viimk] = kind[viimk + viims];
		kind[viimk + viims] = tmp;
	}

	// Tarkistetaan vaihdon jälkeinen tilanne kartalla
	int k = -1;
	int viimk = -1;
	int viims = -1;
	int viims2 = -1;
	int cntCombo = 0;
	int cntHits = 0;

	/**
	 * Swaps the index entries of cell k and its neighbour k + s. The first stone gets animation
	 * flag s2, the neighbour the mirrored flag. Both are kept in viimk, viims and viims2 for
	 * tVaihto.
	 */
	void vaihto(int s, int s2) {
		cntCombo = 0;
		cntHits = 0;

		k = kohdy * 8 + kohdx;
		//Äkkiä jos toispuoli hyperkivi
		if (ktaul[kind[k + s]].t == 7 || ktaul[kind[k]].t == 7) {

			int poistettava = -1;
			int spind = -1;

			// Selvitetään mitä poistetaan
			if (ktaul[kind[k + s]].t == 7) {
				poistettava = ktaul[kind[k]].t;
				spind = kind[k + s];
			} else {
				poistettava = ktaul[kind[k + s]].t;
				spind = kind[k];
			}

			int poisLkm = 0;
			for (int j = 0; j < 8; j++) {
				for (int i = 0; i < 8; i++) {
					if (ktaul[kind[j * 8 + i]].t == poistettava) {
						ktaul[kind[j * 8 + i]].setTila(4, 30);
						poisLkm++;
					}
				}
			}
			// Poistetaan se toinenkin
			ktaul[spind].setTila(4, 30);
			pist += (poisLkm * 20);
			valittu = -1;
			return;
		}
		siirto = 2;
		viims = s;
		viims2 = s2;
		viimk = k;

		// Vaihdetaan tyypit
		int tmp = kind[k];
		ktaul[kind[k]].setTila(s2, 20);

		// Käännetään vielä animaation nuolet
		if (s2 == 0x10)
			s2 = 0x08;
		else if (s2 == 0x08)
			s2 = 0x10;
		else if (s2 == 0x20)
			s2 = 0x40;
		else if (s2 == 0x40)
			s2 = 0x20;

		ktaul[kind[k + s]].setTila(s2, 20);
		kind[k] = kind[k + s];
		kind[k + s] = tmp;

		valittu = -1;
	}

	// Ylöspäin painallus
	// Käsitellään siirto ylöspäin
	void ylos() {
		// Rotates palas through 0, 1, 2, 3 and back to 0. The old value is restored if the new
		// placement is blocked.
		int tmpp = palas;
		palas++;
		if (palas == 4)
			palas = 0;
		if (tarkSiirto() < 0)
			palas = tmpp;
	}

	void alas() {
		palay = palay + 1;
		if (tarkSiirto() < 0)
			palay = palay - 1;
	}

	void vasen() {
		palax = palax - 1;
		if (tarkSiirto() < 0)
			palax = palax + 1;
	}

	void oikea() {
		palax = palax + 1;
		if (tarkSiirto() < 0)
			palax = palax - 1;
	}

	// Vaihdetaan pala-kivet keskenään
	void tmi() {
		// Swaps only the two types; positions are unchanged.
		int tmpp2 = pala[0].t;
		pala[0].t = pala[1].t;
		pala[1].t = tmpp2;
	}


	private static final int MILLIS_PER_TICK = 60;
	public synchronized void start() {
		// Each call makes a new thread; the old one exits because run checks peliThread.
		peliThread = new Thread(this);
		peliThread.start();
	}

	public synchronized void stop() {
		// run exits once its current wait ends, since it compares its own thread with this field.
		peliThread = null;
	}

	public void run() {
		Thread currentThread = Thread.currentThread();
		try {
			while (currentThread == peliThread) {
				long startTime = System.currentTimeMillis();
				repaint();
				long timeTaken = System.currentTimeMillis() - startTime;
				if (timeTaken < MILLIS_PER_TICK) {
					synchronized (this) {
						// wait must hold the lock on this. It sleeps for the rest of the 60 ms
						// tick, or yields if drawing took longer.
						wait(MILLIS_PER_TICK - timeTaken);
					}
				} else {
					Thread.yield();
				}
			}
		} catch (InterruptedException ie) {
		}
	}

	protected void sizeChanged(int w, int h) {
		// paint centres its banner text on screenw, so this keeps the text centred after a resize.
		screenw = w;
		screenh = h;

		repaint();
	}
}
