package jkiv.gui

import jkiv.gui.util._
import jkiv._

import java.awt.{Graphics, Image}
import java.beans.{PropertyChangeEvent, PropertyChangeListener}

import scala.math.min

/**
 * Draws a panel which contains the KIV logo. When a proof in the currently active
 * TreeNode panel is finished, it toggles the state to the "Proof Finished" logo
 * automatically.
 *  
 */
class LogoPanel extends JKivPanel with PropertyChangeListener
{

	/* State description */
	var img = GlobalProperties.logoimg
		
	/**
	 * Paints the panel. Draws the logo centered in the panel.
	 * 
	 * @param g The {@link Graphics} to draw to.
	 */
	override def paintComponent (g:Graphics) =
	{
		super.paintComponent(g)
		// The square side is the smaller panel dimension, so the logo is never stretched. For
		// example, a 300x200 panel gives size 200, x 50 and y 0.
		val size = min(getSize.width, getSize.height)
		val x = (getSize.width - size) / 2
		val y = (getSize.height - size) / 2
		g.drawImage(img, x, y, size, size, this)
	}
	
	def setImage(provedstate: Boolean) = 
	{
		val newImg =  
			if(provedstate)
				GlobalProperties.provedimg
			else
				GlobalProperties.logoimg
		// Repaints only when the image really changes, so repeated events with the same state cost
		// nothing.
		if( img != newImg )
		{
			img = newImg
			repaint
		}
	}
														
	override def propertyChange  ( propertyChangeEvent:PropertyChangeEvent ) =
	{
		// A null new value becomes false, and a non-Boolean value throws ClassCastException.
		val provedstate = propertyChangeEvent.getNewValue.asInstanceOf[Boolean]
		setImage( provedstate )
	}
}
