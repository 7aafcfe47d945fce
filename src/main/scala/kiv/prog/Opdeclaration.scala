package kiv.prog

/**
 * Operation declaration.
 */
object Opdeclaration {
  // builds an Opdeclaration0 from six stored fields; field 4 is not used
  def convertLoad(): (Int, Array[Any] => Any) = (6, (fields: Array[Any]) => {
    // Index 4 is skipped; a stored field of another type fails here with ClassCastException.
    val declname: String = fields(0).asInstanceOf[String]
    val declprocdecl: Procdecl = fields(1).asInstanceOf[Procdecl]
    val decltype: OperationType = fields(2).asInstanceOf[OperationType]
    val contract: Option[OperationContract] = fields(3).asInstanceOf[Option[OperationContract]]
    val declcomment: String = fields(5).asInstanceOf[String]
    new Opdeclaration0(declname, declprocdecl, decltype, contract, declcomment)
  })
}
