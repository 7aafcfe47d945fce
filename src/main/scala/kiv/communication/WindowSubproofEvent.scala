/*
 * When applied, passes the project name to the GUI's subproof window call.
 */
package kiv.communication

case class WindowSubproofEvent(projectname: String) extends Event {
   override def apply(GUI: GUIinterface) { GUI windowSubproof projectname }
}
