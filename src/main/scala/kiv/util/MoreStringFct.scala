package kiv.util

import kiv.util.Basicfuns.fail

/**
 * More string functions. Positions in strings count from 1, with 0 meaning "not found".
 */
object MoreStringFct {

  def string_begins_with(str : String, prefix : String) : Boolean = str.startsWith(prefix)

  def string_ends_with(str : String, suffix : String) : Boolean = str.endsWith(suffix)

  /** str without prefix; fails if str does not begin with prefix. */
  def string_postfix(str : String, prefix : String) : String =
    if (str.startsWith(prefix)) str.substring(prefix.length) else fail()

  /** The 1-based position of the first occurrence of substr in str, 0 if there is none. */
  def string_position(substr : String, str : String) : Int = str.indexOf(substr) + 1

  /**
   * str split before every occurrence of sep, which stays at the start of the following part;
   * empty parts are dropped. "a/b/c" gives "a", "/b", "/c", so concatenating a leading part of
   * the result gives a leading part of str.
   */
  def split_string(str : String, sep : String) : List[String] = {
    if (sep.isEmpty) return if (str.isEmpty) Nil else List(str)
    val parts = scala.collection.mutable.ListBuffer[String]()
    var start = 0
    var i = str.indexOf(sep, 1)
    while (i >= 0) {
      parts += str.substring(start, i)
      start = i
      i = str.indexOf(sep, i + sep.length)
    }
    parts += str.substring(start)
    parts.toList.filter(part => part.nonEmpty && part != sep)
  }

  /** str split at every occurrence of sep; the separators are dropped, empty parts are kept. */
  def split_string_at(str : String, sep : String) : List[String] =
    if (sep.isEmpty) List(str)
    else str.split(java.util.regex.Pattern.quote(sep), -1).toList

  /** The number of lines of str: one more than the number of line breaks. */
  def number_of_lines(str : String) : Int = str.count(_ == '\n') + 1

  /** str with every run of white space (line breaks included) replaced by one blank. */
  def junk_spaces(str : String) : String = str.replaceAll("\\s+", " ")

  /** str with every double quote (and backslash) escaped by a backslash. */
  def escape_dq(str : String) : String = str.replace("\\", "\\\\").replace("\"", "\\\"")

  /** The character with code n, as a string. */
  def int_To_char(n : Int) : String = n.toChar.toString
}
