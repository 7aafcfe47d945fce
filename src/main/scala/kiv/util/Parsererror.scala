package kiv.util

/**
 * An error in the user's input found by parsing or checking it.
 */
case class Parsererror(override val errorstringlist : List[String], val cause : Throwable = null) extends KIVError(cause)

object Parsererror
{
  def apply(s : String) = new Parsererror(List(s))
}
