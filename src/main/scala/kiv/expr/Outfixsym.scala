package kiv.expr

/**
 * Outfix operations are written between an opening and a closing bracket, e.g. ⌈x⌉ or ⟦x⟧. Their
 * symbol is the closing bracket, possibly followed by more characters (e.g. "⌉1"); the opening
 * bracket belongs to it implicitly.
 */
object Outfixsym {
  /** The closing brackets that start the symbol of an outfix operation. */
  val closingbrackets: List[Char] = List('⟩', '⦊', '⟧', '}', ']', '⌉', '⌋', '⌝')

  def outfixsymp(sym: Symbol): Boolean = {
    val name = sym.name
    name.nonEmpty && closingbrackets.contains(name.charAt(0))
  }
}
