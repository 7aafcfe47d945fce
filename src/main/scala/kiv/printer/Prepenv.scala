/*
 * Turns terms, formulas, sequents, programs, patterns and specifications into trees of Prepobjs
 * that carry the strings, print mode and length the layout needs. Everything enters through
 * prep_top or prep_any. prep_any handles aliases, null, strings, symbols, types, lists, options
 * and pairs itself. For any other object it finds and calls a three-argument prep method on the
 * object's class, and that method reaches one of the prep_ methods here. Those build their parts
 * again through sub, so the recursion alternates between the objects and this class. Parentheses
 * come from strength, a binding number compared with the minimum each position demands. Links are
 * set after building with withlink, which mutates the Prepobj, so the last withlink on an object
 * decides its link.
 */
package kiv.printer

import java.lang.reflect.{InvocationTargetException, Method}
import java.util.concurrent.ConcurrentHashMap

import kiv.expr._
import kiv.printer.Printmodes._
import kiv.prog._
import kiv.proof.Seq
import kiv.signature.GlobalSig
import kiv.{mvmatch => mv}

/**
 * The printing environment: turns objects into Prepobjs (print strings, print mode and the
 * Prepobjs of the parts), which Printenv then lays out. Every printable class calls back the
 * prep_ method for its kind (double dispatch). Terms, formulas, sequents and programs are prepared
 * in the concrete syntax that the parser reads: infix, prefix, postfix and outfix operations as
 * their priority in the signature says, with parentheses only where the priorities require them.
 * Other objects are printed in the form Name(field1, ..., fieldn).
 *
 * container and pos are the object the printed one is part of and its position there; they
 * decide the parentheses. The link of a Prepobj is the path from its container's Prepobj, as used
 * by the context tree of the printed text (PPContext).
 */
class Prepenv {

  // ---------------------------------------------------------------------------------------------
  // Building Prepobjs

  def mkprepobj(printinfo0: Printinfo, prepobjs: List[Prepobj]): Prepobj = {
    // In HTML mode every fixed string is escaped before anything else reads it, so both the
    // printed strings and the length computed below use the escaped forms.
    val printinfo =
      if (!Prettyprint.htmlmode) printinfo0
      else Printinfo(printinfo0.printstrings.map(Prettyprint.html_escape), printinfo0.enump, printinfo0.printmodeno)
    val strs = printinfo.printstrings
    // There are three ways to count the length. An enumerated list (enump) adds one separator
    // strs(1) between each pair of parts on top of minlength. An infix operation counts its outer
    // strings strs(0) and strs(2) and one operator string per gap. Any other mode adds the parts
    // to minlength. Example: a + b from infixobj without parentheses, with parts of length 1 and
    // 1, gives 0 + 0 + 2 + 1 * 3 = 5, the length of "a + b". max(0) keeps an empty part list from
    // subtracting a separator.
    val len =
      if (printinfo.enump) printinfo.minlength + prepobjs.map(_.len).sum + (prepobjs.length - 1).max(0) * strs(1).length
      else if (printinfo.printmodeno == infixl_print_no || printinfo.printmodeno == infixr_print_no)
        strs.head.length + strs(2).length + prepobjs.map(_.len).sum + (prepobjs.length - 1).max(0) * strs(1).length
      else printinfo.minlength + prepobjs.map(_.len).sum
    Prepobj(Nil, printinfo, len, prepobjs)
  }

  /** A string printed as it is (escaped while printing for HTML). */
  def prep_symbol(str: String): Prepobj =
    // Only the printed string is escaped; the length stays str.length, so it counts the characters
    // of the raw string and not those of the escaped form.
    if (Prettyprint.htmlmode) Prepobj(Nil, gen_symbol_printinfo(Prettyprint.html_escape(str)), str.length, Nil)
    else prep_unescaped(str)

  /** A string printed as it is, also for HTML (e.g. a link). */
  def prep_unescaped(str: String): Prepobj = Prepobj(Nil, gen_symbol_printinfo(str), str.length, Nil)

  /**
   * Sets the link in place and returns the same object; a later withlink on it replaces the
   * earlier link, which parenthesize and braced rely on when they move a link from the inner
   * object to their wrapper.
   */
  def withlink(prepobj: Prepobj, link: List[Int]): Prepobj = { prepobj.link = link; prepobj }

  /** The Prepobj of the part x of container at position pos, reached by link. */
  def sub(container: Any, pos: Int, x: Any, link: List[Int]): Prepobj = withlink(prep_any(container, pos, x), link)

  /** Strings s1 .. sn+1 around the n parts, laid out by normal_print. */
  def normal(strings: List[String], prepobjs: List[Prepobj]): Prepobj =
    mkprepobj(Printinfo(strings, false, normal_print_no), prepobjs)

  def normal2(strings: List[String], prepobjs: List[Prepobj]): Prepobj =
    mkprepobj(Printinfo(strings, false, normal2_print_no), prepobjs)

  /**
   * An enumerated list with first before the elements, sep between each pair and last after them.
   * mode defaults to list_print_no; list2_print_no is passed where entries are to stand one per
   * line, as prep_seq does when one formula per line is set.
   */
  def listobj(first: String, sep: String, last: String, prepobjs: List[Prepobj], mode: Int = list_print_no): Prepobj =
    mkprepobj(gen_list_printinfo(first, sep, last, mode), prepobjs)

  /** The elements of xs, each linked by its index (under prefix), separated by sep. */
  def prep_list(container: Any, xs: List[Any], first: String, sep: String, last: String,
                prefix: List[Int] = Nil, mode: Int = list_print_no): Prepobj =
    // Element i is prepared with this container and position i, and linked prefix ::: List(i):
    // with prefix List(0) and three elements the links are List(0, 0), List(0, 1) and List(0, 2).
    // An empty xs prints just first and last.
    listobj(first, sep, last, xs.zipWithIndex.map { case (x, i) => sub(container, i, x, prefix ::: List(i)) }, mode)

  /**
   * The operator gets one space on each side and the optional parentheses become the outer
   * strings, so infixobj("+", true, false, ...) prints a + b. leftp picks the left- or
   * right-associative infix mode, both of which mkprepobj measures with its infix rule.
   */
  def infixobj(opstr: String, leftp: Boolean, parens: Boolean, prepobjs: List[Prepobj]): Prepobj =
    mkprepobj(Printinfo(List(if (parens) "(" else "", " " + opstr + " ", if (parens) ")" else ""), false,
                        if (leftp) infixl_print_no else infixr_print_no), prepobjs)

  /** p in parentheses (if parens); the parenthesized Prepobj takes over p's link. */
  def parenthesize(p: Prepobj, parens: Boolean): Prepobj =
    // The link is read before withlink resets p's own link to Nil; in the other order the wrapper
    // would get the empty link. The path from the container thus ends at the parenthesized object,
    // and p inside it keeps only an empty link.
    if (!parens) p
    else { val link = p.link; withlink(normal(List("(", ")"), List(withlink(p, Nil))), link) }

  // ---------------------------------------------------------------------------------------------
  // Dispatch

  /** The Prepobj of any object: aliases, strings, symbols, types, collections and printable objects. */
  def prep_any(container: Any, pos: Int, x: Any): Prepobj = Prettyprint.alias_of(x) match {
    // An alias wins over every other form and is printed unescaped even in HTML mode, so its text
    // reaches the output exactly as given.
    case Some(name) => prep_unescaped(name)
    case None => x match {
      // null is caught before the type tests below; otherwise it would reach the reflective
      // lookup, which calls getClass on the object.
      case null => prep_symbol("null")
      case s: String => prep_rawstring(s, pos)
      case s: Symbol => prep_symbol(s.name)
      case ty: Type => prep_type(container, pos, ty)
      case so: TyCo => prep_symbol(so.tycosym.name)
      // A list is its own container: its elements get positions 0, 1, ... and links List(0),
      // List(1), ..., and are separated by commas without brackets.
      case l: List[_] => prep_list(l, l, "", ", ", "")
      // Some is unwrapped with the same container and position, so an optional part prints as the
      // value itself, while None prints as an empty string.
      case Some(y) => prep_any(container, pos, y)
      case None => prep_symbol("")
      // A pair prints as (a, b), with the pair as container and links List(0) and List(1).
      case (a, b) => normal(List("(", ", ", ")"), List(sub(x, 0, a, List(0)), sub(x, 1, b, List(1))))
      // Any other object is printed by its class's prep method when the class has one. The
      // companion's prepmethod finds and caches it, and it is called with the container as AnyRef,
      // pos boxed as an Integer, and this environment.
      case _ => Prepenv.prepmethod(x) match {
        case Some(m) =>
          try m.invoke(x, container.asInstanceOf[AnyRef], Int.box(pos), this).asInstanceOf[Prepobj]
          catch { case e: InvocationTargetException if e.getCause != null => throw e.getCause }
        // Without a prep method the object's toString is printed as a single escaped symbol, with
        // no parts and no links below it.
        case None => prep_symbol(x.toString)
      }
    }
  }

  /** The Prepobj of a top-level object (no container). */
  def prep_top(x: Any): Prepobj = prep_any(null, 0, x)

  /** A string printed as it is. */
  def prep_rawstring(str: String, pos: Int): Prepobj = prep_symbol(str)
  /**
   * Overload without a position; both forms print the string as it is, as one symbol with no
   * quotes added.
   */
  def prep_rawstring(str: String): Prepobj = prep_symbol(str)

  /**
   * Objects without a concrete syntax of their own: Name(field1, ..., fieldn), objects without
   * fields by their name.
   */
  def prep_generic(container: Any, pos: Int, x: Any): Prepobj = x match {
    // Products without fields, such as case objects, print their bare product prefix instead of an
    // empty Name().
    case p: Product if p.productArity == 0 => prep_symbol(p.productPrefix)
    // Field i is prepared with the product as container and linked List(i). For Foo(a, b) the
    // strings are "Foo(", ", " and ")", so the text reads Foo(a, b). Fields that are lists,
    // options or pairs go through prep_any's own cases.
    case p: Product =>
      listobj(p.productPrefix + "(", ", ", ")",
              p.productIterator.toList.zipWithIndex.map { case (f, i) => sub(p, i, f, List(i)) })
    // Non-products fall back to toString, as prep_any does for classes without a prep method.
    case _ => prep_symbol(x.toString)
  }

  /**
   * The whole type is one symbol from pp_type, so the sorts inside it get no parts or links of
   * their own.
   */
  def prep_type(container: Any, pos: Int, ty: Type): Prepobj = prep_symbol(ty.pp_type)

  // ---------------------------------------------------------------------------------------------
  // Operations and their syntax

  /** The fixity of an operation: infix, prefix, postfix, method (".f"), outfix or plain application. */
  private def nargs(op: NumOp): Int = if (op.typ.funtypep) op.typ.typelist.length else 0
  /**
   * nargs counts the argument types of a function type and is 0 for any other type, so constants
   * have none of these fixities. Infix needs two arguments and a nonzero priority of at most 15 in
   * absolute value; the sign gives associativity, negative meaning left as infixobj and declstring
   * use it. Outfix symbols are excluded from every fixity but their own.
   */
  def infixopp(op: NumOp): Boolean = nargs(op) == 2 && op.prioint != 0 && !Outfixsym.outfixsymp(op.opsym) && op.prioint.abs <= 15
  /**
   * Prefix needs one argument and priority exactly -1, and postfix one argument and priority
   * exactly 1. Unary operations with other priorities print as plain applications f(x), unless
   * methodopp or outfixopp holds.
   */
  def prefixopp(op: NumOp): Boolean = nargs(op) == 1 && op.prioint == -1 && !Outfixsym.outfixsymp(op.opsym)
  /** A method (selector-like) operation x.f: priority 16, or a symbol starting with a dot (tuple selectors .1, .2). */
  def methodopp(op: NumOp): Boolean =
    // A method needs either priority 16, or a name of at least two characters that begins with a
    // dot, such as .1; a lone "." is not a method. prep_application tests methodopp before outfix,
    // postfix, prefix and infix, so a method operation prints as a method whatever else holds for
    // it.
    nargs(op) >= 1 && (op.prioint == 16 || (op.opsym.name.length > 1 && op.opsym.name.startsWith(".")))
  /**
   * The dot is not doubled: a name .1 stays .1, and a name f becomes .f.
   */
  private def methodname(op: NumOp): String = if (op.opsym.name.startsWith(".")) op.opsym.name else "." + op.opsym.name
  def postfixopp(op: NumOp): Boolean = nargs(op) == 1 && op.prioint == 1 && !Outfixsym.outfixsymp(op.opsym)
  /**
   * Outfix depends only on the symbol and on having at least one argument; the priority then
   * decides where the arguments go, as prep_application shows.
   */
  def outfixopp(op: NumOp): Boolean = nargs(op) >= 1 && Outfixsym.outfixsymp(op.opsym)

  /**
   * Maps a closing character to its opening bracket. An outfix operation's name is its closing
   * bracket, and the opening one is looked up by the name's first character; a character missing
   * here gives an empty opening string.
   */
  private val openbracket: Map[Char, String] =
    Map('⟩' -> "⟨", '⦊' -> "⦉", '⟧' -> "⟦", '}' -> "{", ']' -> "[", '⌉' -> "⌈", '⌋' -> "⌊", '⌝' -> "⌜")

  /** The function and arguments of an application (of an expression or a pattern). */
  def appparts(e: Any): Option[(Any, List[Any])] = e match {
    case Ap(f, args) => Some((f, args))
    case mv.PatAp(f, args) => Some((f, args))
    case _ => None
  }

  /** The operation of an operation expression or pattern. */
  def opof(f: Any): Option[NumOp] = f match {
    // Only operation nodes yield an operation. Variables, metavariables and other function
    // expressions give None, which strength and prep_application treat as a plain function.
    case InstOp(op, _) => Some(op)
    case mv.PatOp1(op) => Some(op)
    case _ => None
  }

  private def isop(f: Any, op: NumOp): Boolean = opof(f).contains(op)

  /** ¬ (a = b), printed a ≠ b. */
  private def negeqparts(fct: Any, args: List[Any]): Option[(Any, Any, Any)] =
    // Matches only not applied to exactly one argument that is itself an application of equality
    // to two arguments. It returns the inner equation together with its operands, so the operands
    // can be prepared with the equation as their container.
    if (isop(fct, GlobalSig.not_rop) && args.length == 1) appparts(args.head) match {
      case Some((eqf, List(l, r))) if isop(eqf, GlobalSig.eq_rop) => Some((args.head, l, r))
      case _ => None
    } else None

  /** The binding strength of an expression: higher binds tighter; 100 needs no parentheses anywhere. */
  def strength(e: Any): Int = appparts(e) match {
    case Some((fct, args)) =>
      // A negated equation prints as a ≠ b and gets strength 5, which places it among the weaker
      // infix priorities.
      if (negeqparts(fct, args).nonEmpty) 5
      else opof(fct) match {
        case Some(op) =>
          // Conditionals, tuples and modified functions print inside their own delimiters, (b ⊃ t;
          // e), (a, b) and f[x; v], so they never need parentheses.
          if (op == GlobalSig.ite_rop || op.opsym == GlobalSig.tupconstrsym || op.opsym == GlobalSig.modfunsym) 100
          else if (methodopp(op)) 90
          else if (outfixopp(op)) { if (args.length == 1 || op.prioint == 1) 100 else 90 }
          else if (postfixopp(op) && args.length == 1) 60
          else if (prefixopp(op) && args.length == 1) 50
          else if (infixopp(op) && args.length == 2) op.prioint.abs
          else 100
        // An application whose function is not an operation, such as a variable applied to
        // arguments, prints as f(x) and is closed.
        case None => 100
      }
    case None => e match {
      // Binders, box and diamond formulas, rely-guarantee formulas and binary temporal formulas
      // get strength 0. Every threshold used below is at least 1, so they are parenthesized as
      // operands of anything.
      case _: Binder | _: WPFma | _: RGFma | _: BinaryTLFma => 0
      // Unary temporal operators bind like prefix operators: □ □ φ needs no parentheses, since 50
      // is not below the threshold 50.
      case _: UnaryTLFma => 50
      // The pattern forms get the same strengths as the expressions they match, so a pattern
      // prints with the same parentheses as its expression.
      case _: mv.PatAll | _: mv.PatEx | _: mv.PatLambda | _: mv.PatBoxe | _: mv.PatDiae | _: mv.PatSdiae => 0
      case _: mv.PatRgbox0 | _: mv.PatRgdia0 | _: mv.PatUntil | _: mv.PatUnless | _: mv.PatSustains | _: mv.PatTlprefix => 0
      case _: mv.PatAlw | _: mv.PatEv | _: mv.PatSnx | _: mv.PatWnx | _: mv.PatStar | _: mv.PatPall | _: mv.PatPex => 50
      // Anything not listed, variables and constants included, is closed.
      case _ => 100
    }
  }

  /** Whether child (at operand position i of n) of an infix operation with priority prio needs parentheses. */
  private def infixchildparens(prio: Int, opsym: Symbol, child: Any, i: Int, n: Int): Boolean = {
    // Operands are compared with the operator's absolute priority: stronger operands stay bare and
    // weaker ones are parenthesized.
    val s = strength(child)
    if (s > prio.abs) false
    else if (s < prio.abs) true
    else appparts(child).flatMap { case (f, _) => opof(f) } match {
      // equal strength: only the same associative operation on its associative side
      case Some(cop) if cop.opsym == opsym && cop.prioint == prio && !nonassocp(cop) =>
        // At equal strength, only the same associative operation with the same signed priority can
        // stay bare, and only on its associative side of a two-operand application: the left
        // operand for a left-associative operation, the right operand for a right-associative one.
        // With more than two operands, in a flattened chain, every equal-strength operand is
        // parenthesized. Example with priority -9: a + (b + c) gives the chain [a, b + c], n = 2,
        // and the right operand keeps its parentheses.
        if (prio < 0) i != 0 || n != 2 else i != n - 1 || n != 2
      // Any other equal-strength operand is parenthesized, whether it is a different operation of
      // the same priority or an implication or equivalence nested in its own kind.
      case _ => true
    }
  }

  /** Implication and equivalence are written with parentheses when nested (a -> (b -> c)). */
  private def nonassocp(op: NumOp): Boolean = op == GlobalSig.imp_rop || op == GlobalSig.equiv_rop

  /** The operands of a chain of the same associative infix operation, e.g. a + b + c. */
  private def infixchain(op: NumOp, args: List[Any]): List[Any] = if (nonassocp(op)) args else {
    def same(e: Any): Option[List[Any]] = appparts(e) match {
      case Some((f, List(l, r))) if isop(f, op) => Some(List(l, r))
      case _ => None
    }
    // Left-associative operations (negative priority) are flattened along their left operands and
    // right-associative ones along their right operands, recursively. With priority -9, (a + b) +
    // c gives [a, b, c], while a + (b + c) stays [a, b + c]. Implication and equivalence are never
    // flattened.
    if (op.prioint < 0) same(args.head) match {
      case Some(lr) => infixchain(op, lr) ::: args.tail
      case None => args
    } else same(args.last) match {
      case Some(lr) => args.init ::: infixchain(op, lr)
      case None => args
    }
  }

  /**
   * Expressions and patterns share prep_application. The application is the container of its
   * parts, and the links follow its two fields: List(0) for the function and List(1, i) for
   * argument i.
   */
  def prep_ap(container: Any, pos: Int, ap: Ap): Prepobj = prep_application(ap, ap.fct, ap.termlist)
  def prep_patap(container: Any, pos: Int, ap: mv.PatAp): Prepobj = prep_application(ap, ap.patfct, ap.pattermlist)

  /** An application fct(args) in the syntax of its operation. */
  def prep_application(ap: Any, fct: Any, args: List[Any]): Prepobj = {
    // arg prepares argument i with its link List(1, i) and, if asked, wraps it in parentheses that
    // take over that link.
    def arg(i: Int, parens: Boolean) = parenthesize(sub(ap, i, args(i), List(1, i)), parens)
    // argsin puts all arguments bare between the given strings, which must number one more than
    // the arguments.
    def argsin(strings: List[String]) = normal(strings, args.indices.toList.map(i => arg(i, false)))
    val optop = opof(fct)
    negeqparts(fct, args) match {
      case Some((inner, l, r)) =>
        // Both operands are prepared with the inner equation as container and linked through it.
        // List(1, 0) is not's only argument, and the following 1, i selects the equation's operand
        // i. Each is parenthesized at strength 5 or below, so a nested ≠, a binder or an infix
        // operation of priority 5 or lower is bracketed.
        infixobj("≠", false, false,
          List(parenthesize(withlink(prep_any(inner, 0, l), List(1, 0, 1, 0)), strength(l) <= 5),
               parenthesize(withlink(prep_any(inner, 1, r), List(1, 0, 1, 1)), strength(r) <= 5)))
      case None => optop match {
        // A conditional with exactly three arguments prints as (b ⊃ t; e); with another count it
        // falls through to the later cases.
        case Some(op) if op == GlobalSig.ite_rop && args.length == 3 =>
          argsin(List("(", " ⊃ ", "; ", ")"))
        case Some(op) if op.opsym == GlobalSig.tupconstrsym =>
          // A tuple of n arguments gets n - 1 commas: three arguments print as (a, b, c).
          argsin("(" :: List.fill(args.length - 1)(", ") ::: List(")"))
        // A modified function with n ≥ 3 arguments prints the function, then all middle arguments
        // in brackets separated by commas, then the last after a semicolon. For f, x, y, v the
        // strings are "", "[", ", ", "; " and "]", giving f[x, y; v]. The function is
        // parenthesized below strength 90, for example when it is a lambda.
        case Some(op) if op.opsym == GlobalSig.modfunsym && args.length >= 3 =>
          val f = parenthesize(sub(ap, 0, args.head, List(1, 0)), strength(args.head) < 90)
          val rest = args.indices.toList.tail.map(i => arg(i, false))
          normal("" :: "[" :: List.fill(args.length - 3)(", ") ::: List("; ", "]"), f :: rest)
        // The first argument is the object and stands before the method name. It is parenthesized
        // below strength 90, so a method applied to a method stays bare, as in x.f.g. Further
        // arguments follow in parentheses: x.f(a, b).
        case Some(op) if methodopp(op) =>
          val obj = parenthesize(sub(ap, 0, args.head, List(1, 0)), strength(args.head) < 90)
          val rest = args.indices.toList.tail.map(i => arg(i, false))
          if (rest.isEmpty) normal(List("", methodname(op)), List(obj))
          else normal("" :: (methodname(op) + "(") :: List.fill(rest.length - 1)(", ") ::: List(")"), obj :: rest)
        // The operation's name is its closing bracket, and openbracket supplies the opening one.
        case Some(op) if outfixopp(op) =>
          val close = op.opsym.name
          val open = openbracket.getOrElse(close.charAt(0), "")
          // With one argument or priority 1, all arguments go between the brackets: ⟨a, b⟩.
          // Priority -1 puts the last argument after the closing bracket, ⟨a, b⟩ c, using the
          // strings open, ", ", close + " " and "" for three arguments. Any other priority puts
          // the first argument before the opening bracket, a⟨b, c⟩. The argument outside the
          // brackets is parenthesized below 90.
          if (args.length == 1 || op.prioint == 1) argsin(open :: List.fill(args.length - 1)(", ") ::: List(close))
          else if (op.prioint == -1) {
            val last = parenthesize(sub(ap, args.length - 1, args.last, List(1, args.length - 1)), strength(args.last) < 90)
            normal(open :: List.fill(args.length - 2)(", ") ::: List(close + " ", ""),
                   args.indices.toList.init.map(i => arg(i, false)) :+ last)
          } else {
            val first = parenthesize(sub(ap, 0, args.head, List(1, 0)), strength(args.head) < 90)
            normal("" :: open :: List.fill(args.length - 2)(", ") ::: List(close),
                   first :: args.indices.toList.tail.map(i => arg(i, false)))
          }
        case Some(op) if postfixopp(op) && args.length == 1 =>
          // A postfix operand is parenthesized below 60, so postfix, method and closed operands
          // stay bare, while a prefix application (50) or any infix operand gets brackets.
          normal(List("", " " + op.opsym.name), List(arg(0, strength(args.head) < 60)))
        case Some(op) if prefixopp(op) && args.length == 1 =>
          // A prefix operand is parenthesized below 50, so prefix operators stack without
          // parentheses, while any infix operand is bracketed, because its strength is at most 15.
          normal(List(op.opsym.name + " ", ""), List(arg(0, strength(args.head) < 50)))
        case Some(op) if infixopp(op) && args.length == 2 =>
          // Any associative chain of the same operation is collected first. Exactly two operands
          // means nothing was flattened, and the arguments keep their links List(1, i); otherwise
          // all operands sit at one level of a single infix Prepobj.
          val operands = infixchain(op, args)
          if (operands.length == 2)
            infixobj(op.opsym.name, op.prioint < 0, false,
                     List(arg(0, infixchildparens(op.prioint, op.opsym, args(0), 0, 2)),
                          arg(1, infixchildparens(op.prioint, op.opsym, args(1), 1, 2))))
          else
            // a chain a op b op c: all operands at one level
            infixobj(op.opsym.name, op.prioint < 0, false,
                     operands.zipWithIndex.map { case (e, i) =>
                       // Chain operands come from different nested applications, so none has a
                       // path from this application and each gets an empty link; pos is its index
                       // in the flattened list.
                       parenthesize(withlink(prep_any(ap, i, e), Nil), infixchildparens(op.prioint, op.opsym, e, i, operands.length)) })
        case _ =>
          // Plain application: a function below strength 90, such as a lambda or a binder, is
          // parenthesized, and with no arguments the application prints as f().
          val f = parenthesize(sub(ap, 0, fct, List(0)), strength(fct) < 90)
          if (args.isEmpty) normal(List("", "()"), List(f))
          else normal("" :: "(" :: List.fill(args.length - 1)(", ") ::: List(")"), f :: args.indices.toList.map(i => arg(i, false)))
      }
    }
  }

  /**
   * Integer and string literals print their values, and any other operation prints its symbol name
   * without type or priority.
   */
  def prep_instop(container: Any, pos: Int, io: InstOp): Prepobj = io.rawop match {
    case n: Numint => prep_numint(container, pos, n)
    case s: Numstring => prep_numstring(container, pos, s)
    case op => prep_symbol(op.opsym.name)
  }
  def prep_op(container: Any, pos: Int, op: Op): Prepobj = prep_symbol(op.opsym.name)
  def prep_numint(container: Any, pos: Int, n: Numint): Prepobj = prep_symbol(n.numint.toString)
  def prep_numstring(container: Any, pos: Int, s: Numstring): Prepobj = prep_symbol(s.opsym.name)
  def prep_xov(container: Any, pos: Int, x: Xov): Prepobj = prep_symbol(x.xovsym.name)
  /**
   * Primed, double-primed and old-value variables print as one symbol (x' for x), so the variable
   * inside has no part or link of its own.
   */
  def prep_prime(container: Any, pos: Int, e: Prime): Prepobj = prep_symbol(e.vari.xovsym.name + "'")
  def prep_dprime(container: Any, pos: Int, e: Dprime): Prepobj = prep_symbol(e.vari.xovsym.name + "''")
  def prep_oldxov(container: Any, pos: Int, e: OldXov): Prepobj = prep_symbol(e.vari.xovsym.name + "⁰")
  def prep_laststep(container: Any, pos: Int, e: Any): Prepobj = prep_symbol("Last")
  def prep_blocked(container: Any, pos: Int, e: Any): Prepobj = prep_symbol("blocked")
  def prep_lastexc(container: Any, pos: Int, e: LastExc): Prepobj =
    // Without an operation this prints just Lastexc; otherwise it prints the operation in
    // parentheses, linked List(0).
    if (e.optop.isEmpty) prep_symbol("Lastexc") else normal(List("Lastexc(", ")"), List(sub(e, 0, e.optop.get, List(0))))
  def prep_numexpr(container: Any, pos: Int, e: Numexpr): Prepobj =
    normal(List("#(", ")"), List(sub(e, 0, e.numexpr, List(0))))

  // binders
  /** binder vars. body; when it does not fit, the body goes to the next line below the binder. */
  private def prep_binder(binder: String, b: Any, vlp: Prepobj, body: Any): Prepobj =
    // The binder and its variables form one inner object that ends in the dot. The body follows
    // after a space as a second part linked List(1), while the variables keep the links their
    // caller gave them.
    normal(List("", " ", ""), List(normal(List(binder + " ", "."), List(vlp)), sub(b, 1, body, List(1))))
  private def prep_binder(binder: String, b: Expr, vl: List[Xov], body: Expr): Prepobj =
    // The variables are listed with prefix List(0), so variable i is linked List(0, i).
    prep_binder(binder, b, prep_list(b, vl, "", ", ", "", List(0)), body)

  def prep_all(container: Any, pos: Int, e: All): Prepobj = prep_binder("∀", e, e.vl, e.fma)
  def prep_ex(container: Any, pos: Int, e: Ex): Prepobj = prep_binder("∃", e, e.vl, e.fma)
  def prep_lambda(container: Any, pos: Int, e: Lambda): Prepobj = prep_binder("λ", e, e.vl, e.lambdaexpr)

  // temporal formulas
  private def prep_unarytl(opstr: String, e: Expr, fma: Expr): Prepobj =
    // The operand is parenthesized below 50: □ ○ φ stays bare, while an infix formula or a box
    // formula as operand is bracketed.
    normal(List(opstr + " ", ""), List(parenthesize(sub(e, 0, fma, List(0)), strength(fma) < 50)))
  private def prep_binarytl(opstr: String, e: Expr, f1: Expr, f2: Expr): Prepobj =
    // Both operands are parenthesized below 50 and the operator is laid out right-associatively. A
    // binary temporal formula as operand has strength 0, so it is always bracketed.
    infixobj(opstr, false, false, List(parenthesize(sub(e, 0, f1, List(0)), strength(f1) < 50),
                                       parenthesize(sub(e, 1, f2, List(1)), strength(f2) < 50)))

  def prep_alw(container: Any, pos: Int, e: Alw): Prepobj = prep_unarytl("□", e, e.fma)
  def prep_ev(container: Any, pos: Int, e: Ev): Prepobj = prep_unarytl("◇", e, e.fma)
  def prep_snx(container: Any, pos: Int, e: Snx): Prepobj = prep_unarytl("○", e, e.fma)
  def prep_wnx(container: Any, pos: Int, e: Wnx): Prepobj = prep_unarytl("●", e, e.fma)
  def prep_star(container: Any, pos: Int, e: Star): Prepobj = prep_unarytl("star", e, e.fma)
  def prep_pall(container: Any, pos: Int, e: Pall): Prepobj = prep_unarytl("\\A", e, e.fma)
  def prep_pex(container: Any, pos: Int, e: Pex): Prepobj = prep_unarytl("\\E", e, e.fma)
  def prep_until(container: Any, pos: Int, e: Until): Prepobj = prep_binarytl("until", e, e.fma1, e.fma2)
  def prep_unless(container: Any, pos: Int, e: Unless): Prepobj = prep_binarytl("unless", e, e.fma1, e.fma2)
  def prep_sustains(container: Any, pos: Int, e: Sustains): Prepobj = prep_binarytl("sustains", e, e.fma1, e.fma2)
  def prep_tlprefix(container: Any, pos: Int, e: Tlprefix): Prepobj = prep_binarytl("tlprefix", e, e.fma1, e.fma2)

  // program formulas
  private def prep_exceptions(e: Expr, excs: List[ExceptionSpecification], link: Int): List[Prepobj] =
    // Each exception is linked List(link, i), and the list starts with "; " so that it follows the
    // program directly: [p; e1, e2] φ.
    if (excs.isEmpty) Nil else List(prep_list(e, excs, "; ", ", ", "", List(link)))

  private def prep_wpfma(open: String, close: String, e: WPFma): Prepobj = {
    // the exceptions a formula has when none are written are not printed
    val default = if (e.boxp) ExceptionSpecification.default_box else ExceptionSpecification.default_dia
    val excs = if (e.exceptions == default) Nil else prep_exceptions(e, e.exceptions, 2)
    // The program is linked 0, the formula 1 and the exceptions 2, matching the positions passed.
    // The formula after the brackets is parenthesized below 50, as for the unary temporal
    // operators.
    val progp = sub(e, 0, e.prog, List(0))
    val fmap = parenthesize(sub(e, 1, e.fma, List(1)), strength(e.fma) < 50)
    // Only the form without exceptions uses the box/diamond print mode. With exceptions, the three
    // parts are laid out in normal mode with the strings open, "", close + " " and "".
    if (excs.isEmpty) mkprepobj(Printinfo(List(open, close + " ", ""), false, boxdia_print_no), List(progp, fmap))
    else normal(List(open, "", close + " ", ""), List(progp, excs.head, fmap))
  }
  def prep_box(container: Any, pos: Int, e: Boxe): Prepobj = prep_wpfma("[", "]", e)
  def prep_dia(container: Any, pos: Int, e: Diae): Prepobj = prep_wpfma("⟨", "⟩", e)
  def prep_sdia(container: Any, pos: Int, e: Sdiae): Prepobj = prep_wpfma("⦉", "⦊", e)

  private def prep_rgfma(open: String, close: String, e: RGFma, parts: List[(String, Expr)]): Prepobj = {
    // Each condition is prefixed by its keyword and linked i + 1, after the variable list at 0,
    // and for n conditions the program and formula follow at n + 1 and n + 2. With rely, guar and
    // inv the text reads [:vl, rely R, guar G, inv I ⊦ p] φ, with the formula parenthesized below
    // 50.
    val conds = parts.zipWithIndex.map { case ((kw, f), i) => normal(List(kw + " ", ""), List(sub(e, i + 1, f, List(i + 1)))) }
    val vlp = prep_list(e, e.vl, "", ", ", "", List(0))
    val progp = sub(e, parts.length + 1, e.prog, List(parts.length + 1))
    val fmap = parenthesize(sub(e, parts.length + 2, e.fma, List(parts.length + 2)), strength(e.fma) < 50)
    normal(open :: List.fill(conds.length)(", ") ::: List(" ⊦ ", close + " ", ""), (vlp :: conds) ::: List(progp, fmap))
  }
  /** With exceptions, the ASCII form [: vl | R, G, INV, p] (φ; esl) (the only one that has them). */
  def prep_rgbox(container: Any, pos: Int, e: Rgbox0): Prepobj =
    // Only the ASCII pattern form can show exceptions, so a box with exceptions goes to
    // prep_patrgfma with rely, guar and inv as its three conditions.
    if (e.exceptions.nonEmpty) prep_patrgfma("[: ", "]", e, e.vl, List(e.rely, e.guar, e.inv), e.prog, e.fma, e.exceptions)
    else prep_rgfma("[:", "]", e, List(("rely", e.rely), ("guar", e.guar), ("inv", e.inv)))
  def prep_rgdia(container: Any, pos: Int, e: Rgdia0): Prepobj =
    // The diamond works the same way, with run as a fourth condition.
    if (e.exceptions.nonEmpty) prep_patrgfma("\\<: ", " \\>", e, e.vl, List(e.rely, e.guar, e.inv, e.run), e.prog, e.fma, e.exceptions)
    else prep_rgfma("⟨:", "⟩", e, List(("rely", e.rely), ("guar", e.guar), ("inv", e.inv), ("run", e.run)))

  def prep_varprogexpr(container: Any, pos: Int, e: Varprogexpr): Prepobj =
    // The variables are linked List(0, i) and the program 1.
    normal(List("⟦", " | ", "⟧"), List(prep_list(e, e.vl, "", ", ", "", List(0)), sub(e, 1, e.prog, List(1))))

  def prep_op_exception_spec(container: Any, pos: Int, e: OpExceptionSpecification): Prepobj =
    // Prints op : φ, with the operation linked 0 and the formula 1.
    normal(List("", " : ", ""), List(sub(e, 0, e.op, List(0)), sub(e, 1, e.fma, List(1))))
  def prep_default_exception_spec(container: Any, pos: Int, e: DefaultExceptionSpecification): Prepobj =
    normal(List("default : ", ""), List(sub(e, 0, e.fma, List(0))))

  def prep_pap(container: Any, pos: Int, e: PAp): Prepobj =
    // With no arguments this prints f(). Otherwise argument i is prepared at position i and linked
    // List(1, i), after the function at 0.
    if (e.ptermlist.isEmpty) normal(List("", "()"), List(sub(e, 0, e.pfct, List(0))))
    else normal("" :: "(" :: List.fill(e.ptermlist.length - 1)(", ") ::: List(")"),
                sub(e, 0, e.pfct, List(0)) :: e.ptermlist.zipWithIndex.map { case (t, i) => sub(e, i, t, List(1, i)) })

  // ---------------------------------------------------------------------------------------------
  // Sequents

  def prep_seq(container: Any, pos: Int, seq: Seq): Prepobj = {
    // The one-formula-per-line option changes only the list mode; the separators stay commas.
    val mode = if (Prettyprint.onelineperformulainsequents) list2_print_no else list_print_no
    // Both lists are built without a prefix, so formula i is linked List(i) below its list, and
    // the two lists are then linked List(0) and List(1) below the sequent. An empty antecedent
    // leaves only ⊦ before the succedent.
    val antp = withlink(prep_list(seq, seq.ant, "", ", ", "", Nil, mode), List(0))
    val sucp = withlink(prep_list(seq, seq.suc, "", ", ", "", Nil, mode), List(1))
    normal(List("", " ⊦ ", ""), List(antp, sucp))
  }

  // ---------------------------------------------------------------------------------------------
  // Programs

  /** A Prepobj in braces { ... }; the braces take over its link. */
  private def braced(p: Prepobj): Prepobj = { val link = p.link; withlink(normal(List("{ ", " }"), List(withlink(p, Nil))), link) }

  /** A part of a program; a sequence (and an if without else before an else) is put in braces. */
  private def block(x: PExpr, container: Any, i: Int, link: List[Int], beforeelse: Boolean = false): Prepobj = x match {
    // A sequence as part of another program is always braced: p1; p2 under a while reads while b
    // do { p1; p2 }.
    case _: Comp => braced(sub(container, i, x, link))
    // An if without else in the then branch of an if with else is braced, which keeps the else
    // with the outer if: if a then { if b then p } else q.
    case If0(_, _, None) | Itlif0(_, _, None) if beforeelse => braced(sub(container, i, x, link))
    case _ => sub(container, i, x, link)
  }

  def prep_skip(container: Any, pos: Int, p: Any): Prepobj = prep_symbol("skip")
  def prep_abort(container: Any, pos: Int, p: Any): Prepobj = prep_symbol("abort")
  def prep_pblocked(container: Any, pos: Int, p: Any): Prepobj = prep_symbol("pblocked")

  def prep_comp(container: Any, pos: Int, p: Comp): Prepobj = {
    // Nested compositions are flattened in order, so (p1; p2); p3 and p1; (p2; p3) both give [p1,
    // p2, p3].
    def flatten(q: PExpr): List[PExpr] = q match {
      case Comp(p1, p2) => flatten(p1) ::: flatten(p2)
      case _ => List(q)
    }
    val progs = flatten(p)
    // The elements come from different nesting levels, so they get empty links. The enumerated
    // list mode counts one "; " between each pair.
    mkprepobj(Printinfo(List("", "; ", ""), true, list_print_no),
              progs.zipWithIndex.map { case (q, i) => withlink(prep_any(p, i, q), Nil) })
  }

  private def prep_ifprog(kw: String, p: PExpr, bxp: PExpr, prog1: PExpr, optprog2: Option[PExpr]): Prepobj =
    optprog2 match {
      // The test is linked 0 and the branches 1 and 2. The then branch is marked as standing
      // before an else only when an else exists.
      case None => normal(List(kw + " ", " then ", ""), List(sub(p, 0, bxp, List(0)), block(prog1, p, 1, List(1))))
      case Some(prog2) =>
        normal(List(kw + " ", " then ", " else ", ""),
               List(sub(p, 0, bxp, List(0)), block(prog1, p, 1, List(1), true), block(prog2, p, 2, List(2))))
    }
  def prep_if(container: Any, pos: Int, p: If0): Prepobj = prep_ifprog("if", p, p.bxp, p.prog1, p.optprog2)
  def prep_itlif(container: Any, pos: Int, p: Itlif0): Prepobj = prep_ifprog("if*", p, p.bxp, p.prog1, p.optprog2)

  def prep_while(container: Any, pos: Int, p: While): Prepobj =
    normal(List("while ", " do ", ""), List(sub(p, 0, p.bxp, List(0)), block(p.prog, p, 1, List(1))))
  def prep_itlwhile(container: Any, pos: Int, p: Itlwhile): Prepobj =
    normal(List("while* ", " do ", ""), List(sub(p, 0, p.bxp, List(0)), block(p.prog, p, 1, List(1))))
  def prep_loop(container: Any, pos: Int, p: Loop): Prepobj =
    // Prints loop p times n, with the program linked 0 and the count 1.
    normal(List("loop ", " times ", ""), List(block(p.prog, p, 0, List(0)), sub(p, 1, p.cxp, List(1))))
  def prep_pstar(container: Any, pos: Int, p: Pstar): Prepobj =
    normal(List("pstar ", ""), List(block(p.prog, p, 0, List(0))))

  def prep_vardecl(container: Any, pos: Int, v: Vardecl): Prepobj =
    normal(List("", " = ", ""), List(sub(v, 0, v.vari, List(0)), sub(v, 1, v.term, List(1))))
  def prep_rvardecl(container: Any, pos: Int, v: Rvardecl): Prepobj =
    normal(List("", " = ?"), List(sub(v, 0, v.vari, List(0))))

  private def prep_letprog(kw: String, p: PExpr, vdl: List[Vdecl], prog: PExpr): Prepobj =
    normal(List(kw + " ", " in ", ""), List(prep_list(p, vdl, "", ", ", "", List(0)), block(prog, p, 1, List(1))))
  def prep_let(container: Any, pos: Int, p: Let): Prepobj = prep_letprog("let", p, p.vdl, p.prog)
  def prep_itllet(container: Any, pos: Int, p: Itllet): Prepobj = prep_letprog("let*", p, p.vdl, p.prog)

  private def prep_chooseprog(kw: String, p: PExpr, vl: List[Xov], bxp: Expr, prog: PExpr, prog2: PExpr): Prepobj = {
    val parts = List(prep_list(p, vl, "", ", ", "", List(0)), sub(p, 1, bxp, List(1)), block(prog, p, 2, List(2)))
    prog2 match {
      // An ifnone program equal to Abort is not printed. Any other program follows after ifnone,
      // linked 3.
      case Abort => normal(List(kw + " ", " with ", " in ", ""), parts)
      case _ => normal(List(kw + " ", " with ", " in ", " ifnone ", ""), parts :+ block(prog2, p, 3, List(3)))
    }
  }
  def prep_choose(container: Any, pos: Int, p: Choose): Prepobj = prep_chooseprog("choose", p, p.choosevl, p.simplebxp, p.prog, p.prog2)
  def prep_itlchoose(container: Any, pos: Int, p: Itlchoose): Prepobj = prep_chooseprog("choose*", p, p.choosevl, p.simplebxp, p.prog, p.prog2)

  def prep_forall(container: Any, pos: Int, p: Forall): Prepobj =
    // optrgfair picks the keyword: Some(true) gives forall||, Some(false) gives forall||nf, and
    // None gives a plain forall.
    normal(List(p.optrgfair match { case Some(true) => "forall|| " case Some(false) => "forall||nf " case None => "forall " }, " with ", " do ", ""),
           List(prep_list(p, p.forallvl, "", ", ", "", List(0)), sub(p, 1, p.simplebxp, List(1)), block(p.prog, p, 2, List(2))))

  def prep_asg(container: Any, pos: Int, a: Asg): Prepobj =
    normal(List("", " := ", ""), List(sub(a, 0, a.vari, List(0)), sub(a, 1, a.term, List(1))))
  def prep_rasg(container: Any, pos: Int, a: Rasg): Prepobj = normal(List("", " := ?"), List(sub(a, 0, a.vari, List(0))))
  def prep_casg(container: Any, pos: Int, a: Casg): Prepobj =
    normal(List("", " :∈ ", ""), List(sub(a, 0, a.vari, List(0)), sub(a, 1, a.chooseterm, List(1))))
  /**
   * A parallel assignment prints its assignments separated by commas, each linked List(0, i).
   */
  def prep_parasg1(container: Any, pos: Int, p: Parasg1): Prepobj = prep_list(p, p.assignlist1, "", ", ", "", List(0))

  def prep_apl(container: Any, pos: Int, apl: Apl): Prepobj = {
    val vals = prep_list(apl, apl.avalueparams, "", ", ", "", List(0))
    val vars = prep_list(apl, apl.avarparams, "", ", ", "", List(1))
    // Value and var parameters are always both shown, separated by "; " even when one is empty, as
    // in (a; ) without var parameters. Output parameters add a third section only when there are
    // some.
    if (apl.aoutparams.isEmpty) normal(List("(", "; ", ")"), List(vals, vars))
    else normal(List("(", "; ", "; ", ")"), List(vals, vars, prep_list(apl, apl.aoutparams, "", ", ", "", List(2))))
  }
  def prep_call(container: Any, pos: Int, p: Call): Prepobj =
    // The procedure name is an unlinked symbol, while the parameter list is prepared at position 1
    // and linked List(1).
    normal(List("", "", ""), List(prep_symbol(p.proc.procsym.name), withlink(prep_apl(p, 1, p.apl), List(1))))
  def prep_bcall(container: Any, pos: Int, p: Bcall): Prepobj =
    // The count after times is linked List(2).
    normal(List("", "", " times ", ""),
           List(prep_symbol(p.proc.procsym.name), withlink(prep_apl(p, 1, p.apl), List(1)), sub(p, 2, p.cxp, List(2))))
  def prep_precall(container: Any, pos: Int, p: Precall): Prepobj =
    normal(List("", "", ""), List(prep_symbol(p.procsym.name), withlink(prep_apl(p, 1, p.apl), List(1))))

  private def prep_binprog(opstr: String, p: PExpr, p1: PExpr, p2: PExpr): Prepobj =
    normal(List("", " " + opstr + " ", ""), List(block(p1, p, 0, List(0)), block(p2, p, 1, List(1))))
  /** A left operand other than a call, skip or abort is braced: x := a or y := b would read as x := (a or y) ...,
   * and or groups to the right. */
  def prep_por(container: Any, pos: Int, p: Por): Prepobj = p.prog1 match {
    // A call, skip or abort on the left needs no braces. The right operand is braced only when it
    // is a sequence.
    case _: Call | Skip | Abort => prep_binprog("or", p, p.prog1, p.prog2)
    case _ => normal(List("", " or ", ""), List(braced(sub(p, 0, p.prog1, List(0))), block(p.prog2, p, 1, List(1))))
  }
  def prep_itlpor(container: Any, pos: Int, p: Itlpor): Prepobj = prep_binprog("or*", p, p.prog1, p.prog2)
  def prep_rpar(container: Any, pos: Int, p: Rpar): Prepobj = prep_binprog("||", p, p.prog1, p.prog2)
  def prep_spar(container: Any, pos: Int, p: Spar): Prepobj = prep_binprog("||s", p, p.prog1, p.prog2)
  def prep_apar(container: Any, pos: Int, p: Apar): Prepobj = prep_binprog("||a", p, p.prog1, p.prog2)

  def prep_await(container: Any, pos: Int, p: Await): Prepobj = normal(List("await ", ""), List(sub(p, 0, p.simplebxp, List(0))))
  def prep_exprprog(container: Any, pos: Int, p: Exprprog): Prepobj = normal(List("[PL ", "]"), List(sub(p, 0, p.fma, List(0))))
  def prep_throw(container: Any, pos: Int, p: Throw0): Prepobj = normal(List("throw ", ""), List(sub(p, 0, p.op, List(0))))

  // when, match, labels and annotations (the parser's syntax)
  def prep_when(container: Any, pos: Int, p: When): Prepobj = normal(List("when ", ""), List(block(p.prog, p, 0, List(0))))

  /** match x with { case pattern : prog ... } */
  def prep_matchprog(container: Any, pos: Int, p: MatchProg): Prepobj = {
    // Case i is linked List(1, i) below the match, where 1 selects the case list. Inside a case,
    // the pattern is linked 0 and the program 1.
    val cases = p.matchCases.zipWithIndex.map { case (c, i) =>
      withlink(normal(List("case ", " : ", ""), List(sub(c, 0, c.matchPat, List(0)), block(c.prog, c, 1, List(1)))), List(1, i)) }
    // The cases are separated by single spaces inside match x with { ... }.
    normal(List("match ", " with { ", " }"), List(sub(p, 0, p.matchVar, List(0)), listobj("", " ", "", cases)))
  }

  /** label :- /* assertions */ prog, each part only when there (an action is printed generically). */
  def prep_annotated(container: Any, pos: Int, p: Annotated): Prepobj =
    // With an action, the whole object is printed as Name(fields).
    if (p.optaction.nonEmpty) prep_generic(container, pos, p)
    else {
      val label = p.optlabel.map(l => prep_symbol(l + " :-")).toList
      val asserts = if (p.optlabel.nonEmpty && p.assertionlist.isEmpty && p.optProg.nonEmpty) Nil
                    else List(withlink(listobj("/* ", " ", " */", p.assertionlist.zipWithIndex.map { case (a, i) => sub(p, 2, a, List(2, i)) }), Nil))
      val prog = p.optProg.map(q => block(q, p, 3, List(3))).toList
      val parts = label ::: asserts ::: prog
      // Label, assertions and program are joined by single spaces, one fewer than the parts, with
      // empty strings at both ends.
      normal("" :: List.fill(parts.length - 1)(" ") ::: List(""), parts)
    }

  /** The scope of an assertion: assert, assert in lemmas l1, l2 :, assert in specification S : */
  private def assertscope(sc: AssertionScope): String = sc match {
    // Lemma and specification scopes list their names after the keyword, and any other scope
    // prints a plain assert.
    case ProofScope(names) => "assert in lemmas " + names.mkString(", ") + " : "
    case SpecScope(names) => "assert in specification " + names.mkString(", ") + " : "
    case _ => "assert "
  }
  private def prep_assertfma(kw: String, a: Assertion, e: Expr): Prepobj =
    // The formula is linked 1 and the statement ends in a semicolon, as in assert cut φ;.
    normal(List(assertscope(a.scope) + kw + " ", ";"), List(sub(a, 1, e, List(1))))
  /** invariant φ or, with exceptions, invariant (φ; default : ψ, e : χ); then [wfbound t]. */
  private def prep_invassert(kw: String, a: Assertion, inv: Expr, excs: List[ExceptionSpecification], optwfbound: Option[Expr]): Prepobj = {
    // The invariant is linked 1, the exceptions List(2, i) and the wfbound 3.
    val body = if (excs.isEmpty) sub(a, 1, inv, List(1))
               else normal(List("(", "; ", ")"), List(sub(a, 1, inv, List(1)), prep_list(a, excs, "", ", ", "", List(2))))
    optwfbound match {
      case None => normal(List(assertscope(a.scope) + kw + " ", ";"), List(body))
      case Some(b) => normal(List(assertscope(a.scope) + kw + " ", " wfbound ", ";"), List(body, sub(a, 3, b, List(3))))
    }
  }
  def prep_cutassert(container: Any, pos: Int, a: CutAssertion): Prepobj = prep_assertfma("cut", a, a.cutfma)
  def prep_gencutassert(container: Any, pos: Int, a: GenCutAssertion): Prepobj = prep_assertfma("gen-cut", a, a.cutfma)
  def prep_establishassert(container: Any, pos: Int, a: EstablishAssertion): Prepobj = prep_assertfma("establish", a, a.cutfma)
  def prep_assumeassert(container: Any, pos: Int, a: AssumeAssertion): Prepobj = prep_assertfma("assume", a, a.cutfma)
  def prep_weakassumeassert(container: Any, pos: Int, a: WeakAssumeAssertion): Prepobj = prep_assertfma("weak-assume", a, a.cutfma)
  def prep_wfassert(container: Any, pos: Int, a: WfAssertion): Prepobj = prep_assertfma("wfbound", a, a.wfbound)
  def prep_structassert(container: Any, pos: Int, a: StructAssertion): Prepobj = prep_assertfma("structbound", a, a.structbound)
  def prep_invariantassert(container: Any, pos: Int, a: InvariantAssertion): Prepobj =
    prep_invassert("invariant", a, a.invariant, a.exceptions, a.optwfbound)
  def prep_assumeinvariantassert(container: Any, pos: Int, a: AssumeInvariantAssertion): Prepobj =
    prep_invassert("assume invariant", a, a.invariant, a.exceptions, a.optwfbound)
  def prep_callassert(container: Any, pos: Int, a: CallAssertion): Prepobj = prep_symbol(assertscope(a.scope) + "call;")
  def prep_skipcallassert(container: Any, pos: Int, a: SkipCallAssertion): Prepobj = prep_symbol(assertscope(a.scope) + "skip call;")
  /** use contract name [from specification S] [and call | and skip | and use contract ...]; (without substitution) */
  def prep_contractassert(container: Any, pos: Int, a: ContractAssertion): Prepobj = {
    // contract writes text only when the assertion has no substitution, no type substitution and
    // no instance name, and its follow-up is absent, a call, a skip or another contract of that
    // kind. Every other case gives None.
    def contract(c: ContractAssertion): Option[String] =
      if (c.inst.subst.nonEmpty || c.inst.tysubst.nonEmpty || c.instname.nonEmpty) None
      else (c.followupAssert match {
        case None => Some("")
        case Some(_: CallAssertion) => Some(" and call")
        case Some(_: SkipCallAssertion) => Some(" and skip")
        // A follow-up contract is written recursively, so one failing contract anywhere in the
        // chain makes the whole chain None.
        case Some(f: ContractAssertion) => contract(f).map(" and use " + _)
        case _ => None
      }).map(rest => "contract " + c.lemmaname + c.specname.map(" from specification " + _).getOrElse("") + rest)
    // Example: lemma L from specification S followed by a call gives "contract L from
    // specification S and call", printed after the scope as use contract L from specification S
    // and call;. None falls back to Name(fields).
    contract(a) match {
      case Some(text) => prep_symbol(assertscope(a.scope) + "use " + text + ";")
      case None => prep_generic(container, pos, a)
    }
  }

  def prep_procdecl(container: Any, pos: Int, pd: Procdecl): Prepobj =
    // Prints the name, then the parameter list (linked 1), then " {", then the body (linked 2)
    // through block, then "}".
    normal(List("", "", " {", "}"),
           List(prep_symbol(pd.proc.procsym.name), withlink(prep_fpl(pd, 1, pd.fpl), List(1)), block(pd.prog, pd, 2, List(2))))
  def prep_fpl(container: Any, pos: Int, fpl: Fpl): Prepobj = {
    val vals = prep_list(fpl, fpl.fvalueparams, "", ", ", "", List(0))
    val vars = prep_list(fpl, fpl.fvarparams, "", ", ", "", List(1))
    // Formal parameters use the same two- or three-section form as actual parameters.
    if (fpl.foutparams.isEmpty) normal(List("(", "; ", ")"), List(vals, vars))
    else normal(List("(", "; ", "; ", ")"), List(vals, vars, prep_list(fpl, fpl.foutparams, "", ", ", "", List(2))))
  }

  // ---------------------------------------------------------------------------------------------
  // Metavariables and patterns: printed as the expressions, formulas and programs they match

  private def prep_mventry(container: Any, pos: Int, x: Any): Prepobj = x match {
    // Metavariable entries print their symbol name, and anything else passed here falls back to
    // Name(fields).
    case m: kiv.signature.MVentry => prep_symbol(m.entrysym.name)
    case _ => prep_generic(container, pos, x)
  }
  def prep_exprmv(container: Any, pos: Int, x: Any): Prepobj = prep_mventry(container, pos, x)
  def prep_termmv(container: Any, pos: Int, x: Any): Prepobj = prep_mventry(container, pos, x)
  def prep_xmv(container: Any, pos: Int, x: Any): Prepobj = prep_mventry(container, pos, x)
  def prep_flmv(container: Any, pos: Int, x: Any): Prepobj = prep_mventry(container, pos, x)
  def prep_vlmv(container: Any, pos: Int, x: Any): Prepobj = prep_mventry(container, pos, x)
  def prep_vdlmv(container: Any, pos: Int, x: Any): Prepobj = prep_mventry(container, pos, x)
  def prep_ehlmv(container: Any, pos: Int, x: Any): Prepobj = prep_mventry(container, pos, x)
  def prep_progmv(container: Any, pos: Int, x: Any): Prepobj = prep_mventry(container, pos, x)
  def prep_parasgmv(container: Any, pos: Int, x: Any): Prepobj = prep_mventry(container, pos, x)
  def prep_patop(container: Any, pos: Int, x: Any): Prepobj = x match {
    case mv.PatOp1(op) => prep_symbol(op.opsym.name)
    case _ => prep_mventry(container, pos, x)
  }

  /** The elements of a pattern list with a metavariable in the middle (l1, $mv, l2). */
  private def prep_patlist3(x: Any, l1: List[Any], m: Any, l2: List[Any]): Prepobj =
    // The metavariable sits between the two lists as one more element. Elements are linked List(i)
    // by their place in the joined list, so the metavariable gets index l1.length.
    prep_list(x, l1 ::: (m :: l2), "", ", ", "")

  def prep_patvl1(container: Any, pos: Int, x: mv.PatVl1): Prepobj = prep_list(x, x.patvarlist1, "", ", ", "")
  def prep_patvl3(container: Any, pos: Int, x: mv.PatVl3): Prepobj = prep_patlist3(x, x.patvarlist1, x.vlmv, x.patvarlist2)
  def prep_patfl1(container: Any, pos: Int, x: mv.PatFl1): Prepobj = prep_list(x, x.patfmalist1, "", ", ", "")
  def prep_patfl3(container: Any, pos: Int, x: mv.PatFl3): Prepobj = prep_patlist3(x, x.patfmalist1, x.flmv, x.patfmalist2)
  def prep_patseq(container: Any, pos: Int, x: mv.PatSeq): Prepobj =
    normal(List("", " ⊦ ", ""), List(sub(x, 0, x.patant, List(0)), sub(x, 1, x.patsuc, List(1))))

  private def prep_patbinder(binder: String, x: Any, vl: Any, body: Any): Prepobj =
    // The variable part of a pattern binder is prepared as one part linked List(0) instead of
    // element by element.
    prep_binder(binder, x, sub(x, 0, vl, List(0)), body)
  def prep_patall(container: Any, pos: Int, x: mv.PatAll): Prepobj = prep_patbinder("∀", x, x.patvl, x.patfma)
  def prep_patex(container: Any, pos: Int, x: mv.PatEx): Prepobj = prep_patbinder("∃", x, x.patvl, x.patfma)
  def prep_patlambda(container: Any, pos: Int, x: mv.PatLambda): Prepobj = prep_patbinder("λ", x, x.patvl, x.patlambdaexpr)

  private def prep_patunary(opstr: String, x: Any, fma: Any): Prepobj =
    // Uses the same brackets and strength thresholds as the expression forms.
    normal(List(opstr + " ", ""), List(parenthesize(sub(x, 0, fma, List(0)), strength(fma) < 50)))
  private def prep_patbinary(opstr: String, x: Any, f1: Any, f2: Any): Prepobj =
    infixobj(opstr, false, false, List(parenthesize(sub(x, 0, f1, List(0)), strength(f1) < 50),
                                       parenthesize(sub(x, 1, f2, List(1)), strength(f2) < 50)))
  def prep_patalw(container: Any, pos: Int, x: mv.PatAlw): Prepobj = prep_patunary("□", x, x.patfma)
  def prep_patev(container: Any, pos: Int, x: mv.PatEv): Prepobj = prep_patunary("◇", x, x.patfma)
  def prep_patsnx(container: Any, pos: Int, x: mv.PatSnx): Prepobj = prep_patunary("○", x, x.patfma)
  def prep_patwnx(container: Any, pos: Int, x: mv.PatWnx): Prepobj = prep_patunary("●", x, x.patfma)
  def prep_patstar(container: Any, pos: Int, x: mv.PatStar): Prepobj = prep_patunary("star", x, x.patfma)
  def prep_patpall(container: Any, pos: Int, x: mv.PatPall): Prepobj = prep_patunary("\\A", x, x.patfma)
  def prep_patpex(container: Any, pos: Int, x: mv.PatPex): Prepobj = prep_patunary("\\E", x, x.patfma)
  def prep_patuntil(container: Any, pos: Int, x: mv.PatUntil): Prepobj = prep_patbinary("until", x, x.patfma1, x.patfma2)
  def prep_patunless(container: Any, pos: Int, x: mv.PatUnless): Prepobj = prep_patbinary("unless", x, x.patfma1, x.patfma2)
  def prep_patsustains(container: Any, pos: Int, x: mv.PatSustains): Prepobj = prep_patbinary("sustains", x, x.patfma1, x.patfma2)
  def prep_pattlprefix(container: Any, pos: Int, x: mv.PatTlprefix): Prepobj = prep_patbinary("tlprefix", x, x.patfma1, x.patfma2)
  /**
   * The variable pattern is one part linked 0, followed by the prime as a string.
   */
  def prep_patprime(container: Any, pos: Int, x: mv.PatPrime): Prepobj = normal(List("", "'"), List(sub(x, 0, x.patvari, List(0))))
  def prep_patdprime(container: Any, pos: Int, x: mv.PatDprime): Prepobj = normal(List("", "''"), List(sub(x, 0, x.patvari, List(0))))

  /** A pattern's exception specifications: $esl, or op : φ, ..., default : ψ (or a formula's list of them) */
  private def prep_patesl(x: Any, i: Int, esl: Any): Prepobj = withlink(esl match {
    // Each explicit specification is linked by its index j, with its operation and formula at 0
    // and 1 below it. A metavariable prints its name and a plain list its elements. The whole part
    // is linked List(i) in the formula.
    case mv.PatEsl1(specs) => listobj("", ", ", "", specs.zipWithIndex.map {
      case (spec @ mv.PatOpExceptionSpecification(op, e), j) =>
        withlink(normal(List("", " : ", ""), List(sub(spec, 0, op, List(0)), sub(spec, 1, e, List(1)))), List(j))
      case (spec @ mv.PatDefaultExceptionSpecification(e), j) => withlink(normal(List("default : ", ""), List(sub(spec, 0, e, List(0)))), List(j))
    })
    case m: mv.Eslmv => prep_symbol(m.eslmvsym.name)
    case excs: List[_] => prep_list(x, excs, "", ", ", "")
  }, List(i))

  private def prep_patwpfma(open: String, close: String, x: Any, prog: Any, fma: Any, esl: Any): Prepobj = {
    val progp = sub(x, 0, prog, List(0))
    val fmap = parenthesize(sub(x, 1, fma, List(1)), strength(fma) < 50)
    esl match {
      // Only an empty PatEsl1 counts as having no exceptions; anything else prints after the
      // program: [p; esl] φ.
      case mv.PatEsl1(Nil) => mkprepobj(Printinfo(List(open, close + " ", ""), false, boxdia_print_no), List(progp, fmap))
      case _ => normal(List(open, "; ", close + " ", ""), List(progp, prep_patesl(x, 2, esl), fmap))
    }
  }
  def prep_patboxe(container: Any, pos: Int, x: mv.PatBoxe): Prepobj = prep_patwpfma("[", "]", x, x.patprog, x.patfma, x.patesl)
  def prep_patdiae(container: Any, pos: Int, x: mv.PatDiae): Prepobj = prep_patwpfma("⟨", "⟩", x, x.patprog, x.patfma, x.patesl)
  def prep_patsdiae(container: Any, pos: Int, x: mv.PatSdiae): Prepobj = prep_patwpfma("⦉", "⦊", x, x.patprog, x.patfma, x.patesl)

  private def patblock(x: Any, container: Any, i: Int, link: List[Int]): Prepobj = x match {
    // Unlike block, patblock braces only sequences and has no special case for an if without else
    // before an else.
    case _: mv.PatComp | _: Comp => braced(sub(container, i, x, link))
    case _ => sub(container, i, x, link)
  }
  def prep_patcomp(container: Any, pos: Int, x: mv.PatComp): Prepobj =
    // Pattern sequences are not flattened: the two parts are linked 0 and 1.
    mkprepobj(Printinfo(List("", "; ", ""), true, list_print_no),
              List(withlink(prep_any(x, 0, x.patprog1), List(0)), withlink(prep_any(x, 1, x.patprog2), List(1))))
  private def prep_patifprog(kw: String, x: Any, bxp: Any, p1: Any, optp2: Option[Any]): Prepobj = optp2 match {
    case None => normal(List(kw + " ", " then ", ""), List(sub(x, 0, bxp, List(0)), patblock(p1, x, 1, List(1))))
    case Some(p2) => normal(List(kw + " ", " then ", " else ", ""),
                            List(sub(x, 0, bxp, List(0)), patblock(p1, x, 1, List(1)), patblock(p2, x, 2, List(2))))
  }
  def prep_patif0(container: Any, pos: Int, x: mv.PatIf0): Prepobj = prep_patifprog("if", x, x.patbxp, x.patprog1, x.optpatprog2)
  def prep_patitlif0(container: Any, pos: Int, x: mv.PatItlif0): Prepobj = prep_patifprog("if*", x, x.patbxp, x.patprog1, x.optpatprog2)
  def prep_patwhile(container: Any, pos: Int, x: mv.PatWhile): Prepobj =
    normal(List("while ", " do ", ""), List(sub(x, 0, x.patbxp, List(0)), patblock(x.patprog, x, 1, List(1))))
  def prep_patitlwhile(container: Any, pos: Int, x: mv.PatItlwhile): Prepobj =
    normal(List("while* ", " do ", ""), List(sub(x, 0, x.patbxp, List(0)), patblock(x.patprog, x, 1, List(1))))
  def prep_patloop(container: Any, pos: Int, x: mv.PatLoop): Prepobj =
    normal(List("loop ", " times ", ""), List(patblock(x.patprog, x, 0, List(0)), sub(x, 1, x.patcxp, List(1))))
  def prep_patpstar(container: Any, pos: Int, x: mv.PatPstar): Prepobj = normal(List("pstar ", ""), List(patblock(x.patprog, x, 0, List(0))))
  def prep_patasg(container: Any, pos: Int, x: mv.PatAsg): Prepobj =
    normal(List("", " := ", ""), List(sub(x, 0, x.patvar, List(0)), sub(x, 1, x.patterm, List(1))))
  def prep_patrasg(container: Any, pos: Int, x: mv.PatRasg): Prepobj = normal(List("", " := ?"), List(sub(x, 0, x.patvar, List(0))))
  def prep_patcasg(container: Any, pos: Int, x: mv.PatCasg): Prepobj =
    normal(List("", " :∈ ", ""), List(sub(x, 0, x.patvar, List(0)), sub(x, 1, x.patchooseterm, List(1))))
  def prep_patparasg1(container: Any, pos: Int, x: mv.PatParasg1): Prepobj = prep_list(x, x.patassignlist1, "", ", ", "")
  def prep_patparasg3(container: Any, pos: Int, x: mv.PatParasg3): Prepobj =
    prep_patlist3(x, x.patassignlist1, x.parasgmv, x.patassignlist2)
  private def prep_patbinprog(opstr: String, x: Any, p1: Any, p2: Any): Prepobj =
    normal(List("", " " + opstr + " ", ""), List(patblock(p1, x, 0, List(0)), patblock(p2, x, 1, List(1))))
  def prep_patpor(container: Any, pos: Int, x: mv.PatPor): Prepobj = prep_patbinprog("or", x, x.patprog1, x.patprog2)
  def prep_patitlpor(container: Any, pos: Int, x: mv.PatItlpor): Prepobj = prep_patbinprog("or*", x, x.patprog1, x.patprog2)
  def prep_patrpar(container: Any, pos: Int, x: mv.PatRpar): Prepobj = prep_patbinprog("||", x, x.patprog1, x.patprog2)
  def prep_patspar(container: Any, pos: Int, x: mv.PatSpar): Prepobj = prep_patbinprog("||s", x, x.patprog1, x.patprog2)
  def prep_patapar(container: Any, pos: Int, x: mv.PatApar): Prepobj = prep_patbinprog("||a", x, x.patprog1, x.patprog2)
  def prep_patawait(container: Any, pos: Int, x: mv.PatAwait): Prepobj = normal(List("await ", ""), List(sub(x, 0, x.patsimplebxp, List(0))))
  def prep_patexprprog(container: Any, pos: Int, x: mv.PatExprprog): Prepobj = normal(List("[PL ", "]"), List(sub(x, 0, x.patfma, List(0))))
  private def prep_patchooseprog(kw: String, x: Any, vl: Any, bxp: Any, p: Any, p2: Any): Prepobj = {
    val parts = List(sub(x, 0, vl, List(0)), sub(x, 1, bxp, List(1)), patblock(p, x, 2, List(2)))
    p2 match {
      case Abort => normal(List(kw + " ", " with ", " in ", ""), parts)
      case _ => normal(List(kw + " ", " with ", " in ", " ifnone ", ""), parts :+ patblock(p2, x, 3, List(3)))
    }
  }
  def prep_patchoose(container: Any, pos: Int, x: mv.PatChoose): Prepobj =
    prep_patchooseprog("choose", x, x.patchoosevl, x.patsimplebxp, x.patprog, x.patprog2)
  def prep_patitlchoose(container: Any, pos: Int, x: mv.PatItlchoose): Prepobj =
    prep_patchooseprog("choose*", x, x.patchoosevl, x.patsimplebxp, x.patprog, x.patprog2)
  def prep_patvardecl(container: Any, pos: Int, x: mv.PatVardecl): Prepobj =
    normal(List("", " = ", ""), List(sub(x, 0, x.patvar, List(0)), sub(x, 1, x.patterm, List(1))))
  def prep_patrvardecl(container: Any, pos: Int, x: mv.PatRvardecl): Prepobj = normal(List("", " = ?"), List(sub(x, 0, x.patvar, List(0))))
  def prep_patvdl1(container: Any, pos: Int, x: mv.PatVdl1): Prepobj = prep_list(x, x.patvdecllist1, "", ", ", "")
  def prep_patvdl3(container: Any, pos: Int, x: mv.PatVdl3): Prepobj = prep_patlist3(x, x.patvdecllist1, x.vdlmv, x.patvdecllist2)
  def prep_patlet(container: Any, pos: Int, x: mv.PatLet): Prepobj =
    normal(List("let ", " in ", ""), List(sub(x, 0, x.patvdl, List(0)), patblock(x.patprog, x, 1, List(1))))
  def prep_patitllet(container: Any, pos: Int, x: mv.PatItllet): Prepobj =
    normal(List("let* ", " in ", ""), List(sub(x, 0, x.patvdl, List(0)), patblock(x.patprog, x, 1, List(1))))
  def prep_patnumexpr(container: Any, pos: Int, x: mv.PatNumexpr): Prepobj = normal(List("#(", ")"), List(sub(x, 0, x.patnumexpr, List(0))))
  def prep_patlastexc(container: Any, pos: Int, x: mv.PatLastExc): Prepobj =
    if (x.patoptop.isEmpty) prep_symbol("Lastexc") else normal(List("Lastexc(", ")"), List(sub(x, 0, x.patoptop.get, List(0))))
  def prep_patvarprogexpr(container: Any, pos: Int, x: mv.PatVarprogexpr): Prepobj =
    normal(List("⟦", " | ", "⟧"), List(sub(x, 0, x.patvl, List(0)), sub(x, 1, x.patprog, List(1))))
  def prep_patpap(container: Any, pos: Int, x: mv.PatPAp): Prepobj =
    if (x.patptermlist.isEmpty) normal(List("", "()"), List(sub(x, 0, x.patpfct, List(0))))
    else normal("" :: "(" :: List.fill(x.patptermlist.length - 1)(", ") ::: List(")"),
                sub(x, 0, x.patpfct, List(0)) :: x.patptermlist.zipWithIndex.map { case (t, i) => sub(x, i, t, List(1, i)) })
  def prep_patapl(container: Any, pos: Int, apl: mv.PatApl): Prepobj = {
    val vals = prep_list(apl, apl.patavalueparams, "", ", ", "", List(0))
    val vars = prep_list(apl, apl.patavarparams, "", ", ", "", List(1))
    if (apl.pataoutparams.isEmpty) normal(List("(", "; ", ")"), List(vals, vars))
    else normal(List("(", "; ", "; ", ")"), List(vals, vars, prep_list(apl, apl.pataoutparams, "", ", ", "", List(2))))
  }
  def prep_patcall(container: Any, pos: Int, x: mv.PatCall): Prepobj =
    normal(List("", "", ""), List(prep_symbol(x.proc.procsym.name), withlink(prep_patapl(x, 1, x.patapl), List(1))))
  def prep_patbcall(container: Any, pos: Int, x: mv.PatBcall): Prepobj =
    normal(List("", "", " times ", ""),
           List(prep_symbol(x.proc.procsym.name), withlink(prep_patapl(x, 1, x.patapl), List(1)), sub(x, 2, x.patcxp, List(2))))

  // ---------------------------------------------------------------------------------------------
  // Specifications (basic, enriched and generic ones in their concrete syntax)

  /** A used specification is printed by its alias (e.g. a link) or its name. */
  private def prep_specname(sp: kiv.spec.Spec): Prepobj = Prettyprint.alias_of(sp) match {
    case Some(name) => prep_unescaped(name)
    case None => prep_symbol(sp.specname)
  }

  /** An axiom or theorem of a specification: name : formula; (or the sequent if it is no single formula). */
  def prep_spectheorem(container: Any, pos: Int, thm: kiv.spec.Theorem): Prepobj = {
    // A theorem with an empty antecedent and a single succedent formula prints as that formula;
    // any other sequent prints whole. The body is linked 1.
    val seq = thm.theoremseq
    val body = if (seq.ant.isEmpty && seq.suc.length == 1) seq.suc.head else seq
    // The used for entries follow after the semicolon: name : φ; used for : a, b;.
    val usedfor = if (thm.theoremusedfors.isEmpty) "" else " used for : " + thm.theoremusedfors.mkString(", ") + ";"
    normal(List(thm.theoremname + " : ", ";" + usedfor), List(sub(thm, 1, body, List(1))))
  }

  def prep_cgen(container: Any, pos: Int, cgen: kiv.spec.Cgen): Prepobj = {
    val gen = cgen.gen
    // freep picks "freely generated by". The sorts come first, then the constants followed by the
    // functions.
    val kw = if (gen.freep) " freely generated by " else " generated by "
    normal(List("", kw, ";"), List(prep_list(gen, gen.gensortlist, "", ", ", ""),
                                  prep_list(gen, gen.genconstlist ::: gen.genfctlist, "", ", ", "")))
  }

  /** A keyword followed by its entries, each on a line of its own (nothing for no entries). */
  private def prep_section(keyword: String, parts: List[Prepobj]): List[Prepobj] =
    // The keyword starts an enumerated list whose separator is empty, so no string stands between
    // the entries. An empty section disappears.
    if (parts.isEmpty) Nil else List(mkprepobj(Printinfo(List(keyword, "", ""), true, keylist_print_no), parts))

  /** Signature, generation clauses, axioms, the theorems given and declarations of a specification. */
  private def prep_specbody(sp: kiv.spec.Spec, theorems: List[kiv.spec.Theorem] = Nil): List[Prepobj] = {
    // The signature comes first, then the sections in a fixed order: induction, axioms, theorems,
    // declarations. The theorem and generation Prepobjs carry empty links.
    val sigp = withlink(prep_signature(sp, 0, sp.csignature.csigtosig), Nil)
    List(sigp) :::
      prep_section("induction", sp.cgenlist.zipWithIndex.map { case (g, i) => withlink(prep_cgen(sp, i, g), Nil) }) :::
      prep_section("axioms", sp.axiomlist.zipWithIndex.map { case (t, i) => withlink(prep_spectheorem(sp, i, t), Nil) }) :::
      prep_section("theorems", theorems.zipWithIndex.map { case (t, i) => withlink(prep_spectheorem(sp, i, t), Nil) }) :::
      prep_section("declarations", sp.decllist.zipWithIndex.map { case (d, i) => sub(sp, i, d, Nil) })
  }

  /**
   * An enumerated list in list2 mode with empty strings, the same mode prep_seq uses for one
   * formula per line.
   */
  private def prep_speclines(lines: List[Prepobj]): Prepobj =
    mkprepobj(Printinfo(List("", "", ""), true, list2_print_no), lines)

  def prep_basicspec(container: Any, pos: Int, sp: kiv.spec.Spec): Prepobj =
    prep_speclines(prep_symbol("specification") :: prep_specbody(sp) ::: List(prep_symbol("end specification")))

  def prep_enrichedspec(container: Any, pos: Int, sp: kiv.spec.Spec): Prepobj = {
    // The enriched specifications are joined by commas between enrich and with.
    val head = listobj("enrich ", ", ", " with", sp.speclist.map(prep_specname))
    prep_speclines(head :: prep_specbody(sp) ::: List(prep_symbol("end enrich")))
  }

  def prep_genspec(container: Any, pos: Int, sp: kiv.spec.Spec): Prepobj = {
    // Each using clause is one part between parameter and target, separated by single spaces.
    val used = prep_usedspecs("using", sp.usedspeclist)
    val head = normal("parameter " :: List.fill(used.length)(" ") ::: List(" target"), prep_specname(sp.parameterspec) :: used)
    prep_speclines(prep_symbol("generic specification") :: head :: prep_specbody(sp) ::: List(prep_symbol("end generic specification")))
  }

  // The other kinds (data, generic data, complex, renamed, actualized, instantiated, asm, data asm,
  // asm renaming and asm reduction specifications) in the syntax that the parser reads them in; the
  // parts that building the specification adds (generated axioms, extended morphisms, the state
  // variables and procedures a data ASM adds to its signature) are left out, they are added again.

  private def prio_string(prio: Int): String = if (prio == 0) "" else " prio " + prio.abs + (if (prio < 0) " left" else "")

  /** keyword e1; e2; ...; for declared entries (nothing for no entries) */
  private def prep_decls(kw: String, xs: List[Any]): List[Prepobj] =
    // Entries become declaration strings through Prepenv.declstring and are joined by "; " in
    // list2 mode, with the closing semicolon after the last one.
    if (xs.isEmpty) Nil
    else List(normal(List(kw + " ", ";"), List(prep_list(xs, xs.map(Prepenv.declstring), "", "; ", "", Nil, list2_print_no))))

  /** keyword x; (an expression in a line of its own) */
  private def prep_item(kw: String, container: Any, x: Any): Prepobj = normal(List(kw + " ", ";"), List(sub(container, 0, x, Nil)))

  private def prep_usedspecs(kw: String, specs: List[kiv.spec.Spec]): List[Prepobj] =
    // Used specifications print by alias or name, separated by commas after the keyword.
    if (specs.isEmpty) Nil else List(listobj(kw + " ", ", ", "", specs.map(prep_specname)))

  /** s(α) = c1 | c2(sel1 : t1, sel2 : t2) prio n with p | ...; */
  private def prep_datadef(d: kiv.spec.Datasortdef): Prepobj = {
    // A selector prints as name : result type plus its priority. The constructor prints through
    // the general printer, followed by its own priority and by its predicate after with.
    def constr(c: kiv.spec.Constructordef): String = {
      val sels = c.selectorlist.map(s => s.selectorfct.opsym.name + " : " + s.selectorfct.typ.typ.pp_type + prio_string(s.selectorfct.prioint))
      Prettyprint.xpp(c.constructorop) + (if (sels.isEmpty) "" else sels.mkString("(", ", ", ")")) +
        prio_string(c.constructorop.prioint) + c.optconstructorprd.map(" with " + _._1.opsym.name).getOrElse("")
    }
    // The whole definition is one escaped symbol and has no parts or links.
    prep_symbol(d.polysort.pp_type + " = " + d.constructordeflist.map(constr).mkString(" | ") + ";")
  }

  /** the data types, variables, size functions and order predicates of a data specification */
  private def prep_dataparts(sp: kiv.spec.Spec): List[Prepobj] =
    // Data definitions come first, then variables, size functions and order predicates, each
    // keyword only when its list is non-empty.
    sp.datasortdeflist.map(prep_datadef) ::: prep_decls("variables", sp.varcommentlist.map(_._1)) :::
      prep_decls("size functions", sp.sizefctcommentlist.map(_._1)) ::: prep_decls("order predicates", sp.lessprdcommentlist.map(_._1))

  def prep_basicdataspec(container: Any, pos: Int, sp: kiv.spec.Spec): Prepobj =
    prep_speclines(prep_symbol("data specification") :: prep_usedspecs("using", sp.usedspeclist) ::: prep_dataparts(sp) :::
      List(prep_symbol("end data specification")))

  /** The parameter specifications: several are united into one without a name. */
  private def prep_paramspecs(sp: kiv.spec.Spec): List[kiv.spec.Spec] =
    // An unnamed specification that is a union enrichment is written as the list of specifications
    // it unites.
    if (sp.specname == "" && sp.unionenrspecp) sp.speclist else List(sp)

  def prep_gendataspec(container: Any, pos: Int, sp: kiv.spec.Spec): Prepobj =
    prep_speclines(prep_symbol("generic data specification") :: prep_usedspecs("parameter", prep_paramspecs(sp.parameterspec)) :::
      prep_usedspecs("using", sp.usedspeclist) ::: prep_dataparts(sp) ::: List(prep_symbol("end generic data specification")))

  def prep_complexspec(container: Any, pos: Int, sp: kiv.spec.Spec): Prepobj = {
    // The data types keyword is written only when there are definitions.
    val datatypes = if (sp.datasortdeflist.isEmpty) Nil else prep_symbol("data types") :: sp.datasortdeflist.map(prep_datadef)
    prep_speclines(prep_symbol("specification") :: prep_usedspecs("parameter", sp.parameterspeclist) :::
      prep_usedspecs("using", sp.extintusedspeclist.map(_._1)) ::: datatypes ::: prep_specbody(sp, sp.theoremlist) :::
      List(prep_symbol("end specification")))
  }

  /** source → target; entries of a morphism or mapping (the renamings that keep a name are left out) */
  private def prep_mapentries(entries: List[(String, String)]): List[Prepobj] =
    entries.map { case (source, target) => prep_symbol(source + " → " + target + ";") }

  /**
   * Renamings that keep a name are dropped. An operation's target carries its priority only when
   * the renaming changes it.
   */
  private def morphism_entries(mo: kiv.spec.Morphism): List[(String, String)] = mo.symrenlist.filterNot(_.isIdren).map {
    case r: kiv.spec.Sortren => (r.polysort.pp_type, r.rentype.pp_type)
    case r: kiv.spec.Opren => (r.op.opsym.name, Prettyprint.xpp(r.renop) + (if (r.renop.prioint != r.op.prioint) prio_string(r.renop.prioint) else ""))
    case r: kiv.spec.Procren => (r.proc.procsym.name, r.renproc.procsym.name)
    case r: kiv.spec.Varren => (r.vari.xovsym.name, r.renvar.xovsym.name)
    case r: kiv.spec.Extopren => (r.op.opsym.name, r.renoplist.map(Prettyprint.xpp).mkString(", "))
    case r: kiv.spec.Extvarren => (r.vari.xovsym.name, r.renvarlist.map(_.xovsym.name).mkString(", "))
  }

  def prep_renamedspec(container: Any, pos: Int, sp: kiv.spec.Spec): Prepobj =
    prep_speclines(listobj("rename ", "", " by morphism", List(prep_specname(sp.renspec))) :: prep_mapentries(morphism_entries(sp.morphism)) :::
      List(prep_symbol("end rename")))

  def prep_actualizedspec(container: Any, pos: Int, sp: kiv.spec.Spec): Prepobj =
    prep_speclines(normal(List("actualize ", " with ", " by morphism"), List(prep_specname(sp.parameterizedspec),
      listobj("", ", ", "", sp.actualspeclist.map(prep_specname)))) :: prep_mapentries(morphism_entries(sp.morphism)) :::
      List(prep_symbol("end actualize")))

  def prep_instantiatedspec(container: Any, pos: Int, sp: kiv.spec.Spec): Prepobj = {
    // A mapped operation's target is either an expression, printed through the general printer, or
    // a procedure, printed by name.
    def target(e: kiv.module.Exprorproc): String = if (e.isexprp) Prettyprint.xpp(e.expr) else e.proc.procsym.name
    val entries = sp.mapping.symmaplist.filterNot(_.isIdmap).map {
      case m: kiv.spec.Sortmap => (m.polysort.pp_type, m.maptypelist.map(_.pp_type).mkString(", "))
      case m: kiv.spec.Opmap => (m.op.opsym.name, m.mapexprorproclist.map(target).mkString(", "))
      case m: kiv.spec.Varmap => (m.vari.xovsym.name, m.mapvarlist.map(_.xovsym.name).mkString(", "))
      case m: kiv.spec.Procmap => (m.proc.procsym.name, m.mapproc.procsym.name)
    }
    // The parameter specifications and the parameterized one are joined by <, and the actual
    // specifications by commas.
    prep_speclines(normal(List("instantiate ", " with ", " by mapping"), List(listobj("", " < ", "",
      (sp.parameterspeclist :+ sp.parameterizedspec).map(prep_specname)), listobj("", ", ", "", sp.actualspeclist.map(prep_specname)))) ::
      prep_mapentries(entries) ::: List(prep_symbol("end instantiate")))
  }

  /** an asm specification; the asm procedure is declared only if reading it would not make the same one */
  def prep_asmspec(container: Any, pos: Int, sp: kiv.spec.Spec): Prepobj = {
    // Builds the procedure declared from the asm procedure's symbol, with the input variables'
    // types as value parameters, the state's types as var parameters, no outputs and a unit
    // result.
    val made = Proc(sp.asmproc.procsym, MethodType(sp.inputvarlist.map(_.typ), sp.state.map(_.typ), Nil, GlobalSig.unit_type, Static), true)
    val csig = sp.csignature
    // That procedure is removed only when it is the signature's last procedure; anywhere else, or
    // when it differs, it stays in the written signature.
    val written = if (csig.proccommentlist.lastOption.exists(_._1 == made)) csig.copy(proccommentlist = csig.proccommentlist.init) else csig
    prep_speclines(prep_symbol("asm specification " + sp.asmproc.procsym.name) :: prep_usedspecs("using", sp.speclist) :::
      List(withlink(prep_signature(sp, 0, written.csigtosig), Nil),
        prep_symbol("input variables " + sp.inputvarlist.map(_.xovsym.name).mkString(", ") + ";"),
        prep_symbol("state variables " + sp.state.map(_.xovsym.name).mkString(", ") + ";"),
        prep_item("initial state", sp, sp.initpred), prep_item("final state", sp, sp.finalpred),
        prep_symbol("asm rule " + sp.asmruleproc.procsym.name + ";")) :::
      prep_section("declarations", sp.rawdecllist.zipWithIndex.map { case (d, i) => sub(sp, i, d, Nil) }) :::
      List(prep_symbol("end asm specification")))
  }

  /** The theorems with their lemma variants (reduce variant v with fixed x, y;) and the contract theorems. */
  private def prep_dasmtheorems(sp: kiv.spec.Spec, kw: String, thms: List[kiv.spec.Theorem],
                                contracts: List[kiv.spec.ContractTheorem]): List[Prepobj] = {
    // Variants whose original lemma name matches the theorem are listed below it, indented. A
    // reduce variant with fixed variables names them.
    def variants(name: String): List[Prepobj] = sp.lemmavariantlist.filter(_.origLemmaName.contains(name)).map { v =>
      val fixed = v.variantTyp match {
        case kiv.lemmabase.ReduceVariant(vars) if vars.nonEmpty => " with fixed " + vars.map(_.xovsym.name).mkString(", ")
        case _ => ""
      }
      prep_symbol("  reduce variant " + v.variantName + fixed + ";")
    }
    def contract(c: kiv.spec.ContractTheorem): Prepobj = {
      // The keywords are strengthen precondition and strengthen postcondition, each written only
      // when its condition is present.
      val head = c.theoremname + " : " + (if (c.withannotationp) "use contract " else "contract ") + c.theoremtostrengthen +
        c.specname.map(" from specification " + _).getOrElse("")
      val parts = c.precondition.map(("strengthen precondition", _)).toList ::: c.postcondition.map(("strengthen postcondition", _)).toList
      val kws = parts.map(" " + _._1 + " ") ::: List(";")
      // The first keyword joins the head and the last string is the semicolon. With both
      // conditions the strings are head + " strengthen precondition ", " strengthen postcondition
      // " and ";"; with neither, just head + ";".
      normal((head + kws.head) :: kws.tail, parts.map(pe => sub(c, 0, pe._2, Nil)))
    }
    // Each theorem is followed by its variants, and the contract theorems come after all of them
    // in the same section.
    prep_section(kw, thms.flatMap(t => withlink(prep_spectheorem(sp, 0, t), Nil) :: variants(t.theoremname)) ::: contracts.map(contract))
  }

  /** An operation of a data ASM: kind name#(params) [: type] [runs when b | with b] [contract] { prog } */
  private def prep_opdecl(sp: kiv.spec.DataASMSpec7, d: kiv.prog.Opdeclaration0): Prepobj = {
    // Variables declared in the signature or in a used specification print by name alone; any
    // other parameter also gets its type.
    val known = sp.csignature.varlist ::: sp.speclist.flatMap(_.specsignature.varlist)
    def params(xs: List[Xov]): String =
      xs.map(x => if (known.contains(x)) x.xovsym.name else x.xovsym.name + " : " + x.typ.pp_type).mkString(", ")
    val fpl = d.declprocdecl.fpl
    val outs = if (fpl.foutparams.isEmpty) "" else "; " + params(fpl.foutparams)
    val res = d.declprocdecl.proc.proctype.resulttype
    // The head is name#(values; vars[; outputs]), followed by : type only when the result is not
    // unit.
    val head = d.declname + "#(" + params(fpl.fvalueparams) + "; " + params(fpl.fvarparams) + outs + ")" +
      (if (res == GlobalSig.unit_type) "" else " : " + res.pp_type)
    // Picks the kind word and an optional condition with its keyword. Initialization and recovery
    // drop a condition that is true, and auxiliary adds without invariants or the named
    // invariants.
    val (kind, cond): (String, Option[(String, Expr)]) = d.decltype match {
      case kiv.prog.InternalOperation1(b, _) => ("internal", Some(("runs when", b)))
      case kiv.prog.AuxiliaryOperation0(withinvs, names, _) =>
        ("auxiliary" + (if (!withinvs) " without invariants" else if (names.nonEmpty) " with invariants " + names.mkString(", ") else ""), None)
      case kiv.prog.InitializationOperation(b) => ("initialization", Some(("with", b)).filterNot(_._2.truep))
      case kiv.prog.RecoveryOperation(b) => ("recovery", Some(("with", b)).filterNot(_._2.truep))
      case _ => ("interface", None)   // (generated operations are not printed)
    }
    // A contract drops its true parts, but one whose parts are all true keeps its precondition so
    // that the contract still shows.
    val contract: List[(String, Expr)] = d.contract.toList.flatMap { c =>
      val parts = List(("precondition", c.pre), ("guarantee", c.guar), ("postcondition", c.post)).filterNot(_._2.truep)
      if (parts.isEmpty) List(("precondition", c.pre)) else parts
    }
    val parts = cond.toList ::: contract
    // Each keyword has a space on both sides; the first joins the head and the last string opens
    // the body. An internal operation with condition b and no contract gives the strings "internal
    // " + head + " runs when ", " { " and " }" around b and the program.
    val kws = parts.map(" " + _._1 + " ") ::: List(" { ")
    normal((kind + " " + head + kws.head) :: kws.tail ::: List(" }"), parts.map(c => sub(d, 0, c._2, Nil)) :+ sub(d, 1, d.declprocdecl.prog, Nil))
  }

  /** The assertions of labels: L1, L2 → L3 : assertion ... */
  private def prep_labassertions(las: List[kiv.spec.LabelRangedAssertions0]): List[Prepobj] =
    // Each entry prints its label ranges and a colon, then its assertions separated by spaces.
    prep_section("assertions", las.map(la =>
      listobj(labrangesstring(la.labelrangelist) + " : ", " ", "", la.assertions.zipWithIndex.map { case (a, i) => sub(la, i, a, Nil) })))

  /**
   * A data ASM. Its name is written if the procedures of its operations carry it (or it is not the
   * specification's); the state variables and thread id, the rely-guarantee predicates and the
   * procedures of the operations that the machine adds to its signature are not declared.
   */
  def prep_dataasmspec(container: Any, pos: Int, sp: kiv.spec.DataASMSpec7): Prepobj = {
    // Generated declarations are not printed.
    val decls = sp.rawdecllist.filterNot(_.isGenerated)
    val prefix = sp.name.name + "_"
    // The machine's name is written when it differs from the specification's name or when some
    // operation's procedure starts with name_.
    val named = sp.name.name != sp.specname || decls.exists(_.declprocdecl.proc.procsym.name.startsWith(prefix))
    def made(p: Proc): Boolean =
      // A procedure counts as added by the machine when it is a declaration's procedure and its
      // name is the declaration name plus #, prefixed by name_ when the name is written.
      decls.exists(d => d.declprocdecl.proc == p && p.procsym.name == (if (named) prefix else "") + d.declname + "#")
    val statevars = (sp.state ::: sp.ghoststate ::: sp.threadid.toList ::: sp.availableSubmachinesRecursively.flatMap(_.globalFullState)).toSet
    // With the RGI option, the rely, guarantee and invariant predicate names, prefixed by the
    // machine's name, are the operations to leave out.
    val rgiops = if (sp.options.contains(kiv.spec.DataASMOptions.RelyGuarInv))
      (kiv.dataasm.RGIprds.relyNames ::: kiv.dataasm.RGIprds.guarNames ::: kiv.dataasm.RGIprds.invNames).map(sp.name.name + _) else Nil
    val csig = sp.csignature
    // RGI operations are removed wherever they stand. Procedures and variables are removed only
    // from the end of their lists, while they are added procedures or state variables, so matching
    // entries before a non-matching one stay.
    val written = csig.copy(opcommentlist = csig.opcommentlist.filterNot(o => rgiops.contains(o._1.opsym.name)),
      proccommentlist = csig.proccommentlist.reverse.dropWhile(p => made(p._1)).reverse,
      varcommentlist = csig.varcommentlist.reverse.dropWhile(v => statevars.contains(v._1)).reverse)
    def fma(kw: String, e: Expr): List[Prepobj] = if (e.truep) Nil else List(prep_item(kw, sp, e))
    def flag(kw: String, b: Boolean): List[Prepobj] = if (b) List(prep_symbol(kw + ";")) else Nil
    // Adjacent options other than ghost movers are grouped into one options line, and each ghost
    // movers option stands alone: [A, B, GhostMovers(g), C] gives [[A, B], [GhostMovers(g)], [C]].
    val options = sp.options.foldRight(List[List[kiv.spec.DataASMOption]]()) {
      case (o, (g :: gs)) if !o.isInstanceOf[kiv.spec.DataASMOptions.GhostMovers] && !g.head.isInstanceOf[kiv.spec.DataASMOptions.GhostMovers] => (o :: g) :: gs
      case (o, gs) => List(o) :: gs
    }.map {
      case List(kiv.spec.DataASMOptions.GhostMovers(gs)) => prep_symbol("ghost state movers " + gs.map(_.xovsym.name).mkString(", ") + ";")
      case os => prep_symbol("options " + os.map {
        case kiv.spec.DataASMOptions.CompleteState => "complete state"
        case kiv.spec.DataASMOptions.GuaranteedTermination => "guaranteed termination"
        case kiv.spec.DataASMOptions.GhostFreeDecls => "generate ghost-free declarations"
        case kiv.spec.DataASMOptions.RelyGuarInv => "with RGI predicates"
        case kiv.spec.DataASMOptions.StrongInvTheorems => "generate strong invariants"
        case kiv.spec.DataASMOptions.SimpleGuarantee => "simple guarantee"
        case kiv.spec.DataASMOptions.AtomicDeclarations => "atomic declarations"
        case o => Prettyprint.xpp(o)
      }.mkString(", ") + ";")
    }
    // The crash predicate and crash states appear only when present and not true, and the two
    // flags only when set.
    val crash = sp.crash.crashpred.toList.flatMap(fma("crash predicate", _)) ::: sp.crash.crashdomain.toList.flatMap(fma("crash states", _)) :::
      flag("with crash neutrality", sp.crash.withcrashneutrality) ::: fma("synchronized predicate", sp.crash.syncedpred) :::
      flag("introducing synchronized predicate", sp.crash.introducingsynced)
    // The items come in this order: signature, state, ghost and local state variables, thread id,
    // options, data ASM type items, crash items, submachines.
    val items = List(withlink(prep_signature(sp, 0, written.csigtosig), Nil)) ::: prep_decls("state variables", sp.state) :::
      prep_decls("ghost state variables", sp.ghoststate) ::: prep_decls("local state variables", sp.localstate) :::
      sp.threadid.toList.map(t => prep_symbol("thread id " + t.xovsym.name + " : " + t.typ.pp_type + ";")) ::: options ::: prep_dataasmtypeitems(sp, sp.dataasmtype) :::
      crash ::: (if (sp.usedsubmachines.isEmpty) Nil else List(prep_symbol("submachines " + sp.usedsubmachines.map(_.name).mkString(", ") + ";")))
    // The theorems section also holds the contract theorems, while the axioms section holds none.
    prep_speclines(prep_symbol("data asm specification" + (if (named) " " + sp.name.name else "")) :: prep_usedspecs("using", sp.speclist) :::
      items ::: prep_dasmtheorems(sp, "axioms", sp.axiomlist, Nil) ::: prep_dasmtheorems(sp, "theorems", sp.theoremlist, sp.contracttheoremlist) :::
      prep_section("declarations", decls.map(prep_opdecl(sp, _))) :::
      prep_labassertions(sp.labassertions) ::: List(prep_symbol("end data asm specification")))
  }

  /** rename D  Old → New (x, y → x2, y2); ...  end rename (the state renamings with the first machine) */
  def prep_dataasmrenamingspec(container: Any, pos: Int, sp: kiv.spec.DataASMRenamingSpec): Prepobj = {
    // The state renaming is shown as two parallel name lists appended to the first name renaming
    // only, as in A → B (x, y → x2, y2);.
    val states = if (sp.stateRenaming.isEmpty) ""
                 else " (" + sp.stateRenaming.map(_.vari.xovsym.name).mkString(", ") + " → " + sp.stateRenaming.map(_.renvar.xovsym.name).mkString(", ") + ")"
    val entries = sp.asmNameRenaming.toList.zipWithIndex.map {
      case ((o, n), i) => prep_symbol(o.name + " → " + n.name + (if (i == 0) states else "") + ";")
    }
    prep_speclines(listobj("rename ", "", "", List(prep_specname(sp.basespec))) :: entries ::: List(prep_symbol("end rename")))
  }

  /** asm reduction D  inline calls f#; left mover g#; ... end asm reduction */
  def prep_dataasmreductionspec(container: Any, pos: Int, sp: kiv.spec.DataASMReductionSpec6): Prepobj = {
    def mover(m: kiv.prog.AtomicMoverType): String =
      // Left and right movers print by name, and any other mover type prints as both mover.
      if (m == kiv.prog.LeftMover) "left mover" else if (m == kiv.prog.RightMover) "right mover" else "both mover"
    val inline = if (sp.inlinecalls.isEmpty) Nil else List(prep_symbol("inline calls " + sp.inlinecalls.map(_.procsym.name).mkString(", ") + ";"))
    val reductions = sp.reductions.map {
      case r: kiv.dataasm.ProcedureReduction => prep_symbol(mover(r.movertype) + " " + r.proc.procsym.name + ";")
      case r: kiv.dataasm.AtomicReduction => normal(List(mover(r.movertype) + " ", ";"), List(sub(r, 0, r.atomic, Nil)))
      case r: kiv.dataasm.ReadReduction => prep_item(mover(r.movertype), r, r.expr)
      case r: kiv.dataasm.CrashReduction =>
        prep_symbol((r.reductiontype match {
          case kiv.dataasm.CrashNeutral => "crash neutral"
          case kiv.dataasm.CrashRetractable => "crash retractable"
          case _ => "crash introducible"
        }) + " " + r.proc.procsym.name + ";")
      // Any other reduction is printed with the specification as container and no link.
      case r => sub(sp, 0, r, Nil)
    }
    // Each option prints as extended atoms;, whatever option it is.
    val options = sp.options.map(_ => prep_symbol("extended atoms;"))
    prep_speclines(listobj("asm reduction ", "", "", List(prep_specname(sp.basespec))) :: inline ::: reductions ::: options :::
      List(prep_symbol("end asm reduction")))
  }

  // ---------------------------------------------------------------------------------------------
  // Signatures

  def prep_signature(container: Any, pos: Int, sig: kiv.signature.Signature): Prepobj = {
    def decls(kw: String, xs: List[Any], i: Int): List[Prepobj] =
      // A section's declaration strings are linked as a whole by List(i): sorts 0, constants,
      // functions and predicates 1, procedures 2, variables 3, partial functions and predicates 4.
      if (xs.isEmpty) Nil
      else List(normal(List(kw + " ", ";"), List(withlink(prep_list(sig, xs.map(Prepenv.declstring), "", "; ", "", Nil, list2_print_no), List(i)))))
    // Sorts are declared by name only, since declstring returns a string unchanged.
    val parts = decls("sorts", sig.sortlist.map(_.tycosym.name), 0) :::
      decls("constants", sig.constlist, 1) ::: decls("functions", sig.fctlist, 1) ::: decls("predicates", sig.prdlist, 1) :::
      decls("procedures", sig.proclist, 2) ::: decls("variables", sig.varlist, 3) ::: decls("partial functions", sig.partialfctlist, 4) :::
      decls("partial predicates", sig.partialprdlist, 4)
    // The sections stand in list2 mode with empty strings, and empty sections are left out.
    mkprepobj(Printinfo(List("", "", ""), true, list2_print_no), parts)
  }

  // ---------------------------------------------------------------------------------------------
  // Objects printed as Name(field1, ..., fieldn): rule arguments, specifications, patterns, ...

  def prep_acirewritearg(container: Any, pos: Int, x: Any): Prepobj = prep_generic(container, pos, x)
  def prep_patsubstlist(container: Any, pos: Int, x: Any): Prepobj = prep_generic(container, pos, x)
  def prep_annotationrulearg(container: Any, pos: Int, x: Any): Prepobj = prep_generic(container, pos, x)
  def prep_applylemmaarg(container: Any, pos: Int, x: Any): Prepobj = prep_generic(container, pos, x)
  /** atomic [left mover | right mover | both mover] b { p } (the mover prints itself with its space); b = true is left out. */
  def prep_atom(container: Any, pos: Int, x: Any): Prepobj = x match {
    case p: Atomic =>
      // The mover is linked 0, the condition 1 and the program 2; a true condition is left out.
      val mover = sub(p, 0, p.movertype, List(0))
      val body = normal(List("{ ", " }"), List(sub(p, 2, p.prog, List(2))))
      if (p.simplebxp.truep) normal(List("atomic ", "", ""), List(mover, body))
      else normal(List("atomic ", "", " ", ""), List(mover, sub(p, 1, p.simplebxp, List(1)), body))
    case _ => prep_generic(container, pos, x)
  }
  def prep_atomic_reduction(container: Any, pos: Int, x: Any): Prepobj = prep_generic(container, pos, x)
  def prep_automatonproofs(container: Any, pos: Int, x: Any): Prepobj = prep_generic(container, pos, x)
  /** automaton refinement A to C [using ...] <signature> [abstraction relation φ;] [local abstraction relation L1 → L2 : ψ;]
   * [action mapping a : c1, c2;] [axioms ...] [theorems ...] end automaton refinement */
  def prep_automatonrefinement(container: Any, pos: Int, x: Any): Prepobj = x match {
    case sp: kiv.spec.AutomatonRefinement2 =>
      val used = prep_usedspecs("using", sp.speclist)
      prep_speclines(listobj("automaton refinement ", " to ", "", List(prep_specname(sp.exportautspec), prep_specname(sp.importautspec))) ::
        used ::: List(withlink(prep_signature(sp, 0, sp.csignature.csigtosig), Nil)) :::
        sp.optabstraction.map(prep_item("abstraction relation", sp, _)).toList :::
        sp.localabstractions.map { case (ranges, e) =>
          // Local abstractions and action mappings are prepared at the fixed positions 11 and 12,
          // without links.
          normal(List("local abstraction relation " + labrangesstring(ranges) + " : ", ";"), List(sub(sp, 11, e, Nil))) } :::
        sp.actionmapping.map { case (a, cs) => normal(List("action mapping ", " : ", ";"), List(sub(sp, 12, a, Nil), prep_list(sp, cs, "", ", ", ""))) } :::
        prep_section("axioms", sp.axiomlist.zipWithIndex.map { case (t, i) => withlink(prep_spectheorem(sp, i, t), Nil) }) :::
        prep_section("theorems", sp.theoremlist.zipWithIndex.map { case (t, i) => withlink(prep_spectheorem(sp, i, t), Nil) }) :::
        List(prep_symbol("end automaton refinement")))
    case _ => prep_generic(container, pos, x)
  }
  /** automaton specification Name [using ...] <signature> state variables ...; [ghost state variables ...;]
   * [local state variables ...;] thread id t : s; [external labels ...;] [special actions ...;] [options ...;]
   * initial state φ; [rely condition R;] [axioms ...] [theorems ...] declarations ... [invariants ...]
   * end automaton specification */
  def prep_automatonspec(container: Any, pos: Int, x: Any): Prepobj = x match {
    case sp: kiv.spec.AutomatonSpec9 =>
      val used = prep_usedspecs("using", sp.speclist)
      // A variable prints with its type, plus flexible when it is flexible; an empty list gives no
      // line.
      def vars(kw: String, xs: List[Xov]): List[Prepobj] =
        if (xs.isEmpty) Nil
        else List(prep_symbol(kw + " " + xs.map(v => v.xovsym.name + " : " + v.typ.pp_type + (if (v.flexiblep) " flexible" else "")).mkString(", ") + ";"))
      val specvars = sp.specsignature.varlist
      // Parameters declared in the specification's signature print by name, and all others with
      // their type.
      def param(v: Xov): String = if (specvars.contains(v)) v.xovsym.name else v.xovsym.name + " : " + v.typ.pp_type
      val actions = sp.specialActions.map { c =>
        c.constructorop.opsym.name + (if (c.selectorlist.isEmpty) ""
          else c.selectorlist.map(s => s.selectorfct.opsym.name + " : " + s.selectorfct.typ.typ.pp_type).mkString("(", ", ", ")")) }
      val decls = sp.labopdecllist.zipWithIndex.map { case (d, i) =>
        val kind = d.labdecltype match {
          case kiv.parser.AuxiliaryLabOperation => "auxiliary "
          case kiv.parser.AtomicLabOperation => "atomic "
          case kiv.parser.GlobalLabOperation => "global "
          case _ => ""
        }
        val fpl = d.declprocdecl.fpl
        // The head is the kind, the label (or the declaration name when there is none), :-, and
        // then name#(...) with value, var and optional output parameters.
        val head = kind + d.optlabel.getOrElse(d.declname) + " :- " + d.declname + "#(" + fpl.fvalueparams.map(param).mkString(", ") + "; " +
          fpl.fvarparams.map(param).mkString(", ") + (if (fpl.foutparams.isEmpty) "" else "; " + fpl.foutparams.map(param).mkString(", ")) + ")"
        val body = sub(d.declprocdecl, 2, d.declprocdecl.prog, Nil)
        // With an action the text reads head with action { body }, and without one it reads head {
        // body }.
        d.optaction match {
          case Some(a) => normal(List(head + " with ", " { ", " }"), List(sub(d, 4, a, Nil), body))
          case None => normal(List(head + " { ", " }"), List(body))
        }
      }
      val options = if (sp.automatonoptions.isEmpty) Nil
                    else List(prep_symbol("options " + sp.automatonoptions.map(kiv.automaton.AutomatonOption.stringOption(_)).mkString(", ") + ";"))
      prep_speclines(prep_symbol("automaton specification " + sp.name.name) :: used :::
        List(withlink(prep_signature(sp, 0, sp.csignature.csigtosig), Nil)) :::
        vars("state variables", sp.state) ::: vars("ghost state variables", sp.ghoststate) ::: vars("local state variables", sp.localstate) :::
        List(prep_symbol("thread id " + sp.threadid.xovsym.name + " : " + sp.threadid.typ.pp_type + ";")) :::
        (if (sp.externalLabels.isEmpty) Nil else List(prep_symbol("external labels " + sp.externalLabels.mkString(", ") + ";"))) :::
        (if (actions.isEmpty) Nil else List(prep_symbol("special actions " + actions.mkString(" | ") + ";"))) ::: options :::
        List(prep_item("initial state", sp, sp.initpred)) ::: sp.optrely.map(prep_item("rely condition", sp, _)).toList :::
        prep_section("axioms", sp.axiomlist.zipWithIndex.map { case (t, i) => withlink(prep_spectheorem(sp, i, t), Nil) }) :::
        prep_section("theorems", sp.theoremlist.zipWithIndex.map { case (t, i) => withlink(prep_spectheorem(sp, i, t), Nil) }) :::
        prep_section("declarations", decls) :::
        prep_section("invariants", sp.labinvariants.map { case (ranges, e) => normal(List(labrangesstring(ranges) + " : ", ";"), List(sub(sp, 0, e, Nil))) }) :::
        List(prep_symbol("end automaton specification")))
    case _ => prep_generic(container, pos, x)
  }
  def prep_callinfo(container: Any, pos: Int, x: Any): Prepobj = prep_generic(container, pos, x)
  def prep_casedarg(container: Any, pos: Int, x: Any): Prepobj = prep_generic(container, pos, x)
  def prep_constructordef(container: Any, pos: Int, x: Any): Prepobj = prep_generic(container, pos, x)
  def prep_crash_reduction(container: Any, pos: Int, x: Any): Prepobj = prep_generic(container, pos, x)
  /** asm refinement A to C [using ...] <signature> abstraction relation φ; [internal equivalence ψ;] [crash states χ;]
   * <procedure mapping C# → A#; or C# → { prog };> [theorems ...] [assertions ...] end asm refinement */
  def prep_dataasmrefinementspec(container: Any, pos: Int, x: Any): Prepobj = x match {
    case sp: kiv.spec.DataASMRefinementSpec6 =>
      val used = prep_usedspecs("using", sp.speclist)
      val mapping = sp.procmapping.map {
        case m: kiv.spec.ProgMapping => normal(List(m.concreteProc.procsym.name + " → { ", " };"), List(sub(m, 1, m.abstractProg, Nil)))
        case m: kiv.spec.ProcMapping => prep_symbol(m.concreteProc.procsym.name + " → " + m.abstractProc.procsym.name + ";")
        case m: kiv.spec.ProcMappingWithLPs => prep_symbol(m.concreteProc.procsym.name + " → " + m.abstractProc.procsym.name + ";")
        case m => prep_generic(sp, 3, m)
      }
      prep_speclines(listobj("asm refinement ", " to ", "", List(prep_specname(sp.exportspec), prep_specname(sp.importspec))) ::
        used ::: List(withlink(prep_signature(sp, 0, sp.csignature.csigtosig), Nil), prep_item("abstraction relation", sp, sp.abstraction)) :::
        sp.internalequivalence.map(prep_item("internal equivalence", sp, _)).toList :::
        sp.crashrestriction.map(prep_item("crash states", sp, _)).toList ::: mapping :::
        prep_section("theorems", sp.theoremlist.zipWithIndex.map { case (t, i) => withlink(prep_spectheorem(sp, i, t), Nil) }) :::
        prep_labassertions(sp.labassertions) ::: List(prep_symbol("end asm refinement")))
    case _ => prep_generic(container, pos, x)
  }
  def prep_datasortdef(container: Any, pos: Int, x: Any): Prepobj = prep_generic(container, pos, x)
  def prep_declaration(container: Any, pos: Int, x: Any): Prepobj = x match {
    // A declaration prints as its procedure declaration.
    case d: Declaration => prep_procdecl(container, pos, d.declprocdecl)
    case _ => prep_generic(container, pos, x)
  }
  /** The goal of a declaration: the declaration as a specification writes it. */
  def prep_declgoal(container: Any, pos: Int, x: Any): Prepobj = x match {
    // Only the goal's declaration is printed, linked 1.
    case g: kiv.lemmabase.Declarationgoal => sub(x, 1, g.goaldecl, List(1))
    case _ => prep_generic(container, pos, x)
  }
  def prep_devspec(container: Any, pos: Int, x: Any): Prepobj = prep_generic(container, pos, x)
  def prep_emptyarg(container: Any, pos: Int, x: Any): Prepobj = prep_generic(container, pos, x)
  def prep_exrarg(container: Any, pos: Int, x: Any): Prepobj = prep_generic(container, pos, x)
  def prep_extdeclaration(container: Any, pos: Int, x: Any): Prepobj = prep_generic(container, pos, x)
  def prep_extopren(container: Any, pos: Int, x: Any): Prepobj = prep_generic(container, pos, x)
  def prep_extquanttermlist(container: Any, pos: Int, x: Any): Prepobj = prep_generic(container, pos, x)
  def prep_extvarren(container: Any, pos: Int, x: Any): Prepobj = prep_generic(container, pos, x)
  def prep_fmaarg(container: Any, pos: Int, x: Any): Prepobj = prep_generic(container, pos, x)
  def prep_fmafmaposarg(container: Any, pos: Int, x: Any): Prepobj = prep_generic(container, pos, x)
  def prep_fmaidentifier(container: Any, pos: Int, x: Any): Prepobj = prep_generic(container, pos, x)
  def prep_fmainfo(container: Any, pos: Int, x: Any): Prepobj = prep_generic(container, pos, x)
  def prep_fmalistarg(container: Any, pos: Int, x: Any): Prepobj = prep_generic(container, pos, x)
  def prep_fmapos(container: Any, pos: Int, x: Any): Prepobj = prep_generic(container, pos, x)
  def prep_fmaposarg(container: Any, pos: Int, x: Any): Prepobj = prep_generic(container, pos, x)
  def prep_fmaposargarg(container: Any, pos: Int, x: Any): Prepobj = prep_generic(container, pos, x)
  def prep_fmaposlistarg(container: Any, pos: Int, x: Any): Prepobj = prep_generic(container, pos, x)
  def prep_gen(container: Any, pos: Int, x: Any): Prepobj = prep_generic(container, pos, x)
  def prep_gengoal(container: Any, pos: Int, x: Any): Prepobj = prep_generic(container, pos, x)
  /** A link of the HTML export: an anchor to the target (printed unescaped). */
  def prep_htmllink(container: Any, pos: Int, x: kiv.latex.Htmllink): Prepobj =
    // The anchor is kept unescaped so its tags reach the output, and its length counts the tags as
    // well as the visible text.
    prep_unescaped("<a href=\"" + x.htmltarget + "\">" + x.htmlstring + "</a>")
  def prep_ilvrglemmaarg(container: Any, pos: Int, x: Any): Prepobj = prep_generic(container, pos, x)
  def prep_indhyparg(container: Any, pos: Int, x: Any): Prepobj = prep_generic(container, pos, x)
  def prep_inserteqarg(container: Any, pos: Int, x: Any): Prepobj = prep_generic(container, pos, x)
  def prep_intboolarg(container: Any, pos: Int, x: Any): Prepobj = prep_generic(container, pos, x)
  def prep_intpar(container: Any, pos: Int, x: Any): Prepobj = x match {
    case p: IntPar =>
      // Unfair operators get nf, and the precedence picks the arrow: same gives ||, left <||,
      // right ||>, and the blocked ones add b. Example: unfair and left blocked gives <||nfb.
      val nf = if (p.fair) "" else "nf"
      val op = p.precedence match {
        case PrecSame => "||" + nf
        case PrecLeft => "<||" + nf
        case PrecRight => "||" + nf + ">"
        case PrecLeftBlocked => "<||" + nf + "b"
        case _ => "||" + nf + "b>"
      }
      prep_binprog(op, p, p.prog1, p.prog2)
    case _ => prep_generic(container, pos, x)
  }
  def prep_intsarg(container: Any, pos: Int, x: Any): Prepobj = prep_generic(container, pos, x)
  def prep_isexpr(container: Any, pos: Int, x: Any): Prepobj = prep_generic(container, pos, x)
  /** label :- prog as the parser reads it (as an Annotated without assertions); an action is printed generically. */
  def prep_labeled(container: Any, pos: Int, p: Labeled3): Prepobj =
    if (p.optaction.nonEmpty) prep_generic(container, pos, p)
    else normal(List("", " ", ""), List(prep_symbol(p.label + " :-"),
                                        p.optProg.map(q => block(q, p, 4, List(4))).getOrElse(listobj("/* ", " ", " */", Nil))))
  def prep_labopdecl(container: Any, pos: Int, x: Any): Prepobj = prep_generic(container, pos, x)
  def prep_labopdeclswithassertions(container: Any, pos: Int, x: Any): Prepobj = prep_generic(container, pos, x)
  def prep_labrange(container: Any, pos: Int, x: Any): Prepobj = prep_generic(container, pos, x)
  def prep_leftloc(container: Any, pos: Int, x: Any): Prepobj = prep_generic(container, pos, x)
  def prep_linpoint(container: Any, pos: Int, x: Any): Prepobj = prep_generic(container, pos, x)
  def prep_namearg(container: Any, pos: Int, x: Any): Prepobj = prep_generic(container, pos, x)
  def prep_noethgoal(container: Any, pos: Int, x: Any): Prepobj = prep_generic(container, pos, x)
  def prep_opdeclaration(container: Any, pos: Int, x: Any): Prepobj = prep_generic(container, pos, x)
  def prep_opdeclswithassertions(container: Any, pos: Int, x: Any): Prepobj = prep_generic(container, pos, x)
  def prep_opren(container: Any, pos: Int, x: Any): Prepobj = prep_generic(container, pos, x)
  def prep_optype(container: Any, pos: Int, x: Any): Prepobj = prep_generic(container, pos, x)
  def prep_par_comp_lemma(container: Any, pos: Int, x: Any): Prepobj = prep_generic(container, pos, x)
  def prep_partialcontract(container: Any, pos: Int, x: Any): Prepobj = prep_generic(container, pos, x)
  def prep_partialrgicontract(container: Any, pos: Int, x: Any): Prepobj = prep_generic(container, pos, x)
  def prep_patannotated(container: Any, pos: Int, x: Any): Prepobj = prep_generic(container, pos, x)
  def prep_patatomic(container: Any, pos: Int, x: Any): Prepobj = prep_generic(container, pos, x)
  def prep_patehl1(container: Any, pos: Int, x: mv.PatEhl1): Prepobj = listobj("", " ", "", x.pathandlers.zipWithIndex.map {
    // Handlers are separated by spaces, each linked by its index.
    case (h: mv.PatOpHandler, i) => prep_handler(h, Some(h.op), h.prog, List(i))
    case (h: mv.PatDefaultHandler, i) => prep_handler(h, None, h.prog, List(i))
  })
  def prep_patforall(container: Any, pos: Int, x: mv.PatForall): Prepobj =
    normal(List(x.patoptrgfair match { case Some(true) => "forall|| " case Some(false) => "forall||nf " case None => "forall " }, " with ", " do ", ""),
           List(sub(x, 0, x.patforallvl, List(0)), sub(x, 1, x.patsimplebxp, List(1)), patblock(x.patprog, x, 2, List(2))))
  def prep_patipar(container: Any, pos: Int, x: mv.PatIpar): Prepobj = prep_patbinprog("||", x, x.patprog1, x.patprog2)
  def prep_patiparl(container: Any, pos: Int, x: mv.PatIparl): Prepobj = prep_patbinprog("<||", x, x.patprog1, x.patprog2)
  def prep_patiparlb(container: Any, pos: Int, x: mv.PatIparlb): Prepobj = prep_patbinprog("<||b", x, x.patprog1, x.patprog2)
  def prep_patiparr(container: Any, pos: Int, x: mv.PatIparr): Prepobj = prep_patbinprog("||>", x, x.patprog1, x.patprog2)
  def prep_patiparrb(container: Any, pos: Int, x: mv.PatIparrb): Prepobj = prep_patbinprog("||b>", x, x.patprog1, x.patprog2)
  def prep_patlabprog(container: Any, pos: Int, x: Any): Prepobj = prep_generic(container, pos, x)
  def prep_patmatchcase(container: Any, pos: Int, x: Any): Prepobj = prep_generic(container, pos, x)
  def prep_patmatchprog(container: Any, pos: Int, x: Any): Prepobj = prep_generic(container, pos, x)
  def prep_patnfipar(container: Any, pos: Int, x: mv.PatNfipar): Prepobj = prep_patbinprog("||nf", x, x.patprog1, x.patprog2)
  def prep_patnfiparl(container: Any, pos: Int, x: mv.PatNfiparl): Prepobj = prep_patbinprog("<||nf", x, x.patprog1, x.patprog2)
  def prep_patnfiparlb(container: Any, pos: Int, x: mv.PatNfiparlb): Prepobj = prep_patbinprog("<||nfb", x, x.patprog1, x.patprog2)
  def prep_patnfiparr(container: Any, pos: Int, x: mv.PatNfiparr): Prepobj = prep_patbinprog("||nf>", x, x.patprog1, x.patprog2)
  def prep_patnfiparrb(container: Any, pos: Int, x: mv.PatNfiparrb): Prepobj = prep_patbinprog("||nfb>", x, x.patprog1, x.patprog2)
  def prep_patreturnasg(container: Any, pos: Int, x: Any): Prepobj = prep_generic(container, pos, x)
  def prep_patreturnprog(container: Any, pos: Int, x: Any): Prepobj = prep_generic(container, pos, x)
  /** The rely-guarantee patterns in the calculus' ASCII form (the one with $vl and exceptions): [: vl | R, G, INV, p] φ,
   * \<: vl | R, G, INV, RUN, p \> φ, with (φ; esl) when there are exceptions. */
  private def prep_patrgfma(open: String, close: String, x: Any, vl: Any, conds: List[Any], prog: Any, fma: Any, esl: Any): Prepobj = {
    // The variables are linked 0, conditions 1 to n, the program n + 1, the formula n + 2 and the
    // exceptions n + 3. For the box, n = 3: [: vl | R, G, I, p] φ, or with exceptions [: vl | R,
    // G, I, p] (φ; esl).
    val n = conds.length
    val parts = sub(x, 0, vl, List(0)) :: conds.zipWithIndex.map { case (c, i) => sub(x, i + 1, c, List(i + 1)) } ::: List(sub(x, n + 1, prog, List(n + 1)))
    val strs = open :: " | " :: List.fill(n)(", ")
    esl match {
      // Either an empty PatEsl1 or an empty list means no exceptions, and then the formula is
      // parenthesized below 50. With exceptions the formula stands inside (φ; esl) without a
      // strength test.
      case mv.PatEsl1(Nil) | Nil => normal(strs ::: List(close + " ", ""), parts :+ parenthesize(sub(x, n + 2, fma, List(n + 2)), strength(fma) < 50))
      case _ => normal(strs ::: List(close + " (", "; ", ")"), parts ::: List(sub(x, n + 2, fma, List(n + 2)), prep_patesl(x, n + 3, esl)))
    }
  }
  def prep_patrgbox0(container: Any, pos: Int, x: mv.PatRgbox0): Prepobj =
    prep_patrgfma("[: ", "]", x, x.patvl, List(x.patrely, x.patguar, x.patinv), x.patprog, x.patfma, x.patesl)
  def prep_patrgdia0(container: Any, pos: Int, x: mv.PatRgdia0): Prepobj =
    prep_patrgfma("\\<: ", " \\>", x, x.patvl, List(x.patrely, x.patguar, x.patinv, x.patrun), x.patprog, x.patfma, x.patesl)
  def prep_patthrow0(container: Any, pos: Int, x: mv.PatThrow0): Prepobj = normal(List("throw ", ""), List(sub(x, 0, x.patop, List(0))))
  def prep_pattrycatch(container: Any, pos: Int, x: mv.PatTryCatch): Prepobj =
    normal(List("try { ", " } catch { ", " }"), List(sub(x, 0, x.patprog, List(0)), sub(x, 1, x.patehl, List(1))))
  def prep_patwhen(container: Any, pos: Int, x: mv.PatWhen): Prepobj = normal(List("when ", ""), List(patblock(x.patprog, x, 0, List(0))))
  def prep_preextopren(container: Any, pos: Int, x: Any): Prepobj = prep_generic(container, pos, x)
  def prep_preextvarren(container: Any, pos: Int, x: Any): Prepobj = prep_generic(container, pos, x)
  def prep_preopren(container: Any, pos: Int, x: Any): Prepobj = prep_generic(container, pos, x)
  def prep_preprocren(container: Any, pos: Int, x: Any): Prepobj = prep_generic(container, pos, x)
  def prep_presortren(container: Any, pos: Int, x: Any): Prepobj = prep_generic(container, pos, x)
  def prep_prevarren(container: Any, pos: Int, x: Any): Prepobj = prep_generic(container, pos, x)
  def prep_procedure_reduction(container: Any, pos: Int, x: Any): Prepobj = prep_generic(container, pos, x)
  def prep_procren(container: Any, pos: Int, x: Any): Prepobj = prep_generic(container, pos, x)
  def prep_progarg(container: Any, pos: Int, x: Any): Prepobj = prep_generic(container, pos, x)
  def prep_prooflemmaarg(container: Any, pos: Int, x: Any): Prepobj = prep_generic(container, pos, x)
  def prep_quantprog(container: Any, pos: Int, x: Any): Prepobj = prep_generic(container, pos, x)
  def prep_quanttermlist(container: Any, pos: Int, x: Any): Prepobj = prep_generic(container, pos, x)
  def prep_read_reduction(container: Any, pos: Int, x: Any): Prepobj = prep_generic(container, pos, x)
  /** reduced data asm specification [Name] using R <variables> <type> <options> [contracts ...] [assertions ...]
   * end reduced data asm specification (the name if it is not the one of the reduced machine) */
  def prep_reduceddataasmspec(container: Any, pos: Int, x: Any): Prepobj = x match {
    case sp: kiv.spec.ReducedDataASMSpec =>
      // The name is written only when it differs from the name of the reduction's data ASM.
      val name = if (sp.reduceddataasm.name == sp.reductionspec.dataasm.name) "" else " " + sp.reduceddataasm.name.name
      val sig = kiv.signature.Signature(Nil, Nil, Nil, sp.varcommentlist.map(_._1), Nil)
      val options = sp.options.map {
        case _: kiv.spec.LabelReducedDeclarations0 => prep_symbol("label reduced declarations;")
        case kiv.spec.KeepLabels(kinds) => prep_symbol("keep labels of declarations " + kinds.map {
          case kiv.spec.Invariants => "invariants" case kiv.spec.Cuts => "cuts" case _ => "contracts" }.mkString(", ") + ";")
        case _ => prep_symbol("sophisticated reductions;")
      }
      val contracts = sp.contractRestatements.map { r =>
        val kind = r match {
          case a: AuxiliaryContractRestatement0 =>
            "auxiliary " + (if (!a.withInvariants) "without invariants "
                            else if (a.invariantNames.isEmpty) "" else "with invariants " + a.invariantNames.mkString(", ") + " ")
          case _ => ""
        }
        // Strengthened parts that are true are dropped, and atomic guards follow as a comma list.
        val parts = List(("precondition", r.strengthenedPre), ("guarantee", r.strengthenedGuar), ("postcondition", r.strengthenedPost))
          .filterNot(_._2.truep).map { case (kw, e) => normal(List(" " + kw + " ", ""), List(sub(r, 0, e, Nil))) } :::
          (if (r.atomicGuards.isEmpty) Nil else List(prep_list(r, r.atomicGuards, " atomic guards ", ", ", "")))
        // With no parts this prints kind name;. Otherwise the parts follow the name directly,
        // their keywords carrying the spaces, with empty strings between them and a closing
        // semicolon.
        if (parts.isEmpty) prep_symbol(kind + r.declname + ";")
        else normal(kind + r.declname :: List.fill(parts.length - 1)("") ::: List(";"), parts)
      }
      prep_speclines(List(prep_symbol("reduced data asm specification" + name),
          listobj("using ", ", ", "", List(prep_specname(sp.reductionspec))),
          withlink(prep_signature(sp, 0, sig), Nil)) :::
        prep_dataasmtypeitems(sp, sp.dataasmtype) ::: options ::: prep_section("contracts", contracts) :::
        prep_labassertions(sp.labassertions) ::: List(prep_symbol("end reduced data asm specification")))
    case _ => prep_generic(container, pos, x)
  }

  /** The items of a data ASM type as a (reduced) data asm specification writes them: concurrent; | final concurrent;,
   * invariants, rely condition, idle predicate, deadlock or lock freedom, atomic guards, ownership, invariant
   * expressions (only the written, not the established ones). */
  private def prep_dataasmtypeitems(container: Any, ty: kiv.spec.DataASMType): List[Prepobj] = {
    // Optional formulas are written only when they are not true.
    def opt(kw: String, e: Expr): List[Prepobj] = if (e.truep) Nil else List(prep_item(kw, ty, e))
    def pred(p: Option[Op]): String = p.map(" with " + _.opsym.name).getOrElse("")
    val kind = ty match {
      case c: kiv.spec.ConcurrentDataASM => List(prep_symbol(if (c.isFinal) "final concurrent;" else "concurrent;"))
      case _ => Nil
    }
    val termination = ty.terminationCriterion match {
      case kiv.spec.DeadlockFreedom(b) => List(prep_item("deadlock freedom", ty, b))
      case kiv.spec.LockFreedom(b) => List(prep_item("lock freedom", ty, b))
      case _ => Nil
    }
    def exprlist(kw: String, l: List[Expr]): List[Prepobj] = if (l.isEmpty) Nil else List(prep_list(ty, l, kw + " ", ", ", ";"))
    // Each named invariant prints as name : φ;, with the formula prepared at position 1 below its
    // invariant object.
    kind ::: prep_section("invariants", ty.invariants.map(ni => normal(List(ni.name + " : ", ";"), List(sub(ni, 1, ni.expr, Nil))))) :::
      opt("rely condition", ty.explicitGuarantee) ::: opt("idle predicate", ty.idle) ::: termination :::
      exprlist("atomic guards", ty.atomicguards) :::
      ty.ownershipfields.map(f => normal(List("ownership fields ", pred(f.predicate) + ";"), List(sub(f, 0, f.field, Nil)))) :::
      prep_section("ownership hierarchy", ty.exprownershiphierarchy.map(o =>
        normal(List("", " owned by ", pred(o.predicate) + ";"), List(sub(o, 0, o.ownee, Nil), sub(o, 1, o.owner, Nil))))) :::
      prep_section("asm ownership hierarchy", ty.asmownershiphierarchy.map(o =>
        normal(List(o.ownee.name + " owned by ", pred(o.predicate) + ";"), List(sub(o, 1, o.owner, Nil))))) :::
      exprlist("invariant expressions", ty.invariantexpressions.map(_.expr))
  }

  /** L1, L2 → L5 (the label ranges of assertions, invariants and local abstractions) */
  private def labrangesstring(ranges: List[kiv.spec.LabelRange]): String =
    // A range with equal ends is a single label, so the ranges L1 to L1 and L2 to L5 give L1, L2 →
    // L5.
    ranges.map(r => if (r.fromlabel == r.tolabel) r.fromlabel else r.fromlabel + " → " + r.tolabel).mkString(", ")

  def prep_returnasg(container: Any, pos: Int, x: Any): Prepobj = prep_generic(container, pos, x)
  /** return (with the returned expression, if any); a labelled return keeps the generic form. */
  def prep_returnprog(container: Any, pos: Int, x: ReturnProg): Prepobj = (x.returnlabel, x.returnexpr) match {
    // A return without a value prints return; with a value it prints return e, linked 1. A
    // labelled return keeps the generic form.
    case (None, None) => prep_symbol("return")
    case (None, Some(e)) => normal(List("return ", ""), List(sub(x, 1, e, List(1))))
    case _ => prep_generic(container, pos, x)
  }
  def prep_rewritearg(container: Any, pos: Int, x: Any): Prepobj = prep_generic(container, pos, x)
  def prep_rightloc(container: Any, pos: Int, x: Any): Prepobj = prep_generic(container, pos, x)
  def prep_rulearglistarg(container: Any, pos: Int, x: Any): Prepobj = prep_generic(container, pos, x)
  def prep_rulespec(container: Any, pos: Int, x: Any): Prepobj = prep_generic(container, pos, x)
  def prep_selector(container: Any, pos: Int, x: Any): Prepobj = prep_generic(container, pos, x)
  /** A theorem's sequent goal is printed as its sequent. */
  def prep_seqgoal(container: Any, pos: Int, x: Any): Prepobj = x match {
    // Any one-field product shows only its field, linked List(0).
    case p: Product if p.productArity == 1 => sub(x, 0, p.productElement(0), List(0))
    case _ => prep_generic(container, pos, x)
  }
  def prep_seqsubstarg(container: Any, pos: Int, x: Any): Prepobj = prep_generic(container, pos, x)
  def prep_sortren(container: Any, pos: Int, x: Any): Prepobj = prep_generic(container, pos, x)
  def prep_substlist(container: Any, pos: Int, x: Any): Prepobj = prep_generic(container, pos, x)
  def prep_substlistarg(container: Any, pos: Int, x: Any): Prepobj = prep_generic(container, pos, x)
  def prep_termarg(container: Any, pos: Int, x: Any): Prepobj = prep_generic(container, pos, x)
  def prep_termgenarg(container: Any, pos: Int, x: Any): Prepobj = prep_generic(container, pos, x)
  def prep_termlistarg(container: Any, pos: Int, x: Any): Prepobj = prep_generic(container, pos, x)
  def prep_tlproperty(container: Any, pos: Int, x: Any): Prepobj = prep_generic(container, pos, x)
  def prep_totalcontract(container: Any, pos: Int, x: Any): Prepobj = prep_generic(container, pos, x)
  def prep_totalrgicontract(container: Any, pos: Int, x: Any): Prepobj = prep_generic(container, pos, x)
  def prep_totalstructcontract(container: Any, pos: Int, x: Any): Prepobj = prep_generic(container, pos, x)
  def prep_totalwfcontract(container: Any, pos: Int, x: Any): Prepobj = prep_generic(container, pos, x)
  def prep_treepath(container: Any, pos: Int, x: Any): Prepobj = prep_generic(container, pos, x)
  /** A handler of try { p } catch { handlers }: case op : prog, or default : prog (without op) */
  private def prep_handler(h: Any, optop: Option[Any], prog: Any, link: List[Int]): Prepobj = withlink(optop match {
    // Prints case op : prog, with the operation linked 0 and the program 1; default puts its
    // program at 0. Programs go through patblock, so a sequence is braced.
    case Some(op) => normal(List("case ", " : ", ""), List(sub(h, 0, op, List(0)), patblock(prog, h, 1, List(1))))
    case None => normal(List("default : ", ""), List(patblock(prog, h, 0, List(0))))
  }, link)
  /** try { p } catch { case op : p1 ... default : p2 } */
  def prep_trycatch(container: Any, pos: Int, p: TryCatch): Prepobj = {
    val handlers = p.handlers.zipWithIndex.map {
      // Op handlers carry their operation, and any other handler prints as default. Handler i is
      // linked List(1, i).
      case (h: OpHandler, i) => prep_handler(h, Some(h.op), h.prog, List(1, i))
      case (h, i) => prep_handler(h, None, h.prog, List(1, i))
    }
    normal(List("try { ", " } catch { ", " }"), List(sub(p, 0, p.prog, List(0)), listobj("", " ", "", handlers)))
  }
  def prep_vararg(container: Any, pos: Int, x: Any): Prepobj = prep_generic(container, pos, x)
  def prep_vargenwithvarseqsarg(container: Any, pos: Int, x: Any): Prepobj = prep_generic(container, pos, x)
  def prep_varlistarg(container: Any, pos: Int, x: Any): Prepobj = prep_generic(container, pos, x)
  def prep_varren(container: Any, pos: Int, x: Any): Prepobj = prep_generic(container, pos, x)
  def prep_vartermarg(container: Any, pos: Int, x: Any): Prepobj = prep_generic(container, pos, x)
  def prep_varwithvarseqsarg(container: Any, pos: Int, x: Any): Prepobj = prep_generic(container, pos, x)
  def prep_vdinductionarg(container: Any, pos: Int, x: Any): Prepobj = prep_generic(container, pos, x)
  def prep_whileinvariantarg(container: Any, pos: Int, x: Any): Prepobj = prep_generic(container, pos, x)
  def prep_whileinvariantextarg(container: Any, pos: Int, x: Any): Prepobj = prep_generic(container, pos, x)
}

object Prepenv {
  /**
   * The cache is shared by all instances. Absence is stored as None, so a class without a prep
   * method is searched only once.
   */
  private val prepmethods = new ConcurrentHashMap[Class[_], Option[Method]]()

  /** The method prep(container, pos, pe) of the object's class, if it has one. */
  def prepmethod(x: Any): Option[Method] = {
    val cls = x.getClass
    // get returns null only for a class not yet looked up, since the stored values are Options and
    // never null.
    val cached = prepmethods.get(cls)
    if (cached != null) cached
    else {
      // Takes the first public method named prep with three parameters, the second of them the
      // primitive int and the third exactly Prepenv; the first parameter's type is not checked.
      // prep_any passes its arguments in this order.
      val m = cls.getMethods.find(m => m.getName == "prep" && m.getParameterCount == 3 &&
                                        m.getParameterTypes()(1) == java.lang.Integer.TYPE &&
                                        m.getParameterTypes()(2) == classOf[Prepenv])
      // Two threads may look up the same class at once; both search, and the later put replaces
      // the earlier entry.
      prepmethods.put(cls, m)
      m
    }
  }

  /** A declaration of a signature entry: name : type (with its priority for infix operations). */
  def declstring(x: Any): String = x match {
    case s: String => s
    case op: Op =>
      // A priority prints as prio n plus left when it is negative, and nothing for 0. Predicates
      // print their argument types joined by ×, with function-typed arguments bracketed; other
      // operations print their whole type.
      val prio = if (op.prioint != 0) " prio " + op.prioint.abs + (if (op.prioint < 0) " left" else "") else ""
      // predicates are declared with their argument types only
      val ty = if (op.prdp()) op.typ.typelist.map(t => if (t.funtypep) "(" + t.pp_type + ")" else t.pp_type).mkString(" × ")
               else op.typ.pp_type
      op.opsym.name + " : " + ty + prio
    // A variable prints as name : type, with flexible added when it is flexible.
    case v: Xov => v.xovsym.name + " : " + v.typ.pp_type + (if (v.xovflexiblep) " flexible" else "")
    case p: Proc =>
      val mt = p.proctype
      val outs = if (mt.moutparams.isEmpty) "" else "; " + mt.moutparams.map(_.pp_type).mkString(", ")
      val res = if (mt.resulttype == GlobalSig.unit_type) "" else " : " + mt.resulttype.pp_type
      // A procedure prints as name(values; vars[; outputs])[ : result], with nondeterministic
      // added when it is not deterministic.
      p.procsym.name + "(" + mt.mvalueparams.map(_.pp_type).mkString(", ") + "; " +
        mt.mvarparams.map(_.pp_type).mkString(", ") + outs + ")" + res + (if (p.determp) "" else " nondeterministic")
    // Anything else prints through toString.
    case _ => x.toString
  }
}
