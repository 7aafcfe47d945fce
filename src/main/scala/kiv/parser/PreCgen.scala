/*
 * Parsed generator clause; precgentocgen builds a Cgen from the name, generator and comment,
 * dropping the keyword, sorts and operations.
 */
package kiv.parser
import kiv.spec.{Cgen, Gen}
import kiv.util.KivType
import kiv.expr.Type

case class PreCgen(genKeyword: StringAndLocation, genname : StringAndLocation, gen : Gen, pregensortlist : List[Type], pregenoplist : List[PreExpr], optcomment : StringAndLocation) extends KivType
{
  def precgentocgen = Cgen(genname.str, gen, optcomment.str)
}
