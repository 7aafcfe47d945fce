package kiv.expr

import kiv.prog._
import kiv.util.Basicfuns

/* Test functions yielding a Boolean value */

trait TestsFctProg {
  this: Prog =>

  /**
   * While, while*, loop and star programs.
   */
  private def anyloopp: Boolean = whilep || itlwhilep || loopp || pstarp

  /**
   * Adds the procedures called by this program to doneprocs, following the calls into the bodies
   * of their declarations in apdl (a procedure without declaration is added without body). Each
   * procedure is visited once. With failonloop a loop (while, loop or star program) fails.
   */
  def rec_called(doneprocs: List[Proc], apdl: List[Procdecl], failonloop: Boolean): List[Proc] = {
    if (failonloop && anyloopp) Basicfuns.fail()
    val withparts = direct_pexprs.foldLeft(doneprocs)((dprocs, pex) => pex.rec_called(dprocs, apdl, failonloop))
    this match {
      case Call(proc, _) => rec_called_proc(proc, withparts, apdl, failonloop)
      case Bcall(proc, _, _) => rec_called_proc(proc, withparts, apdl, failonloop)
      case _ => withparts
    }
  }

  private def rec_called_proc(proc: Proc, doneprocs: List[Proc], apdl: List[Procdecl], failonloop: Boolean): List[Proc] =
    if (doneprocs.contains(proc)) doneprocs
    else apdl.find(_.proc == proc) match {
      case Some(pd) => pd.prog.rec_called(doneprocs :+ proc, apdl, failonloop)
      case None => doneprocs :+ proc
    }

  /**
   * A flat statement contains no loop and calls only procedures that are declared in apdl, are not
   * already on the call path alreadycalled (no recursion) and have flat bodies.
   */
  def is_flat_stm(alreadycalled: List[Proc], apdl: List[Procdecl]): Boolean =
    !anyloopp && direct_pexprs.forall(_.is_flat_stm(alreadycalled, apdl)) && (this match {
      case Call(proc, _) => is_flat_call(proc, alreadycalled, apdl)
      case Bcall(proc, _, _) => is_flat_call(proc, alreadycalled, apdl)
      case _ => true
    })

  private def is_flat_call(proc: Proc, alreadycalled: List[Proc], apdl: List[Procdecl]): Boolean =
    !alreadycalled.contains(proc) &&
      apdl.find(_.proc == proc).exists(pd => pd.prog.is_flat_stm(proc :: alreadycalled, apdl))
}
