/*
 * Parsed pattern forms: a pattern list converts to patterns element by element, keeping order, and
 * both variable declaration kinds gather locations, sub-expressions and tokens from their parts,
 * with the variable's results placed first.
 */
package kiv.parser

case class PrePatternList(patternsKeyWord : StringAndLocation, prepatternlist : List[PrePattern]) 
{ 
  def toPatternList = prepatternlist map (_.toPattern)
}

case class PreVardecl(patvar: PreExpr, patterm: PrePExpr) extends PreVdecl {
   override def locations = patvar.locations ++ patterm.locations
   def getAllPreExprs  = patvar::patterm.getAllPreExprs
   def progTokens = patvar.progTokens ::: patterm.progTokens
   def labelTokens= patvar.labelTokens ::: patterm.labelTokens
   def keywordTokens = patvar.keywordTokens ::: patterm.keywordTokens
}

/**
 * With no term part, every query here answers from the variable alone.
 */
case class PreRvardecl(patvar: PreExpr) extends PreVdecl {
   override def locations = patvar.locations
   def getAllPreExprs: List[PreExpr]  = List(patvar)
   def progTokens = patvar.progTokens
   def labelTokens= patvar.labelTokens
   def keywordTokens = patvar.keywordTokens
}
