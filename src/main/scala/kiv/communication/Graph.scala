package kiv.communication

import java.io.File
import kiv.lemmabase.Lemmainfo0
import kiv.project.UnitStatus
import kiv.project.Unitname

/* ============================= Base Traits ======================== */

/**
 * Describes a node in a graph.
 * @tparam T Type of the ID of the node.
 */
trait Node[T] {
  /* the id of the node */
  def id : T
}

/**
 * Describes an edge in a graph.
 * @tparam T Type of the ID of the nodes.
 */
trait Edge[T] {
  /* the id of the source node that the edge points from */
  def source : T
  /* the id of the target node that the edge points to */
  def target : T
}

/**
 * Handles adding and removing of [[GraphListener]]s that get notified if the graph changes.
 * @tparam T Type of the ID of the nodes.
 */
trait GraphListenable[T] {
  /**
   * Declared without a result type, so register and unregister return Unit.
   */
  def register(gl: GraphListener[T])
  def unregister(gl: GraphListener[T])
}

/**
 * Carries methods to notify listeners of changes to the graph.
 * @tparam T Type of the ID of the nodes.
 */
trait GraphListener[T] {
  /**
   * Update the graph view after a graph change.
   * @param addNodes Nodes that have been added.
   * @param removeNodes IDs of nodes that have been removed.
   * @param renameOrUpdateNodes Nodes that have been renamed or updated (old ID -> new Node description) .
   * @param addEdges Edges that have been added.
   * @param removeEdges Edges that have been removed.
   */
  def update(addNodes: List[Node[T]], removeNodes: List[T], renameOrUpdateNodes: Map[T, Node[T]], addEdges: List[Edge[T]], removeEdges: List[Edge[T]]);

  /**
   * Hides nodes.
   * @param nodesToHide The nodes that should be hidden.
   * @param hiddenNodeFile The file of the graph the nodes are hidden in.
   */
  def hideNodes(nodesToHide: Set[Node[T]], hiddenNodeFile: Option[File]);
}

/* ============================= Nodes and Edges ======================== */

/**
 * A node in a graph representing the development graph of a project.
 * @param id Name of the unit.
 * @param status [[UnitStatus]] of the unit.
 * @param isLibrary Defines whether the unit is a library.
 * @param typ The type of this node.
 */
case class DevGraphNode(id: Unitname, status: UnitStatus, isLibrary: Boolean, typ: Option[DevGraphNodeType]) extends Node[Unitname] {
  /**
   * Yields None both when the node has no type and when its type carries no symbol, since
   * DevGraphNodeType defaults sym to None. Callers therefore cannot tell an untyped node from a
   * typed one without a symbol.
   */
  def nodeSym : Option[String] = {
    typ match {
      case None => None
      case Some(x) => x.sym
    }
  }
}

/**
 * An edge in a graph representing the development graph of a project.
 * @param source Name of the source unit.
 * @param target Name of the target unit.
 * @param isParameter Defines whether the edge comes from a parameter specification.
 */
case class DevGraphEdge(source: Unitname, target: Unitname, isParameter: Boolean) extends Edge[Unitname]

/**
 * Describes the type of a [[DevGraphNode]].
 * @param sym Symbol that distinguishes the node type.
 */
sealed abstract class DevGraphNodeType(val sym: Option[String] = None)
/**
 * Symbols are written as Unicode escapes so the literals do not depend on the source file
 * encoding. The trailing comments show the rendered glyphs.
 */
case object DataASMNode extends DevGraphNodeType(sym = Some("\u26AF"))  // ⚯
case object DataASMRefinementNode extends DevGraphNodeType(sym = Some("\u2291")) // ⊑
/**
 * This symbol is two code points long, so code that renders or measures a symbol must not assume
 * it is a single character.
 */
case object DataASMReductionNode extends DevGraphNodeType(sym = Some("\u21B6\u21B7")) // ↶↷

/**
 * A node in a graph representing an axiom base.
 * @param id Id of the lemma in a dev graph
 * @param unitFile Name of the unit file the lemma is in.
 * @param lemma Detailed information and contents of the lemma.
 */
case class AxiomGraphNode(id: String, unitFile: String, lemma: Option[Lemmainfo0]) extends Node[String]

/**
 * An edge in a graph representing an axiom base
 * @param source Id of the source lemma.
 * @param target Id of the target lemma.
 */
case class AxiomGraphEdge(source: String, target: String) extends Edge[String]
