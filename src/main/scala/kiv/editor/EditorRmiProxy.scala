/*
 * Reaches the IDE through Java RMI. Each call looks up the remote editor under a fixed name in a
 * localhost registry on a fixed port, then forwards the call to it. On RemoteException most
 * methods show an error dialog and print the stack trace, while updateDevgraph stays silent on
 * both exception types.
 */
package kiv.editor

import kiv.editor.EditorServerRmiConfig._

import java.rmi.{NotBoundException, Remote, RemoteException}
import java.rmi.registry.LocateRegistry

object EditorServerRmiConfig {
  /**
   * Name under which the IDE side must bind its editor in the registry that getEditor queries.
   */
  val RMI_NAME = "KIVEditor"
  val RMI_REGISTRY_PORT = 10979
}

/** Remote variant of EditorServer, looked up through the RMI registry. */
trait RmiEditorServer[A] extends EditorServer[A] with Remote {
  @throws[RemoteException]
  override def openEditor(file: String): Unit

  @throws[RemoteException]
  override def openTheorem(file: String, name: String): Unit

  @throws[RemoteException]
  override def updateDevgraph(devgraphPath: String): Unit

  @throws[RemoteException]
  override def gotoDefinition(file: String, op: A): Unit
}

class EditorRmiProxy[A](displayfun: (String, String) => Unit) extends RmiEditorServer[A] {
  override def openEditor(file: String): Unit = {
    try {
      getEditor.openEditor(file)
    } catch {
      case x: RemoteException =>
        error()
        x.printStackTrace ()
      // A NotBoundException means the registry answered but nothing is bound under RMI_NAME; it
      // only prints the stack trace, with no dialog.
      case x: NotBoundException => x.printStackTrace ()
    }
  }

  override def openTheorem(file: String, name: String): Unit = {
    try {
      getEditor.openTheorem(file, name)
    } catch {
      case x: RemoteException =>
        error()
        x.printStackTrace ()
      case x: NotBoundException => x.printStackTrace ()
    }
  }

  override def updateDevgraph(devgraphPath: String): Unit = {
    try {
      getEditor.updateDevgraph(devgraphPath)
    } catch {
      case _: RemoteException => //ide is proabably just not running.
      case _: NotBoundException => //ide is proabably just not running.
    }
  }

  override def gotoDefinition(file: String, op: A): Unit = {
    try {
      getEditor.gotoDefinition(file, op)
    } catch {
      case x: RemoteException =>
        error()
        x.printStackTrace ()
      case _: NotBoundException => //ide is proabably just not running.
    }
  }

  private def error(): Unit = {
    displayfun("Error", "Could not connect to an IDE instance via RMI. Please start an IDE with the KIV plugin installed.")
  }

  /**
   * Looks the registry up afresh on every call, so an IDE started after KIV is still found. The
   * cast cannot check A, which is erased at runtime.
   */
  private def getEditor: EditorServer[A] = {
    val registry = LocateRegistry.getRegistry("127.0.0.1", RMI_REGISTRY_PORT, LocalhostRMIRegistry.clientSocketFactory)
    val remote = registry.lookup(RMI_NAME)
    remote.asInstanceOf[EditorServer[A]]
  }
}
