package kiv.gui

import kiv.communication._
import kiv.proof.{Cosicomment, Goalinfo, GoalinfoFct, Concretesimprules}
import kiv.rule.ApplyLemmaarg
import kiv.util.KivType

import PaintTreeBasic._

/**
 * The layout of the proof tree drawing. paint_the_tree computes the positions: open premises
 * (leaves) take the columns from left to right, a proof step stands centered above its subtrees,
 * and every level of the tree is a row (the root in row 0, or in the last row when the tree is
 * drawn reversed). paint_maptree turns the positioned nodes into the TreeData the tree window
 * draws: nodes (NodeData), edges (LineData), rule names next to the nodes, the goal numbers above
 * the premises and a rectangle around the current goal.
 *
 * Nodes are numbered in preorder from 1 (the root is 1, premises count); open premises are
 * numbered from 1 left to right as the goals of the proof.
 *
 * The painter remembers for every tree window (by its id) what it shows, so that the window can
 * be focused on a goal, texts can be drawn next to nodes, and the collapsing can be switched.
 */
object PaintTree {

  /** When set, the proof steps that used concrete (local) simplifier rules get a color of their own. */
  var _show_local_simprules_ : Boolean = false

  /** The colors the tree window knows; NodeData.color and LineData.color are positions in it. */
  val allcolors: List[String] = List("black", "red", "forestgreen", "blue", "orange", "magenta", "gray")
  val black_color = 0
  val opengoal_color = 1
  val closing_color = 2
  val interactive_color = 3
  val currentgoal_color = 4
  val simprules_color = 5
  val marked_color = 6

  /** Node forms: an open premise is an open circle, a proof step a filled one. */
  val open_form = "c"
  val step_form = "f"
  val collapsed_form = "s"

  /* ------------------------------------------------------------------------------------------ */
  /* tree windows                                                                               */
  /* ------------------------------------------------------------------------------------------ */

  /** What a tree window shows. */
  class Treewindow(val id: Int,
                   var tree: PTTree,
                   var ginfos: List[Goalinfo],
                   var name: String,
                   var params: PTParams,
                   var support: PTSupport,
                   var current: Boolean,
                   var collapsedp: Boolean,
                   var currentgoal: Int) extends KivType

  private val windows = scala.collection.mutable.Map[Int, Treewindow]()
  private var last_id = 0

  def new_tree_id: Int = synchronized { last_id += 1; last_id }

  def tree_window(id: Int): Option[Treewindow] = synchronized { windows.get(id) }

  def forget_tree(id: Int): Unit = synchronized { windows -= id }

  /* ------------------------------------------------------------------------------------------ */
  /* layout                                                                                     */
  /* ------------------------------------------------------------------------------------------ */

  private def rulename(t: PTTree, params: PTParams): String = t.comment match {
    case com: Cosicomment =>
      val hist = com.comhist
      hist.histrulearg match {
        case arg: ApplyLemmaarg if params.show_lemma_names => hist.histrulename + " " + arg.applylemmaname
        case _ => hist.histrulename
      }
    case com => if (com.textp) com.string else ""
  }

  private def commenttext(t: PTTree): String = t.comment match {
    case com: Cosicomment => com.comtext
    case _ => ""
  }

  private def step_color(t: PTTree): Int = t.comment match {
    case com: Cosicomment =>
      if (_show_local_simprules_ && com.comhist.histextras.exists(_.isInstanceOf[Concretesimprules])) simprules_color
      else if (t.premno == 0) closing_color
      else if (com.comhist.histheuname == GoalinfoFct.interactive_heu) interactive_color
      else black_color
    case _ => if (t.premno == 0) closing_color else black_color
  }

  /** The collapse state of the node at the tree path in an earlier drawing (if any). */
  private def old_collapsed(oldnodes: PTNode, path: List[Int]): Boolean =
    oldnodes != null && find_node(oldnodes, path).exists(_.collapsed)

  def find_node(node: PTNode, path: List[Int]): Option[PTNode] =
    if (node.treepos == path) Some(node)
    else node.sub_t.iterator.map(find_node(_, path)).collectFirst { case Some(n) => n }

  def all_nodes(node: PTNode): List[PTNode] = node :: node.sub_t.flatMap(all_nodes)

  /**
   * Computes the positions of the nodes of the tree: columns (p_l), rows (y) and pixel
   * coordinates (x, abx, aby: the center of the node); sets params.relx/rely to the number of
   * columns and rows. With collapsep a chain of proof steps with one subtree each (a symbolic
   * execution) is drawn as its first step (see PTNode.collapsedSymbolicExec). oldnodes and
   * oldsupport are the drawing shown before (or null): collapsed nodes stay collapsed.
   * numbergoalsp: whether the open premises get their goal numbers.
   */
  def paint_the_tree(tree: PTTree, params: PTParams, ginfos: List[Goalinfo], oldnodes: PTNode,
                     oldsupport: PTSupport, collapsep: Boolean, currentgoal: Int, numbergoalsp: Boolean): PTNode = {
    var nextcol = 0
    var nodeno = 0
    var goalno = 0
    var maxrow = 0

    def layout(t: PTTree, path: List[Int], row: Int): PTNode = {
      nodeno += 1
      val no = nodeno
      maxrow = math.max(maxrow, row)
      if (t.seqp) {
        goalno += 1
        val gno = goalno
        val col = nextcol
        nextcol += 1
        val ginfo = if (gno <= ginfos.length) ginfos(gno - 1) else null
        // a lemma goal refers to another proof: it is drawn as closed, not as an open premise
        val lemmap = ginfo != null && GoalinfoFct.lemmagoalp(ginfo)
        val color = if (lemmap) closing_color else if (gno == currentgoal) currentgoal_color else opengoal_color
        new PTNode(col, if (numbergoalsp && !lemmap) gno else 0, no, row, Nil, path, t, ginfo, "", "", 1, false,
                   if (lemmap) step_form else open_form, color, Nil, 1, null)
      } else {
        // a chain of one-subtree steps is shown as its first step when collapsed
        val collapse = (collapsep || old_collapsed(oldnodes, path)) && t.subtr.length == 1 && !t.subtr.head.seqp
        val (shown, shownpath) =
          if (!collapse) (t.subtr, path)
          else {
            var cur = t.subtr.head
            var curpath = path ::: List(1)
            while (cur.subtr.length == 1 && !cur.subtr.head.seqp) {
              cur = cur.subtr.head
              curpath = curpath ::: List(1)
              nodeno += 1 // the hidden steps keep their numbers
            }
            nodeno += 1
            (cur.subtr, curpath)
          }
        val subs = shown.zipWithIndex.map { case (s, i) => layout(s, shownpath ::: List(i + 1), row + 1) }
        val col =
          if (subs.isEmpty) { val c = nextcol; nextcol += 1; c }
          else (subs.head.p_l + subs.last.p_l) / 2
        val node = new PTNode(col, 0, no, row, subs, path, t, null, rulename(t, params), commenttext(t),
                              t.premno, t.premno == 0, if (collapse) collapsed_form else step_form,
                              step_color(t), subs.map(s => if (s.nodecolor == currentgoal_color) currentgoal_color else black_color),
                              1 + (if (subs.isEmpty) 0 else subs.map(_.height).max), null)
        if (collapse) node.setCollapsedSymbolicExec else node.setExpanded
        node
      }
    }

    val root = layout(tree, Nil, 0)
    set_arrows(root)
    params.relx = nextcol
    params.rely = maxrow + 1
    // nodes get smaller when the tree has too many rows for its window
    if (params.rely > _max_tree_height_ && !params.latex) {
      params.nodeheight = math.max(3, params.nodeheight * _max_tree_height_ / params.rely)
      params.nodewidth = math.max(3, params.nodewidth * _max_tree_height_ / params.rely)
    }
    place(root, params, maxrow)
    root
  }

  private val induction_rules = List("induction", "structural induction")

  private def histrule(n: PTNode): Option[kiv.proof.History] = n.real_tree match {
    case t if !t.seqp && t.comment.cosicommentp => Some(t.comment.comhist)
    case _ => None
  }

  /**
   * The arrows of the drawing: from a step that applies the induction hypothesis to the induction
   * step above it (artyp 1), and from a step that applies a proof lemma to the node of the proof
   * lemma (artyp 2, the tree path is in the rule argument). Arrows to nodes that are not drawn
   * (collapsed) are left out.
   */
  private def set_arrows(root: PTNode): Unit = {
    def walk(n: PTNode, ancestors: List[PTNode]): Unit = {
      histrule(n).foreach { hist =>
        val target: Option[(PTNode, Int)] = hist.histrulename match {
          case "apply induction" =>
            ancestors.find(a => histrule(a).exists(h => induction_rules.contains(h.histrulename))).map((_, 1))
          case "apply proof lemma" =>
            scala.util.Try(hist.histrulearg.thetreepath).toOption.flatMap(find_node(root, _)).map((_, 2))
          case _ => None
        }
        target.foreach { case (t, artyp) =>
          n.arrowdata = PTArrow(t.treepos, n, t, artyp, if (artyp == 1) interactive_color else marked_color)
          t.arrowsources = n :: t.arrowsources
        }
      }
      n.sub_t.foreach(walk(_, n :: ancestors))
    }
    walk(root, Nil)
  }

  /** Pixel coordinates (centers) of the nodes. */
  private def place(root: PTNode, params: PTParams, maxrow: Int): Unit = {
    val height = win_extent(maxrow + 1, params.nodeheight, params.distheight)
    all_nodes(root).foreach { n =>
      val row = if (params.reverse) maxrow - n.y else n.y
      n.x = column_x(n.p_l, params.nodewidth, params.distwidth) + params.nodewidth / 2
      val ywin = row_y(row, params.nodeheight, params.distheight) + params.nodeheight / 2
      // LaTeX pictures count y upwards
      n.aby = if (params.latex) height - ywin else ywin
      n.abx = n.x
      n.relwidth = n.sub_t.length
      n.displayed = true
    }
  }

  /* ------------------------------------------------------------------------------------------ */
  /* the data for the window                                                                    */
  /* ------------------------------------------------------------------------------------------ */

  /**
   * The drawing of the positioned nodes for the tree window treeid. windowsize is (width, height,
   * x, y) of the window (0 for width or height: computed from the tree); name is the title.
   * current: the tree of the current proof; fromnode: the first node number that changed (1: a new
   * drawing); closedp: the proof has no open premises; dont_open_window: only update the window
   * if it is open; markedpaths: tree paths of nodes to mark; currentgoal: the goal to highlight.
   * The support is updated with the positions of the nodes.
   */
  def paint_maptree(root: PTNode, treeid: Int, windowsize: (Int, Int, Int, Int), params: PTParams,
                    support: PTSupport, name: String, current: Boolean, fromnode: Int, closedp: Boolean,
                    dont_open_window: Boolean, tree: PTTree, markedpaths: List[List[Int]], currentgoal: Int): TreeData = {
    // the node sizes may have changed since paint_the_tree (e.g. shrunk to fit a page)
    place(root, params, params.rely - 1)
    val nodes = all_nodes(root)
    val treewidth = win_extent(params.relx, params.nodewidth, params.distwidth)
    val treeheight = win_extent(params.rely, params.nodeheight, params.distheight)
    val (ww, wh, wx, wy) = windowsize
    val width = if (ww > 0) ww else bound(treewidth, params.minwinwidth, params.maxwinwidth)
    val height = if (wh > 0) wh else bound(treeheight, params.minwinheight, params.maxwinheight)
    params.windowsize = (width, height, wx, wy)
    params.windowwidth = width
    params.windowheight = height
    params.title = name
    val goalnode = nodes.find(n => n.sub_t.isEmpty && n.real_tree.seqp && n.p_goalno == currentgoal && currentgoal > 0)
    val (curx, cury) = goalnode match {
      case Some(n) => (n.x, n.aby)
      case None => (root.x, root.aby)
    }
    val lastnode = nodes.map(_.p_seqno).max
    val data =
      if (fromnode <= 1) TreeDataBegin(dont_open_window, allcolors)
      else TreeDataUpdate(fromnode, lastnode, 0)
    val treeinfo = PTTreeinfo(nodes.map(n => n.p_seqno -> n.treepos).toMap,
                              nodes.filter(_.p_goalno > 0).map(n => n.p_seqno -> n.p_goalno).toMap,
                              nodes.filter(_.text != "").map(n => n.p_seqno -> n.text).toMap)
    val res = TreeData(current, closedp, treeid, treewidth, treeheight, nodes.map(_.aby).max + params.nodeheight,
                       curx, cury, params.linewidth, name, treeinfo, data)
    nodes.filter(_.p_seqno >= fromnode).foreach { n =>
      val color = if (markedpaths.contains(n.treepos)) marked_color else n.nodecolor
      val typ = n.nodeform.head
      res.nodelist += NodeData(n.p_seqno, if (n.real_tree.seqp) n.p_goalno else n.p_seqno, n.x, n.aby,
                               params.nodewidth, params.nodeheight, color, n.comment, typ)
      n.sub_t.zip(if (n.edgecolors.length == n.sub_t.length) n.edgecolors else n.sub_t.map(_ => black_color)).foreach {
        case (s, ecolor) =>
          res.linelist += LineData(n.p_seqno, s.p_seqno, false, n.x, n.aby, s.x, s.aby, ecolor)
      }
      if (n.arrowdata != null)
        res.linelist += LineData(n.p_seqno, n.arrowdata.target.p_seqno, true, n.x, n.aby,
                                 n.arrowdata.target.x, n.arrowdata.target.aby, n.arrowdata.color)
      if (params.textnext && n.text != "")
        res.addTextNextToNode(n.p_seqno, n.x + params.nodewidth / 2 + 2, n.aby, n.text)
      if (n.p_goalno > 0 && params.number_nodes)
        res.addTextAboveNode(n.p_seqno, n.x, n.aby - params.nodeheight / 2 - 2, n.p_goalno.toString)
    }
    goalnode.foreach { n =>
      res.rectangle = RectangleData(treeid, n.x - params.nodewidth, n.aby - params.nodeheight,
                                    2 * params.nodewidth, 2 * params.nodeheight)
    }
    res.focus_x = curx
    res.focus_y = cury
    support.nodes = root
    support.poslist = nodes.map(n => (n.x, n.aby, n))
    goalnode.foreach { n => support.lastpos = (n.x, n.aby, n); support.treepath = n.treepos }
    res
  }

  /* ------------------------------------------------------------------------------------------ */
  /* showing trees                                                                              */
  /* ------------------------------------------------------------------------------------------ */

  /**
   * Shows the tree in the tree window id (a new window if id is 0) and returns the id. The window
   * keeps its collapsing; dont_open_window: a closed window is only updated.
   */
  def show_tree(tree: PTTree, ginfos: List[Goalinfo], id: Int, name: String, params: PTParams,
                current: Boolean, currentgoal: Int, dont_open_window: Boolean, markedpaths: List[List[Int]]): Int = {
    val rid = if (id == 0) new_tree_id else id
    val old = tree_window(rid)
    val collapsedp = old.exists(_.collapsedp)
    val oldnodes = old.map(_.support.nodes).orNull
    val support = new PTSupport(null, Nil, null, old.map(_.support.treepath).getOrElse(Nil))
    val root = paint_the_tree(tree, params, ginfos, oldnodes, old.map(_.support).orNull, collapsedp, currentgoal, true)
    val data = paint_maptree(root, rid, (0, 0, 0, 0), params, support, name, current, 1, tree.premno == 0,
                             dont_open_window, tree, markedpaths, currentgoal)
    synchronized {
      windows(rid) = new Treewindow(rid, tree, ginfos, name, params, support, current, collapsedp, currentgoal)
    }
    DialogFct.send_proof_tree(data)
    rid
  }

  /** Draws the tree again in its window (after the collapsing or the highlighted goal changed). */
  private def repaint(w: Treewindow): Unit =
    show_tree(w.tree, w.ginfos, w.id, w.name, w.params.copy(), w.current, w.currentgoal, true, Nil)

  /** Switches the collapsing of the symbolic execution chains of window id. */
  def toggle_collapse(id: Int): Unit = tree_window(id).foreach { w =>
    w.collapsedp = !w.collapsedp
    // nodes collapsed earlier expand again when the collapsing is switched off
    if (!w.collapsedp && w.support.nodes != null) all_nodes(w.support.nodes).foreach(_.setExpanded)
    repaint(w)
  }

  /** The position of the open premise no in window id. */
  def goal_position(id: Int, no: Int): Option[(Int, Int)] = tree_window(id).flatMap { w =>
    w.support.poslist.collectFirst { case (x, y, n) if n.real_tree.seqp && n.p_goalno == no => (x, y) }
  }

  /** Highlights the open premise no in window id. */
  def highlight(id: Int, no: Int): Unit = tree_window(id).foreach { w =>
    if (w.currentgoal != no) {
      w.currentgoal = no
      repaint(w)
    }
  }

  /** The position and width of the node at the tree path in window id. */
  def node_position(id: Int, path: List[Int]): Option[(Int, Int, Int)] = tree_window(id).flatMap { w =>
    w.support.poslist.collectFirst { case (x, y, n) if n.treepos == path => (x, y, w.params.nodewidth) }
  }

  /**
   * Shows a tree in a new window without options (node numbers, no lemma names); the id of the
   * window. Used to look at trees, e.g. pattern trees.
   */
  def pptree_no_options(tree: PTTree, id: Int, title: String, ginfos: List[Goalinfo], show_lemma_names: Boolean,
                        reverse: Boolean, currentgoal: Int, latex: Boolean, number_nodes: Boolean,
                        dont_open_window: Boolean): Int =
    if (!DialogFct.interactivep) id
    else show_tree(tree, ginfos, id, title, PTParams(show_lemma_names, reverse, latex, number_nodes),
                   false, currentgoal, dont_open_window, Nil)
}
