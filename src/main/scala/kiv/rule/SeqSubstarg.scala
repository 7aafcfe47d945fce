/*
 * Pairs a sequent with a substitution list; its type flag answers true and printing goes to the
 * environment's matching handler.
 */
package kiv.rule

import kiv.instantiation.Substlist
import kiv.proof.Seq
import kiv.printer.{Prepenv, Prepobj}



case class SeqSubstarg(override val theseq: Seq, override val substlist: Substlist) extends Rulearg
{
  override def seqsubstargp: Boolean = true

  override def prep(container : Any, pos : Int, pe: Prepenv): Prepobj = pe.prep_seqsubstarg(container, pos, this)
}
