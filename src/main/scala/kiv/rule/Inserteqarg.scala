/*
 * Rule argument bundling a formula position, rotate and drop flags and integer paths; printing
 * preparation is passed to the Prepenv.
 */
package kiv.rule

import kiv.parser._
import kiv.printer.Prepenv
import kiv.mvmatch._

case class Inserteqarg(override val inserteqfmapos : Fmapos, override val inserteqrotatep : Boolean,  override val inserteqdropp : Boolean,  override val inserteqpaths : List[List[Int]])
                extends Rulearg with PatRulearg with PrePatRulearg {
  /**
   * Serves as its own pattern argument, with no conversion.
   */
  def toPatRulearg = this
  override def inserteqargp = true
  override def prep(container: Any, pos : Int, pe : Prepenv) =
    pe.prep_inserteqarg(container, pos, this)}
