package kiv.parser

/**
 * A call of a procedure that is resolved only after parsing (by name, against the known
 * procedures), optionally with a receiver optthisarg (x.proc(args)).
 */
case class PrePrecall(optthisarg: Option[PrePExpr], procsym: SymbolAndLocation, preapl: PreApl) extends PreProg {
  override def locations: List[Location] = optthisarg.toList.flatMap(_.locations) ::: procsym.loc :: preapl.locations
  def progTokens: List[StringAndLocation] = Nil
  def labelTokens: List[PreLabelToken] = Nil
}
