package jkiv

import java.awt.{BasicStroke, Color, Font, Image, Rectangle, RenderingHints}
import java.awt.image.BufferedImage
import java.io.{File, FileInputStream, InputStreamReader}
import java.util.Properties

import kiv.gui.Scaling

/**
 * The settings of the front end: colours, fonts and the main window geometry. Defaults are built
 * in; they are overridden by the file .kivrc in the home directory and then by a .kivrc in the
 * directory the program was started in (lines "key = value", as a java.util.Properties file).
 *
 * Colours: "Color.<name>" (or just "<name>") = #rrggbb, r,g,b or a name of java.awt.Color;
 * a missing ".BG" colour is white, a missing ".FG" colour black.
 * Fonts: "Font.<name>" = family-style-size as java.awt.Font.decode reads it; sizes are scaled
 * by Scaling.fontscale.
 * Window: "Window.Geometry" = x,y,width,height.
 */
object GlobalProperties {

  private val props = new Properties()
  private var expertMode: Boolean = false
  private var initialized = false

  /** Where the main window is (dialogs are centred on it); kept current by the main window. */
  var WindowGeometry: Rectangle = new Rectangle(50, 50, 1100, 800)

  /** The logo, the logo shown while the current unit is in proved state, and the window icon. */
  var logoimg: Image = null
  var provedimg: Image = null
  var iconimg: Image = null

  private val defaults: List[(String, String)] = List(
    "Font.KIV" -> "Monospaced-PLAIN-13",
    "Font.SmallKIV" -> "Monospaced-PLAIN-11",
    "Font.Menu" -> "SansSerif-PLAIN-13",
    "Font.Button" -> "SansSerif-BOLD-12",
    "Font.Label" -> "SansSerif-BOLD-13",
    "Font.Rule" -> "SansSerif-PLAIN-13",
    "Font.Tree" -> "SansSerif-PLAIN-11",
    "Font.Title" -> "SansSerif-BOLD-16",
    "Color.MenuItem.BG" -> "#eeeeee",
    "Color.MenuItem.FG" -> "#000000",
    "Color.KivButton.BG" -> "#e0e4ec",
    "Color.KivButton.FG" -> "#000000",
    "Color.Input.Choice.BG" -> "#f4f4f4",
    "Color.InputWindow.Descrpt.BG" -> "#ffffe8",
    "Color.InputWindow.Descrpt.FG" -> "#000000",
    "Color.StrategyFrame.Goal.BG" -> "#ffffff",
    "Color.StrategyFrame.Goal.FG" -> "#000000",
    "Color.StrategyFrame.Rules.BG" -> "#f0f4ff",
    "Color.StrategyFrame.Rules.FG" -> "#000000",
    "Color.HeuristicWindow.BG" -> "#e8e8e8",
    "Color.HeuristicWindow.Select.BG" -> "#ffffff",
    "Color.HeuristicWindow.Select.FG" -> "#000000",
    "Color.HeuristicWindow.Select.Frame.FG" -> "#303080",
    "Color.HeuristicWindow.Arrange.BG" -> "#ffffff",
    "Color.HeuristicWindow.Arrange.FG" -> "#000000",
    "Color.HeuristicWindow.Arrange.Frame.BG" -> "#e8e8e8",
    "Color.HeuristicWindow.Arrange.Frame.FG" -> "#303080",
    "Color.HeuristicWindow.Arrange.Slct.BG" -> "#b8cfe5",
    "Color.HeuristicWindow.Arrange.Slct.FG" -> "#000000",
    "Color.Text.Selection.BG" -> "#b8cfe5",
    "Color.Highlight.BG" -> "#fff08a",
    "Color.GlobalHighlight.BG" -> "#ffc080",
    "Color.Tree.BG" -> "#ffffff",
    "Color.Status.Busy" -> "#d04040",
    "Color.Status.Idle" -> "#40a040",
    "Color.Status.Input" -> "#d0a000",
    "Window.Geometry" -> "50,50,1100,800"
  )

  /**
   * Reads the settings (again): the defaults, then ~/.kivrc, then ./.kivrc. expert switches the
   * menu entries for experts on.
   */
  def initStatic(expert: Boolean): Unit = synchronized {
    expertMode = expert
    props.clear()
    defaults.foreach { case (k, v) => props.setProperty(k, v) }
    val files = List(new File(System.getProperty("user.home"), ".kivrc"), new File(".kivrc"))
    files.foreach { f =>
      if (f.isFile) {
        val in = new InputStreamReader(new FileInputStream(f), "UTF-8")
        try props.load(in)
        catch { case e: Exception => System.err.println("Cannot read " + f + ": " + e.getMessage) }
        finally in.close()
      }
    }
    WindowGeometry = parseRectangle(props.getProperty("Window.Geometry")).getOrElse(WindowGeometry)
    makeImages()
    initialized = true
  }

  private def ensureInit(): Unit = if (!initialized) initStatic(expertMode)

  def getExpertMode: Boolean = expertMode

  /** The setting key, or the default. */
  def getProperty(key: String, default: String): String = {
    ensureInit()
    props.getProperty(key, default)
  }

  def setProperty(key: String, value: String): Unit = {
    ensureInit()
    props.setProperty(key, value)
  }

  private def parseRectangle(s: String): Option[Rectangle] =
    if (s == null) None
    else s.split(",").map(_.trim) match {
      case Array(x, y, w, h) =>
        try Some(new Rectangle(x.toInt, y.toInt, (w.toInt * Scaling.geometryscale).toInt, (h.toInt * Scaling.geometryscale).toInt))
        catch { case _: NumberFormatException => None }
      case _ => None
    }

  /** Reads a colour value: #rrggbb, r,g,b or the name of a constant of java.awt.Color. */
  def parseColor(value: String): Option[Color] = {
    val v = value.trim
    try {
      if (v.startsWith("#")) Some(new Color(Integer.parseInt(v.substring(1), 16)))
      else if (v.contains(",")) {
        val parts = v.split(",").map(_.trim.toInt)
        Some(new Color(parts(0), parts(1), parts(2)))
      } else {
        val f = classOf[Color].getField(v)
        Some(f.get(null).asInstanceOf[Color])
      }
    } catch { case _: Exception => None }
  }

  /** The colour named name ("MenuItem.BG", ...). */
  def getColor(name: String): Color = {
    ensureInit()
    val value = Option(props.getProperty("Color." + name)).orElse(Option(props.getProperty(name)))
    value.flatMap(parseColor).getOrElse(
      if (name.endsWith("FG")) Color.black
      else if (name.endsWith("BG")) Color.white
      else Color.gray)
  }

  /** The font named name ("KIV", "Menu", "Rule", ...), scaled for the screen. */
  def getFont(name: String): Font = {
    ensureInit()
    val spec = Option(props.getProperty("Font." + name)).getOrElse(props.getProperty("Font.KIV"))
    val f = Font.decode(spec)
    if (Scaling.fontscale != 1.0f) f.deriveFont(f.getSize2D * Scaling.fontscale) else f
  }

  /** Draws the logo: the letters on a rounded square of the colour bg. */
  private def drawLogo(size: Int, bg: Color, text: String, check: Boolean): BufferedImage = {
    val img = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB)
    val g = img.createGraphics()
    try {
      g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
      g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
      val arc = size / 5
      g.setColor(bg)
      g.fillRoundRect(size / 16, size / 16, size - size / 8, size - size / 8, arc, arc)
      g.setColor(bg.darker)
      g.setStroke(new BasicStroke(math.max(1f, size / 40f)))
      g.drawRoundRect(size / 16, size / 16, size - size / 8, size - size / 8, arc, arc)
      g.setColor(Color.white)
      g.setFont(new Font("SansSerif", Font.BOLD, size / 3))
      val fm = g.getFontMetrics
      val tw = fm.stringWidth(text)
      val ty = if (check) size / 2 else (size + fm.getAscent - fm.getDescent) / 2
      g.drawString(text, (size - tw) / 2, ty)
      if (check) {
        g.setStroke(new BasicStroke(size / 14f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND))
        val x0 = size * 3 / 10
        val y0 = size * 7 / 10
        g.drawLine(x0, y0, x0 + size / 8, y0 + size / 8)
        g.drawLine(x0 + size / 8, y0 + size / 8, x0 + size * 4 / 10, y0 - size / 10)
      }
    } finally g.dispose()
    img
  }

  private def makeImages(): Unit = {
    logoimg = drawLogo(256, new Color(40, 70, 140), "\u22a2", check = false)
    provedimg = drawLogo(256, new Color(40, 140, 60), "\u22a2", check = true)
    iconimg = drawLogo(64, new Color(40, 70, 140), "\u22a2", check = false)
  }
}
