/*
 * Runs the command loop of a development state. apply_a_command tries automatic heuristics first,
 * then queued noninteractive commands, then an interactive step. The interactive step shows the
 * current goal, lists the rules whose tests pass, and reads one command from the dialog. Commands
 * run on copies of Devinfo. Errors are reported and turn into Basicfuns.fail or
 * update_devinfo_on_stop, which lets each caller pick its own fallback. Controlloop finds the
 * formula positions that changed against the parent proof node, and ControlloopSysteminfo updates
 * the goal display for each system state.
 */
package kiv.kivstate

import kiv.communication._
import kiv.gui.{DialogFct, IOFunctions, OutputFunctions}
import kiv.printer.Prettyprint
import kiv.gui.DialogFct.{write_goal_string, write_status, write_sysstate}
import kiv.proof._
import kiv.rule._
import kiv.util._

trait ControlloopDevinfo { self: Devinfo =>
def apply_command_check(com: CosiCommand): Unit = {
    // Inside a subproof only SubproofCommand instances may run; any other command prints a warning
    // and fails.
    if(is_subproof && !com.isInstanceOf[SubproofCommand])
        Basicfuns.print_warning_fail(Prettyprint.lformat("Command ~A not allowed in subproof", com.asInstanceOf[KivType].simpleClassName))
}

/**
 * interactivep picks the error policy. Interactive runs restore the message and fail on any error.
 * Noninteractive runs turn a stop or an unexpected error into update_devinfo_on_stop and rethrow
 * Failure.
 */
def apply_devinfo_command(com: CosiCommand, interactivep: Boolean) : Devinfo = {
    apply_command_check(com)
    if(interactivep){
          val res = try{
            com(this).asInstanceOf[Devinfo]
          } catch {
            case Stoperror => { DialogFct.write_status("Stop button pressed."); restore_message; Basicfuns.fail }
            case Failure =>{ restore_message; Basicfuns.fail } 
            case x => { Basicfuns.print_error(Prettyprint.lformat("The following error occurred in ~A.~2%~A~2%Stacktrace:~%~A",
                                                     com.asInstanceOf[KivType].simpleClassName, x, x.getStackTrace.mkString("\n"))); restore_message; Basicfuns.fail }
          }
          // The message is restored on the returned state, not on this one, so the command's
          // result carries it.
          res.restore_message
          res
    } else {
      try{
        com(this).asInstanceOf[Devinfo]
      } catch {
        case Stoperror => update_devinfo_on_stop
        // Failure is rethrown so that noninteractive_devinfo_step falls back to its own devinfo,
        // which drops the failed command.
        case Failure =>  throw Failure
        case x => { Basicfuns.print_error(Prettyprint.lformat("The following error occurred in ~A.~2%~A~2%Stacktrace:~%~A",
                                                 com.asInstanceOf[KivType].simpleClassName, x, x.getStackTrace.mkString("\n"))); update_devinfo_on_stop }
      }
    }
  }
  
  // Tests each rule in order and keeps the pairs whose result is not notestresp. For rules [a, b,
  // c] where only b reports notestresp, the result is [(a, ra), (c, rc)]. Each recursion level has
  // its own List() alternative, so a stop keeps the rules already accepted and skips the rest.
  def find_possible_reds(seq: Seq, reduction_list: List[Anyrule], goalinfo: Goalinfo) : List[(Anyrule, Testresult)] = 
   if(reduction_list.isEmpty) List()
   else Basicfuns.orl(() => {
     val ru1 = reduction_list.head
     val testresult = try{
       ru1.check(seq, goalinfo, this)
     } catch {
       case x => if(x == Stoperror) {DialogFct.write_status("Stop button pressed. Skipping remaining rule tests.");
				     Basicfuns.fail }
				 else{x.printStackTrace; 
				      Basicfuns.print_error(Prettyprint.lformat("The following error occurred in the ruletest ~\n                                                  for ~A! Ignoring it.~2%~A", ru1.name, x)); 
				      // Any other exception counts as Notestres, so only that rule is dropped and
				      // testing goes on.
				      Notestres }
     }
     if(testresult.notestresp) find_possible_reds(seq, reduction_list.tail, goalinfo)
     else (ru1, testresult)::find_possible_reds(seq, reduction_list.tail, goalinfo)
   }, () => List())
  
  def get_applicable_rules(seq: Seq, goalinfo: Goalinfo) : List[(Anyrule, Testresult)]= {
    val sysinfo = devinfosysinfo 
    // Rules are only collected while the system is in Goalstate.
    if(!sysinfo.sysstate.isInstanceOf[Goalstate]) Basicfuns.fail
    else {

    val opts = sysinfo.sysoptions
    // With usebasicrulesp the basic goal type's rule bag is used instead of the goal's own type.
    val reduction_list = if(opts.usebasicrulesp) Basicgoaltype.rulebag_for_goaltype(sysinfo.allrulebags) 
                         else goalinfo.goaltype.rulebag_for_goaltype(sysinfo.allrulebags)    

    // The interrupt flag is cleared before testing, so an earlier stop press does not cut these
    // tests short.
    DialogFct.resetInterruptFlag

    find_possible_reds(seq, reduction_list, goalinfo) 
    }
  }

  def apply_devinfo_heuristics: Devinfo = {

    // Heuristics are skipped while queued commands are running and the head command's flag is
    // false.
    if(devinfononinteractivep &&
      !devinfocurrentcommands.isEmpty && 
      !devinfocurrentcommands.head._2) Basicfuns.fail
    else {

    val unit_info = get_unitinfo 
    val sysinfo = unit_info.unitinfosysinfo
    val sel_number = sysinfo.currentgoal
    // Goal number 0 means no goal is selected.
    if(0 == sel_number || sysinfo.heuristicsoffp) Basicfuns.fail
    else {
    try{
      val heus = sysinfo.currentheuristics
      val tree_info = unit_info.unitinfotreeinfo
      val c_tree = tree_info.treeinfotree
      val seq_info = tree_info.treeinfoinfos
      val seq = c_tree.prem(sel_number)
      // Goal numbers count from 1 and seq_info from 0, so goal 3 reads seq_info(2).
      val goalinfo = seq_info(sel_number - 1)
      val bases = unit_info.unitinfobase
      apply_heuristics(heus, seq, goalinfo)
    } catch {
      // Failure is rethrown so apply_a_command tries its next alternative. Every other error, a
      // stop included, ends in update_devinfo_on_stop.
      case e => if(e != Failure) update_devinfo_on_stop; else throw e
    }
    }
  }
  }

  def interactive_devinfo_step_loop(app_rus: List[(Anyrule, Testresult)], strs: List[String]) : Devinfo = {
    restore_message
    write_sysstate(Idle)
    DialogFct.update_devinfo(this)
    val command = try{
      DialogFct.read_cosicommand
    } catch {
      // An interrupted read restarts the loop with the same rule list.
      case e:InterruptedException => {
      return interactive_devinfo_step_loop(app_rus, strs)
      }
    }
    val cmd = command
    write_sysstate(Busy)

    // If the command fails, the loop restarts from this unchanged devinfo, so a failed command
    // leaves no trace.
    Basicfuns.orl(() => {
    val new_devinfo = try{
      cmd(copy(devinfononinteractivep = true)).asInstanceOf[Devinfo]
    } catch {
      case Stoperror => {DialogFct.write_status("Stop button pressed.");
                        Basicfuns.fail }
      case Failure =>{ restore_message; Basicfuns.fail }
      case x => { Basicfuns.print_error(Prettyprint.lformat("The following error occurred in ~A.~2%~A~2%Stacktrace:~%~A",
                                               cmd.asInstanceOf[KivType].simpleClassName, x, x.getStackTrace.mkString("\n"))); Basicfuns.fail }
    } 
    new_devinfo.restore_message
    // A result without the retry flag keeps looping on the new state. Only a retry result leaves
    // the loop and is saved if needed.
    val devinfo = if(!new_devinfo.devinforetryp) new_devinfo.copy(devinfononinteractivep = true).interactive_devinfo_step_loop(app_rus, strs)
                  else new_devinfo
    devinfo.save_devgraph_if_necessary()
    }, () => interactive_devinfo_step_loop(app_rus, strs))    
  }

  def interactive_devinfo_step : Devinfo = {
    // With a current unit, the goal is displayed, applicable rule names go to the command list,
    // and the loop starts. Without one, the loop starts with an empty command list.
    val devinfo = if(devinfocurrentunitp == true){
                  val unit_info = get_unitinfo 
	    var sysinfo = unit_info.unitinfosysinfo
	    val tree_info = unit_info.unitinfotreeinfo
	    val c_tree = tree_info.treeinfotree
	    val seq_info = tree_info.treeinfoinfos
	    val sel_number = sysinfo.currentgoal
	    // With no goal selected, the null sequent and the default goalinfo stand in for the goal.
	    val seq = if (0 == sel_number) Seq.null_seq else c_tree.prem(sel_number)
	    val goalinfo = if (0 == sel_number) Goalinfo.default_goalinfo
			   else seq_info(sel_number - 1)

	    val sy_state = sysinfo.sysstate
      
	    sysinfo = try {
			// Display errors are ignored, and the old sysinfo is kept.
			sysinfo.output_interactive_step(sy_state, seq, goalinfo, seq_info, c_tree) } 
		      catch { case x => sysinfo }

	    val devinfo = set_devinfosysinfo(sysinfo)
	    devinfo.enable_strategy_buttons
	    devinfo.enable_theorembase_save_button

	    // A failing rule query leaves no rules offered, but the step still goes ahead.
	    val app_rus = Basicfuns.orl(() => devinfo.get_applicable_rules(seq, goalinfo), () => List())
	    val strs = app_rus.map(_._1.name)
	    DialogFct.write_command(strs)
	    devinfo.interactive_devinfo_step_loop(app_rus, strs)
	  }
	  else{
	    DialogFct.write_command(Nil) 
	    interactive_devinfo_step_loop(Nil, Nil)
	  }

    val outdevinfo = devinfo
    // Outside a unit, the project directory is rewritten after each step.
    if(!outdevinfo.devinfocurrentunitp) OutputFunctions.write_projectdir_plus(outdevinfo)
    outdevinfo
  }  

  def noninteractive_devinfo_step : Devinfo = {   
    val comlist = devinfocurrentcommands
    if(!devinfononinteractivep) Basicfuns.fail
    else 
    // An empty queue clears devinforetryp, which ends the noninteractive run.
    if(comlist.isEmpty) copy(devinforetryp = false)
    else{
      val com = comlist.head._1
      // The head is removed before it runs, so a command that fails is not retried.
      val devinfo = this.copy(devinfocurrentcommands = comlist.tail)
      val new_devinfo = Basicfuns.orl(() => devinfo.apply_devinfo_command(com, false), () => devinfo)
      if(!new_devinfo.devinfocurrentunitp) OutputFunctions.write_projectdir()
      new_devinfo
    } 
  }

  def apply_a_command: Devinfo =       
    try {
      // Order of preference: heuristics, queued commands, an interactive step, and finally a fresh
      // attempt.
      Basicfuns.orl(() => apply_devinfo_heuristics,
        () => noninteractive_devinfo_step,
        () => interactive_devinfo_step,
        () => { apply_a_command })
    }
    catch {
      // A stop falls back to an interactive step so the user regains control.
      case Stoperror => {  write_status("Stop button pressed.")
			   Basicfuns.orl(() => interactive_devinfo_step,
 			 	         () => apply_a_command) }
    }
}

object Controlloop{
  /**
   * Returns 1-based positions of the formulas that detdifference reports between this goal and the
   * conclusion of its parent node. The antecedent comes first as Leftloc and the succedent follows
   * as Rightloc. A root goal has an empty tree path and yields an empty list.
   */
  def compute_goal_differences (seq: Seq, goalinfo: Goalinfo, c_tree: Tree) : List[Fmapos] = 
    Basicfuns.orl(() => {
      val tp0 = goalinfo.goaltreepath.thetreepath 
      if(tp0.isEmpty) Basicfuns.fail
      else {
	/**
	 * The parent node's path is the goal's path without its last step.
	 */
	val tp = Treepath(tp0.init)
	val previous_seq = c_tree.tree_select(tp).concl_2
	val ant_fmas = seq.ant
	val suc_fmas = seq.suc
	val diff_ant = Primitive.detdifference(ant_fmas, previous_seq.ant)
	val diff_suc = Primitive.detdifference(suc_fmas, previous_seq.suc)
	/**
	 * indexOf is 0-based, hence the +1. A formula at index 1 gets position 2, and one not found
	 * gives -1 + 1 = 0.
	 */
	val poss_ant0 = diff_ant.map(phi => ant_fmas.indexOf(phi) + 1)
	val poss_suc0 = diff_suc.map(phi => suc_fmas.indexOf(phi) + 1)
	/**
	 * Positions of 0, which come from formulas not found, are dropped.
	 */
	val poss_ant = Primitive.remove(0, poss_ant0)
	val poss_suc = Primitive.remove(0, poss_suc0)
	val lelo =  kiv.rule.Leftloc
	val relo = kiv.rule.Rightloc
      poss_ant.map((n: Int) => Fmapos(lelo, n)) ::: poss_suc.map((n: Int) => Fmapos(relo, n))
      }
    }, () => List())
}

trait ControlloopSysteminfo { self: Systeminfo =>
  /**
   * Only Nogoalstate and Goalstate return a new sysinfo; the other states fail. Lemma goals and
   * goals of Unknowngoaltype also fail, and a lemma is displayed first.
   */
  def output_interactive_step( sy_state: Systemstate,  seq: Seq,  goalinfo: Goalinfo,  seq_info: List[Goalinfo],  c_tree: Tree) : Systeminfo = 
      sy_state match {
		  case n: Nounitstate => {
                        Basicfuns.fail
                        }
		  case n: Noproofstate => {
                        Basicfuns.fail
                        }
		  case n: Nogoalstate => {
   			write_goal_string(Prettyprint.lformat("### No goal selected. The proof is finished! ###~2%~A",
                                                 IOFunctions.print_statistics_to_string(this, c_tree)))
    			val sysinfo = c_tree.update_tree_window(seq_info, this, true, true) 
                        sysinfo
			}
		  case n: Goalstate => {
			   // An empty sequent is displayed plainly, without changed positions or heuristics.
			   if(seq.emptyseqp){
				IOFunctions.display_goal(seq, goalinfo, this)
   			        val sysinfo = c_tree.update_tree_window(seq_info, this, true, true) 
                                sysinfo
                           }
			   else{
			     	if(goalinfo.goaltype == Lemmagoaltype){
				      IOFunctions.display_goal(seq, goalinfo, this)
				      write_status("This is a lemma.")
                                      Basicfuns.fail
                                }
				else
				if(goalinfo.goaltype == Unknowngoaltype) Basicfuns.fail
				else {
				  var fma_posses = Controlloop.compute_goal_differences(seq, goalinfo, c_tree)
				  
				  // The changed positions go to display_goal_plus together with the negated
				  // alwaysshowrgi option.
				  IOFunctions.display_goal_plus(seq, goalinfo, this, fma_posses, !this.sysoptions.alwaysshowrgi)
				  val sysoptions = this.sysoptions
   				        val sysinfo = c_tree.update_tree_window(seq_info, this, true, true) 
				        // Heuristics are sent with the sysinfo that update_tree_window returned,
				        // not with this one.
				        IOFunctions.send_suitable_heus(c_tree, seq_info, sysinfo)
                                        sysinfo
				        }
			   	}
			  }
			  }
}
