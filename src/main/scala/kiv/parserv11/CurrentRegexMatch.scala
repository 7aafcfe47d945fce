package kiv.parserv11

import kiv.parser.Location

/**
 * The text and location of the token the scanner matched last, for error messages of the
 * parser.
 */
trait CurrentRegexMatch {
  def yytext(): String
  def location(): Location
}
