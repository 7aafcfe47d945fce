/*
 * Gives the rest of KIV fixed entry points to the IDE. Each method forwards to a single proxy
 * built by getEditorServerProxy, with DialogFct.display showing its messages.
 */
package kiv.editor

import kiv.expr.Op
import kiv.gui.DialogFct

/** Starts the connection protocol to the KIV Editor. */
object EditorLauncher {
  val editorProxy = EditorServer.getEditorServerProxy[Op](DialogFct.display)

  def gotoDefinition(file: String, op: Op): Unit = editorProxy.gotoDefinition(file, op)
  def openEditor(file: String): Unit = editorProxy.openEditor(file)
  def openTheorem(file: String, name: String): Unit = editorProxy.openTheorem(file, name)
  def updateDevgraph(devgraphPath: String): Unit = editorProxy.updateDevgraph(devgraphPath)
}
