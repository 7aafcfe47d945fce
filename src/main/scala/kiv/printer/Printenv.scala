/*
 * Renders a tree of Prepobj nodes as text in a string buffer, tracking the current column, the
 * line count and a stack of tab columns. pp_prepobj_top creates a fresh PPContext and prints the
 * tree. Each node is printed by the print mode its printinfo selects, and its start and end
 * character offsets are recorded in that context. The tab methods move output to stacked columns,
 * breaking the line when output is already past the column. If printing fails, for example on
 * reaching maxlines, pp_prepobj_top appends the truncation marker when enabled and returns true.
 */
package kiv.printer

import kiv.communication._
import kiv.util.Basicfuns._
import kiv.util.StringFct._
import kiv.printer.Printmodes._

import scala.collection.mutable.ListBuffer


class Printenv(val line_width: Int,val capacity: Int,val maxlines: Int,val show_trunc_string: Boolean,val offset: Int) {

  def this(linewidth: Int,capacity: Int,offset: Int) = this(linewidth, capacity, 0, false,offset)

  var out = new StringBuilder(capacity)
  var tabs: List[Int] = List(offset)
  var lines = 0
  /**
   * Current column; it starts at offset, so the first line counts as already indented.
   */
  var pos = offset
  var ctxt : PPContext = null

  /**
    * Prints the context tree to string.
    *
    * @param ctx  the context
    * @param curr current node of the tree
    * @param parnt parent node
    */
  def printcontext(ctx : ContextNode, curr : ContextNode, parnt: ContextNode) : String = {
    // "+" means the node's parent pointer matches the node it is printed under, "-" a mismatch;
    // "X" marks the current node.
    val ok = if(ctx.parent eq parnt) "+" else "-"
    val cr = if(ctx eq curr) "X" else ""
    "["+ok+cr+ctx.start+" "+ctx.end+" <"+ctx.printLink()+">{"+printchildren(ctx.children,0,curr,ctx)+"}]"
  }

  def printchildren(children : ListBuffer[ContextNode], pos : Int, curr : ContextNode, parnt : ContextNode) : String = {
    // Concatenates the children from index pos onward; a null buffer or the end of the buffer
    // gives "".
    if(children!=null && children.size!=pos) printcontext(children(pos),curr,parnt)+printchildren(children,pos+1,curr,parnt)
    else ""
  }

  def ppctxt(): String = printcontext(ctxt.ctxttree,ctxt.current,null)

  /** @param len length of s*/
  def print(s: String, len: Int) {
    out.append(s)
    pos += len
  }

  def print_newline(): Unit = {
    out.append("\n")
    lines += 1
    // Advances the start offset of the line by the finished line's pos plus the newline, e.g.
    // lineindex 0 and pos 10 give 11.
    ctxt.lineindex = ctxt.lineindex + pos + 1
    pos = 0
    // A maxlines of 0 disables the line limit.
    if (maxlines !=0 && lines >= maxlines) fail
  }

  def pp_prepobj_top(prepobj: Prepobj): Boolean = {
    ctxt = new PPContext(this)
    orl({ pp_prepobj(prepobj); false}, { if(show_trunc_string) out.append("###  TRUNCATED ###\n"); true})
  }

  def pp_prepobj(prepobj: Prepobj) {
    val printmode = print_modes(prepobj.printinfo.printmodeno)
    // The node's start offset is the line's start offset plus the current column.
    ctxt.beginnode(prepobj.link,ctxt.lineindex+pos)
    printmode(prepobj, this)
    ctxt.endnode(ctxt.lineindex+pos)
  }

  def set_tab(): Unit = {
    tabs = pos :: tabs
  }
  def unset_tab(): Unit = { tabs = tabs.tail }
  def goto_tab(): Unit = {
    val tab = tabs.head
    // At or left of the tab, spaces pad up to it, e.g. pos 3 and tab 8 add 5 spaces; otherwise the
    // tab column starts a new line.
    if (pos <= tab)
      indent(tab - pos)
    else {
      print_newline()
      indent(tab)
    }
  }
  /**does a newline and indents to the position of the latest tab*/
  def return_tab() : Unit = {
    val tab = tabs.head
    print_newline()
    indent(tab)
  }
  def goto_prevtab(): Unit = {
    // Uses the second entry of the tab stack, so at least two tabs must be set.
    val tab = tabs.tail.head
    if (pos <= tab) {
      indent(tab - pos)
      pos = tab
    }
    else {
      print_newline()
      indent(tab)
      pos = tab
    }
  }
  /**does a newline and indents to the position of the second last tab*/
  def return_prevtab(): Unit = {
    val tab = tabs.tail.head
    print_newline(); indent(tab); pos = tab
  }

  def indent(n: Int): Unit = {
    var i = n
    while (i != 0) { out.append(" "); i -= 1 }
    pos += n
  }
  /**
   * A null object always fits; otherwise its length must fit in the columns left before
   * line_width.
   */
  def fit_line(prepobj: Prepobj) : Boolean = prepobj==null || prepobj.len + pos <= line_width
  def fit_line_plus(prepobj: Prepobj , toadd: Int) : Boolean = prepobj==null ||prepobj.len + pos + toadd <= line_width

  /**Prints the string at position i of printstrings*/
  def print_string(printstrings: List[String],i : Int) {
    val str = get(i,printstrings)
    if(!str.isEmpty) {
      out.append(str)
      pos += str.length
    }
  }

  def print_trimmed_string(printstrings: List[String], i : Int) {
    val str = get(i,printstrings)
    // Leading spaces are stripped, and a string that ends up empty prints nothing.
    val trimstr = string_left_trim(" ",str)
    if(trimstr!="") {
      out.append(trimstr)
      pos += trimstr.length
    }
  }

}
