/*
 * Carries button labels and the project development graph, and passes both to
 * GUIinterface.nodechoicelist when applied.
 */
package kiv.communication

import kiv.project.Unitname

case class NodechoicelistEvent(buttons: List[String], projectDevgraph : GraphListenable[Unitname]) extends Event { override def apply(GUI : GUIinterface) = GUI.nodechoicelist(buttons, projectDevgraph) }
