/*
 * Drives a batch-mode walk over open goals and picks fresh lemma names. init_h_switch_goal stores
 * an empty list of visited goal numbers under the "batch mode" heuristic key. h_switch_goal reads
 * and extends that list on each call, and removes the key once no unvisited goal is left.
 * new_names and its helpers produce names absent from a given list, numbering clashes per prefix.
 * h_make_lemma_and_save uses them to queue commands that turn the current premise into a new
 * lemma, save, and start proving it.
 */
package kiv.heuristic

import scala.annotation.tailrec

import kiv.communication._
import kiv.gui.IOFunctions
import kiv.kivstate.Devinfo
import kiv.printer.Prettyprint
import kiv.util._
import kiv.proof._

object SwitchGoal {
  // this file contains 
  // - init_h_switch_goal
  // - h_switch_goal and some helpers
  // - h_make_lemma_and_save

  def init_h_switch_goal (devinfo : Devinfo) : Devinfo = {
    val sysinfo = devinfo.devinfosysinfo
    val heu_info = Simplifierheuinfo(Nil)
    val newsysinfo = sysinfo.set_heuristic_info ("batch mode", heu_info)
    devinfo.set_devinfosysinfo(newsysinfo)
  }

  def h_switch_goal (seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Devinfo = {
    val sysinfo = devinfo.devinfosysinfo
    val heu_info = sysinfo.get_heuristic_info ("batch mode").thesimplifierheuinfo
    val seq_info  = devinfo.devinfoseqinfo
    val cur_goal = sysinfo.currentgoal
    // A result of 0 is treated below as having no candidate.
    val new_no = Misc.select_goal (1 + cur_goal, seq_info)
    // These are the goals already visited plus the current one. A candidate in this list would
    // revisit a goal, so it ends the walk just as 0 does.
    val oldnos = sysinfo.currentgoal :: heu_info
    if (new_no != 0 && !(oldnos contains new_no))
    {IOFunctions.display_goal(seq, goalinfo, sysinfo)
     val sysinfo1 = sysinfo.set_heuristic_info ("batch mode", Simplifierheuinfo(oldnos))
     val sysinfo2 = sysinfo1.switch_to_goal (new_no, seq_info)
     devinfo.set_devinfosysinfo(sysinfo2)}
    else {val new_goal = Misc.select_goal (0, seq_info)
          val sysinfo1 = sysinfo.remove_heuristic_info ("batch mode")
          val sysinfo2 = if   (new_goal == cur_goal) sysinfo1
                         else sysinfo1.switch_to_goal (new_goal, seq_info)
          devinfo.set_devinfosysinfo(sysinfo2)}
  }

  // finds the first numbered name pref..no that is not used yet and continues with the remaining names
  @tailrec
  def new_names_hh (no : Int, pref : String, ex_names : List[String], prefix : String, for_names : List[String], ex_pas : List[(String,Int)]) : List[String] = {
    // Tries pref numbered no, then no+1 and so on. The chosen name joins ex_names, and ex_pas
    // records no+1 for pref, so the next clash with the same pref starts there rather than at 1.
    val name1 = StringFct.concat_prefix_zeronum(pref, no)
    if   (ex_names contains name1) new_names_hh (no + 1, pref, ex_names, prefix, for_names, ex_pas)
    else name1 :: new_names_h (prefix, for_names, name1 :: ex_names, ListFct.set_assoc (pref, no+1, ex_pas))}

  /**
   * Walks for_names in order and adds each chosen name to ex_names so that later entries can't
   * reuse it. A name not in ex_names is kept as is. An empty name becomes prefix numbered from its
   * recorded counter, or 1 if there is none. A taken name is numbered under itself with "-"
   * appended, unless the tail from substring(name, len, len) already equals "-".
   */
  def new_names_h (prefix : String, for_names : List[String], ex_names : List[String], ex_pas : List[(String,Int)]) : List[String] = { 
    if   (for_names.isEmpty) Nil
    else {val name = for_names.head
          val len = name.length
          if   (len == 0) {
            new_names_hh (Basicfuns.orl(ListFct.assocsnd(prefix, ex_pas), 1), prefix, ex_names, prefix, for_names.tail, ex_pas)
           }
          else {
            if (ex_names contains name) {val rest = (StringFct.substring (name, len, len))
                                         val pref = if (rest == "-") name 
                                                    else {StringFct.concat (List(name, "-"))}
                                         new_names_hh (Basicfuns.orl(ListFct.assocsnd(pref, ex_pas), 1), pref, ex_names, prefix, for_names.tail, ex_pas)
                                       }
            else {name :: new_names_h (prefix, for_names.tail, name :: ex_names, ex_pas)}}}
  } 

  def new_names (prefix : String, for_names : List[String], ex_names : List[String]) : List[String] = {
    // With fewer than two names or any existing names, the general walk applies. Otherwise,
    // all-empty or all-equal lists are numbered directly by position, e.g. List("a","a") gives "a"
    // with numbers 1 and 2.
    if   ((for_names.length < 2) || !ex_names.isEmpty) new_names_h(prefix, for_names, ex_names, Nil)
    else if(for_names.forall(_ == "")) 
         // all names empty and no existing names: number the prefix
         ListFct.mapcount((no:Int, whatever:String) => StringFct.concat_prefix_minus_zeronum(prefix, no), for_names)
    else if(!for_names.isEmpty && for_names.forall(_ == for_names.head)) 
         // all names equal and no existing names: number that name
         ListFct.mapcount((no:Int, whatever:String) => StringFct.concat_prefix_minus_zeronum(for_names.head, no), for_names)
	else new_names_h(prefix, for_names, ex_names, Nil)
  }
  
  def h_make_lemma_and_save[A,B] (seq : A, goalinfo : B, devinfo : Devinfo) : Devinfo = {
    val unit_info = devinfo.get_unitinfo
    val sysinfo = unit_info.unitinfosysinfo
    // Only proofs with more than 1000 steps are split off; smaller ones fail the heuristic here.
    if (sysinfo.sysproofsteps <= 1000) Basicfuns.fail

    val base = unit_info.unitinfobase
    val c_tree = unit_info.unitinfoctree
    val pro_name = sysinfo.proofname
    val b_name = StringFct.trim_lemmaname(pro_name)
    val ex_names = base.thelemmas map (_.lemmaname)
    // A single empty name makes new_names_h number the prefix (trimmed proof name plus "-") from
    // 1, skipping numbers whose names are already lemmas.
    val new_name = new_names (Prettyprint.lformat("~A-", b_name), Nil:+"", ex_names).head
    val c_prem = sysinfo.currentgoal
    val id = sysinfo.treewindow
    val t_path = c_tree.treepath_to_prem(c_prem)
    // Queued in this order: the lemma is made at the tree path to the current premise, the unit is
    // saved, then a proof of the new lemma begins.
    val coms = List(MakeLemmaCommand(id, Some((t_path, new_name))), FileSaveCommand(), 
                    BeginProofExtCommand(new_name, false, true, false))
    val devinfo1 = devinfo.add_currentdevcommands_plus (coms, false)
    // Restores the sysinfo read from the unit info at the start.
    devinfo1.set_devinfosysinfo(sysinfo)
  }
}
