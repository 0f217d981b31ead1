/*
 * Starts the game on its MainMenu and keeps the scores and any game in progress across runs in
 * record 1 of the "Crystaix" record store. startApp reads that record only on its first call,
 * while menu is null, in the order scoreBoard, peliKesken, then peli when peliKesken is nonzero.
 * destroyApp writes the same fields in the same order, so the two methods must change together.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class CrystaixMIDlet extends MIDlet {

	MainMenu menu = null;

	protected void startApp() {
		if (menu == null) {
			menu = new MainMenu(this);
			// Tulokset ja kesken jäänyt peli talteen viime kerralta
			try {
				// Opening with false throws when no store exists yet, and the empty catch then
				// keeps the new menu's defaults; any later read error skips the remaining fields.
				RecordStore rs = RecordStore.openRecordStore("Crystaix", false);
				DataInputStream dis = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
				rs.closeRecordStore();
				menu.scoreBoard.loadState(dis);
				menu.peliKesken = dis.readInt();
				if (menu.peliKesken != 0)
					menu.peli.loadState(dis);
			} catch (Exception e) {
			}
			setDisplayable(menu);
		}
	}

	protected void pauseApp() {
	}

	// Tallennetaan tulokset ja kesken oleva peli
	protected void destroyApp(boolean unconditional) {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			menu.scoreBoard.saveState(dos);
			dos.writeInt(menu.peliKesken);
			if (menu.peliKesken != 0)
				menu.peli.saveState(dos);
			byte[] data = bos.toByteArray();
			RecordStore rs = RecordStore.openRecordStore("Crystaix", true);
			if (rs.getNumRecords() == 0)
				rs.addRecord(data, 0, data.length);
			else
				rs.setRecord(1, data, 0, data.length);
			rs.closeRecordStore();
		} catch (Exception e) {
		}
	}

	public void setDisplayable(Displayable d) {
		Display.getDisplay(this).setCurrent(d);
	}
}
