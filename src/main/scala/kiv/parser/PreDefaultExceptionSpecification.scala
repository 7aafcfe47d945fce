/**
Exception specifications.
*/

package kiv.parser

/**
 * Default exception specification: its locations and its only extracted expression both come from
 * the single wrapped expression.
 */
case class PreDefaultExceptionSpecification(_expr: PreExpr) extends PreExceptionSpecification(_expr) {
  override def locations: List[Location] = expr.locations
  def getAllPreExprs: List[PreExpr] = expr :: Nil
}
