package kiv.simplifier

import kiv.expr.Xov
import kiv.spec.{AnyDefOp, Mapping, Morphism}
import kiv.util.KivType

/**
 * A recursive definition of an operation (or of an equation type) with recdefrank arguments: the
 * names of the lemmas that define it (used for unfolding) and the operations its definition
 * calls.
 */
case class RecDef(recdefop: AnyDefOp, recdefrank: Int, recdeflemmanames: List[String], recdefcalledops: List[AnyDefOp])
    extends KivType {

  def apply_morphism(morph: Morphism): RecDef =
    RecDef(recdefop.apply_morphism(morph), recdefrank, recdeflemmanames, recdefcalledops.map(_.apply_morphism(morph)))

  /**
   * The definitions for the images of the operation under the mapping (none if it has no image
   * that is an operation).
   */
  def apply_mapping(mapp: Mapping, spvars: List[Xov], avars: List[Xov]): List[RecDef] = {
    val calledops = recdefcalledops.flatMap(_.apply_mapping(mapp, spvars, avars)).distinct
    recdefop.apply_mapping(mapp, spvars, avars).map(op => RecDef(op, recdefrank, recdeflemmanames, calledops))
  }
}
