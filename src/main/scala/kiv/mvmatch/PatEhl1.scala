/*
 * Pattern that holds an explicit list of handler patterns; patehl1p answers true, and printing
 * goes through Prepenv.prep_patehl1.
 */
package kiv.mvmatch

import kiv.printer.{Prepenv, Prepobj}

case class PatEhl1(override val pathandlers: List[PatExceptionHandler]) extends PatEhl {
  override def patehl1p = true
  override def prep(container: Any, pos : Int, pe: Prepenv): Prepobj = pe.prep_patehl1(container,pos,this)
}
