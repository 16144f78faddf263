/*
 * Runs a browser applet that draws a 380×140 remote-control panel and talks to a server over one
 * TCP socket. init connects to the code-base host on the Port parameter, fetches a byte
 * substitution table, grabs the panel images into pixel arrays and starts a thread running run().
 * run() sends a status command every second through sendCmd, redraws an LED when the result
 * changes and reconnects on failure. The mouse handlers find the button under the pointer by its
 * colour in a hidden mask image and swap button images into the displayed frame through alterImg.
 */
package AlreNex;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Panel;
import java.awt.event.MouseEvent;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;

import netscape.javascript.JSObject;

/**
 * Image, pixel, socket and button state is shared by the AWT event thread and the clock thread; of
 * the methods here, only sendCmd is synchronized.
 */
public class powerctl extends Applet implements Runnable {

    /**
     * When true, progress and errors are printed to standard output; socket failures are otherwise
     * not reported.
     */
    boolean DEBUG = false;
    /**
     * Cleared when init cannot find the code base or resolve its host; the clock thread is started
     * only while it is true.
     */
    boolean OktoRun = true;

    /**
     * Resolved from the host the applet was loaded from, so the socket always goes back to that
     * host.
     */
    InetAddress address;
    /**
     * One connection shared by sendCmd, GetEncryTable, run's reconnect and destroy; it is null
     * while disconnected, which sendCmd reports as 65535.
     */
    Socket socket = null;
    /**
     * Loop flag for run(); volatile because destroy clears it from another thread.
     */
    volatile boolean bRunning = false;
    int Port;

    /**
     * Created from imgsource, so it shows pixels1 as of the last newPixels call.
     */
    Image image;
    /**
     * Animated source over pixels1; callers change pixels1 with alterImg and then call newPixels
     * so the image picks up the change.
     */
    MemoryImageSource imgsource;
    Image image1;
    Image imagemask;
    Image imageGPC;
    Image imagePC;
    Image imageRreboot;
    Image imageRshutdown;
    Image imageRcancel;
    Image imageSend;
    Image imageLEDOff;
    Image imageLEDOn;
    Image imagecover;
    Image imageb1u;
    Image imageb2u;
    Image imageb3u;
    Image imageb4u;
    Image imageb1d;
    Image imageb2d;
    Image imageb3d;
    Image imageb4d;

    /**
     * Built with this applet as owner before init runs; it paints image, which stays null until
     * init reaches createImage.
     */
    DrawArea drawarea=new DrawArea(this);

    /**
     * Mask image, 380×140 row-major; each clickable area has its own colour, read at index y*380+x
     * by the mouse handlers.
     */
    int pixels[] = new int[53200];
    /**
     * Displayed frame in the same layout as pixels; alterImg patches button and LED images into
     * it.
     */
    int pixels1[] = new int[53200];
    /**
     * Each array from here on is sized exactly width×height of the image grabbed into it, e.g.
     * 148×22 = 3256 and 32×33 = 1056, which alterImg relies on when it indexes by row.
     */
    int pixelsSend[] = new int[3256];
    int pixelscover[] = new int[3256];
    int pixelsGPC[] = new int[8251];
    int pixelsPC[] = new int[8251];
    int pixelsLEDOff[] = new int[702];
    int pixelsLEDOn[] = new int[702];
    int pixelsRcancel[] = new int[1062];
    int pixelsRreboot[] = new int[1116];
    int pixelsRshutdown[] = new int[1458];
    int pixelsb1u[] = new int[1056];
    int pixelsb2u[] = new int[1056];
    int pixelsb3u[] = new int[1056];
    int pixelsb4u[] = new int[2688];
    int pixelsb1d[] = new int[1056];
    int pixelsb2d[] = new int[1056];
    int pixelsb3d[] = new int[1056];
    int pixelsb4d[] = new int[2688];

    /**
     * Position of the latest click, stored by drawareaMouseClicked before its power check.
     */
    int thx;
    int thy;
    int funcMode = 0;
    int funcNum = 0;
    /**
     * True while the last status probe succeeded; it decides which LED image is shown and, when
     * false, makes drawareaMouseClicked ignore clicks.
     */
    boolean powerOn = true;
    /**
     * 0 when no button is drawn pressed, otherwise 1 to 4 for the button whose down image is
     * currently in pixels1.
     */
    int buttonPressed = 0;

    /**
     * Substitution table: sendCmd replaces each outgoing byte b by EncryTable[b & 0xff];
     * GetEncryTable fills it from the server's reply.
     */
    byte [] EncryTable = new byte[256];
    
     /**
      * Thread running run(); the null check in init keeps a second loop from being started.
      */
     private Thread clock = null;

    /**
     * Steps run in a fixed order: resolve the server, connect, fetch the table, register
     * listeners, grab pixels, build the image, start the thread. Any early return leaves every
     * later step undone; the thread starts last so each probe it sends is encoded with the fetched
     * table.
     */
    public void init()
    {
        URL url = null;
	int  xcount;

	xcount = 2000;
	// getCodeBase throws NullPointerException while no applet stub is set, so it is retried up to
	// 2000 times without a pause; if every try fails, OktoRun is cleared and init stops.
	while ((url == null) && (xcount>0)) {
	    xcount--;

	    if (DEBUG) 
    	       System.out.println("try to get url");
	    
	    try {
                url = getCodeBase();
        } catch (NullPointerException ne) {}
	}
	
	if (DEBUG) 
	   if(xcount > 0)
    	     System.out.println("got url");
	   else
    	     System.out.println("cound not get url");
	   
	if (url == null) {
	    OktoRun = false;
	    return;
	}

        // An unresolvable host name clears OktoRun and ends init before any connection is tried.
        String HostName=url.getHost();
        try
	{
	    address = InetAddress.getByName(HostName);
            if(DEBUG) {
                System.out.println(HostName);
            }
        }
        catch (UnknownHostException e)
        {
	    OktoRun = false;
            return;
        }

        try
        {
            // getParameter returns null when Port is absent and parseInt then throws
            // NumberFormatException as well, so a missing or non-numeric port returns here, before
            // the layout, images or thread are set up.
            Port=Integer.parseInt(getParameter("Port"));

        }
        catch (NumberFormatException nfe)
        {
            return;
        }

        if(DEBUG) {
            byte[] x = address.getAddress();
            System.out.println("Port " + Port);
            System.out.println("Address " + x[0] + " " + x[1] + " " + x[2] + " " + x[3]);
        }
        
        // A failed connection only leaves socket null; GetEncryTable then returns false, and run()
        // retries the connection every second.
        try {
            	socket=new Socket(address,Port);
		if(DEBUG) {
		System.out.println("Connected with server " +
                        socket.getInetAddress() + ":" + socket.getPort());
		}
        } catch (UnknownHostException e) {
            if(DEBUG) System.out.println(e);
        } catch (IOException e) {
            if(DEBUG) System.out.println(e);
        }

	// Must come after the connect, since it uses the socket, and before the thread starts, since
	// every sendCmd encodes through the table it fills.
	GetEncryTable();

        setLayout(new BorderLayout());

        image1 = getImage(getCodeBase(),"AlreNex/remotecontroller.gif");		
        imagemask = getImage(getCodeBase(),"AlreNex/remotemask.gif");		
        imageGPC = getImage(getCodeBase(),"AlreNex/remoteGPC.gif");		
        imagePC = getImage(getCodeBase(),"AlreNex/remotePC.gif");		
        imageRreboot = getImage(getCodeBase(),"AlreNex/remoteRreboot.gif");		
        imageRshutdown = getImage(getCodeBase(),"AlreNex/remoteRshutdown.gif");		
        imageRcancel = getImage(getCodeBase(),"AlreNex/remoteRcancel.gif");		
        imageSend = getImage(getCodeBase(),"AlreNex/remoteSend.gif");		
        imageLEDOff = getImage(getCodeBase(),"AlreNex/remoteLEDoff.gif");		
        imageLEDOn = getImage(getCodeBase(),"AlreNex/remoteLEDon.gif");		
        imagecover = getImage(getCodeBase(),"AlreNex/remotecover.gif");		
        imageb1u = getImage(getCodeBase(),"AlreNex/remoteb1u.gif");		
        imageb2u = getImage(getCodeBase(),"AlreNex/remoteb2u.gif");		
        imageb3u = getImage(getCodeBase(),"AlreNex/remoteb3u.gif");		
        imageb4u = getImage(getCodeBase(),"AlreNex/remoteb4u.gif");		
        imageb1d = getImage(getCodeBase(),"AlreNex/remoteb1d.gif");		
        imageb2d = getImage(getCodeBase(),"AlreNex/remoteb2d.gif");		
        imageb3d = getImage(getCodeBase(),"AlreNex/remoteb3d.gif");		
        imageb4d = getImage(getCodeBase(),"AlreNex/remoteb4d.gif");		

	// Three separate listeners forward press, release and click to the matching drawarea methods
	// below.
	add(drawarea);
	drawarea.addMouseListener(new MouseClickHandler(this));
	drawarea.addMouseListener(new MousePressHandler(this));
	drawarea.addMouseListener(new MouseReleaseHandler(this));

	// grabPixels blocks until the image data is delivered, so the getImage calls above, which
	// return at once, have loaded by the time each grab finishes; an interrupt in any grab ends
	// init without building the image or starting the thread.
	PixelGrabber pg = new PixelGrabber(imagemask, 0, 0, 380, 140, pixels, 0, 380);
	try {
	    pg.grabPixels();
	} catch (InterruptedException e) {
	    System.err.println("interrupted waiting for pixels!");
	    return;
	}

	PixelGrabber pg1 = new PixelGrabber(image1, 0, 0, 380, 140, pixels1	, 0, 380);
	try {
	    pg1.grabPixels();
	} catch (InterruptedException e) {
	    System.err.println("interrupted waiting for pixels!");
	    return;
	}

	PixelGrabber pgSend = new PixelGrabber(imageSend, 0, 0, 148, 22, pixelsSend, 0, 148);
	try {
	    pgSend.grabPixels();
	} catch (InterruptedException e) {
	    System.err.println("interrupted waiting for pixels!");
	    return;
	}

	PixelGrabber pgGPC = new PixelGrabber(imageGPC, 0, 0, 223, 37, pixelsGPC, 0, 223);
	try {
	    pgGPC.grabPixels();
	} catch (InterruptedException e) {
	    System.err.println("interrupted waiting for pixels!");
	    return;
	}

	PixelGrabber pgLEDOff= new PixelGrabber(imageLEDOff, 0, 0, 27, 26, pixelsLEDOff, 0, 27);
	try {
	    pgLEDOff.grabPixels();
	} catch (InterruptedException e) {
	    System.err.println("interrupted waiting for pixels!");
	    return;
	}

	PixelGrabber pgLEDOn= new PixelGrabber(imageLEDOn, 0, 0, 27, 26, pixelsLEDOn, 0, 27);
	try {
	    pgLEDOn.grabPixels();
	} catch (InterruptedException e) {
	    System.err.println("interrupted waiting for pixels!");
	    return;
	}

	PixelGrabber pgPC = new PixelGrabber(imagePC, 0, 0, 223, 37, pixelsPC, 0, 223);
	try {
	    pgPC.grabPixels();
	} catch (InterruptedException e) {
	    System.err.println("interrupted waiting for pixels!");
	    return;
	}

	PixelGrabber pgRcancel = new PixelGrabber(imageRcancel, 0, 0, 59, 18, pixelsRcancel, 0, 59);
	try {
	    pgRcancel.grabPixels();
	} catch (InterruptedException e) {
	    System.err.println("interrupted waiting for pixels!");
	    return;
	}

	PixelGrabber pgRreboot= new PixelGrabber(imageRreboot, 0, 0, 62, 18, pixelsRreboot, 0, 62);
	try {
	    pgRreboot.grabPixels();
	} catch (InterruptedException e) {
	    System.err.println("interrupted waiting for pixels!");
	    return;
	}

	PixelGrabber pgRshutdown = new PixelGrabber(imageRshutdown, 0, 0, 81, 18, pixelsRshutdown, 0, 81);
	try {
	    pgRshutdown.grabPixels();
	} catch (InterruptedException e) {
	    System.err.println("interrupted waiting for pixels!");
	    return;
	}

	PixelGrabber pgcover= new PixelGrabber(imagecover, 0, 0, 148, 22, pixelscover, 0, 148);
	try {
	    pgcover.grabPixels();
	} catch (InterruptedException e) {
	    System.err.println("interrupted waiting for pixels!");
	    return;
	}

	PixelGrabber pgb1u= new PixelGrabber(imageb1u, 0, 0, 32, 33, pixelsb1u, 0, 32);
	try {
	    pgb1u.grabPixels();
	} catch (InterruptedException e) {
	    System.err.println("interrupted waiting for pixels!");
	    return;
	}

	PixelGrabber pgb2u = new PixelGrabber(imageb2u, 0, 0, 32, 33, pixelsb2u, 0, 32);
	try {
	    pgb2u.grabPixels();
	} catch (InterruptedException e) {
	    System.err.println("interrupted waiting for pixels!");
	    return;
	}

	PixelGrabber pgb3u = new PixelGrabber(imageb3u, 0, 0, 32, 33, pixelsb3u, 0, 32);
	try {
	    pgb3u.grabPixels();
	} catch (InterruptedException e) {
	    System.err.println("interrupted waiting for pixels!");
	    return;
	}

	PixelGrabber pgb4u = new PixelGrabber(imageb4u, 0, 0, 112, 24, pixelsb4u, 0, 112);
	try {
	    pgb4u.grabPixels();
	} catch (InterruptedException e) {
	    System.err.println("interrupted waiting for pixels!");
	    return;
	}

	PixelGrabber pgb1d = new PixelGrabber(imageb1d, 0, 0, 32, 33, pixelsb1d, 0, 32);
	try {
	    pgb1d.grabPixels();
	} catch (InterruptedException e) {
	    System.err.println("interrupted waiting for pixels!");
	    return;
	}

	PixelGrabber pgb2d = new PixelGrabber(imageb2d, 0, 0, 32, 33, pixelsb2d, 0, 32);
	try {
	    pgb2d.grabPixels();
	} catch (InterruptedException e) {
	    System.err.println("interrupted waiting for pixels!");
	    return;
	}

	PixelGrabber pgb3d = new PixelGrabber(imageb3d, 0, 0, 32, 33, pixelsb3d, 0, 32);
	try {
	    pgb3d.grabPixels();
	} catch (InterruptedException e) {
	    System.err.println("interrupted waiting for pixels!");
	    return;
	}

	PixelGrabber pgb4d = new PixelGrabber(imageb4d, 0, 0, 112, 24, pixelsb4d, 0, 112);
	try {
	    pgb4d.grabPixels();
	} catch (InterruptedException e) {
	    System.err.println("interrupted waiting for pixels!");
	    return;
	}

	// MemoryImageSource reads pixels1 as its data, and setAnimated is called before createImage so
	// the created image receives later newPixels updates.
	imgsource = new MemoryImageSource(380, 140, pixels1, 0, 380);
	imgsource.setAnimated(true);
	image = createImage(imgsource);

	if (clock == null && OktoRun) {
		clock = new Thread(this);
		bRunning = true;
		clock.start();
	}

    }
    
    /**
     * Heartbeat loop: once a second it sends command (4,6,0) and treats 65535, sendCmd's failure
     * value, as the server being unreachable. On the first failure the LED turns off and the
     * socket is reopened; the first success after that turns the LED back on, so the LED is
     * redrawn only when the state changes.
     */
    public void run() {
	
        // The LED starts on, so the first failed probe counts as a change and draws the off image.
        powerOn = true;
        alterImg(pixelsLEDOn,314,27,27,26);
        imgsource.newPixels(0, 0, 380, 140);
	while(bRunning){
        // A real reply of 0xFF 0xFF also gives 65535 and is handled the same way as a failure.
        if (sendCmd(4,6,0) == 65535) {
                if(powerOn) {
                    alterImg(pixelsLEDOff,314,27,27,26);
                    imgsource.newPixels(0, 0, 380, 140);
                    powerOn = false;
                }
                try {
                    // The old socket is closed before a new one is opened; bRunning is checked
                    // again so a loop still running after destroy does not reconnect.
                    if (socket != null) socket.close();
                    if (!bRunning) break;
                    // The reconnected socket keeps using the EncryTable fetched in init;
                    // GetEncryTable is not called again here.
                    socket = new Socket(address,Port);
                    if (DEBUG) System.out.println("Connected with server " + socket.getInetAddress() + ":" + socket.getPort());
                } catch (UnknownHostException e) {
                    // With socket null the next sendCmd returns 65535 at once, so this branch
                    // retries the connection one second later.
                    socket = null;
                    powerOn = false;
                    if (DEBUG) System.out.println(e);
                } catch (IOException e) {
                    socket = null;
                    powerOn = false;
                    if (DEBUG) System.out.println(e);
                }
            } else if (!powerOn) {
                powerOn = true;
                alterImg(pixelsLEDOn,314,27,27,26);
                imgsource.newPixels(0, 0, 380, 140);
	    } 

            try{
               // This pause sets the probe and reconnect rate; an interrupt only shortens one
               // wait.
               Thread.sleep(1000);
            }catch(InterruptedException e) {
            }
	}
   }

   /**
    * Stops the loop, sends the three bytes "bye" without passing them through EncryTable, then
    * closes the socket; run sees bRunning false at its next check.
    */
   public void destroy() {
        super.destroy();
	bRunning = false;
        if (socket != null) {
            /* goodbye string */
            try {
                OutputStream os = socket.getOutputStream();
                BufferedOutputStream out = new BufferedOutputStream(os, 3);
                out.write("bye".getBytes(), 0, 3);
                out.flush();
                socket.close(); 
            } catch (IOException e) {
                if (DEBUG) System.out.println(e);
                // After a write failure the socket is still closed, and a second error is ignored.
                try { socket.close(); } catch (IOException ce) {}
            }
        }
    }

    /**
     * Fixed 380×140 panel that draws owner.image at the origin, filling transparent pixels with
     * white.
     */
    private static class DrawArea extends Panel {
        private final powerctl owner;

        public DrawArea(powerctl owner) {
            this.owner = owner;
            super.setSize(new Dimension(380,140));
	}

        public void paint(Graphics g) {
            super.paint(g);
            g.drawImage(owner.image,0,0,Color.white,this);
        }

	/**
	 * Paints directly instead of first clearing to the background colour, as Component.update
	 * does; the image covers the whole panel anyway.
	 */
	public void update(Graphics g) {
	    paint(g);
	}

    }

    /**
     * A press first restores the up image of any button still drawn pressed, then reads the mask
     * colour under the pointer; for one of the four button colours it swaps in that button's down
     * image, records it in buttonPressed and shows a hand cursor, and any other colour leaves
     * things as they are.
     */
    final void drawareaMousePressed(MouseEvent evt) {
      int x=evt.getX();
      int y=evt.getY();
      Cursor csrTemp;
      // Alpha is masked off so only RGB is compared; e.g. a press at (50,40) reads
      // pixels[40*380+50] = pixels[15250].
      int xcolor = pixels[y*380+x] & 0x00ffffff;

      // Each case restores the up image at the same position and size as its down image below,
      // then leaves the labelled block; the reset after the switch is reached only for a value
      // outside 1 to 4.
      if (buttonPressed != 0) {
	even_b1u: {
	csrTemp = new Cursor(Cursor.DEFAULT_CURSOR);
	
	switch (buttonPressed) {
	case 1: /* case 1: if button 1 is down */
          alterImg(pixelsb1u,42,29,32,33);
          imgsource.newPixels(0, 0, 380, 140);
          buttonPressed = 0;
	  setCursor(csrTemp);
	  break even_b1u;

	case 2: 
          alterImg(pixelsb2u,42,61,32,33);
          imgsource.newPixels(0, 0, 380, 140);
          buttonPressed = 0;
	  setCursor(csrTemp);
	  break even_b1u;

	case 3: 
          alterImg(pixelsb3u,312,61,32,33);
          imgsource.newPixels(0, 0, 380, 140);
          buttonPressed = 0;
	  setCursor(csrTemp);
	  break even_b1u;

	case 4:
          alterImg(pixelsb4u,137,85,112,24);
          imgsource.newPixels(0, 0, 380, 140);
          buttonPressed = 0;
	  setCursor(csrTemp);
	  break even_b1u;
		}
        buttonPressed = 0;
	}
	}

	csrTemp = new Cursor(Cursor.HAND_CURSOR);
	// each button is identified by its colour in the mask image
	even_b1: {
	switch (xcolor) {
	// Button 1 is the 32×33 block at (42,29); buttons 2 and 3 share row 61 at x 42 and 312, and
	// button 4 is the 112×24 block at (137,85).
	case 0x00ffff02:
          alterImg(pixelsb1d,42,29,32,33);
          imgsource.newPixels(0, 0, 380, 140);
	  buttonPressed = 1;
	  setCursor(csrTemp);
	  break even_b1;

	case 0x00cc0202:
          alterImg(pixelsb2d,42,61,32,33);
          imgsource.newPixels(0, 0, 380, 140);
          buttonPressed = 2;
	  setCursor(csrTemp);
	  break even_b1;

	case 0x0002ff02:
          alterImg(pixelsb3d,312,61,32,33);
          imgsource.newPixels(0, 0, 380, 140);
          buttonPressed = 3;
	  setCursor(csrTemp);
	  break even_b1;

	case 0x00ffcc67:
          alterImg(pixelsb4d,137,85,112,24);
          imgsource.newPixels(0, 0, 380, 140);
          buttonPressed = 4;
	  setCursor(csrTemp);
	  break even_b1;
        }
	  }
    }

    /**
     * Restores the up image of the button recorded by the press and resets buttonPressed and the
     * cursor, without checking whether the pointer is still over that button.
     */
    final void drawareaMouseReleased(MouseEvent evt) {
	Cursor csrTemp = new Cursor(Cursor.DEFAULT_CURSOR);
   	int x=evt.getX();
        int y=evt.getY();
	// Releases right of or below the panel return before any reset, leaving the button drawn down
	// until the next press restores it.
	if ((x >= 380) || (y >= 140)) {
		return;
	}
	setCursor(csrTemp);
	even_b2: {
        int xcolor = pixels[y*380+x] & 0x00ffffff;

        // Each case returns after its redraw; when no button is recorded nothing is redrawn.
        switch (buttonPressed) {
	case 1: /* case 1: if button 1 is down */
          alterImg(pixelsb1u,42,29,32,33);
          imgsource.newPixels(0, 0, 380, 140);
          buttonPressed = 0;
	  return;

	case 2: 
          alterImg(pixelsb2u,42,61,32,33);
          imgsource.newPixels(0, 0, 380, 140);
          buttonPressed = 0;
	  return;

	case 3: 
          alterImg(pixelsb3u,312,61,32,33);
          imgsource.newPixels(0, 0, 380, 140);
          buttonPressed = 0;
	  return;

	case 4:
          alterImg(pixelsb4u,137,85,112,24);
          imgsource.newPixels(0, 0, 380, 140);
          buttonPressed = 0;
	  return;
	}
}
    }

    /**
     * AWT delivers the click after the press and release at the same spot. Clicks are dropped
     * while powerOn is false; otherwise a HotspotAction thread is started only when the mask
     * colour under the click is one of the seven listed.
     */
    final void drawareaMouseClicked(MouseEvent evt) {
        // The coordinates are stored before the power check, so thx and thy hold the latest click
        // even when it is ignored.
        thx=evt.getX();
        thy=evt.getY();
	if (!powerOn) return;

	// Built for every click that passes the power check, with this applet as its argument, but
	// started only for the colours below.
	Thread th = new HotspotAction(this);

        int xcolor = pixels[thy*380+thx] & 0x00ffffff;

        // only clicks on a coloured area of the mask image start the thread
        switch (xcolor) {
      	case 0:
	case 0x000000ff:
	case 0x0002ff02:
	case 0x00cc0202:
	case 0x00ff66ff:
	case 0x00ffcc67:
	case 0x00ffff02:
	    th.start();
	    break;
        }
    }

    /**
     * Calls the hosting page's JavaScript function openConsole with no arguments through the
     * JSObject bridge.
     */
    final void openConsole() {
	JSObject win = JSObject.getWindow(this);
	win.call("openConsole", null);
    }

    /**
     * Sends one 6-byte command and returns the 2-byte reply as an unsigned 16-bit value, or 65535
     * when there is no socket, the write or read fails, or fewer than two bytes arrive. The packet
     * is length 6, function, command, parameter, then the sum of those four bytes as a big-endian
     * 16-bit checksum, all six passed through EncryTable. Synchronized so two callers cannot
     * interleave packets and replies on the shared socket.
     */
    final synchronized int sendCmd(int nFunc, int nCmd, int nPara1) {
	byte sendBuf[] = new byte[6];
	byte receBuf[] = new byte[6];
	int errReturn = 65535;

	sendBuf[0] = 6;
	// Only the low byte of each argument is sent; 300 goes out as 44.
	sendBuf[1] = (byte) (nFunc & 0xff);
	sendBuf[2] = (byte) (nCmd & 0xff);
	sendBuf[3] = (byte) (nPara1 & 0xff);
	// Example: sendCmd(4,6,0) gives 6,4,6,0 with a sum of 16, so the checksum bytes are 0 and 16
	// before encoding.
	int chksum = 0;
	int i;
	for (i = 0; i < 4; i++)
		chksum += sendBuf[i] & 0xff;
	sendBuf[4] = (byte) (chksum >> 8);
	sendBuf[5] = (byte) (chksum);
	// Encoding comes after the checksum, so the checksum covers the plain bytes.
	for (i = 0; i < 6; i++)
        	sendBuf[i] = EncryTable[sendBuf[i] & 0xff];
	if(DEBUG) System.out.println(sendBuf[0] + " " + sendBuf[1] + " " + sendBuf[2] + " " + sendBuf[3] + " " + sendBuf[4] + " " + sendBuf[5]);
	
	// The packet is built even with no socket, but nothing is sent and the failure value is
	// returned.
	if (socket == null) return errReturn;


	try {
                if(DEBUG) System.out.println("Applet about to send packet to address " +
                        address + " at port " + Port);
                OutputStream os = socket.getOutputStream();
                BufferedOutputStream out = new BufferedOutputStream(os, 6);
                out.write(sendBuf, 0, 6);
                out.flush();
                if(DEBUG) System.out.println("Bytes Sent");
            }
            catch (IOException e) {
                if(DEBUG) {
                    System.out.println("Applet socket.send failed:");
                    e.printStackTrace();
                };
	    	return errReturn;
        }

        try {
                if(DEBUG) System.out.println("Applet about to call socket.receive().");
                InputStream is = socket.getInputStream();
                BufferedInputStream in = new BufferedInputStream(is, 2);
                int revLen = 0, n;
                // read may return fewer bytes than asked for, so this loops until both bytes
                // arrive or the stream ends with -1.
                while (revLen < 2 && (n = in.read(receBuf, revLen, 2 - revLen)) > 0)
                    revLen += n;
                if(revLen > 0 && DEBUG) System.out.println("Applet socket.receive successful.");
                if (revLen < 2) return errReturn;
            }
            catch (IOException ie) {
                if(DEBUG) {
                    System.out.println("Applet socket.receive failed:");
                    ie.printStackTrace();
                };
                
               return errReturn;
            }

	if(DEBUG) System.out.println("Return: " + receBuf[0] + " " + receBuf[1]);

	// Example: reply bytes 0x01 0x02 give 1*256+2 = 258; the & 0xff keeps a byte above 127 from
	// turning negative.
	int retValue = (receBuf[0] & 0xff) * 256 + (receBuf[1] & 0xff);
 
	return retValue;

    }
    
    /**
     * Requests the table with a 4-byte message and expects a 257-byte reply; returns true only
     * when all 257 bytes arrive, and otherwise leaves EncryTable unchanged.
     */
    private boolean GetEncryTable() {
	byte sendBuf[] = new byte[4];
	byte receBuf[] = new byte[257];
	int revLen=0;

	sendBuf[0] = 4;
	sendBuf[1] = 7;
	// The checksum is 4 + 7 = 11, sent as 0 and 11; unlike sendCmd these bytes are not passed
	// through EncryTable, which this call is what fills.
	int chksum = 0;
	int i;
	for (i = 0; i < 2; i++)
		chksum += sendBuf[i];
	sendBuf[2] = (byte) (chksum >> 8);
	sendBuf[3] = (byte) (chksum);

	if(DEBUG) System.out.println(sendBuf[0] + " " + sendBuf[1] + " " + sendBuf[2] + " " + sendBuf[3]);

	if (socket == null) return false;
                    
	try {
                if(DEBUG) System.out.println("Applet about to send packet to address " +
                        address + " at port " + Port);
                OutputStream os = socket.getOutputStream();
                BufferedOutputStream out = new BufferedOutputStream(os, 4);
                out.write(sendBuf, 0, 4);
                out.flush();
                if(DEBUG) System.out.println("Bytes Sent");
            }
            catch (IOException e) {
                if(DEBUG) {
                    System.out.println("Applet socket.send failed:");
                    e.printStackTrace();
                };
                
	        return false;
            }

        try {
                if(DEBUG) System.out.println("Applet about to call socket.receive().");
                InputStream is = socket.getInputStream();
                BufferedInputStream in = new BufferedInputStream(is, 257);
                int n;
                // Reads until 257 bytes or end of stream; a short reply fails the length check
                // below.
                while (revLen < 257 && (n = in.read(receBuf, revLen, 257 - revLen)) > 0)
                    revLen += n;
                if(revLen > 0 && DEBUG) System.out.println("Applet socket.receive successful.");
            }
            catch (IOException ie) {
                if(DEBUG) {
                    System.out.println("Applet socket.receive failed:");
                    ie.printStackTrace();
                };
              
                return false;
            }

	if(DEBUG) System.out.println("Return: " + receBuf[0] + " " + receBuf[1] + " " + receBuf[2]);

	// first byte is the rotation offset of the 256-byte table that follows
	if (revLen == 257) {
		// Entry i of the table part goes to slot (i+startPos)%256; with startPos 3, receBuf[1]
		// fills slot 3 and receBuf[254] wraps to slot 0.
		int startPos = receBuf[0] & 0xff;
		for (i = 0; i < 256; i++)
			EncryTable[(i+startPos)%256] = receBuf[i+1];
		return true;
	} 
		return false;
    }

    /**
     * Copies a width×height block, stored row by row, into pixels1 with its top-left at (x,y) and
     * a row stride of 380. No bounds are checked, so x+width must stay within 380 and y+height
     * within 140; e.g. the LED at (314,27), 27×26, writes rows 27 to 52 and columns 314 to 340,
     * starting at index 10574. Callers follow it with imgsource.newPixels for the change to show.
     */
    public void alterImg(int pixelsName[], int x, int y, int width, int height) {
	for (int i = 0; i < height; i++)
		for (int j = 0; j < width; j++)
			pixels1[(i + y) * 380 + (j + x)] = pixelsName[i * width + j];
    }
    
}
