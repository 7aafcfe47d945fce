/*
 * An event that asks the GUI to hide the given nodes in a listener's graph.
 */
package kiv.communication

import java.io.File

sealed case class HideUnitInGraphEvent[T](gl : GraphListener[T], nodesToHide : Set[Node[T]], file : Option[File]) extends Event {
  override def apply(GUI : GUIinterface){
    GUI.hideNodesInGraph(gl, nodesToHide,file);
  }
}
