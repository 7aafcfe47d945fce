package kiv.command

import kiv.communication._
import kiv.gui.OutputFunctions
import kiv.util.Basicfuns.{fail, print_info_fail}

/**
 * The settings of a run that proves or replays several theorems without the user: the theorems
 * (all suitable ones when empty), whether only invalid proofs are replayed, and the heuristics
 * used (those of the unit when empty).
 */
case class Reusecompletecmdparam(lemmanames: List[String], justinvalidsp: Boolean, heuristics: List[String]) {

  /**
   * The commands of the run: for each theorem its proof is begun (or, with replayp, its old proof
   * replayed), the heuristics work on it, then the proof is closed and saved.
   */
  def commands(replayp: Boolean): List[CosiCommand] =
    lemmanames.flatMap { name =>
      val start: List[CosiCommand] =
        if (replayp) List(ReplayProofCommand(name, if (heuristics.isEmpty) None else Some(heuristics)))
        else BeginProofExtCommand(name, false, false, false) ::
          (if (heuristics.isEmpty) Nil else List(SelectHeuristicsCommand(Some((Some(true), heuristics)))))
      start ::: List(CloseProofCommand(false), FileSaveCommand())
    }
}

object Reusecompletecmdparam {
  /** The user chooses the theorems among the names. */
  def ask(names: List[String]): Reusecompletecmdparam = {
    if (names.isEmpty) print_info_fail("There are no theorems to choose.", "")
    val sel = OutputFunctions.print_multichoice_list("Which theorems?", names)._1
    if (sel.isEmpty) fail()
    Reusecompletecmdparam(sel.map(i => names(i - 1)), false, Nil)
  }
}
