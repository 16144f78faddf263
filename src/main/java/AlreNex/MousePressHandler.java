/*
 * Forwards each mouse press on the drawing panel to the owning powerctl applet's
 * drawareaMousePressed method.
 */
package AlreNex;

import java.awt.event.MouseAdapter;

class MousePressHandler extends MouseAdapter {
    
    private final powerctl owner;
    
    MousePressHandler(powerctl owner) {
	this.owner = owner;
    }

    public void mousePressed(java.awt.event.MouseEvent evt) {
        owner.drawareaMousePressed(evt);
    }
}
