package kiv.parser

/**
 * A selector of a constructor of a data definition, with its (written) result type, priority and
 * comment.
 */
case class PreSelector(selectorsymloc: SymbolAndLocation, pretype: PreType, prioint: Int, selectorcomment: StringAndLocation)
