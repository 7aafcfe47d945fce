package jkiv.gui.kivrc

import java.awt.{Graphics, Graphics2D, RenderingHints}
import javax.swing.{JComponent, JToolTip}

import jkiv.GlobalProperties
import jkiv.gui.util.JMultiLineToolTip

/**
 * Mixed into the Swing components of the front end: fonts and colours are given by the names of
 * the kivrc settings (see GlobalProperties), tooltips may have several lines, and text is drawn
 * antialiased.
 */
trait JComponentKivRC extends JComponent {

  /** Sets the font named fontName in the kivrc settings ("KIV", "Menu", "Rule", ...). */
  def setFont(fontName: String): Unit = setFont(GlobalProperties.getFont(fontName))

  /** Sets the background colour named bgName in the kivrc settings. */
  def setBackground(bgName: String): Unit = setBackground(GlobalProperties.getColor(bgName))

  /** Sets the foreground colour named fgName in the kivrc settings. */
  def setForeground(fgName: String): Unit = setForeground(GlobalProperties.getColor(fgName))

  override def createToolTip(): JToolTip = {
    val tip = new JMultiLineToolTip
    tip.setComponent(this)
    tip
  }

  override def paintComponent(g: Graphics): Unit = {
    g match {
      case g2: Graphics2D =>
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
      case _ =>
    }
    super.paintComponent(g)
  }
}
