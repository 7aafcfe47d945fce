/*
 * Orders datatypes and array, list and set instances so that each comes after the nodes providing
 * the sorts it uses. sortDataTypes wraps each input in a Node and adds it to a MultiGraph. It then
 * adds an edge from the provider of each needed sort to the node needing it, and returns the
 * graph's topological sort. Nodes are case classes, so a node rebuilt as an edge target compares
 * equal to the one added earlier.
 */
package kiv.smt

import kiv.expr.{Funtype, Sorttype, TyCo}
import kiv.util._

object DatatypeSorter {
  /**
   * Each node reports the sorts it defines, and edge construction uses these to find providers.
   */
  abstract class Node {
    def sorts: Set[TyCo]
  }
  case class DatatypeNode(datatype: OldDatatype) extends Node {
    override def sorts: Set[TyCo] = {
      datatype.sortlist.toSet
    }
  }
  case class ArrayNode(array: UnconstrainedArrayInstance) extends Node {
    override def sorts: Set[TyCo] = Set(array.sort)
  }
  case class ListNode(list: ListInstance) extends Node {
    override def sorts: Set[TyCo] = Set(list.sort)
  }
  case class SetNode(set: SetInstance) extends Node {
    override def sorts: Set[TyCo] = Set(set.sort)
  }

  case class Edge(override val source: Node, override val target: Node) extends GenericEdge[Node]

  def sortDataTypes(dataTypes: List[OldDatatype], unconstrainedArrayInstances: List[UnconstrainedArrayInstance],
                   listInstances: List[ListInstance], setInstances: List[SetInstance]): List[Node] = {
    val graph = new MultiGraph[Node, Edge]()
    /* create nodes */
    for (datatype <- dataTypes) graph.add(DatatypeNode(datatype))
    for (array <- unconstrainedArrayInstances) graph.add(ArrayNode(array))
    for (list <- listInstances) graph.add(ListNode(list))
    for (set <- setInstances) graph.add(SetNode(set))

    /* create edges */
    // Datatypes depend on the sorts of the constructor arguments
    for (datatype <- dataTypes)
      for (c <- datatype.constructorlist)
        c.constrop.typ match {
          case Sorttype(_) =>
          case Funtype(typelist, _) =>
            for (typ <- typelist) {
              val sort = typ.toSort
              // getNode yields at most one provider, and an argument sort that no node owns adds
              // no edge.
              val sortNode = graph.getNode(x => x.sorts.contains(sort))
              // Skips providers sharing any sort with this datatype, for example a recursive
              // constructor taking its own sort, so no self-edge or cycle arises.
              if (sortNode.isDefined && sortNode.get.sorts.intersect(datatype.sortlist.toSet).isEmpty)
                graph.add(Edge(sortNode.get, DatatypeNode(datatype)))
            }
          // Constructor types other than a bare sort or a function type are rejected with a
          // Typeerror.
          case t => throw Typeerror("sortDataTypes: Type " + t + " of constructor not supported")
        }

    for (arrayInstance <- unconstrainedArrayInstances) {
      // An array depends on every node providing its index sort or its element sort, hence
      // filterNodes rather than a single lookup.
      val sortNodes = graph.filterNodes(x => x.sorts.intersect(Set(arrayInstance.index, arrayInstance.elem.toSort)).nonEmpty)
      for (sortNode <- sortNodes)
        graph.add(Edge(sortNode, ArrayNode(arrayInstance)))
    }

    for (listInstance <- listInstances) {
      val sortNode = graph.getNode(x => x.sorts.contains(listInstance.elem.toSort))
      if (sortNode.isDefined)
        graph.add(Edge(sortNode.get, ListNode(listInstance)))
    }

    for (setInstance <- setInstances) {
      val sortNode = graph.getNode(x => x.sorts.contains(setInstance.elem.toSort))
      if (sortNode.isDefined)
        graph.add(Edge(sortNode.get, SetNode(setInstance)))
    }

    graph.topological_sort
  }
}
