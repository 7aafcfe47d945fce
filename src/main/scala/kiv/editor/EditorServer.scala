package kiv.editor

/**
 * A is the operation type passed to gotoDefinition; EditorLauncher uses Op.
 */
trait EditorServer[A] {
  def openEditor(file: String): Unit
  def openTheorem(file: String, name: String): Unit
  def updateDevgraph(devgraphPath: String): Unit
  def gotoDefinition(file: String, op: A): Unit
}

object EditorServer {

  // Usage of RMI or HTTP as connection protocol is fixed at KIV build/configuration time.
  // Set to "RMI" to use RMI.
  private val CONNECTION_PROTOCOL = "HTTP"

  /**
   * Use this method to get a new proxy object that implements the EditorServer interface to connect to the IDE.
   * The connection protocol used depends on the CONNECTION_PROTOCOL field.
   * @param displayCallback A function to display messages to the user.
   * @tparam A The expected operation type.
   * @return Return a new proxy object that implements the EditorServer interface to connect to the IDE.
   */
  def getEditorServerProxy[A](displayCallback: (String, String) => Unit): EditorServer[A] = {
    // A value other than "RMI" or "HTTP" throws IllegalArgumentException, which also fails the
    // initialization of EditorLauncher.
    CONNECTION_PROTOCOL match {
      case "RMI" => new EditorRmiProxy[A](displayCallback)
      case "HTTP" => new EditorHttpProxy[A](displayCallback)
      case _ => throw new IllegalArgumentException("Unsupported connection protocol configured: " + CONNECTION_PROTOCOL)
    }
  }
}
