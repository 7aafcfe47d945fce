package kiv.heuristic

import kiv.expr.Op
import kiv.signature.GlobalSig
import kiv.spec.Spec

/**
 * Functions for specifications of heaps (pointer structures), used by the heap variant of the
 * assignment rules: an assignment to a variable of a heap sort whose new value mentions the
 * variable itself is not executed by substitution when the antecedent holds facts about it.
 */
object HeapFct {

  /**
   * The congruence operations of the specification: the predicates of its signature that relate
   * two values of one (non boolean) sort, s x s -> bool, other than equality. Their first argument
   * sort is a heap sort.
   */
  def congops_of_spec(spec: Spec): List[Op] =
    spec.specsignature.oplist.filter { op =>
      val ty = op.typ
      ty.funtypep && ty.typ == GlobalSig.bool_type && ty.typelist.length == 2 &&
        ty.typelist.head == ty.typelist(1) && ty.typelist.head != GlobalSig.bool_type &&
        ty.typelist.head.tyapp && op != GlobalSig.eq_rop
    }
}
