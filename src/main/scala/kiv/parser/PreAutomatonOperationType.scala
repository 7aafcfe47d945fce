/*
 * Parsed automaton operation keywords keep their keyword tokens and map to one of four singleton
 * LabOperationType kinds through toAutomatonOperationType. The base class sets all four isX flags
 * to false, and each of the four case classes overrides only its own flag, so callers can test the
 * kind without pattern matching. None of these variants holds expressions, so getAllPreExprs
 * yields an empty list.
 */
package kiv.parser

abstract class PreAutomatonOperationType extends PreOperationType { 
  def getAllPreExprs: List[PreExpr] = List()
  def toAutomatonOperationType: LabOperationType
  /**
   * The flags default to false, and each subclass below sets just its own flag to true.
   */
  val isNormal = false
  val isAuxiliary = false
  val isAtomic = false
  val isGlobal = false
}

case class PreNormalAutomatonOperation(override val keywordTokens: List[StringAndLocation]) extends PreAutomatonOperationType {
  def toAutomatonOperationType: LabOperationType = NormalLabOperation
  override val isNormal = true
}

case class PreAuxiliaryAutomatonOperation(override val keywordTokens: List[StringAndLocation]) extends PreAutomatonOperationType {
  def toAutomatonOperationType: LabOperationType = AuxiliaryLabOperation
  override val isAuxiliary = true
}

case class PreAtomicAutomatonOperation(override val keywordTokens: List[StringAndLocation]) extends PreAutomatonOperationType {
  def toAutomatonOperationType: LabOperationType = AtomicLabOperation
  override val isAtomic = true
}
case class PreGlobalAutomatonOperation(override val keywordTokens: List[StringAndLocation]) extends PreAutomatonOperationType {
  def toAutomatonOperationType: LabOperationType = GlobalLabOperation
  override val isGlobal = true
}
