/*
 * Singleton location answering true to leftlocp and printed via prep_leftloc.
 */
package kiv.rule

import kiv.printer.{Prepobj, Prepenv}

case object Leftloc extends Fmaloc {
  override def leftlocp: Boolean = true

  override def prep(container : Any, pos : Int, pe : Prepenv) : Prepobj = pe.prep_leftloc(container, pos, this)}
