package kiv.parser

/**
 * A declaration `name: proc(params) { body }` of a procedure.
 */
case class PreRegularDeclaration(declname: StringAndLocation, preprocdecl: PreProcdecl,
                                 override val declarationComment: Option[StringAndLocation],
                                 override val keywordTokens: List[StringAndLocation]) extends PreAnydeclaration
