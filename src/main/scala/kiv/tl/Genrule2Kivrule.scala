/*
 * Turns the premises held in a TL rule's Tlstate into a KIV Ruleresult and applies it to the
 * current goal. r2k_execute_result builds the result with r2k_state2ruleresult and passes it to
 * Update.UPDATE along with a goal-info updater from r2k_update_fun. It then combines the returned
 * tree into the goal's tree and stores it in the devinfo, applying the stop handling last.
 */
package kiv.tl
import kiv.rule.{Fmapos, Intsarg, Leftloc, Newinfosrestarg, Oktestres, Refineredtype, Rightloc, Rulearglist, Rulerestarg, Ruleresult, Simplifierresult, Update}
import kiv.printer.Prettyprint.lformat
import kiv.proof.{Fmainfo, Goalinfo, GoalinfoFct, Maingoaltype, Seq, Text, Tree, TreeConstrs, Treeinfo}
import kiv.kivstate.Devinfo
import kiv.util.Basicfuns.{orl, print_error_anyfail}
import kiv.util.Primitive.{Map2, fsts, snds}

object Genrule2Kivrule {
 def r2k_update_fun(name : String)(tree : Tree, ginfo : Goalinfo, rest : Rulerestarg) =
 {
  val ginfos = GoalinfoFct.set_no_of_goals_for_rule_h(rest.newrainfos, 1)
  // Only the "step" rule drops these two heuristic infos; every other rule keeps the infos as set
  // above.
  if(name=="step") ginfos.map(info => info.remove_goal_heuristic_info("tl induction").remove_goal_heuristic_info("forward")) //after a step, drop the tl induction and forward heuristic infos
  else ginfos
 }

 def r2k_state2ruleresult(seq : Seq, name : String, path : List[Int], state : Tlstate[List[Seq]]) : Ruleresult =
 {
  val prems0 = state.st_obj
  val ginfos0 = state.st_infos
  // The path picks the formula: List(0,0,2,…) gives Fmapos(Leftloc,3) and List(1,0,2,…) gives
  // Fmapos(Rightloc,3). Paths shorter than three give None, and any other prefix aborts.
  val fmapos : Option[Fmapos] =
    if(path.length < 3) None
    else if (path.head == 0 && path(1) == 0) Some(Fmapos(Leftloc, 1+path(2)))
    else if (path.head == 1 && path(1) == 0) Some(Fmapos(Rightloc, 1+path(2)))
    else print_error_anyfail(lformat("What's that: path ~A does not start with 0/1, then 0", path))
  val prems_ginfos = Map2((prem : Seq, pginfo : Goalinfo) =>
   {
    // An induction hypothesis is only detected at an antecedent position, and in that case the
    // premise is left unrotated.
    val indhypp = fmapos.isDefined && fmapos.get.theloc.leftlocp &&
      pginfo.indhypp && prem.has_indhyp_at_pos(pginfo, fmapos.get.thepos)
    if(indhypp) System.err.println("Warning: Rule 'TL' applied on Induction hypothesis in tl/Genrule2Kivrule.r2k_state2ruleresult. This should not happen")
    if(!fmapos.isEmpty && !indhypp){
      val seq1 = prem.rotate_fmas_tree(List(fmapos.get)).prem(1) //first  rotate the fma to the right position
      val goalinfo = pginfo.goaltype match{
        case Maingoaltype =>
          val Fmapos(loc, pos) = fmapos.get
          // Infos are rotated for succedent formulas and for antecedent ones within the
          // main-formula count; otherwise a default formula info is prepended instead.
          if(loc.rightlocp || loc.leftlocp && pos <= pginfo.antmainfmano) 
            pginfo.rotate_info(List(fmapos.get)) 
          else 
            pginfo.setAntfmainfos(Fmainfo.default_fmainfo(true) :: pginfo.antfmainfos)
        case _ => print_error_anyfail("unknown goaltype in r2k-state2ruleresult")
      }
      (seq1, goalinfo)
    } else (prem, pginfo)
   }, prems0, ginfos0
  )
  val prems = fsts(prems_ginfos)
  val ginfos = snds(prems_ginfos)

  val rule = TreeConstrs.mkvtree(seq,prems, new Text(name))
  // A "TL" rule with a known position is reported as "TL left" or "TL right".
  Ruleresult(if(!fmapos.isEmpty && name=="TL") (if(fmapos.get.theloc.leftlocp) "TL left" else "TL right") else name, rule,Refineredtype,
   new Rulearglist(List(Intsarg(path), state.st_thearg)),
   Newinfosrestarg(ginfos),
   if (state.st_used.isEmpty) Oktestres else Simplifierresult(state.st_used))
 }

 def r2k_execute_result(heu_name : String, path : List[Int], rule : Tlrule[List[Seq], List[Seq]],
           devinfo : Devinfo, state : Tlstate[List[Seq]], truename : String) =
 {
  val rule_res = r2k_state2ruleresult(devinfo.devinfoseq, "TL", path, state)
  val up_rule = r2k_update_fun(rule.r_name) _
  val (restree, new_infos, stopbuttonpressed) = Update.UPDATE(heu_name, rule_res, devinfo.devinfogoalinfo, up_rule, devinfo.devinfosysinfo, devinfo.devinfobase)
  // If combining the result into the sequent's tree fails, the call aborts.
  val new_tree = orl(devinfo.devinfoseq.combine(1, restree), print_error_anyfail("Combine failed in 'r2k-execute-result'"))
  val dec_devinfo = devinfo.update_treeinfo(Treeinfo(new_tree, new_infos), devinfo.devinfogoalinfo.goaltreepath)

  if(stopbuttonpressed) dec_devinfo.update_devinfo_on_stop else dec_devinfo
 }
}
