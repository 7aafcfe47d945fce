package kiv.parserv11

/**
 * Classifies names for the scanner by the signature (and meta-variables) in use: sigtype gives
 * the kind of a symbol (variable, constant, infix function of a priority, ...), outsigtype the
 * kind of an outfix closing symbol, mvtype the kind of a meta-variable ($phi, $vl, ...). The
 * numbers are the cases of the scanner's actions; 0 means unknown.
 */
trait Isigmvtype {
  def sigtype(str: String): Int
  def outsigtype(str: String): Int
  def mvtype(str: String): Int
}
