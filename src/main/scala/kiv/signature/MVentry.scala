package kiv.signature

/**
 * A metavariable that can stand in a signature table and serves as key of a match
 * (kiv.mvmatch.Mv.MVMatch); its entry symbol is the metavariable's own symbol.
 */
trait MVentry extends Sigentry
