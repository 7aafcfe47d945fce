/*
 * Passes the shift flag and a single ctree path to openGoalPopup.
 */
package kiv.communication

case class OpenGoalPopupCommand(shiftPressed: Boolean, ctree_path: List[Int]) extends Command with CosiCommand {
  def apply(kiv: KIVInterface) = kiv.openGoalPopup(shiftPressed, ctree_path)
}
