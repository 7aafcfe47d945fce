/*
 * Proves the negated first succedent formula in a separate subproof and reports on the result at
 * the next call. The global "subproof" heuristic info holds the state between calls. On the first
 * call that lookup fails, so the heuristic queues the subproof commands and stores "subproof". On
 * the second call it reads the latest subproof result and stores "after subproof". Any later call
 * fails.
 */
package kiv.heuristic

import kiv.communication._
import kiv.kivstate.Devinfo
import kiv.proof.{Seq, GoalinfoFct}
import kiv.proof.TreeConstrs._
import kiv.util.Basicfuns._
import kiv.util.{Usererror, Failure}
import kiv.expr.Exprfuns
import kiv.command.HeuristicSets.heuristics_for_simple_dl_goals

object Subproof {

  /**
   * Returns one begin-subproof command whose body selects the simple DL heuristic set and then
   * ends the subproof.
   */
  def hsubproof_commands(seq : Seq, old_heus : List[String]) : List[CosiCommand] = {
    val heucom = SelectHeuristicsCommand(Some((None,heuristics_for_simple_dl_goals)))
    BeginSubproofCommand(seq, List(heucom,EndSubproofCommand())) :: Nil
  }

  def h_subproof[A](seq : Seq, goalinfo : A, devinfo : Devinfo) =
    try{
      val sysinfo = devinfo.devinfosysinfo
      val heu_info = sysinfo.get_heuristic_info("subproof").theglobalindheuinfo._2
      // This Usererror is caught below and turned into fail, so calls after "after subproof" fail.
      if (heu_info != "subproof") throw Usererror("nix")
      val unit_info = devinfo.get_unitinfo
      if (unit_info.unitinfosubproofresults.isEmpty) {
        print_info("subproof heuristic", "Can't find result!")
        throw Usererror("nix")
      }
      val res = unit_info.unitinfosubproofresults.head
      val res_infos = res._2.treeinfoinfos
      if (GoalinfoFct.proof_finishedp(res_infos))  {
        print_info("subproof heuristic", "The subproof was successful!")
      } else {
	print_info("subproof heuristic", "The subproof was NOT successful!")
      }
      devinfo.set_devinfosysinfo(sysinfo.set_heuristic_info("subproof",Globalindheuinfo((0,"after subproof"))))
    } catch {
      case Usererror(_, _) => fail
      // A failed lookup starts the subproof.
      case Failure => {
	val sysinfo = devinfo.devinfosysinfo
	val sysinfo1 = sysinfo.set_heuristic_info("subproof",Globalindheuinfo((0, "subproof")))
        val to_prove = {
          // With an empty succedent there is nothing to negate, so the heuristic fails.
          if (seq.suc.isEmpty) fail
          else mkseq(Nil, Exprfuns.mkneg(seq.suc.head) :: Nil)
        }
	val oldheus  = sysinfo1.currentheuristics.map(_._1)
	val devinfo1 = devinfo.add_currentdevcommands(hsubproof_commands(to_prove,oldheus))
	/**
	 * Current heuristics are emptied once the subproof commands are queued.
	 */
	val sysinfo3 = sysinfo1.setCurrentheuristics(Nil)
	devinfo1.set_devinfosysinfo(sysinfo3)}
    }

}
