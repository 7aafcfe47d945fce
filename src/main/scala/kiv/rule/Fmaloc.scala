package kiv.rule

import kiv.util.KivType

/**
 * Side of a sequent: Leftloc (antecedent) or Rightloc (succedent).
 */
abstract class Fmaloc extends KivType {
  def leftlocp : Boolean = false
  def rightlocp() : Boolean = false
}
