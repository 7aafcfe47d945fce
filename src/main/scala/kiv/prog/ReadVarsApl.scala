/*
 * Lists the variables an actual parameter list reads, concatenated from all three parameter kinds
 * without removing duplicates.
 */
package kiv.prog

import kiv.util.Primitive._
import kiv.expr._
import kiv.spec.LabelRangedAssertions0

trait ReadVarsApl {
  this: Apl =>
  def readvars(labassertions: List[LabelRangedAssertions0], specname: String) : List[Xov] = {
    // Bare-variable output parameters add nothing; others add their free variables minus the top
    // function variable.
    val readout = aoutparams flatMap { case Xov(_,_,_) => Nil ; case f:Expr => remove(f.top_fctvar, f.free)}
                                 avalueparams.flatMap(_.readvars(labassertions, specname)) ++
                                 avarparams.flatMap(_.free) ++ readout
  }
}
