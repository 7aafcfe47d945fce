package kiv.spec

import kiv.expr.Xov
import kiv.util.KivType

/**
 * What a definition defines: an operation (DefOp) or the equality of a type (DefEq). Used as the
 * key of unfold tables and definition hierarchies.
 */
abstract class AnyDefOp extends KivType {
  def defopp: Boolean = false
  def defeqp: Boolean = false
  def apply_morphism(morph: Morphism): AnyDefOp
  def apply_mapping(mapp: Mapping, genvars: List[Xov], actvars: List[Xov]): List[AnyDefOp]
  def pprint: String
}
