package kiv.parser

import kiv.util.KivType

/**
 * A parsed formula list of a sequent side: a plain list (PreFl1), a list around a metavariable
 * (PreFl3) or a metavariable alone (PreFlmv).
 */
abstract class PreFl extends KivType with SourceLocation with ExtractPreExprs with ExtractTokens
