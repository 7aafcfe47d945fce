package kiv.util

import kiv.parser.{Location, ZeroLocation}

/**
 * An error in the user's input found by parsing or checking it.
 */
case class Parsererror(override val errorstringlist : List[String], val cause : Throwable = null) extends KIVError(cause)

object Parsererror
{
  def apply(s : String) = new Parsererror(List(s))
  /** The message names the source location, if there is one (a Location counts lines and columns from 0). */
  def apply(s : String, loc : Option[Location]) = new Parsererror(List(s + loc.filter(_ != ZeroLocation).map(l => " (line " + (l.line + 1) + ", column " + (l.column + 1) + ")").getOrElse("")))
}
