/*
 * Parsed contract restatements, either interface or auxiliary, hold a declaration name,
 * strengthened pre, guarantee and post conditions, and atomic guards. The companion apply methods
 * take each condition as an Option and substitute PreOp.true_preop when it is absent, so the
 * stored fields are never options. getAllPreExprs gathers the three conditions plus the guards for
 * expression traversal, while isInterface and isAuxiliary tell the two variants apart.
 */
package kiv.parser

abstract class PreContractRestatement extends ExtractPreExprs {
    val declname : StringAndLocation
    val keywordTokens : List[StringAndLocation] = List()
    val strengthenedPre : PreExpr
    val strengthenedGuar : PreExpr
    val strengthenedPost : PreExpr
    val atomicGuards : List[PreExpr]

    def isInterface : Boolean = false
    def isAuxiliary : Boolean = false
    /**
     * The order is pre, post, guarantee, then guards, which differs from the constructor order of
     * pre, guar, guards, post. For example, guards [g1, g2] give [pre, post, guar, g1, g2].
     */
    def getAllPreExprs: List[PreExpr] = List(strengthenedPre, strengthenedPost, strengthenedGuar):::atomicGuards
}

case class PreInterfaceContractRestatement(override val declname: StringAndLocation, 
                                           override val strengthenedPre: PreExpr, override val strengthenedGuar: PreExpr, override val atomicGuards : List[PreExpr], override val strengthenedPost: PreExpr,
                                           override val keywordTokens: List[StringAndLocation]) extends PreContractRestatement {
    override val isInterface : Boolean = true
}
object PreInterfaceContractRestatement {
    def apply(declname: StringAndLocation, pre: Option[PreExpr], guar: Option[PreExpr], atomicGuards : List[PreExpr], post: Option[PreExpr], keywordtokens : List[StringAndLocation]) =
        // A restatement with no pre, guar or post clause ends up holding true_preop in all three.
        new PreInterfaceContractRestatement(declname, pre.getOrElse(PreOp.true_preop), guar.getOrElse(PreOp.true_preop), atomicGuards, post.getOrElse(PreOp.true_preop), keywordtokens)
}

case class PreAuxiliaryContractRestatement(override val declname: StringAndLocation, withInvariants:Boolean, invariantNames : List[StringAndLocation],
                                           override val strengthenedPre: PreExpr, override val strengthenedGuar: PreExpr, override val atomicGuards : List[PreExpr], override val strengthenedPost: PreExpr,
                                           override val keywordTokens: List[StringAndLocation]) extends PreContractRestatement {
    override val isAuxiliary : Boolean = true
}

object PreAuxiliaryContractRestatement {
    def apply(declname: StringAndLocation, withInvariants:Boolean, invariantNames : List[StringAndLocation],
    pre: Option[PreExpr], guar: Option[PreExpr], atomicGuards: List[PreExpr], post: Option[PreExpr], keywordtokens : List[StringAndLocation]) =
        new PreAuxiliaryContractRestatement(declname, withInvariants, invariantNames, pre.getOrElse(PreOp.true_preop), guar.getOrElse(PreOp.true_preop), atomicGuards, post.getOrElse(PreOp.true_preop), keywordtokens)
}
