/*
 * Base class for parsed declarations that have a procedure symbol and a program body. It collects
 * the procedure calls they make, given a name-to-procedure map of known procedures.
 */
package kiv.parser
import kiv.prog._

abstract class PreDeclaration extends ExtractPreExprs with ExtractTokens with SourceLocation {
  val declname : StringAndLocation
  override def keywordTokens : List[StringAndLocation] = List()
  def keywordlocations : List[Location] = keywordTokens map (_.loc)
  def declarationProcSym : SymbolAndLocation
  def declarationPreProc(knownProcs : Map[String, Proc]): Option[PreProc]
  def declarationProg : PrePExpr
  /**
   * The declared symbol comes first, then each body call's symbol paired with that call's
   * location.
   */
  def getAllProcSyms(knownProcs : Map[String, Proc]) : List[SymbolAndLocation] =
      declarationProcSym::(declarationProg.getAllPreProc(knownProcs) map (preproc => SymbolAndLocation(preproc.proc.procsym, preproc._loc)))
  /**
   * Unlike getAllProcSyms, body calls come first here, and the declaration's own PreProc, if
   * present, comes last.
   */
  def getAllPreProc(knownProcs : Map[String, Proc]) : List[PreProc] = {
    val allPreProc = declarationProg.getAllPreProc(knownProcs)
    allPreProc:::(declarationPreProc(knownProcs).toList)
  }
  def declarationComment : Option[StringAndLocation] = None
}
