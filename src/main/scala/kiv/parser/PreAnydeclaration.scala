package kiv.parser

import kiv.prog.Proc

/**
 * A procedure declaration of an enriched or generic specification (with or without
 * properties): name, procedure declaration, comment and keywords.
 */
abstract class PreAnydeclaration extends PreDeclaration {
  def preprocdecl: PreProcdecl
  def declarationProcSym: SymbolAndLocation =
    SymbolAndLocation(preprocdecl.preproc.proc.procsym, preprocdecl.preproc._loc)
  def declarationPreProc(knownProcs: Map[String, Proc]): Option[PreProc] = Some(preprocdecl.preproc)
  def declarationProg: PrePExpr = preprocdecl.preprog
  def getAllPreExprs: List[PreExpr] = Option(preprocdecl).toList.flatMap(_.getAllPreExprs)
  def progTokens: List[StringAndLocation] = Option(preprocdecl).toList.flatMap(_.preprog.progTokens)
  def labelTokens: List[PreLabelToken] = Option(preprocdecl).toList.flatMap(_.preprog.labelTokens)
  override def locations: List[Location] = declname.loc :: Option(preprocdecl).toList.flatMap(_.locations)
}
