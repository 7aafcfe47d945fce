package kiv.heuristic

import kiv.util.{Primitive, Basicfuns}
import kiv.proof.{Seq, Goalinfo, Maingoaltype}
import kiv.rule.{Rightloc, Fmapos, Oktestres, Fmaposlistarg, Leftloc, ExecWhile}
import kiv.kivstate.Devinfo
import kiv.printer.Prettyprint

object ExecuteLoop {
  /**
   * Checks that the antecedent formula at pos in the old sequent is a wp-formula starting
   * with a loop and returns its position in the antecedent of the new sequent.
   * Otherwise an exception is thrown.
   */
  def checked_looppos(pos : Int, oldseq : Seq, newseq : Seq) = {
    // pos is 1-based, matching Fmapos(Leftloc, pos).
    val phi = oldseq.ant(pos-1)
    if (phi.WPFmap && phi.leading_stm_dlphi.loopp) Primitive.posfail(phi, newseq.ant)
    else Basicfuns.print_error_anyfail(Prettyprint.lformat("Internal Error:~% ~A~%~% should be a loop formula", phi))
  }

  /**
   * Applies execute loop to the first dl formula in the antecedent that passes the strong
   * execute loop test, together with the first succedent formula. Unless noweakp is set,
   * the resulting loop formula is then weakened, if possible.
   * 
   * @param   noweakp    flag, whether only exec loop is applied without weakening (true)
   */
  // only the first succedent formula is considered
  def heu_execute_loop(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo, noweakp : Boolean) = 
    if (goalinfo.goaltype != Maingoaltype) Basicfuns.fail
    else {
      // With an induction hypothesis, one more antecedent formula follows the DL formulas and is
      // skipped as well.
      val no = if (!goalinfo.indhypp) goalinfo.antmainfmano else 1 + goalinfo.antmainfmano                     
      val plant = seq.ant.drop(no)      // the formulas after the DL-Fmas
      // Only the first antecmainfmano antecedent formulas are candidates for the loop.
      val dlseq = seq.ant.take(goalinfo.antmainfmano)
      // Without a succedent main formula there is nothing to pair the loop with.
      if (0 == goalinfo.sucmainfmano) Basicfuns.fail
      else {
        val phisuc = seq.suc.head    // we are looking at the first DL formula
        val sysinfo = devinfo.devinfosysinfo
        val base = devinfo.devinfobase
        val pos = Primitive.posfail_if((phiant: kiv.expr.Expr) =>
                                       !ExecWhile.strong_execute_loop_test(seq, (phiant, phisuc), plant, goalinfo, devinfo).notestresp, dlseq)
        val devinfo1 = 
          HeuristicSwitch.heu_switch("execute loop", Some(Fmaposlistarg(List(Fmapos(Leftloc, pos), Fmapos(Rightloc, 1)))), Some(Oktestres), 
                                     if (noweakp) "exec loop" else "execute loop", seq, goalinfo, devinfo)
        // A failed weakening is not fatal: the result of execute loop alone is returned.
        if (noweakp) devinfo1
        else Basicfuns.orl(() => {val new_goal = devinfo1.devinfoseq
                                  // Executing the loop can move the formula, so its position is
                                  // looked up again in the new sequent.
                                  val looppos = checked_looppos(pos, seq, new_goal)
                                  val new_info = devinfo1.devinfogoalinfo
                                  HeuristicSwitch.heu_switch("weakening", Some(Fmaposlistarg(List(Fmapos(Leftloc, looppos)))), Some(Oktestres), 
                                                             "execute loop", new_goal, new_info, devinfo1)},
                            () => devinfo1)
      }
    }
  
  def h_execute_loop(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) = heu_execute_loop(seq, goalinfo, devinfo, false)
  def h_exec_loop(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) = heu_execute_loop(seq, goalinfo, devinfo, true)

}
