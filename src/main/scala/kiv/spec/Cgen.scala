/*
 * Holds a named Gen with a comment; prep forwards itself to prep_cgen.
 */
package kiv.spec

import kiv.util._
import kiv.printer._

case class Cgen(genname : String, gen: Gen, gencomment : String) extends KivType {
  override def prep (container : Any, pos : Int, pe : Prepenv) : Prepobj = pe.prep_cgen(container, pos, this)
}
