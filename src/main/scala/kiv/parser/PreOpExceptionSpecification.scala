/**
Exception specifications.
*/

package kiv.parser

/**
 * Operator-bound exception specification: locations list operator then expression, and only a
 * concrete PreOp joins the extracted expressions, a PreOpmv does not.
 */
case class PreOpExceptionSpecification(oporopmv: PreOpOrOpmv, _expr: PreExpr) extends PreExceptionSpecification(_expr) {
  override def locations: List[Location] = oporopmv.locations ++ expr.locations
  def getAllPreExprs: List[PreExpr] = oporopmv match {
    case op: PreOp => op :: expr :: Nil
    case opmv: PreOpmv => expr :: Nil
  }
}
