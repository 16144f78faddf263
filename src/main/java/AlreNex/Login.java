/*
 * Shows a 260x260 applet login form: a user-name field, a masked password field and an image
 * button, all placed on a panel that draws a background image and a message image. Clicking the
 * button, or typing Enter or space on it, runs the same check. An empty field switches the message
 * image; otherwise the name and the hex MD5 of name followed by password go to the page's
 * JavaScript. init must run first: it resolves the code-base host, loads the images and lays out
 * the components. Enter typed in either text field is forwarded to the button, so keyboard and
 * mouse share one path.
 */
package AlreNex;

import java.applet.Applet;
import java.applet.AppletContext;
import java.awt.BorderLayout;
import java.awt.Button;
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
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import netscape.javascript.JSObject;

public class Login extends Applet implements KeyListener
{
	boolean DEBUG=false;
	boolean OktoRun=true;
	String HostName;
	InetAddress address;
	Socket socket = null;
	int Port;

	TextField ID=new TextField();
	TextField PWD=new TextField();
	ImageButton jb1;

	AppletContext AC;

	Image image1,image2,image3,image4;
	Image buttonimage1,buttonimage2,buttonimage3;

	DrawArea drawarea=new DrawArea(this);

	int[] pixels = new int[260*260];


	public void init()
	{
		URL DUT = null;
		int tries;
		// Polls getCodeBase, ignoring NullPointerException, until it returns a URL or 2000
		// attempts have run.
		for (tries=2000;DUT==null & tries>0;tries--)
		 {
		   if(DEBUG)System.out.println("try to get url");
			 try
		   {
		     DUT=getCodeBase();
			 }
			catch (NullPointerException e) {}
		 }

	  if(DEBUG)
	   {
		  if(tries>0)System.out.println("got url");
		  else   System.out.println("cound not get url");
		 }

		// If there is no code base or its host cannot be resolved, init sets OktoRun false and
		// returns before any image or component is added.
		if(DUT==null){OktoRun=false;return;}

		HostName=DUT.getHost();

		try
		 {
		  address=InetAddress.getByName(HostName);
			if(DEBUG)System.out.println(HostName);
		 }
		catch(UnknownHostException e)
		 {
			OktoRun=false;
			return;
		 }

		AC=getAppletContext();

		image1=getImage(getCodeBase(),"AlreNex/loginbg.gif");
		image2=getImage(getCodeBase(),"AlreNex/loginbm1.gif");
		image3=getImage(getCodeBase(),"AlreNex/loginbm2.gif");
		buttonimage1=getImage(getCodeBase(),"AlreNex/loginbn1.gif");
		buttonimage2=getImage(getCodeBase(),"AlreNex/loginbn2.gif");
		buttonimage3=getImage(getCodeBase(),"AlreNex/loginbn3.gif");

		setBackground(Color.white);
		setLayout(new BorderLayout());
		setSize(260,260);
		add(drawarea);

		// With no layout manager, the fixed setSize and setLocation values below place each
		// control over its spot on the background image.
		drawarea.setLayout(null);

		ID.setSize(100,21);
		ID.setColumns(15);
		ID.setLocation(110,78);
		drawarea.add(ID);

		PWD.setSize(100,21);
		PWD.setColumns(15);
		PWD.setEchoChar('*');
		PWD.setLocation(110,126);
		drawarea.add(PWD);

		jb1=new ImageButton(this,buttonimage1,buttonimage2,buttonimage3);
		jb1.setSize(93,28);
		jb1.setLocation(85,204);
		drawarea.add(jb1);

		ID.addKeyListener(this);
		PWD.addKeyListener(this);
	}

	public void keyPressed(KeyEvent evt) {}

	public void keyReleased(KeyEvent evt) {}

	/**
	 * Enter in ID or PWD moves focus to the button and hands it this event, so
	 * ImageButton.keyTyped submits the form.
	 */
	public void keyTyped(KeyEvent evt)
	{
	  if(evt.getKeyChar()=='\n')
		{
			jb1.requestFocus();
			jb1.keyTyped(evt);
		}
	}

	private boolean CheckEmpty()
	{
		// Any character, including whitespace, counts as content; only a zero-length field counts
		// as empty.
		if((ID.getText().length()==0)||(PWD.getText().length()==0))
		 	return true;
		else
			return false;
	}

	// hands the user name and the MD5 of name+password to the page's login()
	private boolean CheckAuth()
	{
		StringBuffer debuf= new StringBuffer();

		byte[] id = ID.getText().getBytes();
		byte[] pwd= PWD.getText().getBytes();

		try
		{
			// Hashing id and then pwd gives the MD5 of their concatenation, so name "ab" with
			// password "c" yields the same digest as "a" with "bc". If MD5 is unavailable, debuf
			// stays empty and an empty string is passed on.
			MessageDigest indata = MessageDigest.getInstance("MD5");
			indata.reset();
			indata.update(id);
			indata.update(pwd);
			debuf.append(bytesToHex( indata.digest()) );
		}
		catch(NoSuchAlgorithmException e)
		{
			if(DEBUG) e.printStackTrace();
		}

		try
		{
			// Any failure reaching the page or its login function is swallowed and only printed
			// when DEBUG is set.
			JSObject win = JSObject.getWindow(this);
			Object[] params = new Object[]{ID.getText(), debuf.toString() };
			win.call("login", params);
		}
		catch(Exception e)
		{
			if(DEBUG) e.printStackTrace();
		}

		
		return true;
	}

	private static class DrawArea extends Panel
	{
		/**
		 * 0 draws image3 and is the value each check resets to; 1 draws image2 after an
		 * empty-field check; any other value draws no message.
		 */
		int msgnum;
		private final Login login;

		public DrawArea(Login login)
		{
			this.login = login;

			super.setSize(260,260);
		}

		public void paint(Graphics g)
		{
		  super.paint(g);

		  g.drawImage(login.image1,0,0,Color.white,this);

			switch(msgnum)
			{
			case 0:g.drawImage(login.image3,25,161,Color.gray,this);break;
			case 1:g.drawImage(login.image2,25,161,Color.gray,this);break;
			}
		}

		/**
		 * Paints without clearing first; the background image covers the whole 260x260 panel.
		 */
		public void update(Graphics g)
		 {
		  paint(g);
		 }
		}

    static class ImageButton extends Button
	                     	   implements FocusListener,MouseListener,
	                     	              MouseMotionListener,KeyListener
	{
		private Image bImage1;
		private Image bImage2;
		private Image bImage3;
		/**
		 * 0 draws bImage1 (idle), 1 draws bImage2 (focused or released), 2 draws bImage3
		 * (pressed); unknown values fall back to bImage1.
		 */
		private int iState;
		private int buttonWidth;
		private int buttonHeight;
		private final Login login;

		public ImageButton(Login login, Image image1, Image image2, Image image3)
		{
			this.login = login;

			bImage1 = image1;
			bImage2 = image2;
			bImage3 = image3;
			iState  = 0;

			addFocusListener(this);
			addMouseListener(this);
			addMouseMotionListener(this);
			addKeyListener(this);
		}


		public void paint(Graphics g)
		{
		  super.paint(g);

		  // The size is read at paint time, so each image is scaled to the current bounds, 93x28
		  // as set in init.
		  buttonWidth = getSize().width;
		  buttonHeight = getSize().height;

		  switch(iState)
		  {
		  case 0: g.drawImage(bImage1,0,0, buttonWidth,buttonHeight,this);
		          break;
		  case 1: g.drawImage(bImage2,0,0, buttonWidth,buttonHeight,this);
		          break;
		  case 2: g.drawImage(bImage3,0,0, buttonWidth,buttonHeight,this);
		          break;
	     	default:g.drawImage(bImage1,0,0, buttonWidth,buttonHeight,this);
		  }
		}

		public void mouseDragged(MouseEvent e)
		{
		}

		public void mouseExited(MouseEvent e)
		{
			setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		}

		public void mouseReleased(MouseEvent e)
		{
			iState = 1;
			repaint();
		}

		public void mouseMoved(MouseEvent e)
		{
	    setCursor(new Cursor(Cursor.HAND_CURSOR));
		}

		public void mousePressed(MouseEvent e)
		{
			iState = 2;
			repaint();
		}

		public void mouseClicked(MouseEvent e)
		{
			// msgnum is reset before the check, so an earlier empty-field message is cleared when
			// both fields are filled; any Throwable is printed and both components still repaint.
			login.drawarea.msgnum=0;
			try
			{
				if(login.CheckEmpty())
				{
					login.drawarea.msgnum=1;
				}
				else if(login.CheckAuth())
				{
				}
			}
			catch(Throwable t)
			{
				t.printStackTrace();
			}
			repaint();
			login.drawarea.repaint();
		}

		public void mouseEntered(MouseEvent e)
		{
	  }

		public void focusLost(FocusEvent e)
		{
			iState = 0;
			repaint();
		}

		public void focusGained(FocusEvent e)
		{
			// Raises only the idle state to 1, so a pressed state (2) is not overwritten.
			if (iState==0) iState = 1;
			repaint();
		}

		public void keyPressed(KeyEvent e)
		{
			char c = e.getKeyChar();

			if(c=='\n'||c==' ')
			{
				iState = 2;
				repaint();
			}
		}

    public void keyReleased(KeyEvent evt)
    {
    	// Any key release returns the button to state 1, whichever key it was.
    	iState = 1;
			repaint();
    }

    /**
     * Runs the same check as mouseClicked, but only for Enter or space; the repaints below happen
     * for every typed key.
     */
    public void keyTyped(KeyEvent e)
    {
			char c=e.getKeyChar();

			if(c=='\n'||c==' ')
			{
				login.drawarea.msgnum=0;
			    try
				{
					if(login.CheckEmpty())
					{
						login.drawarea.msgnum=1;
					}
					else if(login.CheckAuth())
					{
					}
				}
				catch(Throwable t)
				{
					t.printStackTrace();
				}
			}

			repaint();
			login.drawarea.repaint();
	  }
	}

	public static String bytesToHex(byte[] bytes)
	{
		char[] hexChars = new char[bytes.length * 2];
		int i = 0;
		int j = 0;
		for ( ; i < bytes.length; i++)
		{
			// Each byte becomes two lowercase digits, high nibble first; masking with 0xf0 before
			// shifting keeps a negative byte's sign bits out, so byte -1 gives "ff" and 10 gives
			// "0a".
			hexChars[j++] = hex[(bytes[i] & 0xf0) >> 4];
			hexChars[j++] = hex[bytes[i] & 0xf];
		}
		return new String(hexChars);
	}
	
	/**
	 * Lookup table indexed by a nibble value from 0 to 15.
	 */
	public static final char[] hex = "0123456789abcdef".toCharArray();
}
