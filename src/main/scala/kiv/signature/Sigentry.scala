package kiv.signature

/**
 * An entry of a signature table (Currentsig): a sort (type constructor), an operation, a
 * procedure, a variable or a metavariable. Entries are stored under their entry symbol.
 */
trait Sigentry {
  def entrysym: Symbol
}
