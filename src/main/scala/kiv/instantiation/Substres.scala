package kiv.instantiation

import kiv.expr.Expr
import kiv.util.KivType

/**
 * Groups one substfma result; the two flags are stored as given and are not derived from
 * substreslist here.
 */
case class Substres(notmatchedfmas : List[(Expr, Int)], substreslist : Substlist, substresperfectp : Boolean, substrescompletep : Boolean) extends KivType with FindSubstsBasicSubstres
// result of substfma computation:
// notmatchfmas: fmas that were not matched
// substreslist: resulting dst expressions
// substresperfectp: complete instantiation which substitutes xov in all quantors?
// substrescompletep: are all quantors occuring in notmatchedfmas covered?
