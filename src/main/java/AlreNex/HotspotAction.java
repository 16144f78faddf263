package AlreNex;

import java.awt.Cursor;

/**
 * Worker started once per click on the powerctl image. The RGB of pixels[thy*380 + thx] picks the
 * action, so the click must lie inside the 380-wide image. A wait cursor shows throughout and the
 * default cursor returns at the end, even when no colour matched.
 */
class HotspotAction extends Thread {

    int loopcount;

    private final powerctl owner;

    HotspotAction(powerctl p) {
        this.owner = p;
    }

    public void run() {
           Cursor csrTemp = new Cursor(Cursor.WAIT_CURSOR);
           owner.setCursor(csrTemp);
           // the color of the clicked pixel identifies the hotspot that was hit
           int xcolor = owner.pixels[owner.thy * 380 + owner.thx] & 0xFFFFFF;
           if (owner.DEBUG) {
               System.out.println("Click at  " + owner.thx + " " + owner.thy);
               System.out.println(xcolor + " " + (owner.pixels[owner.thy * 380 + owner.thx] & 0xFFFFFF));
           }
           switch (xcolor) {
               case 0x000000:
                   // Reboot and shutdown act only once a mode is chosen and do nothing when
                   // already selected. Each redraws the mode's base image, then draws the option
                   // image over it.
                   if ((owner.funcMode == 0) || (owner.funcNum == 2)) break;
                   if (owner.funcMode == 1) owner.alterImg(owner.pixelsGPC, 83, 42, 223, 37);
                   else owner.alterImg(owner.pixelsPC, 83, 42, 223, 37);
                   owner.alterImg(owner.pixelsRshutdown, 157, 45, 81, 18);
                   owner.funcNum = 2;
                   break;
               case 0x0000ff:
                   if ((owner.funcMode == 0) || (owner.funcNum == 1)) break;
                   if (owner.funcMode == 1) owner.alterImg(owner.pixelsGPC, 83, 42, 223, 37);
                   else owner.alterImg(owner.pixelsPC, 83, 42, 223, 37);
                   owner.alterImg(owner.pixelsRreboot, 86, 45, 62, 18);
                   owner.funcNum = 1;
                   break;
               // funcNum 3 is reachable only in mode 1, so mode 2 never holds it.
               case 0xff66ff:
                   if ((owner.funcMode == 1) && (owner.funcNum != 3)) {
                       owner.alterImg(owner.pixelsGPC, 83, 42, 223, 37);
                       owner.alterImg(owner.pixelsRcancel, 245, 45, 59, 18);
                       owner.funcNum = 3;
                   }
                   break;
               case 0xffff02:
                   // Choosing a mode redraws its base image and clears funcNum, so an option must
                   // be picked again.
                   if ((owner.funcMode != 1) || (owner.funcNum != 1)) {
                       owner.alterImg(owner.pixelsGPC, 83, 42, 223, 37);
                       owner.funcMode = 1;
                       owner.funcNum = 0;
                   }
                   break;
               case 0xCC0202:
                   if ((owner.funcMode != 2) || (owner.funcNum != 2)) {
                       owner.alterImg(owner.pixelsPC, 83, 42, 223, 37);
                       owner.funcMode = 2;
                       owner.funcNum = 0;
                   }
                   break;
               case 0xffcc67:
                 owner.openConsole();
                break;
               case 0x02ff02:
                 // Needs a mode and an option. The send area blinks 5 times, 250 ms on and 250 ms
                 // off (about 2.5 s), before the command goes out; this runs on the worker, not
                 // the event thread.
                 if ((owner.funcMode == 0) || (owner.funcNum == 0)) break;
                 loopcount=0;
                while (loopcount < 5) {
                    owner.alterImg(owner.pixelsSend, 119, 11, 148, 22);
                    owner.imgsource.newPixels(0, 0, 380, 140);
                    try {
                        Thread.sleep(250);
                    } catch (InterruptedException ie) {
                    }
                    owner.alterImg(owner.pixelscover, 119, 11, 148, 22);
                    owner.imgsource.newPixels(0, 0, 380, 140);
                    try {
                        Thread.sleep(250);
                    } catch (InterruptedException ie) {
                    }
                    loopcount++;
                }

                switch (owner.funcMode) {
                    case 1: {
                        switch (owner.funcNum) {
                            case 1: {
                                owner.sendCmd(4, 0, 30);
                                break;
                            }
                            case 2: {
                                owner.sendCmd(4, 1, 30);
                                break;
                            }
                            case 3: {
                                owner.sendCmd(4, 2, 0);
                                break;
                            }
                        }
                        break;
                    }
                    case 2: {
                        switch (owner.funcNum) {
                            case 1: {
                                owner.sendCmd(4, 4, 0);
                                break;
                            }
                            case 2: {
                                owner.sendCmd(4, 3, 0);
                                break;
                            }
                        }
                        break;
                    }
                }
                break;
        }
        // A single newPixels pushes whatever alterImg changed in the branch above.
        owner.imgsource.newPixels(0, 0, 380, 140);
        csrTemp = new Cursor(Cursor.DEFAULT_CURSOR);
        owner.setCursor(csrTemp);
    }
}
