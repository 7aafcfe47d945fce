package kiv.util

import kiv.parser.Location

/**
 * An error in the types or the structure of an object, e.g. a method called on a class that
 * does not support it. Each message may carry the source location it refers to.
 */
case class Typeerror(errorlocationlist : List[(String, Option[Location])], val cause : Throwable = null) extends KIVError(cause)
{
  /** Each message names its source location, if it has one (a Location counts lines and columns from 0). */
  override val errorstringlist : List[String] = errorlocationlist.map { case (s, loc) =>
    s + loc.filter(_ != kiv.parser.ZeroLocation).map(l => " (line " + (l.line + 1) + ", column " + (l.column + 1) + ")").getOrElse("") }
}

object Typeerror
{
  /** The messages without locations; non-string parts are shown by their toString. */
  def apply(strs : List[Any])(implicit d : DummyImplicit) : Typeerror = new Typeerror(strs.map(s => (s.toString, None)))
  def apply(s : String) : Typeerror = new Typeerror(List((s, None)))
  def apply(s : String, loc : Option[Location]) : Typeerror = new Typeerror(List((s, loc)))
  def apply(s : String, loc : Location) : Typeerror = new Typeerror(List((s, Some(loc))))
  /** All messages refer to the same location. */
  def apply(strs : List[Any], loc : Option[Location]) : Typeerror = new Typeerror(strs.map(s => (s.toString, loc)))
}
