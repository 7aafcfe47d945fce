package kiv.prog

import kiv.printer.Prepenv
import kiv.printer.Prepobj

import kiv.expr._

/**
 * Random assignment x := ?: x gets an arbitrary value of its type.
 */
case class Rasg(vari : Xov) extends Assign {
  override def rasgp() : Boolean = true
  override def prep(container : Any, pos : Int, pe : Prepenv) : Prepobj = pe.prep_rasg(container, pos, this)
}
