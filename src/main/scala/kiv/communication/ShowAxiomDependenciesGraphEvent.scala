/*
 * An event carrying the nodes, edges and listenable graph of axiom dependencies, which it hands to
 * the GUI for display when applied.
 */
package kiv.communication

case class ShowAxiomDependenciesGraphEvent(file : String,
                                           nodes: List[AxiomGraphNode],
                                           edges : List[AxiomGraphEdge],
                                           graph : GraphListenable[String]) extends Event{
        override def apply(GUI : GUIinterface) {
            GUI.viewAxiomDependencies(nodes, edges, graph)
        }
}
