/*
 * Picks and applies the next symbolic-execution or split step on a main goal.
 * symbolic_execution_rules builds an ordered candidate list with the assign rules first.
 * heu_symbolic_execution_h applies the first candidate whose argument check passes, via
 * HeuristicSwitch.heu_switch. If none passes, h_symbolic_execution falls back to locating an
 * assignment formula itself, preferring the antecedent. h_split applies split at the first split
 * position found in the antecedent.
 */
package kiv.heuristic

import scala.annotation.tailrec

import kiv.expr._
import kiv.kivstate.Devinfo
import kiv.rule._
import kiv.util._
import kiv.util.ScalaExtensions.ListExtensions
import kiv.proof._

/**Symbolic Execution Heuristic**/
object SymbolicExecution {
  /**
   * heap_assign selects the heap-aware assign rules instead of the plain ones. The rest are looked
   * up by name in KivRules.rules, so list order is the order in which rules are tried.
   */
  def symbolic_execution_rules(heap_assign : Boolean) : List[Rule] = {
    val red_list = List("abort right", "abort left", "skip right", "skip left", "atomic right", 
                        "atomic left", "assert right", "assert left", 
                        "if positive right", "if negative right", "if positive left", "if negative left",  
                        "let right", "let left", "choose left", "choose right","or left","or right",
                        "flatten call left", "flatten call right", ThrowLeft.name, ThrowRight.name, 
                        TryCatchLeft.name, TryCatchRight.name)

    val assignrules = if (heap_assign) List(KivRules.heap_assign_r_rule,KivRules.heap_assign_l_rule) 
                      else List(KivRules.assign_r_rule,KivRules.assign_l_rule)
    assignrules ::: red_list.map(KivRules.get_rule (_, KivRules.rules))
  }

  @tailrec
  def heu_symbolic_execution_h (red_list : List[Anyrule], seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Devinfo = {
    // Running out of candidates fails, which lets the caller's fallback take over.
    if (red_list.isEmpty) Basicfuns.fail
    else{
      val redu = red_list.head
      // Each rule is checked with Emptyarg, and a Failure from the check is rethrown as
      // Brancherror.
      val test_res = try {
        redu.checkArguments(seq,goalinfo,devinfo,Emptyarg)
      } catch {
        case Failure => throw(new Brancherror)
      }
      // notestresp marks a rule that does not apply. The first other result is passed on to
      // heu_switch together with the rule name.
      if (!test_res.notestresp){
        HeuristicSwitch.heu_switch(redu.name, Some(Emptyarg), Some(test_res), "symbolic execution", seq, goalinfo, devinfo)
      }
      else heu_symbolic_execution_h(red_list.tail, seq, goalinfo, devinfo)
    }
  }

  def h_symbolic_execution (seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Devinfo = {
    if(goalinfo.goaltype!=Maingoaltype) Basicfuns.fail
    else{
      val useheapasg=devinfo.devinfosysinfo.sysoptions.useheapasgp
      // If the rule list fails, positions are searched directly and assign is applied with
      // Oktestres.
      Basicfuns.orl(heu_symbolic_execution_h(symbolic_execution_rules(useheapasg), seq, goalinfo, devinfo), 
        {val (redstring,arg) = 
          if (useheapasg) {
            // In heap mode, the heap assign test uses the congruence-operation sorts (each the
            // head of its operation's type list) together with the antecedent's Ap formulas. Ap
            // formulas themselves are excluded on the left.
            val congsorts = HeapFct.congops_of_spec(devinfo.devinfosysinfo.sysdatas.dataspec).map(_.typ.typelist.head.tyco)
            val (antaps,ant_fmas) = seq.ant.partitionType[Ap]
            val ant_pos_opt = 
      		  Primitive.position_test((x:Expr) => !x.isInstanceOf[Ap] && AssignRule.heap_dl_assign_test_phi(x, antaps, congsorts), seq.ant)  
            // position_test yields 0 when no formula matches, and the succedent is searched only
            // in that case.
            if (ant_pos_opt!=0) ("assign left", Fmaposarg(Fmapos(Leftloc,ant_pos_opt)))
            else {val suc_pos_opt = Primitive.position_test((x:Expr) => AssignRule.heap_dl_assign_test_phi(x, antaps, congsorts), seq.suc )
              // No assignment on either side fails the heuristic.
              if (suc_pos_opt==0) Basicfuns.fail
              else ("assign right", Fmaposarg(Fmapos(Rightloc,suc_pos_opt)))}} 
          else {
      		val ant_pos_opt = Primitive.position_test(AssignRule.dl_assign_test_phi, seq.ant)  
            if (ant_pos_opt!=0) ("assign left", Fmaposarg(Fmapos(Leftloc,ant_pos_opt)))
            else {val suc_pos_opt = Primitive.position_test(AssignRule.dl_assign_test_phi, seq.suc )
              if (suc_pos_opt==0) Basicfuns.fail
              else ("assign right", Fmaposarg(Fmapos(Rightloc,suc_pos_opt)))}}
        HeuristicSwitch.heu_switch(redstring, 
                          Some(arg), Some(Oktestres),
                          "symbolic execution", seq, goalinfo, devinfo)}) 
    }
  }

  def h_split (seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Devinfo = {
    if(goalinfo.goaltype!=Maingoaltype) Basicfuns.fail
    else{
      // Only the antecedent is searched, yet the returned position's location decides between
      // split left and split right.
      val fma_pos = Split.get_first_split_left(seq.ant)
      val redstring = if(fma_pos.theloc.leftlocp) "split left" else "split right" 
      HeuristicSwitch.heu_switch(redstring, 
                          Some(Fmaposarg(fma_pos)), Some(Oktestres),"split", seq, goalinfo, devinfo)
    }
  }
}
