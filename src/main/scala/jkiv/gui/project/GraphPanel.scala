package jkiv.gui.project

import java.awt.{BasicStroke, Color, Dimension, Graphics, Graphics2D, Polygon, Rectangle}
import java.awt.event.{MouseAdapter, MouseEvent}
import java.io.File
import javax.swing.SwingUtilities

import jkiv.GlobalProperties
import jkiv.gui.util.JKivPanel
import kiv.communication.{DevGraphNode, Edge, GraphListener, Node}

import scala.collection.mutable

/**
 * Draws a graph the engine sends (the development graph of a project, the dependencies of
 * axioms): the nodes in layers, each node below the nodes it points to (an edge goes from a
 * user to the used node), edges as arrows. A click selects a node, a double click calls
 * onDoubleClick, the popup trigger calls onPopup. The graph arrives through the GraphListener
 * calls (update, hideNodes), which the front end makes on the Swing thread.
 */
class GraphPanel[T](label: T => String) extends JKivPanel with GraphListener[T] {

  private val nodes = mutable.LinkedHashMap[T, Node[T]]()
  private val edges = mutable.LinkedHashSet[Edge[T]]()
  private val hidden = mutable.Set[T]()
  private val boxes = mutable.LinkedHashMap[T, Rectangle]()
  /** The points each edge is drawn through, from the source's border to the target's border. */
  private val routes = mutable.LinkedHashMap[Edge[T], List[(Int, Int)]]()

  var selected: Set[T] = Set()
  /** Several nodes may be selected (control click). */
  var multiSelect: Boolean = false

  var onDoubleClick: T => Unit = _ => ()
  var onPopup: (T, MouseEvent) => Unit = (_, _) => ()
  var onSelectionChange: Set[T] => Unit = _ => ()

  setBackground("Tree.BG")

  def nodeIds: List[T] = nodes.keys.filterNot(hidden.contains).toList

  def getNode(id: T): Option[Node[T]] = nodes.get(id)

  def update(addNodes: List[Node[T]], removeNodes: List[T], renameOrUpdateNodes: Map[T, Node[T]],
             addEdges: List[Edge[T]], removeEdges: List[Edge[T]]): Unit = {
    removeNodes.foreach { id =>
      nodes.remove(id)
      hidden -= id
      edges.filterInPlace(e => e.source != id && e.target != id)
    }
    renameOrUpdateNodes.foreach { case (old, n) =>
      nodes.remove(old)
      nodes(n.id) = n
      if (old != n.id) {
        val renamed = edges.filter(e => e.source == old || e.target == old).toList
        renamed.foreach(edges -= _)
        // Edges of a renamed node are kept only if the engine sends them again.
      }
    }
    addNodes.foreach(n => nodes(n.id) = n)
    removeEdges.foreach(e => edges.filterInPlace(x => !(x.source == e.source && x.target == e.target)))
    addEdges.foreach(edges += _)
    selected = selected.filter(nodes.contains)
    relayout()
  }

  def hideNodes(nodesToHide: Set[Node[T]], hiddenNodeFile: Option[File]): Unit = {
    hidden ++= nodesToHide.map(_.id)
    relayout()
  }

  /** Shows all hidden nodes again. */
  def unhideAll(): Unit = {
    hidden.clear()
    relayout()
  }

  private val hgap = 20
  private val vgap = 50
  private val margin = 20

  /**
   * Layers: a node's layer is one more than the highest layer of the nodes it points to; layer 0
   * is the top row, so each node stands below the nodes it points to. An edge that skips layers
   * passes each layer between on a free place at the end of its row.
   */
  def relayout(): Unit = {
    val visible = nodeIds
    val out = visible.map(n => n -> edges.toList.filter(e => e.source == n && nodes.contains(e.target) && !hidden.contains(e.target)).map(_.target)).toMap
    val level = mutable.Map[T, Int]()
    def lev(n: T, seen: Set[T]): Int = level.get(n) match {
      case Some(l) => l
      case None =>
        val l = if (seen.contains(n)) 0 else (0 :: out.getOrElse(n, Nil).map(t => lev(t, seen + n) + 1)).max
        level(n) = l
        l
    }
    visible.foreach(n => lev(n, Set()))
    val fm = getFontMetrics(GlobalProperties.getFont("Tree"))
    val h = fm.getHeight + 10
    boxes.clear()
    routes.clear()
    val maxLevel = if (level.isEmpty) 0 else level.values.max
    val shown = edges.toList.filter(e => level.contains(e.source) && level.contains(e.target))
    val passes = mutable.Map[(Edge[T], Int), Int]()
    var width = 0
    for (l <- 0 to maxLevel) {
      val row = visible.filter(level(_) == l).sortBy(label)
      var x = margin
      val y = margin + l * (h + vgap)
      row.foreach { n =>
        val w = fm.stringWidth(nodeText(n)) + 16
        boxes(n) = new Rectangle(x, y, w, h)
        x += w + hgap
      }
      shown.filter(e => level(e.target) < l && l < level(e.source)).foreach { e =>
        passes((e, l)) = x
        x += hgap
      }
      width = math.max(width, x)
    }
    shown.foreach { e =>
      val (s, t) = (boxes(e.source), boxes(e.target))
      val (ls, lt) = (level(e.source), level(e.target))
      routes(e) =
        if (ls > lt)
          ((s.x + s.width / 2, s.y) ::
            (ls - 1 until lt by -1).toList.flatMap { l =>
              val y = margin + l * (h + vgap)
              List((passes((e, l)), y + h), (passes((e, l)), y))
            }) :+ ((t.x + t.width / 2, t.y + t.height))
        else if (ls < lt) List((s.x + s.width / 2, s.y + s.height), (t.x + t.width / 2, t.y))
        else if (s.x < t.x) List((s.x + s.width, s.y + s.height / 2), (t.x, t.y + t.height / 2))
        else List((s.x, s.y + s.height / 2), (t.x + t.width, t.y + t.height / 2))
    }
    setPreferredSize(new Dimension(width + margin, margin * 2 + (maxLevel + 1) * (h + vgap)))
    revalidate()
    repaint()
  }

  private def nodeText(n: T): String = nodes.get(n) match {
    case Some(d: DevGraphNode) => d.nodeSym.map(_ + " ").getOrElse("") + label(n)
    case _ => label(n)
  }

  private def nodeColor(n: T): Color = nodes.get(n) match {
    case Some(d: DevGraphNode) =>
      val st = d.status
      if (st.unitlockedp) new Color(180, 180, 255)
      else if (st.unitprovedp) new Color(150, 230, 150)
      else if (st.unitinstalledp) new Color(255, 240, 150)
      else if (st.unitinvalidp) new Color(250, 150, 150)
      else new Color(230, 230, 230)
    case _ => new Color(230, 230, 250)
  }

  override def paintComponent(g: Graphics): Unit = {
    super.paintComponent(g)
    val g2 = g.asInstanceOf[Graphics2D]
    g2.setFont(GlobalProperties.getFont("Tree"))
    val fm = g2.getFontMetrics
    g2.setColor(Color.gray)
    routes.values.foreach { route =>
      route.zip(route.tail).foreach { case ((x1, y1), (x2, y2)) => g2.drawLine(x1, y1, x2, y2) }
      val ((x1, y1), (x2, y2)) = (route(route.length - 2), route.last)
      val ang = math.atan2((y2 - y1).toDouble, (x2 - x1).toDouble)
      val p = new Polygon()
      p.addPoint(x2, y2)
      p.addPoint((x2 - 9 * math.cos(ang - 0.4)).toInt, (y2 - 9 * math.sin(ang - 0.4)).toInt)
      p.addPoint((x2 - 9 * math.cos(ang + 0.4)).toInt, (y2 - 9 * math.sin(ang + 0.4)).toInt)
      g2.fillPolygon(p)
    }
    boxes.foreach { case (n, r) =>
      g2.setColor(nodeColor(n))
      g2.fillRoundRect(r.x, r.y, r.width, r.height, 10, 10)
      g2.setColor(Color.black)
      val lib = nodes.get(n).exists { case d: DevGraphNode => d.isLibrary; case _ => false }
      g2.setStroke(new BasicStroke(if (selected.contains(n)) 3f else if (lib) 2f else 1f))
      g2.drawRoundRect(r.x, r.y, r.width, r.height, 10, 10)
      g2.setStroke(new BasicStroke(1f))
      g2.drawString(nodeText(n), r.x + 8, r.y + (r.height + fm.getAscent - fm.getDescent) / 2)
    }
  }

  def nodeAt(x: Int, y: Int): Option[T] = boxes.collectFirst { case (n, r) if r.contains(x, y) => n }

  /** The box of a node (to scroll to it). */
  def boxOf(n: T): Option[Rectangle] = boxes.get(n)

  addMouseListener(new MouseAdapter {
    private def handle(e: MouseEvent): Boolean =
      if (e.isPopupTrigger) {
        nodeAt(e.getX, e.getY).foreach { n =>
          if (!selected.contains(n)) { selected = Set(n); onSelectionChange(selected); repaint() }
          onPopup(n, e)
        }
        true
      } else false

    override def mousePressed(e: MouseEvent): Unit =
      if (!handle(e) && SwingUtilities.isLeftMouseButton(e)) {
        nodeAt(e.getX, e.getY) match {
          case Some(n) =>
            if (e.getClickCount >= 2) onDoubleClick(n)
            else {
              selected =
                if (multiSelect && (e.isControlDown || e.isShiftDown)) { if (selected.contains(n)) selected - n else selected + n }
                else Set(n)
              onSelectionChange(selected)
            }
          case None =>
            if (!(e.isControlDown || e.isShiftDown)) { selected = Set(); onSelectionChange(selected) }
        }
        repaint()
      }

    override def mouseReleased(e: MouseEvent): Unit = handle(e)
  })
}
