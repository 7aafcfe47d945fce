package kiv.parser

/**
 * A sort (type constructor) definition of a signature.
 */
case class PreSigTyCo(symloc: SymbolAndLocation, arity: Int, comment: StringAndLocation) extends PreSigEntry {
  def getAllPreTypes: List[PreType] = Nil
  def topretyco: PreTyCo = PreTyCo(symloc, arity)
}
