/*
 * Rule argument pairing a formula position with left and right rely-guarantee abstractions, whose
 * printing is handed to Prepenv.
 */
package kiv.rule

import kiv.printer.{Prepenv, Prepobj}

case class RgParCompLemmaArg(override val thefmapos: Fmapos, left: RgProgramAbstraction, right: RgProgramAbstraction) extends Rulearg {
  override def rgparcomplemmaargp: Boolean = true
  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = {pe.prep_par_comp_lemma(container, pos, this)}
}
