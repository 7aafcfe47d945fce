/*
 * Holds the resource path of the lexer specification.
 */
package kiv.parserv11

object Specfile {
  val lexerspec = "kiv/parserv11/Lexerv11.spec"
}
