/*
 * Holds a recursive call's called expression, tests and blocked variables, and maps all three
 * through a morphism.
 */
package kiv.spec

import kiv.expr._
import kiv.util.KivType

case class RecCall(calledexpr : Expr, tests : List[Expr], blockedvars : List[Xov])
  extends KivType with ApplyMappingRecCall {

  def apply_morphism(morph : Morphism) : RecCall =
    RecCall(calledexpr.apply_morphism(morph), tests.map(_.apply_morphism(morph)), blockedvars.map(_.ap_morphism_xov(morph)))

}
