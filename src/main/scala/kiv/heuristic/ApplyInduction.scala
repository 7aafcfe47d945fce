/*
 * Implements the apply-induction heuristics in three modes: automatic, closing and interactive.
 * init_h_apply_ind makes sure the goal info has an "apply ind substitutions" entry.
 * h_apply_ind_all reads that entry, asks the sequent for candidate substitutions into the
 * induction hypothesis, and picks one as the mode requires. It then hands that choice to
 * heu_switch under a heuristic name for the mode. The three h_apply_ind wrappers only fix the
 * mode.
 */
package kiv.heuristic

import kiv.expr._
import kiv.instantiation._
import kiv.kivstate._
import kiv.proof._
import kiv.rule._
import kiv.util.Basicfuns._

object ApplyInduction {
  def init_h_apply_ind(devinfo : Devinfo) : Devinfo = 
  {    
    val sysinfo = devinfo.devinfosysinfo
    val base = devinfo.devinfobase
    val goalinfo = devinfo.devinfogoalinfo
    val datas = sysinfo.sysdatas                
    val defpreds = datas.speclemmabases                

    // If the "apply ind substitutions" entry can be read, the goal info stays as it is; only when
    // that lookup fails is the entry set to an empty list.
    val newgoalinfo = orl(
        {
          val v = goalinfo.get_goal_heuristic_info("apply ind substitutions")
          goalinfo
        },
        {
          goalinfo.set_goal_heuristic_info("apply ind substitutions", Lquantinfo(Nil))
      })
    devinfo.adjust_goalinfo(newgoalinfo)
  }
  
  def h_apply_ind_all(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo,
                      apply_indtyp : Heutype) : Devinfo =
    {
      // The heuristic fails when the goal has no induction hypothesis, and the interactive mode
      // also fails once the hypothesis has been applied.
      if(!goalinfo.indhypp ||
    	(goalinfo.appliedindhypp && apply_indtyp == Heuinteractivetype)) fail
      val indhyp_pos = seq.get_indhyppos(goalinfo)
      val sysinfo = devinfo.devinfosysinfo
      val simpstuff = sysinfo.sysdatas.datasimp
      val options = sysinfo.sysoptions
      val easyrules = simpstuff.deasyrules
      // A goal that lacks the stored substitution entry falls back to an empty list instead of
      // failing.
      val substinfo = orl(goalinfo.get_goal_heuristic_info("apply ind substitutions").thelquantinfo, Nil)
      // The result is a pair of candidates and a flag; when the flag holds, every mode takes the
      // first candidate at once.
      val res = seq.get_apply_induction_substitutions_old(indhyp_pos, simpstuff, options, easyrules,
        substinfo, apply_indtyp)
      val substlist = apply_indtyp match {
    	  case Heuautomatictype =>
    	    if(res._2) res._1.head.substreslist
    	    else {
    	      // Automatic mode falls back to the best of the complete candidates and fails if
    	      // there are none.
    	      val completesubstresli = res._1.filter(_.substrescompletep)
    	      if(completesubstresli.isEmpty) fail
    	      else QuantInst.chose_best_subst(completesubstresli).substreslist
    	    }
    	  case Heuclosingtype =>
    	    // Closing mode accepts only the flagged first candidate.
    	    if(res._2) res._1.head.substreslist
    	    else fail
    	  case Heuinteractivetype =>
    	    if(res._2) res._1.head.substreslist
    	    else {
    	      //find closing substitutions that cover all variables 
    	      val completesubstresli = res._1.filter(_.substrescompletep)
    	      // indhyp_pos counts from 1, so one is subtracted to index the antecedent; the
    	      // hypothesis's variable list orders each complete substitution.
    	      val allvars = seq.ant(indhyp_pos - 1).asInstanceOf[PExpr].vl
    	      val substmatches = 
    	        for(res <- completesubstresli) yield SubstitutionFct.sort_substlist(res.substreslist, allvars)
    	      // The sorted substitutions are filtered against the goal info, and the first
    	      // surviving one is used.
    	      val substs = seq.get_real_subst(substmatches, goalinfo, sysinfo)
    	      if(substs.isEmpty) fail
    	      else substs.head
    	    }
      }
      HeuristicSwitch.heu_switch("apply induction", Some(Substlistarg(substlist)), Some(Oktestres), 
                                 apply_indtyp match {
                                   case Heuautomatictype => "apply ind"
                                   case Heuclosingtype => "apply ind closing"
                                   case Heuinteractivetype => "apply ind once"
                                 }, seq, goalinfo, devinfo)
    }

  def h_apply_ind(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Devinfo =
    {
      h_apply_ind_all(seq, goalinfo, devinfo, Heuautomatictype)
    }

  def h_apply_ind_once(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Devinfo =
    {
      h_apply_ind_all(seq, goalinfo, devinfo, Heuinteractivetype)
    }

  def h_apply_ind_closing(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Devinfo =
    {
      h_apply_ind_all(seq, goalinfo, devinfo, Heuclosingtype)
    }

}
