package jkiv.gui.strategywindow

import javax.swing.JTree
import javax.swing.tree.{DefaultMutableTreeNode, DefaultTreeModel, TreePath}

import jkiv.database.Theorem

import scala.collection.mutable
import scala.jdk.CollectionConverters._

/**
 * A node of the lemma tree of a unit: a group of theorems (by proof state) or a theorem.
 */
class LemmaTreeNode(val groupName: String, val theorem: Option[Theorem]) extends DefaultMutableTreeNode {

  def this(theorem: Theorem) = this(null, Some(theorem))
  def this(groupName: String) = this(groupName, None)

  def isTheorem: Boolean = theorem.isDefined

  /** The key under which the expansion state of the node is kept. */
  def key: String = theorem.map("thm:" + _.name).getOrElse("grp:" + groupName)

  override def toString: String = theorem match {
    case Some(t) => t.name
    case None => groupName + " (" + depthFirstEnumeration().asScala.collect {
      case n: LemmaTreeNode if n.isTheorem => n.theorem.get.name }.toSet.size + ")"
  }
}

/**
 * Keeps the expansion and selection states of the lemma trees per unit, so that a tree built
 * again (after the theorem base changed, or when the unit is worked on again) looks as before.
 * saveStates records the states of all registered trees.
 */
object LemmaTreeNode {

  private val trees = mutable.LinkedHashMap[JTree, () => String]()
  private val expanded = mutable.Map[String, Set[String]]()
  private val selected = mutable.Map[String, Set[String]]()

  /** Registers a lemma tree; unitKey gives the unit it currently shows. */
  def register(tree: JTree, unitKey: () => String): Unit = trees(tree) = unitKey

  private def allNodes(tree: JTree): List[LemmaTreeNode] =
    tree.getModel.getRoot match {
      case root: DefaultMutableTreeNode =>
        root.depthFirstEnumeration().asScala.collect { case n: LemmaTreeNode => n }.toList
      case _ => Nil
    }

  /** Records the expansion and selection state of the tree. */
  def saveState(tree: JTree): Unit = trees.get(tree).foreach { unitKey =>
    val key = unitKey()
    if (key != null) {
      val nodes = allNodes(tree)
      expanded(key) = nodes.filter(n => tree.isExpanded(new TreePath(n.getPath.asInstanceOf[Array[Object]]))).map(_.key).toSet
      selected(key) = Option(tree.getSelectionPaths).map(_.toList).getOrElse(Nil).map(_.getLastPathComponent).collect {
        case n: LemmaTreeNode => n.key
      }.toSet
    }
  }

  /** Records the states of all lemma trees. */
  def saveStates(): Unit = trees.keys.foreach(saveState)

  /** Expands and selects the nodes as recorded for the unit shown (groups are expanded at first). */
  def restoreState(tree: JTree): Unit = trees.get(tree).foreach { unitKey =>
    val key = unitKey()
    val nodes = allNodes(tree)
    val exp = expanded.get(key)
    nodes.foreach { n =>
      val path = new TreePath(n.getPath.asInstanceOf[Array[Object]])
      if (exp.map(_.contains(n.key)).getOrElse(!n.isTheorem)) tree.expandPath(path)
    }
    val sel = selected.getOrElse(key, Set())
    val selPaths = nodes.filter(n => sel.contains(n.key)).map(n => new TreePath(n.getPath.asInstanceOf[Array[Object]]))
    if (selPaths.nonEmpty) tree.setSelectionPaths(selPaths.toArray)
  }

  /** Builds the tree model of the theorems: groups by proof state. */
  def buildModel(theorems: List[Theorem]): DefaultTreeModel = {
    val root = new LemmaTreeNode("Theorems")
    val groups = List[(String, Theorem => Boolean)](
      "Unproved" -> (t => t.isUnproved && !t.isSigInvalid),
      "Partially Proved" -> (t => t.isPartiallyProvedValid),
      "Invalid" -> (t => !t.isAxiom && (t.isSigInvalid || t.isWeakInvalid || t.isInvalid || t.state == "partial, invalid")),
      "Proved" -> (t => t.isProved),
      "Axioms" -> (t => t.isAxiom))
    groups.foreach { case (name, p) =>
      val members = theorems.filter(p).sortBy(_.name)
      if (members.nonEmpty) {
        val g = new LemmaTreeNode(name)
        members.foreach(t => g.add(new LemmaTreeNode(t)))
        root.add(g)
      }
    }
    new DefaultTreeModel(root)
  }
}
