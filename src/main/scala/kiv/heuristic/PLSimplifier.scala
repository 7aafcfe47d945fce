/*
 * Two simplifier heuristics for main goals. Each reads a stored simplifier flag, which defaults to
 * true through orl, and applies its rule through heu_switch_apply_and_update with a predicate on
 * was_identity_rule. If that application fails, each records Lsimpheuinfo flags for the goal
 * instead.
 */
package kiv.heuristic

import HeuristicSwitch._
import kiv.util.Basicfuns._
import kiv.kivstate.Devinfo
import kiv.proof._
import kiv.rule.Ruleresult

object PLSimplifier {

  //Heuristic 0: the simplifier
  def h_pl_simplifier(seq:Seq, goalinfo:Goalinfo, devinfo:Devinfo) = goalinfo.goaltype match {
    case Maingoaltype => {
      val simp_flag = orl (()=>goalinfo.get_simpheuflag_goalinfo,()=>true)
      if (simp_flag) {
          val rule_name = "simplifier"
          orl (()=> heu_switch_apply_and_update(rule_name, None, None,
						"simplifier", Some ((rres: Ruleresult) => rres.was_identity_rule),
						true, true,seq,goalinfo, devinfo),
	      ()=> {
                // The plain simplifier writes (false,true) and the strong one writes
                // (false,false); here adjust_goalinfo stores the result.
                val newginfo = goalinfo.set_simpheupredtest_flags(new Lsimpheuinfo (false,true))
                devinfo.adjust_goalinfo(newginfo) } )
      }   else fail
    }
    case _ => fail
  }

  //Heuristic 1: the strong simplifier
  def h_strong_pl_simplifier(seq:Seq, goalinfo:Goalinfo, devinfo:Devinfo) = goalinfo.goaltype match {
    case Maingoaltype => {
      // The flag comes from the heuristic info stored under the name "simplifier", not from
      // get_simpheuflag_goalinfo.
      val simp_flag = orl (()=>goalinfo.get_goal_heuristic_info("simplifier").thesimpheuinfo,()=>true)
      if (simp_flag) {
          val rule_name = "strong simplifier"
          orl (()=> heu_switch_apply_and_update(rule_name, None, None, "strong simplifier",
					       Some ((rres: Ruleresult) => rres.was_identity_rule),
					       true, true,seq,goalinfo,devinfo),
	       ()=> { 
                 val newginfo = goalinfo.set_simpheupredtest_flags(new Lsimpheuinfo(false,false))
		 // !!!
		 // This seems to be drunk, yet it indeed could happen, that the goal we start
		 // from is *not* the current goal in the system

		 val unit_info = devinfo.get_unitinfo
		 val sysinfo = unit_info.unitinfosysinfo
		 val cur_goal = sysinfo.currentgoal
		 val tree_info = unit_info.unitinfotreeinfo

		 // The new goal info is filed under the system's current goal rather than this goal, and
		 // the updated unit info is written back.
		 val new_treeinfo = 
		     Treeinfo(tree_info.treeinfotree,
			      set(cur_goal, newginfo, tree_info.treeinfoinfos))
				      
		 devinfo.put_unitinfo(unit_info.copy(unitinfotreeinfo = new_treeinfo))
		 
	       })
	} else fail
    }
    case _ => fail
  }
  
}
