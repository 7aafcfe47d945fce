/**
Match Cases.
*/

package kiv.parser

/**
 * One match arm of pattern and program: every query concatenates pattern results before program
 * results, and the case keyword comes first in both locations and progTokens.
 */
case class PreMatchCase(matchPat: PreExpr, prog: PrePExpr, caseToken: StringAndLocation) extends SourceLocation with ExtractPreExprs {
  override def locations: List[Location] = caseToken.loc :: matchPat.locations ++ prog.locations
  override def getAllPreExprs: List[PreExpr] = matchPat.getAllPreExprs ::: prog.getAllPreExprs 
  def labelTokens: List[PreLabelToken] = matchPat.labelTokens ::: prog.labelTokens
  def progTokens: List[StringAndLocation] = caseToken :: matchPat.progTokens ::: prog.progTokens
}
