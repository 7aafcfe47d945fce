package kiv.util

import scala.collection.mutable

/**
 * A mutable directed graph that may hold several edges between the same two nodes. Nodes are
 * kept in the order they were added, so the results of the queries are deterministic.
 */
class MultiGraph[Node, Edge <: GenericEdge[Node]] {

  private val nodes = mutable.LinkedHashSet[Node]()
  private val edges = mutable.ListBuffer[Edge]()
  /** The outgoing edges of each node, in the order they were added. */
  private val outgoing = mutable.HashMap[Node, mutable.ListBuffer[Edge]]()

  /** Adds a node; adding a node that is already there changes nothing. */
  def add(node : Node) : Unit =
    if (nodes.add(node)) outgoing(node) = mutable.ListBuffer[Edge]()

  /** Adds an edge, together with its end nodes if they are not in the graph yet. */
  def add(edge : Edge) : Unit = {
    add(edge.source)
    add(edge.target)
    edges += edge
    outgoing(edge.source) += edge
  }

  def contains(node : Node) : Boolean = nodes.contains(node)

  def getNodes() : Set[Node] = nodes.toSet

  /** Some node satisfying pred (the first added one), None if there is none. */
  def getNode(pred : Node => Boolean) : Option[Node] = nodes.find(pred)

  /** The nodes satisfying pred. */
  def filterNodes(pred : Node => Boolean) : List[Node] = nodes.iterator.filter(pred).toList

  /** The nodes reachable from the start nodes (the start nodes that are in the graph included). */
  def reachableNodes(start : Iterable[Node]) : Set[Node] = {
    val reached = mutable.LinkedHashSet[Node]()
    val todo = mutable.Stack[Node]()
    start.foreach(n => if (nodes.contains(n) && reached.add(n)) todo.push(n))
    while (todo.nonEmpty) {
      val n = todo.pop()
      outgoing(n).foreach(e => if (reached.add(e.target)) todo.push(e.target))
    }
    reached.toSet
  }

  /**
   * All nodes such that the source of every edge comes before its target. Among nodes that may
   * go next, the one added first is taken. A graph with a cycle has no such order: then the
   * nodes on or behind the cycle are reported in a Typeerror.
   */
  def topological_sort : List[Node] = {
    val indegree = mutable.HashMap[Node, Int]()
    nodes.foreach(n => indegree(n) = 0)
    edges.foreach(e => indegree(e.target) = indegree(e.target) + 1)
    val result = mutable.ListBuffer[Node]()
    var ready = nodes.filter(n => indegree(n) == 0).toList
    val done = mutable.HashSet[Node]()
    while (ready.nonEmpty) {
      val n = ready.head
      ready = ready.tail
      result += n
      done += n
      val newready = outgoing(n).toList.flatMap { e =>
        indegree(e.target) = indegree(e.target) - 1
        if (indegree(e.target) == 0) List(e.target) else Nil
      }
      // keep the order of addition among the ready nodes
      ready = nodes.iterator.filter(m => !done.contains(m) && (ready.contains(m) || newready.contains(m))).toList
    }
    if (result.length != nodes.size)
      throw Typeerror("topological_sort: the graph has a cycle through " + nodes.filterNot(done.contains).mkString(", "))
    result.toList
  }
}
