package kiv.rewrite

import kiv.expr.{NumOp, Op}
import kiv.simplifier.Csimprule
import kiv.util.KivType

/**
 * The associativity, commutativity and cancellation laws known to the simplifier, each with the
 * simplifier rule (lemma) it comes from. Matching modulo AC uses them once they are installed with
 * InstallCode.maybe_install_ac.
 */
case class ACIList(assocrules: List[(Op, Csimprule)], commrules: List[(Op, Csimprule)],
                   cancelrules: List[(Op, Boolean, Csimprule)]) extends KivType {

  /** The rule stating that op is associative, if there is one. */
  def assocrule(op: NumOp): Option[Csimprule] = assocrules.find(_._1 == op).map(_._2)
  /** The rule stating that op is commutative, if there is one. */
  def commrule(op: NumOp): Option[Csimprule] = commrules.find(_._1 == op).map(_._2)
  /** The associative operations (the arguments of their applications are flattened in nets). */
  def afcts: List[Op] = assocrules.map(_._1)
  /** The commutative operations. */
  def cfcts: List[Op] = commrules.map(_._1)

  def isEmpty: Boolean = assocrules.isEmpty && commrules.isEmpty && cancelrules.isEmpty
}
