/*
 * PreProcdecl lists locations from the procedure, parameters and body, but pre-expressions only
 * from the parameters and body; PreAsmProcdecl pairs a symbol with a program.
 */
package kiv.parser
import kiv.util.KivType
import kiv.expr.PExpr

case class PreProcdecl(preproc : PreProc, prefpl : PreFpl, preprog : PrePExpr) extends SourceLocation with ExtractPreExprs {
  override def locations = List(preproc._loc) ++ prefpl.locations ++ preprog.locations
  def getAllPreExprs = prefpl.getAllPreExprs ++ preprog.getAllPreExprs
}

case class  PreAsmProcdecl(procsym : Symbol, prog : PExpr) extends KivType
