import javax.microedition.lcdui.Graphics;

// Yksi kivi pelikentällä
public class Kivi {

	int x = 0;
	int y = 0;
	int t = -1; // Tyyppi: 0-6 normi, 7 hyper, 8 aikapommi, -1 tyhjä
	int tila = 0; // 0=paikallaan 4=katoaa 0x80=putoaa
	int tilaind = 0; // Tilan laskuri
	int merk = 0;
	int merk2 = 0;
	int spr = 0; // Animaation kuva 0-5

	public Kivi(int x, int y, int t) {
		this.x = x;
		this.y = y;
		this.t = t;
	}

	public void setTila(int tila, int ind) {
		this.tila = tila;
		tilaind = ind;
	}

	public void setTyyppi(int t) {
		this.t = t;
	}

	// Piirretään kivi ja viedään tilaa yksi kuva eteenpäin
	public void paint(Graphics g) {
		if (t >= 0) {
			g.setClip(x + JRCanvas.BOFFX, y + JRCanvas.BOFFY, JRCanvas.SSIZE, JRCanvas.SSIZE);
			// The image is a strip of frames SSIZE wide, so shifting it left by spr cells under a
			// one-cell clip shows frame spr.
			g.drawImage(JRCanvas.kivet[t], x + JRCanvas.BOFFX - spr * JRCanvas.SSIZE, y + JRCanvas.BOFFY, Graphics.LEFT | Graphics.TOP);
		}
		if (tila == 0x80) { // Putoaa tilaind pikseliä
			// It falls at most 5 pixels per paint, so tilaind 12 drops 5, 5 and then 2.
			int d = (tilaind < 5) ? tilaind : 5;
			y += d;
			tilaind -= d;
			if (tilaind <= 0) {
				tila = 0;
				merk2 = 0;
			}
		} else if (tila != 0 && --tilaind <= 0) {
			if (tila == 4) // Kadonnut
				t = -1;
			tila = 0;
		}
	}
}
