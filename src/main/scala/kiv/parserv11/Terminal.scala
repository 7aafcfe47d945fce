package kiv.parserv11

import beaver.Symbol

/**
 * A token of the scanner: its code (Terminals), position (line, column, char offset), length and
 * value (a Location, StringAndLocation, IntAndLocation or symbol, or null).
 */
class Terminal(id: Short, line: Int, column: Int, val charpos: Int, val length: Int, value: AnyRef)
  extends Symbol(id, Symbol.makePosition(line + 1, column + 1), Symbol.makePosition(line + 1, column + length), value) {
  override def toString: String = {
    // NAMES has no entries for the unused codes 403 to 411, so later names sit 9 below their code
    val idx = if (id <= 402) id.toInt else id - 9
    (if (id >= 0 && (id <= 402 || id >= 412) && idx < Terminals.NAMES.length) Terminals.NAMES(idx) else id.toString) +
      (if (value != null) "(" + value + ")" else "")
  }
}
