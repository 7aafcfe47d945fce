/*
 * Works out which heuristic names may be used in a proof and lets the user choose among them.
 * get_applicable_heuristics narrows the names using the options, the proof state and the goal
 * types. The menu functions sort the current tree's premises into a propositional, temporal or
 * dynamic menu. select_heuristics_all_goals shows that menu and applies the chosen entry's
 * function; if "Select your own heuristics" is also ticked, it opens a selection dialog seeded
 * with that result. The nogoal variants switch to a no-proof state first. If selection fails, the
 * dialog is resynced with the current heuristics and the failure is passed on.
 */
package kiv.command

import kiv.gui.DialogFct
import kiv.gui.OutputFunctions.print_multichoice_list
import kiv.kivstate.{Devinfo, Goalstate, Noproofstate, Systeminfo}
import kiv.printer.Prettyprint.lformat
import kiv.proof.{Goalinfo, Maingoaltype, Seq, Tree}
import kiv.util.Basicfuns.{fail, orl, print_error_fail}
import kiv.util.Primitive.remove

object Heuristic {
  /**
   * Each entry pairs a menu label with a function that computes heuristic names.
   * select_heuristics_all_goals finds the "Select your own heuristics" label by its exact text, so
   * the wording must match there.
   */
  val xtra_heuristic_menu = List[(String,(Seq,Goalinfo,Systeminfo,List[Goalinfo], Tree) => List[String])](
    ("No Heuristics at all",(_,_,_,_,_) => Nil),
    ("Select your own heuristics",(xx,b,x,y,z) => x.own_select_heuristics(xx,b,y,z)),
    ("Read from file 'heuristics'",(_,_,x,_,_) => x.read_heuristics_from_file))
  
  def no_heu_init(devinfo: Devinfo) = devinfo
}

import HeuristicSets._
import Heuristic._

trait HeuristicSysteminfo {
  self: Systeminfo =>

  /* dlg_send_current_heuristics */

  def dlg_send_current_heuristics = {
    val onp = heuristics_enabledp
    val li = currentheuristics.map(_._1)
    DialogFct.dialog_send_heuristics(onp, heuristic_set_name(li))
  }

  /* applicable heuristics get_applicable_heuristics */

  def get_applicable_heuristics(all_names: List[String], restrictp: Boolean, seq_infos: List[Goalinfo]): List[String] =
    // The basic-rules option overrides everything else and keeps the order of
    // basicrules_heuristics. Outside a proof, or with no goal infos, the propositional set is
    // chosen only when both restrictp and is_specpt hold. Any main goal among the infos always
    // yields the full set.
    if (sysoptions.usebasicrulesp) basicrules_heuristics.filter(all_names.contains)
    else
      if (sysstate.isInstanceOf[Noproofstate] || seq_infos.isEmpty) {
        if (restrictp && is_specpt) plgoals_heuristics else dltlgoals_heuristics
      }	else {
          if (seq_infos.exists(info => info.goaltype == Maingoaltype)) dltlgoals_heuristics
          else {
            if (restrictp)
              plgoals_heuristics
            else dltlgoals_heuristics
          }
      }

  /* remove_bad_heuristics_from_currents */

  def remove_bad_heuristics_from_currents(seq_infos: List[Goalinfo]): List[String] = {
    val all_names = allheuristics.map(_._1)
	/**
	 * restrictp is false, so the result is the broad set. Current heuristics outside it are
	 * dropped, and the current order is kept.
	 */
	val names = get_applicable_heuristics(all_names, false, seq_infos)
    val cur_heus = currentheuristics.map(_._1)
    cur_heus.filter(names.contains)
  }

  /* select_own_heuristics */

  def select_xtra_own_heuristics[A,B,C](sel_heus: List[String], xtras: List[String], seq: A, goalinfo:B, seq_infos: List[Goalinfo], c_tree: C): List[String] = {
    val ah = allheuristics
    val all_names = allheuristics.map(_._1)
	val names = xtras ::: get_applicable_heuristics(all_names, true, seq_infos)
    // Fails before any dialog opens when there is nothing to offer.
    if (names.isEmpty) print_error_fail("You don't have any heuristics!")
    DialogFct.dialog_select_heuristics("Which heuristics do you want to use?", names, xtras ::: sel_heus)
  }

  def own_select_heuristics[A,B,C](seq: A, goalinfo: B, seq_infos: List[Goalinfo], c_tree: C): List[String] = select_xtra_own_heuristics(currentheuristics.map(_._1), Nil,seq, goalinfo, seq_infos, c_tree)

  def get_first_heuristic_menu(seq: Seq, goalinfo: Goalinfo, seq_infos: List[Goalinfo],c_tree: Tree) =
    // Returns Nil when normal rules are off, which leaves only the own-selection option. Otherwise
    // the menu is propositional if every premise has goal type info or is propositional. It is
    // temporal if some premise without that info has a flexible variable, and dynamic in all other
    // cases.
    if (!sysoptions.usenormalrulesp) Nil
    else (sysstate: @unchecked) match {
      case _: Goalstate => {
        val goalinfo_map = map_prems_to_goalinfo(c_tree, seq_infos)
        (if (c_tree.prems.forall(seq => ! goalinfo_map(seq).goaltypeinfo.nogoaltypeinfop || seq.is_pl_seq)) pl_heuristic_menu
        else if (c_tree.prems.exists(seq => goalinfo_map(seq).goaltypeinfo.nogoaltypeinfop && seq.allvars.exists(_.flexiblep))) tl_heuristic_menu 
        else dl_heuristic_menu) ::: xtra_heuristic_menu
        }
      case _ => complete_heuristic_menu ::: xtra_heuristic_menu
    }

  def select_heuristics_all_goals(xtras: List[String], seq: Seq, goalinfo: Goalinfo, seq_infos: List[Goalinfo], c_tree: Tree): List[String] = orl(
    {
      val cur_heus = currentheuristics.map(_._1)
	  val first_menu = get_first_heuristic_menu(seq,goalinfo,seq_infos,c_tree)
	  val lbl = lformat("Select heuristics. Current selection: ~%~A", heuristic_set_name(cur_heus))
	  val ops1 = if (first_menu.isEmpty) List("Select your own heuristics") else first_menu.map(_._1)
	  // A single option skips the dialog and is taken as choice 1; all choices are 1-based.
	  val res1 = if (1==ops1.length) List(1) else print_multichoice_list(lbl, ops1)._1
      // If the label is missing, indexOf gives -1, so pos is 0 and matches no choice.
      val pos = ops1.indexOf("Select your own heuristics") + 1
      val xtrap = res1.contains(pos)
      val rest = remove(pos, res1)
      // Only the first remaining choice is applied. For example, choices (2,4) with the
      // own-selection entry at 4 leave (2), so first_menu(1) runs. With no other choice, the
      // current heuristics are kept.
      val rules1 = if (rest.isEmpty) cur_heus else first_menu.apply(rest.head-1)._2(seq, goalinfo, this, seq_infos, c_tree)
      if (xtrap) select_xtra_own_heuristics(rules1, xtras,seq, goalinfo, seq_infos, c_tree) else xtras ::: rules1},
    {
      // Fallback: resends the current heuristics to the dialog, then still fails.
      dlg_send_current_heuristics
      fail
    })
    

  /* maps each premise to the goal info with its goal number */

  def map_prems_to_goalinfo(c_tree: Tree, seq_infos: List[Goalinfo]): Map[Seq, Goalinfo] = {
    val prems = c_tree.prems
    val mapping = prems.indices.map{i =>
      val prem = prems(i)
      val goalinfo = seq_infos.find(_.goalno == i+1)
      (prem,goalinfo getOrElse fail)}
    mapping.toMap
  }

  // Uses the same premise classification as get_first_heuristic_menu. Each set name is paired with
  // its heuristics, and names unknown to all_heuristic_sets get an empty list.
  def get_suitable_heuristics(c_tree: Tree, seq_infos : List[Goalinfo]) : List[(String,List[String])] = {
    if (! sysoptions.usenormalrulesp) Nil
    else {
      val goalinfo_map = map_prems_to_goalinfo(c_tree, seq_infos)

      val heu_set_names = (if (c_tree.prems.forall(seq => ! goalinfo_map(seq).goaltypeinfo.nogoaltypeinfop || seq.is_pl_seq)) pl_heuristic_menu
      else if (c_tree.prems.exists(seq => goalinfo_map(seq).goaltypeinfo.nogoaltypeinfop && seq.allvars.exists(_.flexiblep))) tl_heuristic_menu
      else dl_heuristic_menu).map(_._1)

      val all_heu_set_map = all_heuristic_sets.toMap
      heu_set_names
        .map(hs => (hs,all_heu_set_map.getOrElse(hs,Nil)))
      }
    }

  def get_suitable_own_heuristics_choice(seq_infos : List[Goalinfo]) : List[String] = {
    val ah = allheuristics
    val all_names = allheuristics.map(_._1)
    get_applicable_heuristics(all_names, true, seq_infos)
  }
  
  // The goal's sequent stands in as the tree, and its goal info is the only one given.
  def select_heuristics(seq : Seq, goalinfo: Goalinfo) : List[String] = select_heuristics_all_goals(Nil,seq,goalinfo,List(goalinfo),seq)

  def select_heuristics_xtras(xtras: List[String], seq : Seq, goalinfo: Goalinfo) : List[String] = select_heuristics_all_goals(xtras,seq,goalinfo,List(goalinfo),seq)
    
  // Keeps the current cntexp. In the Noproofstate the complete menu is offered, and an empty goal
  // info list makes applicability ignore goal types.
  def select_heuristics_nogoal : List[String] = setSysstate(new Noproofstate(sysstate.cntexp)).
    select_heuristics_all_goals(Nil,Seq.null_seq,Goalinfo.default_goalinfo,List(),Seq.null_seq)

  def select_heuristics_nogoal_xtras(xtras: List[String]) : List[String] = setSysstate(new Noproofstate(sysstate.cntexp)).
    select_heuristics_all_goals(xtras,Seq.null_seq,Goalinfo.default_goalinfo,List(),Seq.null_seq)
}
