package kiv.util

/**
 * One character of the font of the system (one row of KivFont.fontTable).
 *
 * @param number      the character's code in the system's strings (0 to 255)
 * @param latexname   the name of the symbol (LaTeX command without backslash), empty for plain
 *                    characters
 * @param unicode     the Unicode character that shows the symbol
 * @param description the Unicode description of the symbol
 * @param group       the kind of symbol: 1 for mathematical symbols, 2 for Greek letters, 0 for
 *                    plain characters
 * @param keywords    names under which the symbol can be looked up and typed
 */
class KivChar(val number : Char, val latexname : String, val unicode : Char, val description : String,
              val group : Int, val keywords : String*) extends KivType {

  /** A plain character: no group and no keywords. */
  def this(number : Char, latexname : String, unicode : Char, description : String) =
    this(number, latexname, unicode, description, 0)

  override def toString : String = unicode.toString
}
