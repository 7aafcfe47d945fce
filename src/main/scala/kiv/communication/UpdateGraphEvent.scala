/*
 * An event that hands one batch of node and edge additions, removals and renames to the GUI's
 * graph update in a single call.
 */
package kiv.communication

sealed case class UpdateGraphEvent[T](gl : GraphListener[T], addNodes : List[Node[T]], removeNodes : List[T],
                                      renameOrUpdateNodes : Map[T,Node[T]], addEdges : List[Edge[T]], removeEdges: List[Edge[T]]) extends Event {
  override def apply(GUI : GUIinterface){
    GUI.updateGraph(gl, addNodes, removeNodes, renameOrUpdateNodes, addEdges, removeEdges);
  }
}
