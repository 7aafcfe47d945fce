package jkiv

import jkiv.gui.unitwindow.UnitWindow

/**
 * Runs actions on the windows of the front end that are open.
 */
object WindowInterpreter {

  /** Runs f on the unit window, if one is open (shown in the main window). */
  def on(f: UnitWindow => Unit): Unit =
    if (UnitWindow.isShowing) f(UnitWindow.currentUnitWindow())

  /** Runs f on the main window, if it is open. */
  def onMain(f: jkiv.gui.MainWindow => Unit): Unit = KIVSystem.mainWindow.foreach(f)
}
