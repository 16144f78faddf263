/*
 * Forwards each mouse click on the drawing panel to the owning powerctl applet's
 * drawareaMouseClicked method.
 */
package AlreNex;

import java.awt.event.MouseAdapter;

class MouseClickHandler extends MouseAdapter {
    
    private final powerctl owner;
    
    MouseClickHandler(powerctl owner) {
	this.owner = owner;
    }

    public void mouseClicked(java.awt.event.MouseEvent evt) {
        owner.drawareaMouseClicked(evt);
    }
}
