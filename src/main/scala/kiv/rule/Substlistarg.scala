/*
 * Wraps a Substlist as a rule argument, flagged by substlistargp and printed through the Prepenv
 * substlist-argument preparer.
 */
package kiv.rule

import kiv.printer.{Prepenv, Prepobj}
import kiv.instantiation.Substlist

case class Substlistarg(override val substlist : Substlist) extends Rulearg {
  override def substlistargp = true
  override def prep(container:Any,pos:Int,pe : Prepenv) : Prepobj =
    pe.prep_substlistarg(container,pos,this)

}
