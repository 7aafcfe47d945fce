/*
 * Singleton location answering true to rightlocp and printed via prep_rightloc.
 */
package kiv.rule

import kiv.printer.{Prepobj, Prepenv}

case object Rightloc extends Fmaloc {
  override def rightlocp: Boolean = true

  override def prep(container : Any, pos : Int, pe: Prepenv) : Prepobj = pe.prep_rightloc(container, pos, this)}
