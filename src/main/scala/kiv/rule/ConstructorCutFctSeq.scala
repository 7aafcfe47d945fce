package kiv.rule
import kiv.expr.Expr

import kiv.proof.Seq
import kiv.signature.Signature

trait ConstructorCutFctSeq {s : Seq =>

  //Returns Operation that makes up the recursive axiom and argument descrimination positions (if sequence
  // is a sequent that is an recursive axiom of a constructor-based fct revised top-level signature).
  def get_defined_sym_of_recursive_ax(topsig : Signature, genpair : (List[kiv.expr.InstOp], List[kiv.expr.InstOp])) : Option[(Expr, List[Int])] =
    // Only a sequent with no antecedent and exactly one succedent formula qualifies; anything else
    // yields None.
    if (s.ant.isEmpty && s.suc.length==1) s.suc.head.asInstanceOf[ConstructorCutFctExpr].get_defined_sym_of_recursive_axfma(topsig, genpair)
    else None

  }
