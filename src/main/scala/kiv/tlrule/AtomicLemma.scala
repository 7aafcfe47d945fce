package kiv.tlrule

import kiv.expr._
import kiv.kivstate.Devinfo
import kiv.proof._
import kiv.rule._
import kiv.util.Basicfuns.orl

/**
 * tl apply atomic lemma: a lemma about one atomic step applies to a temporal program formula
 * ([: vl | prog] on the left, rely-guarantee box or diamond on the right, as tl atomic left/right)
 * whose leading statement is an atomic block.
 */
object AtomicLemma {

  def tl_apply_atomic_lemma_pred(loc: Fmaloc, phi: Expr, devinfo: Devinfo): Boolean =
    (if (loc.leftlocp) phi.varprogexprp else phi.rgboxp || phi.rgdiap) &&
      orl(phi.prog.leading_seq_stm.atomicp, false)

  def tl_apply_atomic_lemma_test_arg(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg): Testresult =
    RuleGenerator.gen_test_arg_both(tl_apply_atomic_lemma_pred)(seq, goalinfo, devinfo, arg)
}
