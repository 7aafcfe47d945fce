package jkiv.gui.tree

import java.awt.{BorderLayout, Color, Dimension, Graphics, Graphics2D, Point, Rectangle, RenderingHints}
import java.awt.event.{MouseAdapter, MouseEvent, MouseWheelEvent}
import java.awt.image.BufferedImage
import java.io.File
import javax.swing.{JComponent, SwingUtilities}

import jkiv.GlobalProperties
import jkiv.gui.util.{JKivPanel, JKivScrollPane}
import kiv.gui.Scaling

/**
 * A panel that shows a drawing (a tree) that may be larger than the panel: it is moved by
 * dragging with the mouse (panning) and zoomed with control and the mouse wheel. Subclasses draw
 * with paintDrawing in drawing coordinates and give the drawing's size.
 */
abstract class TreePanPanel(var title: String) extends JKivPanel {

  /** The zoom factor. */
  var scale: Double = Scaling.treescale

  /** Draws the drawing (coordinates before zooming). */
  def paintDrawing(g: Graphics2D): Unit

  /** The size of the drawing (before zooming). */
  def drawingSize: Dimension

  /** The canvas the drawing is painted on. */
  val canvas: JComponent = new JComponent {
    override def getPreferredSize: Dimension = {
      val d = drawingSize
      new Dimension((d.width * scale).toInt + 40, (d.height * scale).toInt + 40)
    }
    override def paintComponent(g: Graphics): Unit = {
      val g2 = g.create().asInstanceOf[Graphics2D]
      try {
        g2.setColor(GlobalProperties.getColor("Tree.BG"))
        g2.fillRect(0, 0, getWidth, getHeight)
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
        g2.translate(20, 20)
        g2.scale(scale, scale)
        paintDrawing(g2)
      } finally g2.dispose()
    }
  }

  val scrollPane = new JKivScrollPane(canvas)

  setLayout(new BorderLayout)
  add(scrollPane, BorderLayout.CENTER)

  /** Drawing coordinates of a point of the canvas. */
  def toDrawing(p: Point): Point = new Point(((p.x - 20) / scale).toInt, ((p.y - 20) / scale).toInt)

  /** Scrolls so that the drawing point (x, y) is in the centre of the visible area. */
  def centerOn(x: Int, y: Int): Unit = {
    val vp = scrollPane.getViewport
    val ext = vp.getExtentSize
    val cx = (x * scale).toInt + 20 - ext.width / 2
    val cy = (y * scale).toInt + 20 - ext.height / 2
    canvas.scrollRectToVisible(new Rectangle(math.max(0, cx), math.max(0, cy), ext.width, ext.height))
  }

  def setScale(s: Double): Unit = {
    scale = math.max(Scaling.mintreescale, math.min(Scaling.maxtreescale, s))
    drawingChanged()
  }

  /** To be called when the drawing changed. */
  def drawingChanged(): Unit = {
    canvas.revalidate()
    canvas.repaint()
  }

  /** Writes the drawing (not zoomed) as PNG image to file. */
  def exportImage(file: File): Unit = {
    val d = drawingSize
    val img = new BufferedImage(math.max(1, d.width + 40), math.max(1, d.height + 40), BufferedImage.TYPE_INT_RGB)
    val g = img.createGraphics()
    try {
      g.setColor(Color.white)
      g.fillRect(0, 0, img.getWidth, img.getHeight)
      g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
      g.translate(20, 20)
      paintDrawing(g)
    } finally g.dispose()
    javax.imageio.ImageIO.write(img, "png", file)
  }

  private val panner = new MouseAdapter {
    private var start: Point = null
    private var startView: Point = null
    override def mousePressed(e: MouseEvent): Unit =
      if (SwingUtilities.isLeftMouseButton(e)) {
        start = e.getLocationOnScreen
        startView = scrollPane.getViewport.getViewPosition
      }
    override def mouseDragged(e: MouseEvent): Unit =
      if (start != null) {
        val p = e.getLocationOnScreen
        val vp = scrollPane.getViewport
        val maxX = math.max(0, canvas.getWidth - vp.getWidth)
        val maxY = math.max(0, canvas.getHeight - vp.getHeight)
        val nx = math.max(0, math.min(maxX, startView.x - (p.x - start.x)))
        val ny = math.max(0, math.min(maxY, startView.y - (p.y - start.y)))
        vp.setViewPosition(new Point(nx, ny))
      }
    override def mouseReleased(e: MouseEvent): Unit = start = null
    override def mouseWheelMoved(e: MouseWheelEvent): Unit =
      if (e.isControlDown) setScale(scale * (if (e.getWheelRotation < 0) 1.1 else 1 / 1.1))
      else scrollPane.dispatchEvent(SwingUtilities.convertMouseEvent(canvas, e, scrollPane))
  }
  canvas.addMouseListener(panner)
  canvas.addMouseMotionListener(panner)
  canvas.addMouseWheelListener(panner)
}
