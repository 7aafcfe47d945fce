package kiv.heuristic

import kiv.expr.Expr
import kiv.kivstate.Devinfo
import kiv.proof.{Goalinfo, Maingoaltype, Seq}
import kiv.rule.{Fmapos, Fmaposarg, Leftloc, Oktestres, Rightloc}
import kiv.tlrule.ExtractVars
import kiv.util.Basicfuns._
import kiv.util.Primitive._

/**
 * Basic TL heuristics.
 *
 * standard microstep: tl step: h_tl_step
 * switching to the main goal with the minimal step number: h_tl_switch
 */
object TLheuristics {
def h_tl_extractvars (seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Devinfo = {
  goalinfo.goaltype match {
   case Maingoaltype =>
     // Only the first antmainfmano antecedent formulas count as main formulas; later ones are
     // never offered to extract vars.
     val antfmas = seq.ant.take(goalinfo.antmainfmano)
     val sucfmas = seq.suc
     // prefer a succedent formula, otherwise fall back to an antecedent formula
     val fpos = orl(
       {val fpos = Fmapos(Rightloc, posfail_if((x: Expr) => ExtractVars.extractvars_pred(Rightloc, x, devinfo), sucfmas))
        // Both branches need an antecedent program, rgbox or rgdia formula, so without one the
        // heuristic fails even when a succedent formula matches.
        if (antfmas.exists(phi => phi.varprogexprp || phi.rgboxp || phi.rgdiap)) fpos else fail},
       {val fpos = Fmapos(Leftloc, posfail_if((x: Expr) => ExtractVars.extractvars_pred(Leftloc, x, devinfo), antfmas))
        if (antfmas.exists(phi => phi.varprogexprp || phi.rgboxp || phi.rgdiap)) fpos else fail})
     HeuristicSwitch.heu_switch("extract vars", Some(Fmaposarg(fpos)),
       Some(Oktestres), "tl extract vars", seq, goalinfo, devinfo)
   case _ => fail
  }
}

def h_tl_step (seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Devinfo = {
  // The List() default means a goal with no stored substitutions can still step; once VD induction
  // or a proof lemma has been recorded, stepping is refused.
  val substinfo0 = orl(goalinfo.get_goal_heuristic_info("apply VD ind substitutions").thelvdindinfo, List())

  if (substinfo0.nonEmpty)
  {
		println ("already applied vdinduction")
    fail
  }
  else
  {
  	val substinfo1 = orl (goalinfo.get_goal_heuristic_info("prooflemma substitutions").thelquantinfo, List())
  	if (substinfo1.nonEmpty)
  	{
  		println ("already applied proof lemma")

      fail
  	}
  	else
  	  HeuristicSwitch.heu_apply("step", "tl step", seq, goalinfo, devinfo)
  }
}

// return the current step number for a node
def get_stepnumber (goalinfo : Goalinfo): Int = orl(goalinfo.get_goal_heuristic_info("tl-step-number").thegoalvalue, 0)
  
// compute from the minimal step number the main goal node with that number.
// if the current node is the one -> fail
// if a different one -> return the switch goal devinfo
def h_tl_switch[A] (seq : A, goalinfo : Goalinfo, devinfo : Devinfo) = {
      val sysinfo = devinfo.devinfosysinfo
      val seqinfo = devinfo.devinfoseqinfo
      val unitinfo = devinfo.get_unitinfo
      val treeinfo = unitinfo.unitinfotreeinfo
      val tree = treeinfo.treeinfotree
      val gooses = seqinfo.filter(_.goaltype match {case Maingoaltype => true case _ => false})
      // A goal without a stored step number counts as 0, so it is always among the minimal ones.
      val stnumlist = for (goal <- gooses) yield (get_stepnumber(goal))

      val currentpos = goalinfo.goalno
      val minstepno = minlist(stnumlist)
      // With ties, the first matching main goal wins, so even a tied current goal may be switched
      // away from.
      val minpos = find((info: Goalinfo) => get_stepnumber(info) == minstepno, gooses).goalno

      // Failing here when already at the minimum keeps the heuristic from switching to the same
      // goal again.
      if (currentpos != minpos) devinfo.devinput_switch_goal_arg(sysinfo.treewindow, minpos) else fail
}

}
