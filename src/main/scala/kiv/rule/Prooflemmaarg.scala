package kiv.rule

import kiv.instantiation.Substlist
import kiv.printer.{Prepenv, Prepobj}


/**
 * Overrides only the type flag and the printing hook of Rulearg.
 */
case class Prooflemmaarg(thetreepath : List[Int], substlist : Substlist) extends Rulearg  {

  override def prooflemmaargp = true
  override def prep(container : Any, pos : Int, pe : Prepenv): Prepobj = pe.prep_prooflemmaarg(container, pos, this)

}
