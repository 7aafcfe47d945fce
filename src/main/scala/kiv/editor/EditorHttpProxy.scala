/*
 * Forwards editor actions to the IDE over HTTP. Each call becomes a JSON-RPC object from
 * EditorServerJsonRequests, which is posted through one LocalhostHttpConnection whose problems
 * reach the user via displayfun.
 */
package kiv.editor

class EditorHttpProxy[A](displayfun: (String, String) => Unit) extends EditorServer[A] {
  /**
   * Kept for the proxy's lifetime; each sendRequest opens and closes its own HTTP connection.
   */
  private val editorConnection = new LocalhostHttpConnection(displayfun)

  override def openEditor(file: String): Unit = {
    val jsonReq = EditorServerJsonRequests.openFileRequest(file)
    editorConnection.sendRequest(jsonReq)
  }

  override def openTheorem(file: String, name: String): Unit = {
    val jsonReq = EditorServerJsonRequests.openTheoremRequest(file, name)
    editorConnection.sendRequest(jsonReq)
  }

  override def updateDevgraph(devgraphPath: String): Unit = {
    // TODO: Implement proxy method updateDevgraph
  }

  override def gotoDefinition(file: String, op: A): Unit = {
    displayfun("Error", "Editor feature 'gotoDefinition' not yet implemented for HTTP IDE connection.")
  }
}
