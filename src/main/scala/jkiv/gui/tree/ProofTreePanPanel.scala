package jkiv.gui.tree

import java.awt.{BasicStroke, Color, Dimension, Graphics2D}
import java.awt.event.{ActionEvent, MouseAdapter, MouseEvent}
import javax.swing.{JPopupMenu, SwingUtilities}

import jkiv.{GlobalProperties, KIVSystem}
import jkiv.gui.util.{ExtJPopupMenu, JKivMenuItem}
import kiv.communication._
import kiv.gui.{PTTreeinfo, PaintTree}
import kiv.proof.Treepath
import kiv.project.Unitname

import scala.collection.mutable

/**
 * A proof tree window (shown as tab of the unit window): draws the nodes, edges and texts the
 * engine computed (TreeData), the rectangle around the current goal and texts drawn later.
 * A click on an open premise of the current proof switches to that goal; the popup menu of a node
 * sends the tree commands (prune, replay, make lemma, ...) for it.
 */
class ProofTreePanPanel(val treeid: Int, var unitname: Unitname, _title: String) extends TreePanPanel(_title) {

  /** Whether this is the tree of the current proof. */
  var current: Boolean = false
  var closed: Boolean = false
  /** Hidden by the engine (treeHide): not shown until it is opened again. */
  var hidden: Boolean = false

  private var colors: List[String] = List("black")
  private var treeinfo: PTTreeinfo = PTTreeinfo.empty
  private var paneWidth = 0
  private var paneHeight = 0
  private val nodes = mutable.LinkedHashMap[Int, NodeData]()
  private var lines = List[LineData]()
  private var texts = List[NodeTextData]()
  private var rectangle: Option[RectangleData] = None
  private val strings = mutable.ListBuffer[(Int, Int, String, String)]()
  private var lastPopupNode: Option[NodeData] = None

  /** The flags of the node the engine last described (treeNodeInfo), used by the popup. */
  var nodeInfo: Option[TreeNodeInfoEvent] = None

  /** Takes the drawing of a TreeData: a new drawing, or an update from a node number on. */
  def setTreeData(td: TreeData): Unit = {
    current = td.current
    closed = td.closed
    title = td.name
    treeinfo = td.treeinfo
    paneWidth = td.width
    paneHeight = math.max(td.height, td.maxy)
    td.data match {
      case TreeDataBegin(_, allcolors) =>
        colors = allcolors
        nodes.clear()
        lines = Nil
        texts = Nil
        strings.clear()
      case TreeDataUpdate(from, _, _) =>
        nodes.keys.filter(_ >= from).toList.foreach(nodes.remove)
        lines = lines.filter(l => l.src_no < from && l.trg_no < from)
        texts = texts.filter(_.nodeno < from)
    }
    td.nodelist.foreach(n => nodes(n.nodeno) = n)
    lines = lines ++ td.linelist
    texts = texts ++ td.abovenextlist
    rectangle = Option(td.rectangle)
    paneWidth = math.max(paneWidth, if (nodes.isEmpty) 0 else nodes.values.map(n => n.x + n.w).max)
    drawingChanged()
    if (td.curX != 0 || td.curY != 0)
      SwingUtilities.invokeLater(new Runnable { def run(): Unit = centerOn(td.curX, td.curY) })
  }

  def setRectangle(r: Option[RectangleData]): Unit = { rectangle = r; drawingChanged() }

  def addString(x: Int, y: Int, color: String, text: String): Unit = {
    strings += ((x, y, color, text))
    drawingChanged()
  }

  private def color(i: Int): Color =
    GlobalProperties.parseColor(colors.lift(i).getOrElse("black") match {
      case "forestgreen" => "34,139,34"
      case c => c
    }).getOrElse(Color.black)

  def drawingSize: Dimension = {
    val textw = texts.filterNot(_.above).map(t => t.x + t.text.length * 8).maxOption.getOrElse(0)
    new Dimension(math.max(paneWidth, textw) + 20, paneHeight + 20)
  }

  def paintDrawing(g: Graphics2D): Unit = {
    g.setFont(GlobalProperties.getFont("Tree"))
    val fm = g.getFontMetrics
    lines.foreach { l =>
      g.setColor(color(l.color))
      g.drawLine(l.src_x, l.src_y, l.trg_x, l.trg_y)
    }
    nodes.values.foreach { n =>
      val x = n.x - n.w / 2
      val y = n.y - n.h / 2
      g.setColor(color(n.color))
      n.typ match {
        case 'c' =>
          g.setColor(Color.white)
          g.fillOval(x, y, n.w, n.h)
          g.setColor(color(n.color))
          g.drawOval(x, y, n.w, n.h)
        case 's' => g.fillRect(x, y, n.w, n.h)
        case _ => g.fillOval(x, y, n.w, n.h)
      }
      if (n.comment != null && n.comment.nonEmpty) {
        g.setColor(Color.darkGray)
        g.drawString("*", x + n.w, y)
      }
    }
    g.setColor(Color.black)
    texts.foreach { t =>
      if (t.above) g.drawString(t.text, t.x - fm.stringWidth(t.text) / 2, t.y)
      else g.drawString(t.text, t.x, t.y + (fm.getAscent - fm.getDescent) / 2)
    }
    rectangle.foreach { r =>
      g.setColor(color(PaintTree.currentgoal_color))
      g.setStroke(new BasicStroke(2f))
      g.drawRect(r.xcoord, r.ycoord, r.width, r.height)
      g.setStroke(new BasicStroke(1f))
    }
    strings.foreach { case (x, y, c, text) =>
      g.setColor(GlobalProperties.parseColor(c).getOrElse(Color.black))
      g.drawString(text, x, y)
    }
  }

  /** The node at the drawing point, if any. */
  def nodeAt(x: Int, y: Int): Option[NodeData] =
    nodes.values.find(n => math.abs(n.x - x) <= math.max(n.w, 8) && math.abs(n.y - y) <= math.max(n.h, 8))

  def treepathOf(n: NodeData): Option[Treepath] = treeinfo.treepath_of(n.nodeno).map(Treepath(_))

  private def send(cmd: Command): Unit = KIVSystem.sendKIV(cmd)

  private def item(menu: JPopupMenu, label: String, cmd: => Command, enabled: Boolean = true): Unit = {
    val mi = new JKivMenuItem(label)
    mi.setEnabled(enabled)
    mi.addActionListener((_: ActionEvent) => send(cmd))
    menu.add(mi)
  }

  /** The popup menu of the tree commands for the node n (or the whole tree if None). */
  def popupMenu(n: Option[NodeData]): JPopupMenu = {
    val menu = new ExtJPopupMenu(title)
    val path = n.flatMap(treepathOf)
    val goalno = n.map(x => treeinfo.goalno_of(x.nodeno)).getOrElse(0)
    val info = nodeInfo
    if (current && goalno > 0) item(menu, "Switch to Goal " + goalno, SwitchGoalCommand(goalno))
    if (current) {
      item(menu, "Prune Tree", PruneTreeCommand(treeid, path), path.isDefined && info.forall(_.prune))
      item(menu, "Prune Tree (Keep Reusable)", ReplayAdjustRuleTreeCommand(treeid, path), path.isDefined && info.forall(_.prune))
      item(menu, "Make Lemma", MakeLemmaCommand(treeid, path.map(p => (p, ""))), path.isDefined)
      item(menu, "Save, Prune and View", SavePruneViewTreeCommand(treeid))
      item(menu, "Apply Proof Lemma", ApplyProofLemmaCommand(treeid))
      item(menu, "Apply VD Induction", ApplyVDInductionCommand(treeid))
    }
    menu.addSeparator()
    item(menu, if (info.exists(_.collapsed)) "Expand Tree" else "Collapse Tree", CollapseTreeCommand(treeid), info.forall(_.collapseable))
    item(menu, "Mark Simplifier Rules", MarkSimprulesCommand(treeid))
    item(menu, "Mark Rules", MarkRulesCommand(treeid))
    item(menu, "Replay Tree", ReplayTreeCommand(treeid))
    item(menu, "Continue", TreeContinueCommand(treeid))
    item(menu, "Keep Tree", KeepTreeCommand(treeid, true))
    item(menu, "Quit Tree", TreeQuitCommand(treeid))
    menu
  }

  /** Shows the popup menu at the node last clicked (or the top left corner). */
  def showPopup(): Unit = {
    val (x, y) = lastPopupNode.map(n => ((n.x * scale).toInt + 20, (n.y * scale).toInt + 20)).getOrElse((20, 20))
    popupMenu(lastPopupNode).show(canvas, x, y)
  }

  canvas.addMouseListener(new MouseAdapter {
    private def popup(e: MouseEvent): Boolean =
      if (e.isPopupTrigger) {
        val p = toDrawing(e.getPoint)
        lastPopupNode = nodeAt(p.x, p.y)
        popupMenu(lastPopupNode).show(canvas, e.getX, e.getY)
        true
      } else false
    override def mousePressed(e: MouseEvent): Unit =
      if (!popup(e) && SwingUtilities.isLeftMouseButton(e) && e.getClickCount == 2) {
        val p = toDrawing(e.getPoint)
        nodeAt(p.x, p.y).foreach { n =>
          lastPopupNode = Some(n)
          val goalno = treeinfo.goalno_of(n.nodeno)
          if (current && goalno > 0) send(SwitchGoalCommand(goalno))
        }
      }
    override def mouseReleased(e: MouseEvent): Unit = popup(e)
  })
}
