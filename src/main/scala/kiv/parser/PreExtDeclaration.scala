package kiv.parser

import kiv.spec.Property

/**
 * A procedure declaration with properties (e.g. deterministic, terminating).
 */
case class PreExtDeclaration(declname: StringAndLocation, preprocdecl: PreProcdecl, declpropertylist: List[Property],
                             override val declarationComment: Option[StringAndLocation],
                             override val keywordTokens: List[StringAndLocation]) extends PreAnydeclaration
