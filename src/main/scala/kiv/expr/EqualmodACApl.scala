/*
 * Compares actual parameter lists: variable and output parameters element by element by reference,
 * value parameters pairwise modulo AC.
 */
package kiv.expr

import kiv.prog._
import kiv.util._

trait EqualmodACApl {
  this: Apl =>
  def eqlmod_ac(cobj: Apl): Boolean =
    Primitive.list_equals_eq(this.avarparams, cobj.avarparams) &&
      Primitive.list_equals_eq(this.aoutparams, cobj.aoutparams) &&
      Primitive.Forall2((ter1: PExpr, ter2: PExpr) => ter1.eql_mod_ac(ter2), this.avalueparams, cobj.avalueparams)
}
