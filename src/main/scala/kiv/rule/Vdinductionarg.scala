/*
 * Pairs a Substlist with a list of Ints as one rule argument, flagged by vdinductionargp and
 * printed through Prepenv.
 */
package kiv.rule

import kiv.printer.{Prepenv, Prepobj}
import kiv.instantiation.Substlist

case class Vdinductionarg(override val substlist : Substlist, override val theints : List[Int]) extends Rulearg {
  override def vdinductionargp = true
  override def prep(container:Any,pos:Int,pe : Prepenv) : Prepobj =
    pe.prep_vdinductionarg(container,pos,this)
}
