/*
 * Exception-handler pattern whose ehlmvp answers true; its symbol doubles as the MVentry entrysym,
 * and printing is passed on to Prepenv.prep_ehlmv.
 */
package kiv.mvmatch

import kiv.printer.{Prepenv, Prepobj}
import kiv.signature.MVentry

case class Ehlmv(override val ehlmvsym: Symbol) extends PatEhl with MVentry{
def entrysym = ehlmvsym
  override def ehlmvp = true
  override def prep(container: Any, pos : Int, pe: Prepenv): Prepobj = pe.prep_ehlmv(container,pos,this)
}
