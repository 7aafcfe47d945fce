package kiv.util

/**
 * Basic control functions: failure and fallback (`fail`, `orl`), messages to the user that end
 * in a failure (`print_error_fail`, ...), and positional list access.
 *
 * A function "fails" by throwing the singleton `Failure` of Error.scala; callers catch it
 * (directly, with `orl`, `mapremove`, `tryf`, ...) to try the next alternative. The `..._fail`
 * and `..._anyfail` functions first show their message and then fail; their result type is
 * Nothing, so they fit any branch.
 */
object Basicfuns {

  /* ---------------------------------------------------------------------------------------- */
  /* failure and fallback                                                                      */
  /* ---------------------------------------------------------------------------------------- */

  /** Throws Failure, so that the caller's `orl` (or other catch of Failure) takes over. */
  def fail() : Nothing = throw Failure

  /** The expressions, which are variables, as a variable list. */
  def el2xl(exprs : List[kiv.expr.Expr]) : List[kiv.expr.Xov] = exprs.map(_.asInstanceOf[kiv.expr.Xov])

  /** The value of f, or the value of g if f fails. Other exceptions pass through. */
  def orl[A](f : () => A, g : () => A) : A =
    try f()
    catch { case Failure => g() }

  /** The value of the first of the functions that does not fail; the last one is not guarded. */
  def orl[A](f : () => A, g : () => A, h : () => A, more : (() => A)*) : A =
    orl_list(f :: g :: h :: more.toList)

  private def orl_list[A](fs : List[() => A]) : A =
    if (fs.tail.isEmpty) fs.head()
    else try fs.head() catch { case Failure => orl_list(fs.tail) }

  /** The value of a, or the value of b if evaluating a fails. */
  def orl[A](a : => A, b : => A)(implicit d : DummyImplicit) : A =
    try a
    catch { case Failure => b }

  /** The value of a, else of b, else of c. */
  def orl[A](a : => A, b : => A, c : => A)(implicit d : DummyImplicit) : A =
    try a
    catch { case Failure => orl(b, c) }

  /** Curried form: orl { a } { b }. */
  def orl[A](a : => A)(b : => A)(implicit d1 : DummyImplicit, d2 : DummyImplicit) : A =
    try a
    catch { case Failure => b }

  /* ---------------------------------------------------------------------------------------- */
  /* messages to the user                                                                      */
  /* ---------------------------------------------------------------------------------------- */

  /**
   * How messages reach the user. The front end installs its dialogs with set_messagehandler;
   * until then (and when running without a window) the console is used.
   */
  trait Messagehandler {
    def error(msg : String) : Unit
    def warning(msg : String) : Unit
    def info(title : String, msg : String) : Unit
    /** Asks a yes/no question, true for yes. */
    def confirm(msg : String) : Boolean
  }

  /** Writes messages to the console and reads the answer to a question from standard input. */
  object ConsoleMessagehandler extends Messagehandler {
    def error(msg : String) : Unit = System.err.println("Error: " + msg)
    def warning(msg : String) : Unit = System.err.println("Warning: " + msg)
    def info(title : String, msg : String) : Unit =
      println(if (title.isEmpty) msg else if (msg.isEmpty) title else title + "\n" + msg)
    def confirm(msg : String) : Boolean = {
      println(msg + " (y/n)")
      val answer = scala.io.StdIn.readLine()
      answer != null && answer.trim.toLowerCase.startsWith("y")
    }
  }

  @volatile private var messagehandler : Messagehandler = ConsoleMessagehandler

  def set_messagehandler(handler : Messagehandler) : Unit = messagehandler = handler

  /** Shows an error message. */
  def print_error(msg : String) : Unit = messagehandler.error(msg)
  /** Shows an error message and fails. */
  def print_error_fail(msg : String) : Nothing = { print_error(msg); fail }
  def print_error_anyfail(msg : String) : Nothing = { print_error(msg); fail }

  /** Shows a warning. */
  def print_warning(msg : String) : Unit = messagehandler.warning(msg)
  /** Shows a warning and fails. */
  def print_warning_fail(msg : String) : Nothing = { print_warning(msg); fail }
  def print_warning_anyfail(msg : String) : Nothing = { print_warning(msg); fail }

  /** Shows an information with a headline and a text (either may be empty). */
  def print_info(title : String, msg : String) : Unit = messagehandler.info(title, msg)
  /** Shows an information and fails. */
  def print_info_fail(title : String, msg : String) : Nothing = { print_info(title, msg); fail }
  def print_info_anyfail(title : String, msg : String) : Nothing = { print_info(title, msg); fail }

  /** Shows an information text. */
  def show_info(msg : String) : Unit = messagehandler.info("", msg)
  /** Shows an information text and fails. */
  def show_info_fail(msg : String) : Nothing = { show_info(msg); fail }
  def show_info_anyfail(msg : String) : Nothing = { show_info(msg); fail }

  /** Asks a yes/no question, true for yes. */
  def print_confirm(msg : String) : Boolean = messagehandler.confirm(msg)
  /** Asks a yes/no question and fails unless the answer is yes. */
  def print_confirm_fail(msg : String) : Unit = if (!print_confirm(msg)) fail

  /**
   * Reports an internal inconsistency as a warning and goes on.
   */
  def break(msg : String) : Unit = print_warning(msg)

  /**
   * Reports an internal error that cannot be continued from: the message is shown and a
   * Usererror with the message is thrown.
   */
  def breakany(msg : String) : Nothing = {
    print_error(msg)
    throw new Usererror(List(msg))
  }

  /**
   * The throwable as a KIVError: KIV errors stay as they are, anything else is wrapped in a
   * Javaerror carrying its message.
   */
  def throwable2KIVerror(err : Throwable) : KIVError = err match {
    case kerr : KIVError => kerr
    case _ => new Javaerror(List(err.toString), err)
  }

  /* ---------------------------------------------------------------------------------------- */
  /* positional access, positions count from 1                                                 */
  /* ---------------------------------------------------------------------------------------- */

  /** The element at 1-based position pos; fails if there is no such position. */
  def get[A](pos : Int, list : List[A]) : A =
    if (pos < 1) fail
    else list.drop(pos - 1) match {
      case x :: _ => x
      case Nil => fail
    }

  /** list with the element at 1-based position pos replaced by x; fails if there is none. */
  def set[A](pos : Int, x : A, list : List[A]) : List[A] =
    if (pos < 1 || list.lengthCompare(pos) < 0) fail
    else list.updated(pos - 1, x)
}
