package kiv.printer

/**
 * The formatting functions of Prettyprint under the lowercase name that some callers import
 * (import kiv.printer.prettyprint._).
 */
object prettyprint {
  def lformat(fmt: String, args: Any*): String = Prettyprint.lformat(fmt, args: _*)
  def xformat(fmt: String, args: Any*): String = Prettyprint.xformat(fmt, args: _*)
  def xpp(x: Any): String = Prettyprint.xpp(x)
  def pp(x: Any): String = Prettyprint.pp(x)
}
