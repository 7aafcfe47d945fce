package kiv.printer

import java.util.IdentityHashMap

/**
 * The pretty printer: objects are prepared by a Prepenv and laid out by a Printenv within the
 * line width. lformat and xformat format strings with the directives of Common Lisp's format
 * (~A, ~S, ~D, ~%, ~&, ~T, ~P, ~{...~}, ~:{...~}, ~^, ~(...~), ~~ and ~ followed by a newline),
 * printing the arguments of ~A with the pretty printer.
 */
object Prettyprint {

  // ---------------------------------------------------------------------------------------------
  // Settings

  @volatile private var line_width: Int = 80

  def get_line_width: Int = line_width

  /** Sets the line width and returns the previous one. */
  def set_line_width(width: Int): Int = { val old = line_width; line_width = width; old }

  /** Whether every formula of a sequent is printed on a line of its own. */
  @volatile var onelineperformulainsequents: Boolean = false

  def set_onelineperformulainsequents(flag: Boolean): Unit = { onelineperformulainsequents = flag }

  /** Whether printed text is escaped for HTML (set while htmlpp prints). */
  @volatile var htmlmode: Boolean = false

  // ---------------------------------------------------------------------------------------------
  // Aliases: objects printed as a given name (e.g. specifications by their name or link)

  private val aliases = new IdentityHashMap[Any, String]()

  /** Removes all aliases. */
  def alias(): Unit = aliases.synchronized { aliases.clear() }

  /** Prints each object of objs as the name at its position in names. */
  def alias_loop(objs: List[Any], names: List[String]): Unit = aliases.synchronized {
    for ((o, n) <- objs.zip(names)) aliases.put(o, n)
  }

  def alias_of(x: Any): Option[String] =
    if (x == null) None else aliases.synchronized { Option(aliases.get(x)) }

  // ---------------------------------------------------------------------------------------------
  // Printing

  /** The printed form of x with the given width, offset of the first line and line limit (0: none). */
  def pp_with(x: Any, width: Int, offset: Int, maxlines: Int, showtrunc: Boolean): String = x match {
    case s: String => s
    case _ =>
      val prepobj = new Prepenv().prep_top(x)
      val printenv = new Printenv(width, 1024, maxlines, showtrunc, offset)
      printenv.pp_prepobj_top(prepobj)
      printenv.out.toString
  }

  /** The printed form of x within the line width. */
  def xpp(x: Any): String = pp_with(x, line_width, 0, 0, false)

  def pp(x: Any): String = xpp(x)

  /**
   * The printed form of x, starting at column offset, cut after maxlines lines (0: no limit);
   * showtrunc appends a marker when the text was cut.
   */
  def xpp_truncated(x: Any, offset: Int, maxlines: Int, showtrunc: Boolean): String =
    pp_with(x, line_width, offset, maxlines, showtrunc)

  def html_escape(s: String): String = {
    val sb = new StringBuilder
    for (c <- s) c match {
      case '<' => sb.append("&lt;")
      case '>' => sb.append("&gt;")
      case '&' => sb.append("&amp;")
      case '"' => sb.append("&quot;")
      case _ => sb.append(c)
    }
    sb.toString
  }

  /** The printed form of x for an HTML page: text is escaped, aliases (links) are kept. */
  def htmlpp(x: Any): String = {
    val old = htmlmode
    htmlmode = true
    try "<pre>" + xpp(x) + "</pre>" finally htmlmode = old
  }

  /**
   * x as XML: a case class becomes an element named after its class (upper case), with one child
   * element for each field (named after the field, upper case); other values are the escaped
   * printed text. tags replaces the opening tag of the named elements (e.g. to add attributes),
   * elements named in excluded are left out.
   */
  def xml_print(x: Any, tags: List[(String, String)], excluded: List[String]): String = {
    val sb = new StringBuilder
    def open(name: String): String = tags.find(_._1 == name).map(_._2).getOrElse(name)
    def element(name: String, v: Any): Unit =
      if (!excluded.contains(name)) {
        val tag = open(name)
        sb.append("<").append(tag).append(">")
        content(v)
        sb.append("</").append(tag.takeWhile(_ != ' ')).append(">\n")
      }
    def content(v: Any): Unit = v match {
      // printed generically (KivType's default prep): Name(field1, ...)
      case p: Product if p.productArity > 0 && !p.isInstanceOf[Iterable[_]] &&
                         (Prepenv.prepmethod(p).isEmpty || xpp(p).startsWith(p.productPrefix + "(")) =>
        sb.append("\n")
        for ((f, n) <- p.productIterator.zip(p.productElementNames)) element(n.toUpperCase, f)
      case l: List[_] =>
        for (e <- l) { content(e); sb.append("\n") }
      case _ => sb.append(html_escape(xpp(v)))
    }
    x match {
      case p: Product => element(p.productPrefix.toUpperCase, p)
      case _ => content(x)
    }
    sb.toString
  }

  // ---------------------------------------------------------------------------------------------
  // Formatting

  /** format's text with the arguments, printed with the pretty printer. */
  def lformat(fmt: String, args: Any*): String = Format.format(fmt, args.toList)

  def xformat(fmt: String, args: Any*): String = Format.format(fmt, args.toList)

  /** The directives of format. */
  private object Format {
    sealed abstract class Item
    case class Text(s: String) extends Item
    case class Dir(c: Char, params: List[Option[String]], colon: Boolean, at: Boolean) extends Item
    case class Iter(colon: Boolean, at: Boolean, body: List[Item]) extends Item
    case class Case(body: List[Item]) extends Item

    /** Parses fmt from index i up to the closing directive end (if any); returns the items and the index after. */
    def parse(fmt: String, start: Int, end: Option[Char]): (List[Item], Int) = {
      val items = scala.collection.mutable.ListBuffer[Item]()
      val text = new StringBuilder
      var i = start
      def flush(): Unit = if (text.nonEmpty) { items += Text(text.toString); text.clear() }
      while (i < fmt.length) {
        val c = fmt.charAt(i)
        if (c != '~' || i + 1 >= fmt.length) { text.append(c); i += 1 }
        else {
          // parameters: digits, 'c (a character), V/v or #, separated by commas
          var j = i + 1
          val params = scala.collection.mutable.ListBuffer[Option[String]]()
          var more = true
          while (more && j < fmt.length) {
            val pc = fmt.charAt(j)
            if (pc.isDigit || pc == '-' || pc == '+') {
              val k0 = j; j += 1
              while (j < fmt.length && fmt.charAt(j).isDigit) j += 1
              params += Some(fmt.substring(k0, j))
            } else if (pc == '\'' && j + 1 < fmt.length) { params += Some(fmt.substring(j, j + 2)); j += 2 }
            else if (pc == 'V' || pc == 'v') { params += Some("V"); j += 1 }
            else if (pc == '#') { params += Some("#"); j += 1 }
            if (j < fmt.length && fmt.charAt(j) == ',') { if (params.isEmpty) params += None; j += 1 }
            else more = false
          }
          var colon = false
          var at = false
          while (j < fmt.length && (fmt.charAt(j) == ':' || fmt.charAt(j) == '@')) {
            if (fmt.charAt(j) == ':') colon = true else at = true
            j += 1
          }
          if (j >= fmt.length) { text.append(fmt.substring(i)); i = fmt.length }
          else {
            val d = fmt.charAt(j)
            i = j + 1
            d match {
              case '\n' =>
                // tilde-newline: the newline and the whitespace after it are skipped
                while (i < fmt.length && (fmt.charAt(i) == ' ' || fmt.charAt(i) == '\t')) i += 1
              case '{' =>
                flush()
                val (body, next) = parse(fmt, i, Some('}'))
                items += Iter(colon, at, body); i = next
              case '(' =>
                flush()
                val (body, next) = parse(fmt, i, Some(')'))
                items += Case(body); i = next
              case '}' | ')' if end.contains(d) =>
                flush()
                return (items.toList, i)
              case _ =>
                flush()
                items += Dir(d.toUpper, params.toList, colon, at)
            }
          }
        }
      }
      flush()
      (items.toList, i)
    }

    class Escape extends Exception

    /** The state of one formatting: output and the remaining arguments of the current level. */
    class State(var args: List[Any], val all: List[Any]) {
      var last: Any = null
      def next(): Any = args match {
        case a :: rest => args = rest; last = a; a
        case Nil => throw new IllegalArgumentException("format: too few arguments")
      }
    }

    def column(sb: StringBuilder): Int = { val nl = sb.lastIndexOf("\n"); if (nl < 0) sb.length else sb.length - nl - 1 }

    def aform(x: Any): String = x match {
      case s: String => s
      case c: Char => c.toString
      case d: kiv.fileio.Directory => d.truename
      case null => "NIL"
      case _ => xpp(x)
    }

    def run(items: List[Item], st: State, sb: StringBuilder): Unit = for (item <- items) item match {
      case Text(s) => sb.append(s)
      case Case(body) =>
        val inner = new StringBuilder
        try run(body, st, inner) finally sb.append(inner.toString.toLowerCase)
      case Iter(colon, at, body) =>
        val elems: List[Any] =
          if (at) { val rest = st.args; st.args = Nil; rest }
          else st.next() match {
            case l: List[_] => l
            case o: Option[_] => o.toList
            case a: Array[_] => a.toList
            case it: Iterable[_] => it.toList
            case other => List(other)
          }
        if (colon) {
          for ((sublist, idx) <- elems.zipWithIndex) {
            val subargs = sublist match {
              case l: List[_] => l
              case p: Product => p.productIterator.toList
              case other => List(other)
            }
            val sub = new State(subargs, subargs)
            try run(body, sub, sb) catch { case _: Escape => () }
          }
        } else {
          val sub = new State(elems, elems)
          var go = true
          while (go && sub.args.nonEmpty) {
            try run(body, sub, sb) catch { case _: Escape => go = false }
          }
        }
      case Dir(c, params, colon, at) =>
        def param(i: Int, default: Int): Int = params.lift(i).flatten match {
          case Some("V") => st.next() match { case n: Int => n; case n: Long => n.toInt; case _ => default }
          case Some("#") => st.args.length
          case Some(s) if s.startsWith("'") => default
          case Some(s) => s.toIntOption.getOrElse(default)
          case None => default
        }
        c match {
          case 'A' | 'S' =>
            val mincol = param(0, 0)
            val s = aform(st.next())
            if (at) sb.append(" " * (mincol - s.length).max(0)).append(s)
            else sb.append(s).append(" " * (mincol - s.length).max(0))
          case 'D' =>
            val mincol = param(0, 0)
            val s = st.next().toString
            sb.append(" " * (mincol - s.length).max(0)).append(s)
          case '%' => sb.append("\n" * param(0, 1))
          case '&' =>
            val n = param(0, 1)
            if (n > 0) sb.append("\n" * (if (sb.isEmpty || sb.last == '\n') n - 1 else n))
          case '~' => sb.append("~" * param(0, 1))
          case '|' => sb.append("\f" * param(0, 1))
          case 'T' =>
            val colnum = param(0, 1)
            val colinc = param(1, 1)
            val col = column(sb)
            if (col < colnum) sb.append(" " * (colnum - col))
            else if (colinc > 0) sb.append(" " * (colinc - (col - colnum) % colinc))
          case 'P' =>
            val arg = if (colon) st.last else st.next()
            val one = arg match { case n: Int => n == 1; case n: Long => n == 1L; case n: BigInt => n == 1; case _ => false }
            if (at) sb.append(if (one) "y" else "ies") else if (!one) sb.append("s")
          case '^' => if (st.args.isEmpty) throw new Escape
          case '*' =>
            val n = param(0, 1)
            if (colon) {
              val pos = st.all.length - st.args.length - n
              st.args = st.all.drop(pos.max(0))
            } else st.args = st.args.drop(n)
          case _ => sb.append("~").append(c)
        }
    }

    def format(fmt: String, args: List[Any]): String = {
      val (items, _) = parse(fmt, 0, None)
      val sb = new StringBuilder
      try run(items, new State(args, args), sb) catch { case _: Escape => () }
      sb.toString
    }
  }
}
