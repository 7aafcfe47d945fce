/*
 * Wraps another rule argument with a rule name and formula position; printing passes it to the
 * annotation handler of the print environment.
 */
package kiv.rule

import kiv.printer.{Prepenv, Prepobj}



/* Other arguments. */

case class Annotationrulearg(override val rulename: String, override val therulearg: Rulearg, override val thefmapos: Fmapos) extends Rulearg
{
  override def annotationruleargp: Boolean = true

  override def prep(container : Any, pos : Int, pe: Prepenv): Prepobj = pe.prep_annotationrulearg(container, pos, this)
}
