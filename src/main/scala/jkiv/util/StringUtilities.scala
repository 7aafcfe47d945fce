package jkiv.util

/**
 * Small string helpers of the text components.
 */
object StringUtilities {

  /**
   * The text without leading and trailing white space, each run of blanks and tabs inside a line
   * replaced by one blank (line breaks are kept).
   */
  def trimAndCompactify(text: String): String =
    if (text == null) null
    else text.trim.split("\n", -1).map(_.replaceAll("[ \\t]+", " ")).mkString("\n")

  /** The lines of the text (an empty or null text has one empty line). */
  def getLines(text: String): Array[String] =
    if (text == null || text.isEmpty) Array("") else text.split("\r?\n", -1)

  /** The length of the longest line. */
  def getMaxLineLength(text: String): Int = getLines(text).map(_.length).max

  /** The number of lines (at least 1). */
  def getLineCount(text: String): Int = getLines(text).length
}
