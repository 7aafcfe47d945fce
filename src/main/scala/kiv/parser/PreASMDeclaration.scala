package kiv.parser

import kiv.prog.Proc

/**
 * An operation declaration of a data ASM: name, optional label, procedure name with its formal
 * parameters, return type (as written), operation kind, body and comment, and its contract as written
 * (precondition / guarantee / postcondition keyword with its formula).
 */
case class PreASMDeclaration(declname: StringAndLocation, optlabel: Option[StringAndLocation], procsym: SymbolAndLocation,
                             prefpl: PreFpl, optionalreturntype: PreType, optype: PreASMOperationType,
                             preprog: PrePExpr, override val declarationComment: Option[StringAndLocation],
                             topkeywords: List[StringAndLocation],
                             contract: List[(StringAndLocation, PreExpr)] = Nil) extends PreDeclaration {
  def declarationProcSym: SymbolAndLocation = procsym
  def declarationPreProc(knownProcs: Map[String, Proc]): Option[PreProc] =
    knownProcs.get(procsym.sym.name).map(proc => PreProc(proc, procsym.loc))
  def declarationProg: PrePExpr = preprog
  def getAllPreExprs: List[PreExpr] = prefpl.getAllPreExprs ++ optype.getAllPreExprs ++ contract.map(_._2) ++ preprog.getAllPreExprs
  override def keywordTokens: List[StringAndLocation] = topkeywords ::: optype.keywordTokens ::: contract.map(_._1)
  def progTokens: List[StringAndLocation] = preprog.progTokens
  def labelTokens: List[PreLabelToken] = optlabel.toList.map(PreLabelDef) ::: preprog.labelTokens
  override def locations: List[Location] =
    declname.loc :: optlabel.map(_.loc).toList ::: procsym.loc :: prefpl.locations ::: preprog.locations
}
