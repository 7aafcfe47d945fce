/*
 * Holds a link target and its text, and hands pretty-print preparation to Prepenv.prep_htmllink.
 */
package kiv.latex

import kiv.printer.{Prepenv, Prepobj}
import kiv.util.KivType

//Datatypes
case class Htmllink(htmltarget: String, htmlstring: String) extends KivType {
  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = pe.prep_htmllink(container, pos, this)
}
