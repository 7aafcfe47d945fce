/*
 * Holds a file; apply passes it unchanged to GUIinterface.exportDevgraph.
 */
package kiv.communication

import java.io.File

case class ExportDevgraphEvent(file : File) extends Event {

  override def apply(GUI: GUIinterface) =
    GUI.exportDevgraph(file)

}
