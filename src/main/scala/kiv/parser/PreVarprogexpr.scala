package kiv.parser

import kiv.signature.GlobalSig

/**
 * Boolean parse node that binds a variable list over a program between an opening and a closing
 * position.
 */
case class PreVarprogexpr(openLocation: Location, vl: PreVl, prog: PrePExpr, closeLocation: Location) extends PreExpr {
  override def locations = (openLocation :: vl.locations ++ prog.locations) :+ closeLocation
  override def typ = GlobalSig.bool_type
  /**
   * The variable list's tokens come before the program's tokens.
   */
  override def progTokens = vl.getAllPreExprs.flatMap(_.progTokens) ::: prog.progTokens
}
