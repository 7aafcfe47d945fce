package kiv.printer

/**
 * Contains static information about how to print an object.
 */
case class Printinfo(printstrings: List[String], enump: Boolean,printmodeno: Int) {

  // Lists need exactly three printstrings, since minlength reads the first and third, e.g. "(", ",
  // ", ")" gives 2; this check only warns.
  if(enump && printstrings.length!=3) System.err.println("Not 3 printstrings in printmode for lists")

  /**
   * minimal length needed to print this object,
   * defined as the lenth of all printstrings, or, if enum, 
   * length of first and last printstrings.
   */
  val minlength = if(enump) printstrings.head.length+printstrings.tail.tail.head.length else printstrings.foldLeft(0)(_ + _.length)

}
