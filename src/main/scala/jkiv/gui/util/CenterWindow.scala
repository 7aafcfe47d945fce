package jkiv.gui.util

import java.awt.{Component, Window}

// used to have a common point for all components which use centerWindow(..).
//
// in the interim it is used to provide a common point for all components which have to set the result of DialogDone.

trait CenterWindow {
  this: Window =>

  /**
   * With the default null parent the window is centred on the screen.
   */
  def centerWindow(parent : Component = null) : Unit = {
		setLocationRelativeTo(parent)
	}

  var result: Boolean = false

}
