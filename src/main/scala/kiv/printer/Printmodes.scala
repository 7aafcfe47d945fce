/*
 * Lays out prepared objects (Prepobj) as text through a Printenv, with one layout routine per
 * print mode and a table, print_modes, that maps each mode number to its routine. Each routine
 * reads the Prepobj's printstrings and child prepobjs, prints the strings between the children,
 * and recurses into each child through printenv.pp_prepobj, so every child is laid out by its own
 * mode. Layout is steered by tab stops held in printenv.tabs: set_tab and unset_tab calls balance
 * out within each routine, while goto_tab, return_tab and return_prevtab move the cursor relative
 * to them. The one piece of state shared between routines is labtabstop, written by setlab_print
 * and read by a later labprog_print.
 */
package kiv.printer

import kiv.util._
import kiv.util.StringFct._

/** main printmodes **/

object Printmodes {

  import Basicfuns._

  /**
   * Mode numbers are indices into the print_modes array built by init_printmodes, which has 20
   * slots, so any new mode number must stay below 20 or the array must grow.
   */
  val normal_print_no = 0
  val normal2_print_no = 10
  val list_print_no = 1
  val list2_print_no = 2
  val line_print_no = 11
  val symbol_print_no = 3
  val infixr_print_no = 5
  val infixl_print_no = 6
  val ident_print_no = 7
  val list3_print_no = 9

  //variables used for communication between printmodes!
  var labtabstop = 0

  val setlab_print_no = 12

  /**
   * labprog_print compares the second print string against this value exactly, leading and
   * trailing spaces included, to detect the action form.
   */
  val withstring = " with "

  val labprog_print_no = 13
  val normal3_print_no = 14

  val keylist_print_no = 15
  val keylistnl_print_no = 16

  val listnlnoindent_print_no = 18
  val tuple_print_no = 17

  val ident2_print_no = 19



  /** normal print used for commands with arguments, prints out first string of printstringlist, then argument 1, tabs to position of argument1, prints 2nd printstring, argument2 ... if there is a fifth printstring, tabs to its position
   *  normal2 - never tabs to front  ("plength2 action", for example)
   *  normal3 - tab to position of last string
   */
  def normal_print(prepobj : Prepobj,printenv : Printenv) : Unit = {
    // Fast path: when the whole object fits on the current line it is printed by line_print with
    // no tab movement at all.
    if (printenv.fit_line(prepobj)) {line_print(prepobj,printenv);return}
    val printstrings = prepobj.printinfo.printstrings
    printenv.print_string(printstrings,1)   // ignore newlines
    var paramlist = prepobj.prepobjs
    if (paramlist.isEmpty) return
    // Print strings are addressed by number from 1. Each argument is printed under a fresh tab,
    // which is dropped again before jumping with goto_tab to print the next string.
    printenv.set_tab()
    var param = paramlist.head
    paramlist = paramlist.tail
    var i = 2
    while (!paramlist.isEmpty) {
      printenv.pp_prepobj(param); printenv.unset_tab()
      printenv.goto_tab()
      printenv.print_trimmed_string(printstrings,i)
      printenv.set_tab()
      i = i + 1
      param = paramlist.head; paramlist = paramlist.tail
    }
    // With two arguments the loop runs once and leaves i = 3, so get(3, printstrings) decides the
    // ending. An empty result prints argument 2 and stops; otherwise argument 2 is followed by
    // goto_tab and trimmed string 3.
    get(i,printstrings) match {
      case "" => {
        printenv.pp_prepobj(param)
        printenv.unset_tab()
      }
      case _ => {
        printenv.pp_prepobj(param); printenv.unset_tab()
        printenv.goto_tab()
        printenv.print_trimmed_string(printstrings,i)
      }
    }
  }
  /**
   * Same as normal_print except that return_tab replaces goto_tab between arguments, and the final
   * string is printed straight after the last argument without jumping, before its tab is removed.
   */
  def normal2_print(prepobj : Prepobj,printenv : Printenv) : Unit =
  {
    if (printenv.fit_line(prepobj)) {line_print(prepobj,printenv);return}
    val printstrings = prepobj.printinfo.printstrings
    printenv.print_string(printstrings,1)   // ignore newlines
    var paramlist = prepobj.prepobjs
    if (paramlist.isEmpty) return
    printenv.set_tab()
    var param = paramlist.head
    paramlist = paramlist.tail
    var i = 2
    while (!paramlist.isEmpty) {
      printenv.pp_prepobj(param); printenv.unset_tab()
      printenv.return_tab()
      printenv.print_trimmed_string(printstrings,i)
      printenv.set_tab()
      i = i + 1
      param = paramlist.head; paramlist = paramlist.tail
    }
    printenv.pp_prepobj(param)
    printenv.print_trimmed_string(printstrings,i)
    printenv.unset_tab()
  }

  /** a variable number of parameters surrounded by parens and separated by commas (first string is printed before first
   * argument, second string afterwards, third at end)
   * tabs are set to the front of the list arguments and all new lines start there  */
  def list_print(prepobj : Prepobj,printenv : Printenv) : Unit =  
  {
    val printstrings = prepobj.printinfo.printstrings
    // A wrong string count only triggers a warning on stderr; printing continues with whatever
    // strings exist.
    if (printstrings.length!=3) System.err.println("Warning: list_print should get 3 print strings, but gets "+printstrings.length)

    printenv.print_string(printstrings,1)  // ignore newlines
    var paramlist = prepobj.prepobjs
    // An empty argument list prints only the opening and closing strings, for example "f()" for an
    // enum printinfo.
    if (paramlist.isEmpty) {printenv.print_string(printstrings,3); return}
    printenv.set_tab()
    var param = paramlist.head
    paramlist = paramlist.tail
    // lastfit records whether the element about to be printed fits on its line. A break before the
    // next element happens when the previous one did not fit or the next one does not fit; after
    // the break lastfit is recomputed on the fresh line. Example: for a, b, c where b is too long
    // even on a new line, breaks occur both before b and before c.
    var lastfit = printenv.fit_line(param)

    while (!paramlist.isEmpty) {
      printenv.pp_prepobj(param)

      printenv.print_string(printstrings,2)
      if (!lastfit || !printenv.fit_line(paramlist.head)) {printenv.return_tab();lastfit = printenv.fit_line(paramlist.head)}

      param = paramlist.head
      paramlist = paramlist.tail
    }

    printenv.pp_prepobj(param)
    printenv.print_string(printstrings,3)
    printenv.unset_tab()
  }

  def list2_print(prepobj : Prepobj, printenv : Printenv) : Unit = 
  {
    val printstrings = prepobj.printinfo.printstrings
    if (printstrings.length!=3) System.err.println("Warning: list2_print should get 3 print strings, but gets "+printstrings.length)
    // printstrings(1) is the separator printed as string number 2.
    val s2nonempty = (printstrings(1)!="")

    printenv.print_string(printstrings,1)  // ignore newlines
    var paramlist = prepobj.prepobjs
    if (paramlist.isEmpty) {printenv.print_string(printstrings,3);return }
    printenv.set_tab()
    var param = paramlist.head
    paramlist = paramlist.tail

    while (!paramlist.isEmpty) {
      val pos = printenv.pos
      val lines = printenv.lines
      printenv.pp_prepobj(param)

      // The separator and the return to the tab are skipped only when the separator is empty and
      // printing the element changed neither the line count nor the position.
      if (lines != printenv.lines || pos != printenv.pos || s2nonempty){printenv.print_string(printstrings,2);printenv.return_tab()}
      param = paramlist.head
      paramlist = paramlist.tail
    }

    printenv.pp_prepobj(param)
    printenv.print_string(printstrings,3)
    printenv.unset_tab()
  }

  /** like normal_print, but no tabs and no newlines allowed.  */
  def line_print(prepobj : Prepobj,printenv : Printenv) = 
  {
    val printstrings = prepobj.printinfo.printstrings

    printenv.print_string(printstrings,1) // ignore newlines
    var i = 2
    var paramlist = prepobj.prepobjs
    while (!paramlist.isEmpty) {
      printenv.set_tab()
      printenv.pp_prepobj(paramlist.head)
      printenv.unset_tab()
      printenv.print_string(printstrings,i)
      i = i + 1
      paramlist = paramlist.tail
    }
  }

  
  /** generates a printinfo which describes an enum-like printout ("name_of_type(arg1, ..., argn)" **/
  def gen_enum_printinfo(name_of_type : String) = {
    // Produces strings like "name(", "," and ")" laid out by list_print.
    new Printinfo(List(name_of_type+"(",",",")"),true,list_print_no)
  }

  /** generates a Printinfo which has bascially the same print modus as the enum print,
   * but where the brackets can be arbitrary Strings. **/
  def gen_list_printinfo(first : String, second : String, third: String, list_print_no : Int) = {
    new Printinfo(List(first, second, third), true, list_print_no)
  }

  /** expects a printstring which is always returned, just len is important here, is printed **/
  def symbol_print(prepobj : Prepobj,printenv : Printenv) = 
  {
    // Only the first print string is used, printed with the object's own len; an empty
    // printstrings list makes head throw.
    printenv.print(prepobj.printinfo.printstrings.head,prepobj.len)
  }

  def gen_symbol_printinfo(str : String) : Printinfo = new Printinfo(List(str), false, symbol_print_no)

  /** need only one printstring for infix representation **/
  def infixl_print(prepobj : Prepobj,printenv : Printenv) =
  {
   gen_formula_print(prepobj,printenv,true)
  }
  def infixr_print(prepobj : Prepobj,printenv : Printenv) =
  {
    gen_formula_print(prepobj,printenv,false)
  }

  /**
   * Shared body of infixl_print and infixr_print: string 1 opens, string 2 separates operands,
   * string 3 closes. Two tabs are set, one before the indent and one at the first operand, and
   * both are removed at the end.
   */
  def gen_formula_print(prepobj : Prepobj,printenv : Printenv, left : Boolean) : Unit = 
  {
    val printstrings = prepobj.printinfo.printstrings
    printenv.print_string(printstrings,1)  // ignore newlines
    printenv.set_tab()
    // trimlen is the separator's length without leading spaces; if the whole expression does not
    // fit on the line, the operands are indented by that much, so a separator moved to a new line
    // lines up with them.
    val trimlen = (string_left_trim(" ",get(2,printstrings).asInstanceOf[String])).length
    if (!printenv.fit_line(prepobj)) printenv.indent(trimlen)
    var paramlist = prepobj.prepobjs
    // ctxenvno is the number of operands strictly between the first and the last. Example with
    // operands a, b, c, d: ctxenvno = 2; the left form opens two context nodes before a and closes
    // one after b and one after c, while the right form opens one before b and one before c and
    // closes both after d. With one or two operands the range is empty.
    val ctxenvno = paramlist.length-2;var firstparam = true
    if (paramlist.isEmpty) {printenv.print_string(printstrings,3);printenv.unset_tab();return}
    printenv.set_tab()

    // generate context-envs for left-infix
    // get later a cut-envelope if right-infix
    if (left)
      for (i <- 1 to ctxenvno)
        printenv.ctxt.beginnode(List(1,0),(printenv.ctxt.lineindex+printenv.pos))

    var param = paramlist.head
    paramlist = paramlist.tail
    var lastfit = printenv.fit_line(param)

    while (!paramlist.isEmpty) {

      // Inside the loop the last operand never appears, since it is printed after the loop, so
      // only the first operand is excluded from the context-node handling here.
      val firstorlastparam = paramlist.isEmpty || firstparam
      firstparam = false

      // get cut-envs for right-infix, no cut-env for first element
      if (!left && !firstorlastparam)
        printenv.ctxt.beginnode(List(1,1),(printenv.ctxt.lineindex+printenv.pos))

      printenv.pp_prepobj(param)

      // get cut-env for left-infix
      if (left && !firstorlastparam)
        printenv.ctxt.endnode(printenv.ctxt.lineindex+printenv.pos)

      //either print out string and write in same line or go to new line
      if (lastfit && printenv.fit_line_plus(paramlist.head,get(2,printstrings).asInstanceOf[String].length)) {
        printenv.print_string(printstrings,2)
      } else {
        printenv.return_prevtab() // goto bracket
        printenv.print_trimmed_string(printstrings,2)
        lastfit = printenv.fit_line(paramlist.head)
      }

      param = paramlist.head
      paramlist = paramlist.tail
    }

    printenv.pp_prepobj(param)

    // get a cut-env if right-infx
    if (!left)
      for (i <- 1 to ctxenvno)
        printenv.ctxt.endnode(printenv.ctxt.lineindex+printenv.pos)

    printenv.print_string(printstrings,3) // print outer paren
    printenv.unset_tab()
    printenv.unset_tab()
  } 


  /** like normal_print, but gotab only at the beginning
   */
  def ident_print(prepobj : Prepobj,printenv : Printenv) : Unit = 
  {
    // Unlike normal_print, goto_tab happens once before the arguments, which are then indented by
    // 3 under a single tab.
    val printstrings = prepobj.printinfo.printstrings
    printenv.print_string(printstrings,1)   // ignore newlines
    printenv.goto_tab()
    printenv.indent(3)
    printenv.set_tab()
    var paramlist = prepobj.prepobjs
    if (paramlist.isEmpty) {printenv.unset_tab(); return}
    var param = paramlist.head
    paramlist = paramlist.tail
    var i = 2
    while (!paramlist.isEmpty) {
      val pos = printenv.pos
      val lines = printenv.lines
      printenv.pp_prepobj(param)
      // A nonblank string after an argument is placed at the previous tab, and a return to the
      // current tab follows only if printing the argument moved the position or the line count.
      string_left_trim(" ",get(i,printstrings)) match {
        case "" => {}
        case _ => {printenv.return_prevtab(); printenv.print_trimmed_string(printstrings,i)}
      }

      if (lines != printenv.lines || pos != printenv.pos) printenv.return_tab()

      i = i + 1
      param = paramlist.head; paramlist = paramlist.tail
    }
    get(i,printstrings) match {
      case "" => {
        printenv.pp_prepobj(param)
        printenv.unset_tab()
      }
      case _ => {
        printenv.pp_prepobj(param); printenv.unset_tab()
        printenv.goto_tab()
        printenv.print_trimmed_string(printstrings,i)
      }
    }
  }


  def boxdia_print_no = 8

  /** printstring box or dia, argument1, printstring ],<expr>>, argument2
   */
  def boxdia_print(prepobj : Prepobj,printenv : Printenv) = 
  {
    // Expects at least two arguments: paramlist(1) throws if there are fewer. String 3 is printed
    // only when the second argument does not fit and is moved to an indented new line.
    val printstrings = prepobj.printinfo.printstrings
    printenv.print_string(printstrings,1)   // ignore newlines
    val paramlist = prepobj.prepobjs
    printenv.set_tab()
    printenv.pp_prepobj(paramlist.head)
    printenv.unset_tab()
    printenv.print_trimmed_string(printstrings,2)
    if (printenv.fit_line(paramlist(1))) printenv.pp_prepobj(paramlist(1))
    else {printenv.return_tab();printenv.indent(3);printenv.set_tab();printenv.pp_prepobj(paramlist(1));printenv.unset_tab();printenv.print_trimmed_string(printstrings,3)}
  }

  
  /** like list_print, but here all  tabs and all newlines are at the front of the list arguments
   * (like all is there but only a single argument (used for multisequents) **/
  def list3_print(prepobj : Prepobj,printenv : Printenv) : Unit =  
  {
    val printstrings = prepobj.printinfo.printstrings
    if (printstrings.length!=3) System.err.println("Warning: list3_print should get 3 print strings, but gets "+printstrings.length)
    // Unlike list_print, an empty list prints only string 1 and never the closing string.
    printenv.print_string(printstrings,1)  // ignore newlines
    var paramlist = prepobj.prepobjs
    if (paramlist.isEmpty)  return
    printenv.set_tab()
    var param = paramlist.head
    paramlist = paramlist.tail

    // Each separator is printed after return_tab, at the start of a new line, and the tab is set
    // again for the next element.
    while (!paramlist.isEmpty) {
      printenv.pp_prepobj(param)
      printenv.unset_tab()
      printenv.return_tab()
      printenv.print_string(printstrings,2)
      printenv.set_tab()
      param = paramlist.head
      paramlist = paramlist.tail
    }
    get(3,printstrings) match {
      case "" => {
        printenv.pp_prepobj(param)
        printenv.unset_tab()
      }
      case _ => {
        printenv.pp_prepobj(param); printenv.unset_tab()
        printenv.goto_tab()
        printenv.print_string(printstrings,3)
      }
    }
  }

 /** formats setlabtok (...) p **/
  def setlab_print(prepobj : Prepobj,printenv : Printenv) = 
  {
    // Saves the current head tab stop for labprog_print to use; an empty tab list makes head
    // throw. The inner object is then printed indented by 2.
    labtabstop = printenv.tabs.head
    printenv.indent(2)
    printenv.set_tab()
    printenv.pp_prepobj(prepobj.prepobjs.head)
    printenv.unset_tab()
  }

  /** formats [` stm `] or [` stm with "action"] or [` stm with "action" `] or  [` stm prestring stm2 `]**/
  def labprog_print(prepobj : Prepobj,printenv : Printenv) =
  {
    val printstrings = prepobj.printinfo.printstrings
    val paramlist = prepobj.prepobjs
    // Two, three or four arguments are accepted; the first is printed first and the last always
    // closes the output after a goto_tab.
    if (!(paramlist.length==3 || paramlist.length == 2 || paramlist.length == 4))
      throw Typeerror("Not the right number of arguments in labprog_print")
    val withaction = (printstrings(1) == withstring) 
    val tabstop = labtabstop
    // labtabstop is pushed directly onto the tab list, so the label program aligns with the tab
    // captured by the preceding setlab_print; the unset_tab after the match balances this push. If
    // no setlab_print ran, the value is whatever it was left as, initially 0.
    printenv.tabs = tabstop::printenv.tabs
    printenv.goto_tab()
    printenv.pp_prepobj(paramlist.head)
    // For four arguments the second and third share one tab, with string 3 before a goto_tab to
    // the third; for three arguments both branches print string 2, the middle argument under a new
    // tab, then string 3; for two only string 2 is printed.
    paramlist.length match {
      case 4  => {
        printenv.print_string(printstrings,2)
        printenv.set_tab()
        printenv.pp_prepobj(paramlist.tail.head)
        printenv.print_string(printstrings,3)
        printenv.goto_tab()
        printenv.pp_prepobj(paramlist.tail.tail.head)
        printenv.print_string(printstrings,4)
        printenv.unset_tab()
      }
      case 3  if (withaction) => {
        printenv.print_string(printstrings,2)
        printenv.set_tab()
        printenv.pp_prepobj(paramlist.tail.head)
        printenv.print_string(printstrings,3)
        printenv.unset_tab()
      }
      case 3 => {
        printenv.print_string(printstrings,2)
        printenv.set_tab()
        printenv.pp_prepobj(paramlist.tail.head)
        printenv.print_string(printstrings,3)
        printenv.unset_tab()
      }
      case _ => {printenv.print_string(printstrings,2)}
    }
    printenv.unset_tab()
    printenv.goto_tab()
    printenv.pp_prepobj(paramlist.last)
  }

  
  /** like normal_print, but gotab at the end
   *  should never be used when something is behind the command  
   */
  def normal3_print(prepobj : Prepobj,printenv : Printenv) : Unit = 
  {
    // The code is normal_print without the single-line fast path, so even short objects get tabbed
    // layout.
    val printstrings = prepobj.printinfo.printstrings
    printenv.print_string(printstrings,1)   // ignore newlines
    var paramlist = prepobj.prepobjs
    if (paramlist.isEmpty) return
    printenv.set_tab()
    var param = paramlist.head
    paramlist = paramlist.tail
    var i = 2
    while (!paramlist.isEmpty) {
      printenv.pp_prepobj(param); printenv.unset_tab()
      printenv.goto_tab()
      printenv.print_trimmed_string(printstrings,i)
      printenv.set_tab()
      i = i + 1
      param = paramlist.head; paramlist = paramlist.tail
    }
    get(i,printstrings) match {
      case "" => {
        printenv.pp_prepobj(param)
        printenv.unset_tab()
      }
      case _ => {
        printenv.pp_prepobj(param); printenv.unset_tab()
        printenv.goto_tab()
        printenv.print_trimmed_string(printstrings,i)
      }
    }
  }
  
  /** like list_print with the difference that a return_tab is done at the beginning
   *      ("assume" formulas \n "add" formulas \n "remove" formulas....)
   */
  def keylist_print(prepobj : Prepobj,printenv : Printenv) : Unit =
  {
    var paramlist = prepobj.prepobjs
    // An empty argument list prints nothing, not even the first string.
    if (paramlist.isEmpty) return
    val printstrings = prepobj.printinfo.printstrings
    printenv.print_string(printstrings,1)
    // The key string 1 is followed by a return to the current tab, and the arguments start
    // indented by 3 on that new line.
    printenv.return_tab()
    printenv.indent(3)
    printenv.set_tab()
    var param = paramlist.head
    paramlist = paramlist.tail

    while (!paramlist.isEmpty) {
      val pos = printenv.pos
      val lines = printenv.lines
      printenv.pp_prepobj(param)

      // A separator and line return are forced after any element whose printing moved the position
      // or line count; otherwise they appear only if the separator is nonblank.
      if (lines != printenv.lines || pos != printenv.pos) {
        printenv.print_string(printstrings,2)
        printenv.return_tab()
      } else {
        string_left_trim(" ", get(2, printstrings)) match {
          case "" => {}
          case _ => {printenv.print_string(printstrings, 2); printenv.return_tab()}
        }
      }
      param = paramlist.head
      paramlist = paramlist.tail
    }

    printenv.pp_prepobj(param)
    printenv.print_string(printstrings,3)
    printenv.unset_tab()
    printenv.return_tab()
  }


  /** either like keylist_print or a return_tab more (if first string is empty) 
   *  (like ...assume \n .... add  ...) 
   */
  def keylistnl_print(prepobj : Prepobj,printenv : Printenv) : Unit =
  {
    var paramlist = prepobj.prepobjs
    if (paramlist.isEmpty) return
    val printstrings = prepobj.printinfo.printstrings
    // A blank first string is skipped together with its return_tab, so the indent of 3 then starts
    // from the current position.
    string_left_trim(" ",get(1,printstrings)) match {
      case "" => {} case _ => {printenv.print_string(printstrings,1);printenv.return_tab()}
    }
    printenv.indent(3)
    printenv.set_tab()
    var param = paramlist.head
    paramlist = paramlist.tail

    while (!paramlist.isEmpty) {
      val pos = printenv.pos
      val lines = printenv.lines
      printenv.pp_prepobj(param)

      // Separators here are followed by two return_tab calls instead of one.
      if (lines != printenv.lines || pos != printenv.pos) {
        printenv.print_string(printstrings,2)
        printenv.return_tab()
        printenv.return_tab()
      } else {
        string_left_trim(" ", get(2, printstrings)) match {
          case "" => {}
          case _ => {printenv.print_string(printstrings, 2); printenv.return_tab();printenv.return_tab() }
        }
      }
      param = paramlist.head
      paramlist = paramlist.tail
    }

    printenv.pp_prepobj(param)
    printenv.print_string(printstrings,3)
    printenv.unset_tab()
    printenv.return_tab()
  }


  /** like keylistnl_print, without indent   **/
  def listnlnoindent_print(prepobj : Prepobj,printenv : Printenv) : Unit =
  {
    // No tab is set or indent applied, so element breaks return to whatever tab the caller left
    // active.
    var paramlist = prepobj.prepobjs
    if (paramlist.isEmpty) return
    val printstrings = prepobj.printinfo.printstrings
    string_left_trim(" ",get(1,printstrings)) match {
      case "" => {} case _ => {printenv.print_string(printstrings,1);printenv.return_tab()}
    }

    var param = paramlist.head
    paramlist = paramlist.tail

    while (!paramlist.isEmpty) {
      val pos = printenv.pos
      val lines = printenv.lines
      printenv.pp_prepobj(param)

      if (lines != printenv.lines || pos != printenv.pos) {
        printenv.print_string(printstrings,2)
        printenv.return_tab()
      } else {
        string_left_trim(" ", get(2, printstrings)) match {
          case "" => {}
          case _ => {printenv.print_string(printstrings, 2); printenv.return_tab()}
        }
      }
      param = paramlist.head
      paramlist = paramlist.tail
    }

    printenv.pp_prepobj(param)

    // The closing string and its return_tab appear only if string 3 is nonblank.
    string_left_trim(" ",get(3,printstrings)) match {
      case "" => {}
      case _ => {printenv.print_string(printstrings,3);printenv.return_tab()}
    }
  }
  
  

  /** tuple like: (text1 expr1 (printstring)
   *                     expr2)
   * like list from SML-Book
   */
  def tuple_print(prepobj : Prepobj,printenv : Printenv) : Unit =
  {
    val printstrings = prepobj.printinfo.printstrings
    printenv.print_string(printstrings,1)

    var paramlist = prepobj.prepobjs
    // The string after argument k is string k+1, so n arguments use strings 1 to n+1; with no
    // arguments string 2 is printed as the closer.
    var i = 2   
    if (paramlist.isEmpty) {printenv.print_string(printstrings,i);return}
    printenv.set_tab()
    var param = paramlist.head
    paramlist = paramlist.tail

    while (!paramlist.isEmpty) {
      val pos = printenv.pos
      val lines = printenv.lines
      printenv.pp_prepobj(param)

      // After an element that moved the cursor, the trimmed following string and a line return are
      // always printed; otherwise only when that string is nonblank.
      if (lines != printenv.lines || pos != printenv.pos) {
        printenv.print_trimmed_string(printstrings,i)
        printenv.return_tab()
      } else {
        string_left_trim(" ", get(i, printstrings)) match {
          case "" => {}
          case _ => {printenv.print_trimmed_string(printstrings, i); printenv.return_tab()}
        }
      }
      i = i + 1
      param = paramlist.head
      paramlist = paramlist.tail
    }

    printenv.pp_prepobj(param)
    printenv.print_string(printstrings,i)
    printenv.unset_tab()
    printenv.return_tab()
  }


  /** like ident_print and then return_tab at the end **/
  def ident2_print(prepobj : Prepobj,printenv : Printenv) : Unit =
  {
    // Same as ident_print except that the last argument is always followed by its trimmed string
    // and the whole ends with return_tab, the empty case included.
    val printstrings = prepobj.printinfo.printstrings
    printenv.print_string(printstrings,1)   // ignore newlines
    printenv.goto_tab()
    printenv.indent(3)
    printenv.set_tab()
    var paramlist = prepobj.prepobjs
    if (paramlist.isEmpty) {printenv.unset_tab(); printenv.return_tab(); return}
    var param = paramlist.head
    paramlist = paramlist.tail
    var i = 2
    while (!paramlist.isEmpty) {
      val pos = printenv.pos
      val lines = printenv.lines
      printenv.pp_prepobj(param)
      string_left_trim(" ",get(i,printstrings)) match {
        case "" => {}
        case _ => {printenv.return_prevtab(); printenv.print_trimmed_string(printstrings,i)}
      }

      if (lines != printenv.lines || pos != printenv.pos) printenv.return_tab()

      i = i + 1
      param = paramlist.head; paramlist = paramlist.tail
    }
    printenv.pp_prepobj(param)
    printenv.print_trimmed_string(printstrings,i)
    printenv.unset_tab()
    printenv.return_tab()
  }

  /** association array which indexes the printmodes by numbers **/
  def init_printmodes() = 
  {
    // Each method is converted into a function value and stored at its mode number, for example
    // infixl_print at slot 6 and ident2_print at slot 19.
    val printmodes = new Array[(Prepobj,Printenv)=>Unit](20)

    printmodes(normal_print_no) = normal_print
    printmodes(list_print_no) = list_print
    printmodes(list2_print_no) = list2_print
    printmodes(symbol_print_no) = symbol_print
    printmodes(infixl_print_no) = infixl_print
    printmodes(infixr_print_no) = infixr_print
    printmodes(ident_print_no) = ident_print
    printmodes(boxdia_print_no) = boxdia_print
    printmodes(list3_print_no) = list3_print
    printmodes(normal2_print_no) = normal2_print
    printmodes(line_print_no) = line_print
    printmodes(setlab_print_no) = setlab_print
    printmodes(labprog_print_no) = labprog_print
    printmodes(normal3_print_no) = normal3_print
    printmodes(keylist_print_no) = keylist_print
    printmodes(keylistnl_print_no) = keylistnl_print
    printmodes(tuple_print_no) = tuple_print
    printmodes(listnlnoindent_print_no) = listnlnoindent_print
    printmodes(ident2_print_no) = ident2_print
    printmodes 
  }

  /**
   * Built once when the object is first used; callers look up a routine by mode number, as stored
   * in a Printinfo.
   */
  val print_modes : Array[(Prepobj,Printenv)=>Unit] = init_printmodes()

}
