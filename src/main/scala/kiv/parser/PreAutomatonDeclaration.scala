/*
 * Holds a parsed automaton operation declaration and answers the shared declaration queries: its
 * procedure symbol, its body, the expressions and tokens inside it, and its source locations. The
 * procedure is not stored; it is found by the written name among the known procedures.
 */
package kiv.parser

import kiv.prog.Proc

/**
 * An operation declaration of an automaton: name, label, procedure name with its formal parameters,
 * operation kind, optional action, body and comment.
 */
case class PreAutomatonDeclaration(declname: StringAndLocation, label: StringAndLocation, procsym: SymbolAndLocation,
                                   prefpl: PreFpl, optype: PreAutomatonOperationType, optaction: Option[PreExpr],
                                   preprog: PrePExpr, override val declarationComment: Option[StringAndLocation],
                                   topkeywords: List[StringAndLocation]) extends PreDeclaration {
  def declarationProcSym: SymbolAndLocation = procsym
  def declarationPreProc(knownProcs: Map[String, Proc]): Option[PreProc] =
    // The lookup uses only the symbol's name; an unknown name gives None, not an error, and the
    // result carries the location of the written name.
    knownProcs.get(procsym.sym.name).map(proc => PreProc(proc, procsym.loc))
  def declarationProg: PrePExpr = preprog
  def getAllPreExprs: List[PreExpr] = prefpl.getAllPreExprs ++ optaction.toList ++ preprog.getAllPreExprs
  override def keywordTokens: List[StringAndLocation] = topkeywords ::: optype.keywordTokens
  def progTokens: List[StringAndLocation] = optaction.toList.flatMap(_.progTokens) ::: preprog.progTokens
  /**
   * The operation's own label is reported as a definition, ahead of any labels inside the body.
   */
  def labelTokens: List[PreLabelToken] = PreLabelDef(label) :: preprog.labelTokens
  override def locations: List[Location] =
    declname.loc :: label.loc :: procsym.loc :: prefpl.locations ::: preprog.locations
}
