package kiv.rule

import kiv.util.KivType

/**
 * Kind of a rule's reduction: Refineredtype (the goal is refined into the premises of the result
 * tree) or Adjustredtype.
 */
abstract class Redtype extends KivType {
  def refineredtypep : Boolean = false
  def adjustredtypep : Boolean = false
}
