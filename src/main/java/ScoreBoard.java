/*
 * Shows a local and a global table of ten high-score entries each, and lets the player use the
 * keypad to return to the menu, switch tables, clear the local table or synchronise with a score
 * server. A single int, valittu, records the highlighted button or dialog choice. keyPressed moves
 * it, paint places the highlight from it, and tmi acts on it. Synchronising starts a thread that
 * runs run(): it posts the local table as a pipe-separated string, and parsiJono fills globalScore
 * from the reply. The three dialog flags and the static dialog texts are shared between that
 * thread and the key and paint code.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ScoreBoard extends FullCanvas implements Runnable {
	
	private CrystaixMIDlet parent;
	private MainMenu menu;
	private Image gfxScoreBoard;
	private static Image gfxDialog;
	HSItem localScore[];
	HSItem globalScore[];
	private Thread connThread;
	/**
	 * Selection code: 2 global table, 3 local table, 4 clear local, 5 sync, 6 return to menu,
	 * 10/11 yes/no in the clear dialog, 12/13 retry/back in the error dialog, 80 cancel sync.
	 */
	private int valittu;
	/**
	 * 0 shows localScore; any other value shows globalScore.
	 */
	private int showScore;

	final static int dlgx=5;
	final static int dlgy=70;
		
	public ScoreBoard(CrystaixMIDlet midlet,MainMenu mainMenu){
		parent=midlet;
		connThread=null;
		showScore=0;
		menu=mainMenu;
		// Starts with the return-to-menu button highlighted.
		valittu=6;
		gfxScoreBoard=null;	
		try{gfxScoreBoard=Image.createImage("/scoreboard.png");
			gfxDialog=Image.createImage("/yndlg.png");
		}
		catch(Exception e){			
		}
		// Both tables are pre-filled with "EMPTY" entries of score 0, so lisaa and paint never
		// meet a null slot after construction.
		localScore=new HSItem[10];
		globalScore=new HSItem[10];
		for (int i=0;i<10;i++){
			 localScore[i]=new HSItem("EMPTY",0,0); 
			globalScore[i]=new HSItem("EMPTY",0,0); 
		}
	}
	/**
	 * keyPressed checks these in the order cancel, yes/no, error, and paint draws the dialog while
	 * any of them is set.
	 */
	boolean cancelDlg=false,errorDlg=false,ynDlg=false;
	static String dlgTxt1=null,dlgTxt2=null,dlgTxt3=null;
	
	/**
	 * Leaves the clip set to the 171x69 dialog box, so anything paint draws afterwards is confined
	 * to it. The two text lines are centred at x 89, at y 79 and y 94.
	 */
	public static void doDialog(Graphics g){
		g.setColor(0,0,0);
		g.setClip(dlgx,dlgy,171,69);
		
		g.drawImage(gfxDialog,dlgx,dlgy,Graphics.LEFT|Graphics.TOP);
		g.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL));
		if (dlgTxt1 != null)
			g.drawString(dlgTxt1,89,79,Graphics.HCENTER|Graphics.TOP);

		if (dlgTxt2 != null)
			g.drawString(dlgTxt2,89,94,Graphics.HCENTER|Graphics.TOP);

	}
	/**
	 * Gives ten entries of four fields each (name, score, level, chkSum), joined by '|' with no
	 * trailing separator: 40 fields and 39 pipes.
	 */
	public String parsittuJono(){
		StringBuffer sb=new StringBuffer();
		for (int i=0;i<10;i++){	
			sb.append(localScore[i].name);
			sb.append('|');
			sb.append(localScore[i].score);
			sb.append('|');
			sb.append(localScore[i].level);
			sb.append('|');
			sb.append(localScore[i].chkSum);
			if (i!=9)sb.append('|');
		}
		return sb.toString();
	}
	/**
	 * Writes name, score and level for each non-null entry, local table first; chkSum is not
	 * stored.
	 */
	public void saveState(DataOutputStream dos) throws Exception{
		for (int i=0;i<10;i++){
			if (localScore[i] != null){
				dos.writeUTF(localScore[i].name);
				dos.writeInt(localScore[i].score);
				dos.writeInt(localScore[i].level);
			}
		}
		for (int i=0;i<10;i++){
			if (globalScore[i] != null){
				dos.writeUTF(globalScore[i].name);
				dos.writeInt(globalScore[i].score);
				dos.writeInt(globalScore[i].level);
			}
		}			

	}	
	/**
	 * Expects exactly ten local and then ten global records in the order saveState writes them. It
	 * rebuilds every entry with the three-argument constructor.
	 */
	public void loadState(DataInputStream dis) throws Exception{
		for (int i = 0; i < 10; i++){
			String tmpName = dis.readUTF();
			int tmpScore = dis.readInt();			
			int tmpLevel = dis.readInt();
			localScore[i] = new HSItem(tmpName,tmpScore,tmpLevel);
		}
		for (int i = 0; i < 10; i++){
			String tmpName = dis.readUTF();
			int tmpScore = dis.readInt();			
			int tmpLevel = dis.readInt();
			globalScore[i] = new HSItem(tmpName,tmpScore,tmpLevel);
		}
	}
	public int parsiJono(String hsData) throws Exception{
		/*
		If the variable hsData contains less than 1 character
		indicating as if the connection would have failed => throw exception.
		*/
		if (hsData.length() <=0) throw new InterruptedException("Invalid response");
		/*
		If the variable hsData doesn't start with OK we assume that connection failed.
		*/
		if (!hsData.startsWith("OK")) throw new InterruptedException("Invalide response");
		// Field reading starts at index 3, past "OK" and one separator character. Only text
		// followed by a '|' is read, so a trailing field without one is ignored.
		int offs=0;int offs2=3;
		int ind=0;int ind2=0;
		String jonot[]=new String[4];
		boolean ok=false;
		do{
			offs=hsData.indexOf("|",offs2);
			if (offs > 0){
				ok=true;
				jonot[(ind % 4)]=hsData.substring(offs2,offs);
				ind++;
				// Fields cycle through jonot by ind % 4. After name, score and level are stored,
				// ind is 3 (mod 4) and an entry is built, while the fourth field only fills
				// jonot[3]. For example, "OK|A|100|2|x|" makes globalScore[0] = A, 100, 2. Entries
				// past ten are dropped.
				if (ind % 4 == 3 && ind2 < globalScore.length){
					globalScore[ind2++]=new HSItem(jonot[0],Integer.parseInt(jonot[1]),Integer.parseInt(jonot[2])); 
				}
				offs2=offs+1;

			}
			
		}while(offs > 0);
		// Returns 0 if at least one field was found, else -1. An answer not starting with "OK"
		// throws instead.
		if (ok) return 0;
		return -1;
	}
	
	public void showNotify(){
		repaint();
	}

	public void run(){
		HttpConnection c = null;
		InputStream is = null;
		OutputStream os = null;
		String geoInfo=System.getProperty("microedition.locale");		
		String hsJono=parsittuJono();
		// The POST body carries the device locale, a fixed platform tag and the local table
		// string.
		String sndBuff="lc="+geoInfo+"&pf=S60&hsdata="+hsJono;
		try
		{
			c = (HttpConnection)Connector.open("http://www.scoreserver.example/checksj.php");		
			String type="application/x-www-form-urlencoded";
			c.setRequestMethod(HttpConnection.POST);
			c.setRequestProperty("Content-Length", Integer.toString(sndBuff.length()));
			c.setRequestProperty("Content-Type", type);
			c.setRequestProperty( "Content-Language", "en-US" );
			c.setRequestProperty("Accept", "text/html");
			c.setRequestProperty("Connection", "close");
				
			os = c.openOutputStream();
			dlgTxt1="SENDING HIGHSCORES..";			
 			os.write(sndBuff.getBytes());
			dlgTxt1="RECEIVING HIGHSCORES..";			
			repaint();
		
			// Sends the request and waits for the reply. The status code is not checked, so any
			// body goes to parsiJono.
			c.getResponseCode();		
			is = c.openInputStream();
			int len = (int)c.getLength();

			if (len > 0){
				int bytesread = 0;
				int ch;
				StringBuffer sb=new StringBuffer();
		
				while ((bytesread < len) && ((ch = is.read()) != -1))
				{
					// The (byte) cast sign-extends values 128 to 255, so those bytes become chars
					// from 0xFF80 upward, unlike the EOF branch below.
					sb.append((char)(byte)ch);
					bytesread++;
				}
	
				parsiJono(sb.toString());
			}
			else{ // If the length is not specified we read until EOF
				int ch;
				StringBuffer sb=new StringBuffer();
				while ((ch = is.read())!= -1){
					sb.append((char)ch);
				}
				parsiJono(sb.toString());
			}
			// Success clears the cancel dialog, so paint returns to the normal buttons.
			cancelDlg=false;
			errorDlg=false;
			repaint();

		}
		catch (Exception e)
		{
			// Any failure, including a non-"OK" reply or a number that will not parse, opens the
			// error dialog with "retry" (12) selected.
			cancelDlg=false;
			dlgTxt1="SYNCHRONIZATION FAILED";
			dlgTxt2="TRY AGAIN?";
			errorDlg=true;
			valittu=12;
			repaint();
		}
		finally
		{
			if (os != null)
			{
				try
				{
					os.close();
				}
				catch (Exception e){}
			}
			if (is != null)
			{
				try
				{
					is.close();
				}
				catch (Exception e){}
			}
			if (c != null)
			{
				try
				{
					c.close();
				}
				catch (Exception e){}
			}
		}
	}
	/*
	Lisää tuloksen lokaali histroriaan paluuarvona käyttäjän rangliste
	*/
	public int lisaa(String name, int score,int level){
		// Inserts before the first entry whose score is less than or equal to the new one, so a
		// tie ranks above the old entry. Lower entries shift down one place and the tenth is lost.
		for (int i=0;i<10;i++){
			if (score >= localScore[i].score){
				for (int j=9;j>i;j--){
					localScore[j]=localScore[j-1];
				}
				localScore[i]=new HSItem(name,score,level);
				return i;
			}
		}
		// A score below all ten leaves the table unchanged and also returns 0, the same as first
		// place.
		return 0;
	}

	public void keyPressed(int keyCode){
		int action=getGameAction(keyCode);
		// During a sync only FIRE is accepted. It cancels through tmi with code 80.
		if (cancelDlg){
			if (action == FIRE){
				valittu=80;
				tmi();
			}
			return;
		}
		// LEFT and RIGHT clamp the choice to 10/11 (or 12/13 in the error dialog below), and FIRE
		// passes it to tmi.
		if (ynDlg){
			switch(action){
				case LEFT:
					if (valittu > 10)valittu=10;
					repaint();
				break;
				case RIGHT:
					if (valittu < 11)valittu=11;
					repaint();
				break;
				case FIRE:
					tmi();
				break;
				default:
			}
			return;
		}
		if (errorDlg){
			switch(action){
				case LEFT:
					if (valittu > 12)valittu=12;
					repaint();
				break;
				case RIGHT:
					if (valittu < 13)valittu=13;
					repaint();
				break;
				case FIRE:
					tmi();
				break;
				default:
			}
			return;
		}
		  
		// Buttons form a grid: 3 and 2 on the top row, 4 and 5 below, and 6 under them. The moves
		// follow that layout; for example, UP from 6 reaches 5, then 2.
		switch (action){
			case UP:
				if (valittu == 6){valittu=5;}
				else if (valittu == 5){valittu=2;}
				else if (valittu == 4){valittu=3;}				
				repaint();
				break;
			case LEFT:
				if (valittu == 2){valittu=3;}
				else if (valittu == 5){valittu=4;}
				repaint();
				break;
			case RIGHT:
				if (valittu == 3){valittu=2;}
				else if (valittu == 4){valittu=5;}				
				repaint();
				break;
			case DOWN: 
				if (valittu == 5){valittu=6;}
				else if (valittu == 4){valittu=6;}
				else if (valittu == 3){valittu=4;}
				else if (valittu == 2){valittu=5;}
				repaint();				
				break;
			case FIRE:
				tmi();
				break;					  
			default:
				break;
		}	
	  }
	  int vx=0,vy=0;
	  public void paint(Graphics g){
		  	g.drawImage(gfxScoreBoard,0,0,Graphics.LEFT|Graphics.TOP);
			g.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL));		

			// Rows are 12 pixels apart starting at y 18. Local entries are drawn yellow and global
			// entries white.
			for(int i=0;i<10;i++){
				if (showScore == 0){
					if (localScore[i] !=null){
						g.setColor(255,255,0);
						g.drawString(localScore[i].name,26,18+i*12,Graphics.LEFT|Graphics.TOP);
						g.drawString(""+localScore[i].score+" ("+localScore[i].level+")",147,18+i*12,Graphics.RIGHT|Graphics.TOP);
					}
				}
				else{
					if (globalScore[i] !=null){
						g.setColor(255,255,255);
						g.drawString(globalScore[i].name,26,18+i*12,Graphics.LEFT|Graphics.TOP);
						g.drawString(""+globalScore[i].score+" ("+globalScore[i].level+")",147,18+i*12,Graphics.RIGHT|Graphics.TOP);
					}
				}
			}
			if (!(cancelDlg || errorDlg || ynDlg)){
				if (valittu == 6){
					vx=87;
					vy=196;	 //RETURN MAIN MENU
				}
				else if (valittu == 5){
					vx=111;
					vy=173;
				}else if (valittu == 4){
					vx=61;
					vy=173;
				}else if (valittu == 3){
					vx=61;
					vy=157;
				}
				else if (valittu == 2){
					vx=111;
					vy=157;
				}
				// The box passed to drawValn is centred on (vx, vy).
				JRCanvas.drawValn(g,vx-15,vy-9,30,18);
			}
			else{ //DIALOG				
				doDialog(g);
				if (ynDlg){
					if (valittu == 10){
						vx=72;
						vy=125;
					}
					else if (valittu == 11){
						vx=103;
						vy=125;
					}
					JRCanvas.drawValn(g,vx-11,vy-9,22,18);
				}                                           
				else if (errorDlg){
					if (valittu == 12){
						vx=72;
						vy=125;
					}
					else if (valittu == 13){
						vx=103;
						vy=125;
					}
					JRCanvas.drawValn(g,vx-11,vy-9,22,18);
				}
				else if (cancelDlg){
					vx=87;
					vy=125;
					JRCanvas.drawValn(g,vx-19,vy-9,38,18);
				}
			}
			
	  		// Draws valittu and the three dialog flags at the top-left. While a dialog is shown,
	  		// the clip left by doDialog limits this to the dialog box.
	  		g.drawString(""+valittu+" err: "+errorDlg+",cncl: "+cancelDlg+", yn: "+ynDlg,0,0,Graphics.LEFT|Graphics.TOP);			
			
	  }

	  /**
	   * Acts on the current valittu. Each branch resets valittu to the button the screen should
	   * return to.
	   */
	  public void tmi(){
		if (valittu == 6){
			parent.setDisplayable(menu);
		}
		else if (valittu == 5 || valittu==12){//SYNC
			if (valittu == 12){//DOWNLOAD TRY AGAIN
				errorDlg=false;
			}
			// A new thread is created for every sync. The cancel dialog stays up until run clears
			// it or switches to the error dialog.
			valittu=5;
			connThread=new Thread(this);
			dlgTxt1="CONNECTING TO SERVER..";
			dlgTxt2=null;
			dlgTxt3=null;						
			cancelDlg=true;	//Peru latauksen
			connThread.start();
			repaint();
		}
		else if (valittu == 13){	//BACK TO FIRST LEVEL RANGLIST
			errorDlg=false;
			valittu=5;
			repaint();
		}

		else if (valittu == 4){ //KLEAR LOCAL
			// The confirmation opens with "No" selected.
			valittu=11;	//No
			dlgTxt1="CLEAR ALL LOCAL";
			dlgTxt2="HIGH SCORES";
			ynDlg=true;
			repaint();
		}
		
		else if (valittu == 3){//RANGLIST LOCAL
			showScore=0;
			repaint();
		}
		else if (valittu == 2){//RANGLIST GLOBAL
			showScore=1;
			repaint();
		}
		else if (valittu == 10){///YES KLEAR LOCAL
			ynDlg=false;
			valittu=4;
			for (int i=0;i<10;i++){
				localScore[i]=new HSItem("EMPTY",0,0); 
			}			
			System.gc();
			repaint();
		}
		else if ( valittu == 11){///NO KLEAR LOCAL
			valittu=4;
			ynDlg=false;
			repaint();
		}
		else if ( valittu == 80){///ANNA SYNKRONOINNIN KUOLLA
			valittu=5;
			// Only the reference is dropped; a thread already inside run keeps going and still
			// sets the dialog flags when it finishes.
			connThread=null; 
			System.gc();	
			repaint();
		}
	  }
}
