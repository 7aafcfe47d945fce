/*
 * Passes the shift flag and a list of ctree paths to openGoalMultiplePopup.
 */
package kiv.communication

case class OpenGoalMultiplePopupCommand(shiftPressed: Boolean, ctree_paths: List[List[Int]]) extends Command with CosiCommand {
  def apply(kiv: KIVInterface) = kiv.openGoalMultiplePopup(shiftPressed, ctree_paths)
}
