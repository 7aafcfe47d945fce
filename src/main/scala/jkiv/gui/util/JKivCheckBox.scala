/*
 * Builds a checkbox in the KIV font whose box graphic grows with the text whenever
 * Scaling.iconscale is not 1. The look-and-feel CheckBox.icon is painted into an ARGB image twice,
 * once unchecked and once checked, and each image is scaled to a square of the font's line height.
 * The results become the normal and selected icons, and then the selection state passed in is
 * restored.
 */
package jkiv.gui.util

import javax.swing.JCheckBox
import jkiv.gui.kivrc.JComponentKivRC
import java.awt.image.BufferedImage
import javax.swing.ImageIcon
import javax.swing.UIManager
import kiv.gui.Scaling

class JKivCheckBox(label : String, selected : Boolean = false) extends JCheckBox(label, selected) with JComponentKivRC
{
  setFont("KIV")

  // At scale 1 the look-and-feel keeps drawing its own box and no custom icons are installed.
  if (Scaling.iconscale != 1)
  {
    val previousState = isSelected
    // The look-and-feel icon paints from this button's state, so selection is forced off to
    // capture the empty box first.
    setSelected(false)

    val boxFontMetrics = getFontMetrics(getFont)
  
    val boxIcon = UIManager.getIcon("CheckBox.icon")
    val boxImage = new BufferedImage(boxIcon.getIconWidth(),
                                     boxIcon.getIconHeight(),
                                     java.awt.image.BufferedImage.TYPE_INT_ARGB)
    val graphics = boxImage.createGraphics()
    try
    {
      boxIcon.paintIcon(this, graphics, 0, 0)
    }
    finally 
    {
      graphics.dispose()
    }
    val newBoxImage = new ImageIcon(boxImage)
    val finalBoxImage = 
      // Width and height both come from the font height, so with a 20-pixel line height a 13×13
      // icon becomes 20×20.
      newBoxImage.getImage.getScaledInstance(boxFontMetrics.getHeight(),
                                             boxFontMetrics.getHeight(),
                                             java.awt.Image.SCALE_SMOOTH)

    setIcon(new ImageIcon(finalBoxImage))

    setSelected(true)
  
    val checkedBoxIcon = UIManager.getIcon("CheckBox.icon")
    val checkedBoxImage = new BufferedImage(checkedBoxIcon.getIconWidth(),
                                            checkedBoxIcon.getIconHeight(),
                                            java.awt.image.BufferedImage.TYPE_INT_ARGB)
    val checkedGraphics = checkedBoxImage.createGraphics()
    try
    {
      checkedBoxIcon.paintIcon(this, checkedGraphics, 0, 0)
    }
    finally 
    {
      checkedGraphics.dispose()
    }
    val newCheckedBoxImage = new ImageIcon(checkedBoxImage)
    val finalCheckedBoxImage = 
      newCheckedBoxImage.getImage.getScaledInstance(boxFontMetrics.getHeight(),
                                                    boxFontMetrics.getHeight(),
                                                    java.awt.Image.SCALE_SMOOTH)

    setSelectedIcon(new ImageIcon(finalCheckedBoxImage))
	
    setSelected(false)
    setSelected(previousState)
  }
}
