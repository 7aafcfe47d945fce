package kiv.spec

import kiv.expr._
import kiv.signature.GlobalSig

case class CrashSpecification(crashpred: Option[Expr],
                              crashdomain: Option[Expr],
                              withcrashneutrality: Boolean,
                              syncedpred: Expr,
                              reexecrestriction: Expr,
                              introducingsynced: Boolean,
                              crashclassifier: Option[Xov],
                              classifierinit: Option[Expr],
                              introducingclassifier: Boolean,
                              syncedwhen: Option[Lambda],
                              localcrash: Option[Expr],
                              globalcrash: Option[Expr],
                              recoveryproc: Option[ProcRestricted]) extends ApplyMappingCrashSpecification with ApplyMorphismCrashSpecification {
  def crashDefined: Boolean = crashpred.isDefined
  def recoveryDefined: Boolean = recoveryproc.isDefined
  /**
   * Without a crash predicate this is true_op, and any crash domain is ignored.
   */
  def getCrashWithoutDomain: Expr = crashpred.getOrElse(GlobalSig.true_op)
  /**
   * Conjoins the domain, moved to the old state, with the crash predicate's conjuncts. For
   * example, domain p(x) with crash q ∧ r gives p(old x) ∧ q ∧ r. Without a crash predicate the
   * result is true_op.
   */
  def getCrashWithDomain: Expr = {
    crashpred.map(crashpred => {
      // A missing domain counts as true_op.
      val crashdomain = this.crashdomain.getOrElse(GlobalSig.true_op)
      val freevars = crashdomain.free
      //Note: we make all vars old: even if the state at the point of crash is not known,
      // per definition it is equal to the state before normal continuation or crash
      val crashdomainold = crashdomain.subst(freevars, freevars map OldXov, true, false)
      FormulaFct.mk_t_f_conjunction(crashdomainold :: crashpred.split_conjunction)
    }).getOrElse(GlobalSig.true_op)
  }
}
