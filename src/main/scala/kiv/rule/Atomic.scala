/*
 * Defines a proof rule that applies to a weakest-precondition formula whose leading statement is
 * atomic, on the right or left side of a sequent, and rewrites that statement into a guarded if
 * with abort. check decides when the rule applies, modify returns exactly one rewritten formula,
 * and update passes goal bookkeeping to the generic routine.
 */
package kiv.rule

import kiv.expr.{WPFma, Expr}
import kiv.kivstate.Devinfo
import kiv.prog.{If, Abort, Atomic}
import kiv.proof.{Tree, Goalinfo}

class AtomicRule(_location : kiv.rule.Fmaloc)
  extends SimpleRule(_location,
                     false,
                     "atomic " + (if (_location==kiv.rule.Rightloc) "right" else "left"),
                     Set(kiv.proof.Maingoaltype))
{
  /* Checks for atomic progs are simple. */
  def check(e : Expr, d : Devinfo) : Boolean =
      e.WPFmap && e.leading_seq_stm_phi.atomicp

  def modify(phi : Expr, restseq : kiv.proof.Seq, devinfo : Devinfo): List[Expr] =
     modify_atomic(phi, devinfo)

  // replaces the leading atomic statement by "if bxp then prog else abort"
  def modify_atomic(e : Expr, d : Devinfo): List[Expr] = {
    // The casts here and below hold only if check has already confirmed a WP formula with an
    // atomic leading statement.
    val atom = e.leading_seq_stm_phi.asInstanceOf[Atomic]
    val newprog = If(atom.simplebxp, atom.prog, Abort)
    val newe = e.asInstanceOf[WPFma].repl_leading_stm_wpfma(Some(newprog))
    List(newe)
  }

  def update(tree: Tree, goalinfo: Goalinfo, restargs: kiv.rule.Rulerestarg) : List[Goalinfo] =
    RuleGenerator.generic_update_fun(tree, goalinfo, restargs)

}

object AtomicRight extends AtomicRule(Rightloc)

object AtomicLeft extends AtomicRule(Leftloc)
