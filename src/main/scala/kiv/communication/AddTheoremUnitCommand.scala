package kiv.communication

import kiv.project.Unitname

//Commands that modify project state

case class AddTheoremUnitCommand(unitname : Unitname) extends CosiCommand {
  /**
   * The inferred result type must conform to KIVInterface, as CosiCommand requires.
   */
  def apply(kiv: KIVInterface) = kiv.AddTheoremUnit(unitname)
}
