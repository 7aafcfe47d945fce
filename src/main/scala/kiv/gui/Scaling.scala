/*
 * Holds GUI scale factors and HTML font sizes, set larger at startup on high-DPI screens; all are
 * vars, so callers may change them later.
 */
package kiv.gui

import java.awt.Toolkit
import java.awt.GraphicsEnvironment

/**
 * Object that contains the scaling factors for the GUI.
 */
object Scaling {

  /**
   * Headless runs have no screen to measure, so they never count as high-DPI; otherwise a screen
   * height above 1900 pixels decides.
   */
  val isHighDPI = if (GraphicsEnvironment.isHeadless()) false
  else Toolkit.getDefaultToolkit().getScreenSize().getHeight() > 1900

  var iconscale: Float = if (isHighDPI) 1.7f else 1.0f
  var graphscale: Float = if (isHighDPI) 1.7f else 1.0f
  var fontscale: Float = if (isHighDPI) 1.5f else 1.0f
  var geometryscale: Float = if (isHighDPI) 1.7f else 1.0f
  var treescale: Float = if (isHighDPI) 1.5f else 1.0f
  var mintreescale: Float = 0.3f
  var maxtreescale: Float = 2.0f
  var htmlfontsize: Int = if (isHighDPI) 20 else 14
  var htmltitlefontsize: Int = if (isHighDPI) 30 else 24

}
