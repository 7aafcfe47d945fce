/*
 * Pairs labelled operation declarations with invariants, each scoped to a list of label ranges;
 * printing goes to prep_labopdeclswithassertions.
 */
package kiv.prog

import kiv.expr.Expr
import kiv.printer.{Prepobj, Prepenv}
import kiv.spec.LabelRange
import kiv.util.KivType

case class
LabOpdeclsWithAssertions(labopdecllist: List[LabOpdecl],
                      labinvariants: List[(List[LabelRange], Expr)]) extends KivType
{
 override def prep(container: Any, pos: Int, pe: Prepenv) : Prepobj = pe.prep_labopdeclswithassertions(container, pos, this)
}
