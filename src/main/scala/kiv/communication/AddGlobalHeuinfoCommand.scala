package kiv.communication

import kiv.heuristic.Heuinfo

//Commands that modify proof related states

case class AddGlobalHeuinfoCommand(nameinfo : Option[(String, Heuinfo)]) extends SubproofCommand {
  /**
   * The optional pair is forwarded unchanged; KIVInterface decides what None means.
   */
  def apply(kiv: KIVInterface) = kiv.AddGlobalHeuinfo(nameinfo)
}
