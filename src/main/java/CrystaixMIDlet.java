import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class CrystaixMIDlet extends MIDlet {

	MainMenu menu = null;

	protected void startApp() {
		if (menu == null) {
			menu = new MainMenu(this);
			setDisplayable(menu);
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}

	public void setDisplayable(Displayable d) {
		Display.getDisplay(this).setCurrent(d);
	}
}
