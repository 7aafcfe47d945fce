/*
 * Collects the terms of every antecedent and succedent formula and removes duplicates.
 */
package kiv.expr

import kiv.proof.Seq
import kiv.util.Primitive.FlatMap

trait VariablesSeq { this: Seq =>
  def terms_of_seq(elimrulep: Boolean, elimheup: Boolean): List[Expr] =
    FlatMap((expr: Expr) => expr.terms_of_expr(elimrulep, elimheup))(ant:::suc).distinct
}
