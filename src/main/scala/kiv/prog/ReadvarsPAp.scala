/*
 * Read variables of an application are the duplicate-free union of those of all its parts.
 */
package kiv.prog

import kiv.util.Primitive._
import kiv.expr.PAp
import kiv.spec.LabelRangedAssertions0

trait ReadvarsPAp {
  this: PAp =>
    def readvars(labassertions: List[LabelRangedAssertions0], specname: String) = detunionmap_eq((_: kiv.expr.PExpr).readvars(labassertions, specname), papexprs)
}
