/*
 * Splits an axiom graph pair into its node and edge sets and hands them, recast as string-typed,
 * to the inherited update.
 */
package kiv.graph

import kiv.communication._

import scala.collection.immutable.Set

object AxiomGraphUpdate {
  type AxiomGraph      = (Set[AxiomGraphNode], Set[AxiomGraphEdge])

}

class AxiomGraphUpdate extends GraphUpdate[String] {
  import AxiomGraphUpdate._

  def update(graph:AxiomGraph) {
    val (nodes, edges) = graph
    super.update(nodes.asInstanceOf[Set[Node[String]]], edges.asInstanceOf[Set[Edge[String]]])
  }
}
