/*
 * Renders parser abbreviations as a text listing of "name = value ;" lines under a header. It
 * formats them while the parser's abbreviation table is emptied and the printer line width is
 * raised to 1000, and then restores both.
 */
package kiv.command

import kiv.expr.Expr
import kiv.kivstate.Options
import kiv.parser.Parse
import kiv.printer.Prettyprint
import kiv.util.ListFct
import kiv.util.Primitive

object SystemCmds {

  // print the abbreviations with abbreviations switched off, then restore them
  def print_parser_abbrevs[A](abbs: List[(Symbol,List[Expr])], sys_abbs: List[(A,Any,String)], options: Options): String = {
    val old = Prettyprint.get_line_width
    Prettyprint.set_line_width(1000)
    Parse.set_parser_abbreviations(Nil)
    Prettyprint.alias()

    val outabbs1 = ListFct.divide_assoclist_values(abbs)
    // System abbreviations are triples: the third element is printed as the name and the second as
    // the value. After formatting, the same pairs go back to alias_loop with the value list first.
    val outabbs2 = sys_abbs.map(x => (x._3, x._2))

    val strs1 = for (x <- outabbs1) yield Prettyprint.xformat("~A = ~A ;", x._1, x._2)
    val strs2 = for (x <- outabbs2) yield Prettyprint.xformat("~A = ~A ;", x._1, x._2)
    Parse.set_parser_abbreviations(abbs)
    Prettyprint.alias_loop(Primitive.snds(outabbs2), Primitive.fsts(outabbs2))
    Prettyprint.set_line_width(old)

    val str = Prettyprint.lformat("parser abbreviations:~2%~{~A~%~}", strs1:::strs2)
    str
  }
}
