/*
 * Stateless command, also typed as SubproofCommand, that forwards to viewOpHierarchy on the
 * interface.
 */
package kiv.communication

case class ViewOpHierarchyCommand() extends CosiCommand with SubproofCommand{
  def apply(kiv : KIVInterface) = kiv.viewOpHierarchy()
}
