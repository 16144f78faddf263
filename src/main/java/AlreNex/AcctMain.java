/*
 * Shows an applet form for adding an account or changing an account's privilege or password, over
 * a background that fades in and out by rewriting pixel alpha bits. The public methods AddNew,
 * ModifyPri, ModifyPwd and ModifyPriPwd fill the fields, fade the background in with turnon and
 * set funcnum; DrawArea.paint reads funcnum to decide which fields and buttons to show. Clicking
 * an ImageButton, or pressing Enter or space, runs CheckEmpty, ConfirmPwd and CheckAuth in that
 * order, and msgnum picks the error image painted near the bottom. CheckAuth passes the result to
 * the page by calling its JavaScript function drop, and cancel resets funcnum to 0 and fades out
 * on another thread.
 */
package AlreNex;

import java.applet.Applet;
import java.applet.AppletContext;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import netscape.javascript.JSObject;

public class AcctMain extends Applet implements KeyListener{
	boolean DEBUG=false;
	/**
	 * Set false when init cannot get the code base or resolve its host.
	 */
	boolean OktoRun=true;
	String HostName;
	InetAddress address;
	Socket socket = null;
	int Port;

	TextField ID = new TextField(); 
	Choice    PRI = new Choice(); 
	TextField PWD = new TextField(); 
	TextField CPWD = new TextField(); 
	ImageButton jb1;
	ImageButton jb2;
	ImageButton jb3;
	AppletContext AC;

	Image image;
	MemoryImageSource imgsource;
	Image imagebg;
	Image image1;
	Image image2;
	Image image3;
	Image image4;
	Image image5;
	Image image6;
	Image image7;
	Image image8;
	Image image9;
	Image image10;
	Image image11;
	Image image12;
	Image image13;
	Image image14;

	DrawArea drawarea = new DrawArea(this);
	/**
	 * ARGB buffer for the 260x300 background, stored row by row, so pixel (x,y) is at y*260+x; it
	 * backs imgsource, so edits show once newPixels is called.
	 */
	int[] pixels=new int [260 * 300];

	//0=none,1=new,2=mpri,3=mpwd,4=mprpwd
	int       funcnum=0;                         
	//0=none,1=not confirmed pwd,2=duplicate ID,3=type sth in
	int       msgnum=0;                         

	public void init(){
		initComponents();

		URL url = null;
		int i=2000;
		// Calls getCodeBase up to 2000 times, swallowing NullPointerException; if every try fails,
		// url stays null and init returns before any UI is built.
		while ((url==null) && (i>0)){	
			i--;
			if (DEBUG) System.out.println("try to get url"); 
			try{ 
				url=getCodeBase();
			} catch (NullPointerException e) { }
		}

		if (DEBUG){
			if (i>0) System.out.println("got url");
			else System.out.println("cound not get url");
		}

		if (url==null){
			OktoRun=false;
			return;
		}
		else{
			HostName=url.getHost();
			try{
				// Resolving the host here lets an unknown host stop init early.
				address = InetAddress.getByName(HostName);
				if (DEBUG) System.out.println(HostName); 
			} catch (UnknownHostException e) {
				OktoRun=false;
				return;
			} 
		}


		//Writing images into an array of integer pixels
		AC=getAppletContext();

		imagebg=getImage(getCodeBase(), "AlreNex/idadminbg.gif");
		image1 =getImage(getCodeBase(), "AlreNex/idadminp1.gif");
		image2 =getImage(getCodeBase(), "AlreNex/idadminp2.gif");
		image3 =getImage(getCodeBase(), "AlreNex/idadminp3.gif");
		image4 =getImage(getCodeBase(), "AlreNex/idadminp4.gif");
		image5 =getImage(getCodeBase(), "AlreNex/idadminp5.gif");
		image6 =getImage(getCodeBase(), "AlreNex/idadminp6.gif");
		image7 =getImage(getCodeBase(), "AlreNex/idadminp7.gif");
		image8 =getImage(getCodeBase(), "AlreNex/idadminp8.gif");
		image9 =getImage(getCodeBase(), "AlreNex/idadminp9.gif");
		image10=getImage(getCodeBase(), "AlreNex/idadminp10.gif");
		image11=getImage(getCodeBase(), "AlreNex/idadminp11.gif");
		image12=getImage(getCodeBase(), "AlreNex/idadminp12.gif");
		image13=getImage(getCodeBase(), "AlreNex/idadminp13.gif");
		image14=getImage(getCodeBase(), "AlreNex/idadminp14.gif");

		// Copies the 260x300 background into pixels with a scan width of 260; grabPixels blocks
		// until the image has loaded.
		PixelGrabber grabber = new PixelGrabber(imagebg,0,0,260,300,pixels,0,260); 

		try{
			grabber.grabPixels();
		} catch(InterruptedException e){
			System.err.println("interrupted waiting for pixels!"); 
			// If interrupted, init returns with no components added.
			return;
		}

		// setAnimated(true) is needed so that the later newPixels calls in turnon and turnoff
		// update the image.
		imgsource= new MemoryImageSource(260,300,pixels,0,260); 
		imgsource.setAnimated(true);  
		// Alpha is stripped before createImage so the first frame drawn is fully transparent.
		changepixel();

		image = createImage(imgsource);  
		//release resources
		System.gc();

		setBackground(Color.white);
		setLayout(new BorderLayout());
		setSize(260,300);

		add(drawarea);
		// A null layout keeps the setLocation and setSize values below; the fields sit at x=128,
		// 41 pixels apart, at y 48, 89, 130 and 171.
		drawarea.setLayout(null);

		ID.setSize(113,22);
		ID.setColumns(15);
		ID.setLocation(128,48);
		ID.setVisible(false);
		drawarea.add(ID);

		PRI.setSize(113,22);
		PRI.setLocation(128,89);
		PRI.add("Administrator");
		PRI.add("Operator");
		PRI.setVisible(false);
		drawarea.add(PRI);

		PWD.setSize(113,22);
		PWD.setColumns(15);
		PWD.setEchoChar('*');
		PWD.setLocation(128,130);
		PWD.setVisible(false);
		drawarea.add(PWD);

		CPWD.setSize(113,22);
		CPWD.setColumns(15);
		CPWD.setEchoChar('*');
		CPWD.setLocation(128,171);
		CPWD.setVisible(false);
		drawarea.add(CPWD);

		// Images are passed as default, active and pressed; jb1 and jb2 share the spot (23,247),
		// and paint shows jb1 only in mode 1 and jb2 only in modes 2 to 4.
		jb1 = new ImageButton(this,image2,image10,image3);
		jb1.setSize(96,39);
		jb1.setLocation(23,247);
		jb1.setVisible(false);
		drawarea.add(jb1);

		jb2 = new ImageButton(this,image4,image9,image5);
		jb2.setSize(96,39);
		jb2.setLocation(23,247);
		jb2.setVisible(false);
		drawarea.add(jb2);

		jb3 = new ImageButton(this,image12,image13,image14);
		jb3.setSize(96,39);
		jb3.setLocation(132,247);
		jb3.setVisible(false);
		drawarea.add(jb3);

		//implements keylistener
		ID.addKeyListener(this);
		PRI.addKeyListener(this);
		PWD.addKeyListener(this);
		CPWD.addKeyListener(this);

		// Mode 0 makes paint draw only the background, with no controls.
		funcnum=0;
		drawarea.repaint();
	}

	/**
	 * turnon is called before funcnum changes because it fades in only while funcnum is still 0.
	 */
	public void AddNew(){
		ID.setText("");
		// turnon runs on the calling thread and sleeps 100 ms eight times, so it returns after
		// about 0.8 s.
		turnon();

		funcnum=1;
		drawarea.repaint();	

		new Thread(){
			public void run(){ID.requestFocus();}
		}.start();

	}

	/**
	 * pri "0" selects Administrator and "1" selects Operator; any other string keeps the current
	 * selection, and paint shows ID disabled in this mode.
	 */
	public void ModifyPri(String id,String pri){
		ID.setText(id);
		if (pri.compareTo("0")==0) PRI.select(0);
		else if (pri.compareTo("1")==0) PRI.select(1);

		turnon();

		funcnum=2;
		drawarea.repaint();	

		new Thread(){
			public void run(){PRI.requestFocus();}
		}.start();
	}

	/**
	 * Both password fields are cleared; in mode 3 paint shows the privilege but disables it.
	 */
	public void ModifyPwd(String id,String pri){
		ID.setText(id);
		PWD.setText("");
		CPWD.setText("");
		if (pri.compareTo("0")==0) PRI.select(0);
		else if (pri.compareTo("1")==0) PRI.select(1);

		turnon();	

		funcnum=3;
		drawarea.repaint();	

		new Thread(){
			public void run(){PWD.requestFocus();}
		}.start();
	}

	/**
	 * Mode 4 leaves both privilege and password editable.
	 */
	public void ModifyPriPwd(String id,String pri){
		ID.setText(id);
		PWD.setText("");
		CPWD.setText("");
		if (pri.compareTo("0")==0) PRI.select(0);
		else if (pri.compareTo("1")==0) PRI.select(1);

		turnon();	

		funcnum=4;
		drawarea.repaint();	

		new Thread(){
			public void run(){PRI.requestFocus();}
		}.start();
	}

	private void initComponents() {
		setLayout(null);
	}
	
	public void keyPressed(KeyEvent e){ }
	public void keyReleased(KeyEvent e){ }
	/**
	 * Enter in any field is forwarded to jb1 in mode 0 and to jb2 otherwise; the event's source is
	 * still the field, so the button's keyTyped takes the submit branch, not the cancel branch.
	 */
	public void keyTyped(KeyEvent e) {  
		if (e.getKeyChar()=='\n'){
			if (funcnum==0){
				jb1.requestFocus();
				jb1.keyTyped(e);
			} else {
				jb2.requestFocus();
				jb2.keyTyped(e);
			}
		}
	}

	/**
	 * Panel that draws the faded background and, per mode, overlays image1 at (17,35); control
	 * visibility is switched inside paint, so a new funcnum takes effect on the next repaint.
	 */
	private static class DrawArea extends Panel { 
		private final AcctMain main;
		public DrawArea(AcctMain main){
			this.main=main;
			super.setSize(260,300); 
		} 

		public void paint(Graphics g) { 
			super.paint(g); 
			// main.image is backed by imgsource, so this draws the current fade state.
			g.drawImage(main.image,0,0,Color.white,this);

			switch(main.funcnum){
				case 1:
					g.drawImage(main.image1,17,35,Color.white,this);

					main.ID.setVisible(true);
					main.ID.setEnabled(true);
					main.PRI.setVisible(true);
					main.PRI.setEnabled(true);
					main.PWD.setVisible(true);
					main.CPWD.setVisible(true);
					main.jb1.setVisible(true);
					main.jb2.setVisible(false);
					main.jb3.setVisible(true);
					break;
				case 2:
					g.drawImage(main.image1,17,35,Color.white,this);

					main.ID.setVisible(true);
					main.ID.setEnabled(false);main.ID.setEditable(true);
					main.PRI.setVisible(true);
					main.PRI.setEnabled(true);
					main.PWD.setVisible(false);
					main.CPWD.setVisible(false);
					main.jb1.setVisible(false);
					main.jb2.setVisible(true);
					main.jb3.setVisible(true);
					break;
				case 3:
					g.drawImage(main.image1,17,35,Color.white,this);

					main.ID.setVisible(true);
					main.ID.setEnabled(false);main.ID.setEditable(true);
					main.PRI.setVisible(true);
					main.PRI.setEnabled(false);
					main.PWD.setVisible(true);
					main.CPWD.setVisible(true);
					main.jb1.setVisible(false);
					main.jb2.setVisible(true);
					main.jb3.setVisible(true);
					break;
				case 4:
					g.drawImage(main.image1,17,35,Color.white,this);

					main.ID.setVisible(true);
					main.ID.setEnabled(false);main.ID.setEditable(true);
					main.PRI.setVisible(true);
					main.PRI.setEnabled(true);
					main.PWD.setVisible(true);
					main.CPWD.setVisible(true);
					main.jb1.setVisible(false);
					main.jb2.setVisible(true);
					main.jb3.setVisible(true);
					break;
			}

			// Message images all go at (3,215): 1 draws image8, 2 draws image7, 3 draws image11,
			// and 0 draws nothing.
			switch (main.msgnum){
				case 1:
					g.drawImage(main.image8,3,215,Color.white,this);
					break;
				case 2:
					g.drawImage(main.image7,3,215,Color.white,this);
					break;
				case 3:
					g.drawImage(main.image11,3,215,Color.white,this);
					break;
			}
		} 

		/**
		 * AWT's default update clears the area before painting; calling paint directly skips that
		 * clear.
		 */
		public void update(Graphics g){ paint(g); } 
	}


	/**
	 * Button drawn with one of three images chosen by iState (0 default, 1 active, 2 pressed); a
	 * click, or Enter or space, runs either the cancel or the submit logic.
	 */
	static class ImageButton extends Button implements FocusListener, MouseListener, 
		MouseMotionListener, KeyListener {
		// The three Images: default, active and pressed 
		private Image bImage1; 
		private Image bImage2; 
		private Image bImage3;
		// size of the button 
		private int buttonWidth; 
		private int buttonHeight; 
		// current state of the button: 
		// 0=default, 1=active, 2=pressed

		private int iState;

		final AcctMain main;
		// Constructor 

		public ImageButton(AcctMain main, Image image1, Image image2, Image image3) {
			super(); 
			this.main=main;

			bImage1 = image1; 
			bImage2 = image2; 
			bImage3 = image3; 
			iState = 0; 

			addFocusListener(this); 
			addMouseListener(this); 
			addMouseMotionListener(this); 
			addKeyListener(this); 
		} 

		public void paint(Graphics g) { 
			super.paint(g); 
			// The size is read on every paint so the images scale to the current bounds, 96x39
			// here.
			buttonWidth = getSize().width; 
			buttonHeight = getSize().height; 

			switch (iState) { 
				case 0: 
					g.drawImage(bImage1, 0, 0, buttonWidth,buttonHeight, this); 
					break; 
				case 1:
					g.drawImage(bImage2,0,0,buttonWidth,buttonHeight,this);
					break;
				case 2: 
					g.drawImage(bImage3, 0, 0,buttonWidth, buttonHeight, this); 
					break; 
				default: 
					g.drawImage(bImage1,0,0,buttonWidth,buttonHeight,this);
					break; 
			} 
		} 

		public void mouseDragged(MouseEvent e) {
		} 

		public void mouseExited(MouseEvent e) { 
			Cursor cursor=new Cursor(Cursor.DEFAULT_CURSOR); 
			setCursor(cursor); 
		} 

		/**
		 * Release goes to the active image, not back to default.
		 */
		public void mouseReleased(MouseEvent e) {
			iState=1;
			repaint(); 
		} 

		public void mouseMoved(MouseEvent e) {
			Cursor cursor = new Cursor(Cursor.HAND_CURSOR); 
			setCursor(cursor); 
		} 

		public void mousePressed(MouseEvent e) {
			iState = 2; repaint(); 
		} 

		/**
		 * msgnum is cleared first. jb3 is cancel: it hides everything, sets mode 0 and runs
		 * turnoff on a new thread, so this handler returns without waiting through its sleeps.
		 */
		public void mouseClicked(MouseEvent e) {

			main.msgnum=0;
	
			if (e.getSource()==main.jb3){
				main.funcnum=0;
				main.ID.setVisible(false);
				main.PRI.setVisible(false);
				main.PWD.setVisible(false);
				main.CPWD.setVisible(false);
				main.jb1.setVisible(false);
				main.jb2.setVisible(false);
				main.jb3.setVisible(false);

				main.drawarea.repaint();

				new Thread() { public void run() { main.turnoff(); }}.start();
			} else {
				try {
					// Empty input sets msgnum 3 and mismatched passwords set 1; otherwise
					// CheckAuth sets msgnum itself, for example 2 for a duplicate ID.
					if (main.CheckEmpty()) {
						main.msgnum=3;
					} else {
						if (main.ConfirmPwd()){
							if (main.CheckAuth()){
								;
							}
						} else {
							main.msgnum=1;
						}
					}
				} catch (Throwable err) { err.printStackTrace(); }
			}
			// Both are repainted so the button image and the message image update together.
			repaint();
			main.drawarea.repaint();
		}
		
		public void mouseEntered(MouseEvent e) { }

		/**
		 * Losing focus resets to the default image; gaining focus turns default into active but
		 * leaves pressed as it is.
		 */
		public void focusLost(FocusEvent e) { iState=0; repaint(); } 
		public void focusGained(FocusEvent e) { 
			if (iState==0) iState=1; 
			repaint(); 
		} 

		/**
		 * Enter or space shows the pressed image; keyReleased switches to active after any key.
		 */
		public void keyPressed(KeyEvent e) { 
			char ch = e.getKeyChar();
			 if (ch=='\n' || ch==' '){ 
				iState=2; 
				repaint(); 
			}; 
		} 

		public void keyReleased(KeyEvent e) { iState = 1; repaint(); } 

		/**
		 * Same logic as mouseClicked, but it acts only on Enter or space, while the repaints run
		 * for every typed key.
		 */
		public void keyTyped(KeyEvent e) {
			char ch = e.getKeyChar();

			if (ch=='\n' || ch==' '){
				main.msgnum=0;
		
				if (e.getSource()==main.jb3){
					main.funcnum=0;
					main.ID.setVisible(false);
					main.PRI.setVisible(false);
					main.PWD.setVisible(false);
					main.CPWD.setVisible(false);
					main.jb1.setVisible(false);
					main.jb2.setVisible(false);
					main.jb3.setVisible(false);

					main.drawarea.repaint();

					new Thread() { public void run() { main.turnoff(); }}.start();
				} else {
					try {
						if (main.CheckEmpty()) {
							main.msgnum=3;
						} else {
							if (main.ConfirmPwd()){
								if (main.CheckAuth()){
									;
								}
							} else {
								main.msgnum=1;
							}
						}
					} catch (Throwable err) { err.printStackTrace(); }
				}
				
			}
			repaint();
			main.drawarea.repaint();
		}
	}

	/**
	 * Mode 1 needs both ID and password, and modes 3 and 4 need only the password; modes 0 and 2
	 * always return false, and CPWD is left to ConfirmPwd.
	 */
	private boolean CheckEmpty(){
		boolean chk=false;
		switch(funcnum){
			case 1:
				if ((ID.getText().length()==0) || (PWD.getText().length()==0)){
					chk=true;
				}else chk=false;
				break;
			case 3:
			case 4:
				if (PWD.getText().length()==0) chk=true;
				else chk=false;
				break;
		}
		return chk;
	}

	/**
	 * Mode 2 has no password, so it passes; every other mode needs an exact string match between
	 * PWD and CPWD.
	 */
	private boolean ConfirmPwd(){
		boolean chk=true;
		if (funcnum==2) return true;
		else {
			if (PWD.getText().compareTo(CPWD.getText())==0) chk=true;
			else chk=false;
			return chk;
		}
	}

	/**
	 * Returns true only when the page's drop function was called without an exception; a read
	 * failure, a duplicate ID or a missing MD5 returns false before that call.
	 */
	private boolean CheckAuth(){
		boolean err=false;
		byte digest[]=new byte[16];
		StringBuffer checkstring=new StringBuffer();
		// These bytes use the platform default charset and are what the digest covers.
		byte ID1[]=ID.getText().getBytes();
		byte PWD1[]=PWD.getText().getBytes();

		msgnum=0;

		if (funcnum==1){
			try{
				URL       oURL;
				URLConnection oURLConn;
				// The account list is read from cgi-bin/user.dat under the code base, and only in
				// mode 1.
				oURL = new URL(getCodeBase().toString()+"cgi-bin/user.dat");
				oURLConn = oURL.openConnection();
				InputStream is= oURLConn.getInputStream();

				// Reads at most 65536 bytes; once the buffer is full, a read of length 0 returns 0
				// and the loop ends.
				byte uid_pwd[]=new byte[65536];
				int rd=0, n;
				while ((n=is.read(uid_pwd,rd,65536-rd))>0) rd+=n;
				String uid_pwdstr=new String(uid_pwd,0,rd);
		
				// Only lines ending in CRLF are checked; the ID is the text before the first ';',
				// or the whole line. For example "bob;x\r\n" yields "bob", and a match sets msgnum
				// 2.
				int c0=0; int c1=-2;
				while((c1=uid_pwdstr.indexOf("\r\n",c0))>=0){
					String str0=uid_pwdstr.substring(c0,c1);
					String str1=(str0.indexOf(";")<0) ? str0 : str0.substring(0,str0.indexOf(";"));	

					if (str1.compareTo(ID.getText())==0){ 
						msgnum=2; 
						drawarea.repaint();
					}
					c0=c1+2;
				}

				is.close();
				is=null;
				uid_pwd=null;
				System.gc();
			} catch (FileNotFoundException e) {
				if (DEBUG) e.printStackTrace(); 
				// A missing file or a read error returns false without calling drop.
				err=false;
				return err;
			} catch (IOException e) {
				if (DEBUG) e.printStackTrace();
				err=false;
				return err;
			} 
		}

		// Set to 2 by the scan above, so paint shows image7 and nothing is sent.
		if (msgnum!=0){
			err=false;
			return err;
		}


		// Mode 2 sends no hash, so checkstring stays empty.
		if (funcnum!=2){
			try {
				// MD5 of the ID bytes followed by the password bytes gives 16 bytes, which become
				// 32 lowercase hex characters.
				MessageDigest md=MessageDigest.getInstance("MD5");

				md.reset();
				md.update(ID1);
				md.update(PWD1);

				digest=md.digest();
				checkstring.append(bytesToHex(digest));

			} catch (NoSuchAlgorithmException e) {
				if (DEBUG) e.printStackTrace(); 
				err=false;
				return err;
			}	
		}

		try {
			// Sends drop the array [funcnum, ID, privilege index 0 or 1, hex hash or empty
			// string].
			JSObject win = JSObject.getWindow(this); 
			Object [] p= new Object[4];
			p[0]=""+funcnum;
			p[1]=ID.getText(); 
			p[2]=""+PRI.getSelectedIndex(); 
			p[3]=checkstring.toString(); 
			win.call("drop",p); 
			err=true;
		} catch (Exception e) { 
			if (DEBUG) e.printStackTrace(); 
			err=false; 
		}
		return err;
	}


	/**
	 * Lookup table indexed by a 4-bit value.
	 */
	public static final char[] hex="0123456789abcdef".toCharArray(); 

	/**
	 * Writes two characters per byte, high nibble first; for example 0xA5 gives 10 then 5, which
	 * is "a5".
	 */
	public static String bytesToHex(byte[] data){ 
		char[] out=new char[data.length * 2]; 
		int pos=0; 

		for(int i1=0;i1<data.length;++i1){ 
			out[pos++]=hex[(data[i1] & 0xF0) >> 4]; 
			out[pos++]=hex[data[i1] & 0x0F]; 
		} 
		return new String(out); 
	} 

	//clear the alpha channel so the background starts fully transparent
	private void changepixel(){
		// Masks each pixel with 0xffffff, so 0xFF336699 becomes 0x00336699, keeping the color and
		// zeroing the alpha.
		for (int j=0;j<300;j++)
			for (int i=0;i<260;i++){
				pixels[j*260+i]=pixels[j*260+i] & 0xffffff ;
			}
	}

	//turn on: fade the background in, one alpha bit per step
	private synchronized void turnon(){
		// Returns at once if a mode is already active, so switching modes does not fade in again;
		// turnon and turnoff share this object's lock, so their pixel edits never overlap.
		if (funcnum>0) return;

		int alphamask=0x01000000;

		// Each step ORs in the next alpha bit, so alpha goes 0x01, 0x03, 0x07 and reaches 0xFF
		// after 8 steps, 100 ms apart.
		for (int k=0;k<8;k++){
			for (int j=0;j<300;j++)
				for (int i=0;i<260;i++){
					pixels[j*260+i]=pixels[j*260+i] | alphamask ;
				}

			// Pushes the changed buffer into the image before repainting.
			imgsource.newPixels(0,0,260,300); 
			drawarea.repaint();
			alphamask= alphamask <<1;

			try{Thread.sleep(100);}catch(InterruptedException e){}
		}
	
	}

	//turn off: fade the background out, one alpha bit per step
	final synchronized void turnoff(){
		// Clears alpha bits from the top down: the masks go 0x7fffffff, 0x3fffffff, and so on to
		// 0x00ffffff on the 8th step, so alpha goes 0xFF, 0x7F, ... and ends at 0x00.
		int alphamask=0x7fffffff;

		for (int k=0;k<8;k++){
			for (int j=0;j<300;j++)
				for (int i=0;i<260;i++){
					pixels[j*260+i]=pixels[j*260+i] & alphamask ;
				}

			imgsource.newPixels(0,0,260,300); 
			drawarea.repaint();
			alphamask= alphamask >>1;

			try{Thread.sleep(100);}catch(InterruptedException e){}
		}
	
	}

}
