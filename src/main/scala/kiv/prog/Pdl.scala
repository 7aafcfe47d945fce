/*
 * Groups procedure declarations with a private flag and an optional expression list.
 */
package kiv.prog

import kiv.expr._
import kiv.util._

case class Pdl(procdecllist1:List[Procdecl],private val functional_pdlp:Boolean,private val globvars_pdl:Option[List[Expr]])
  extends KivType {
}
