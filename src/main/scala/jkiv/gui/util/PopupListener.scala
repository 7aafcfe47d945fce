/*
 * Shows a subclass-built popup menu at the click point on whichever press or release is the
 * platform's popup trigger. A null menu shows nothing. Double clicks seen on press go to
 * doubleClickAction, which does nothing unless overridden.
 */
package jkiv.gui.util

import java.awt.event._
import javax.swing.JPopupMenu

abstract class PopupListener extends MouseAdapter
{
  override def mousePressed(e: MouseEvent) =
  {
    maybeShowPopup(e)
    if (e.getClickCount() == 2) doubleClickAction(e)
  }

  override def mouseReleased(e: MouseEvent) =
  {
    maybeShowPopup(e)
  }

  private def maybeShowPopup(e: MouseEvent) =
  {
    if (e.isPopupTrigger())
    {
      val popup = createPopupMenu(e)

      if (popup != null) popup.show(e.getComponent(), e.getX(), e.getY())
    }
  }

  protected def createPopupMenu(e: MouseEvent): JPopupMenu

  protected def doubleClickAction(e: MouseEvent) =
  {
    // Do nothing by default...
  }
}
