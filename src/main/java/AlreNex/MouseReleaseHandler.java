/*
 * Forwards each mouse release on the drawing panel to the owning powerctl applet's
 * drawareaMouseReleased method.
 */
package AlreNex;

import java.awt.event.MouseAdapter;

class MouseReleaseHandler extends MouseAdapter {
    
    private final powerctl owner;
    
    MouseReleaseHandler(powerctl owner) {
	this.owner = owner;
    }

    public void mouseReleased(java.awt.event.MouseEvent evt) {
        owner.drawareaMouseReleased(evt);
    }
}
