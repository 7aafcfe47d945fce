package kiv.parser

object AnyPreAp {
  // Builds a PreAp when the function and all arguments are already expressions, otherwise a PrePAp
  def apply(pfct:PrePExpr, ptermlist:List[PrePExpr]): PrePExpr =
    if(pfct.preexprp && ptermlist.forall(_.preexprp))
      // Both casts hold because preexprp was checked on function and every argument.
      PreAp(pfct.asInstanceOf[PreExpr], ptermlist.asInstanceOf[List[PreExpr]])
    else
      PrePAp(pfct, ptermlist)
}
