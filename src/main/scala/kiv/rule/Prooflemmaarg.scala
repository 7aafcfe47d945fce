/*
 * Holds a tree path and a substitution list, answers true to prooflemmaargp and delegates printing
 * to the Prepenv.
 */
package kiv.rule

import kiv.instantiation.Substlist
import kiv.printer.{Prepenv, Prepobj}


case class Prooflemmaarg(override val thetreepath : List[Int], override val substlist : Substlist) extends Rulearg  {

  override def prooflemmaargp = true
  override def prep(container : Any, pos : Int, pe : Prepenv): Prepobj = pe.prep_prooflemmaarg(container, pos, this)

}
