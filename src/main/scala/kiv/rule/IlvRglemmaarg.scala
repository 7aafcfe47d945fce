/*
 * Immutable rule argument pairing a left and a right lemma reference, each with optional
 * spec/instance names, lemma sequent and instantiation list, plus one formula position.
 */
package kiv.rule

import kiv.printer.{Prepobj, Prepenv}
import kiv.proof.Seq
import kiv.instantiation.Instlist

case class IlvRglemmaarg(optspecinst_l : Option[(String,String)],
                         lemmaname_l : String,
                         lemmaseq_l : Seq,
                         inst_l : Instlist,
                         optspecinst_r : Option[(String,String)],
                         lemmaname_r : String,
                         lemmaseq_r : Seq,
                         inst_r : Instlist,
                         override val thefmapos: Fmapos) extends Rulearg {
  override def ilvrglemmaargp = true
  /**
   * Printing is delegated to the environment's ilvrglemmaarg handler, which gets this argument
   * with its container and position.
   */
  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = pe.prep_ilvrglemmaarg(container, pos, this)
}
