/*
 * Builds the SMT-LIB 2 text for one solver call and writes it to a file. createSMTlibFile hands
 * its inputs to a fresh SMTlibWriter, whose file method writes the declarations first:
 * uninterpreted sorts, then data types, arrays, lists and sets in the order DatatypeSorter
 * returns, then operations. After them come the named assertions, the negated goal, check-sat and
 * get-unsat-core. The writer keeps mutable maps from sorts and operations to their chosen names.
 * Declarations fill these maps and term translation reads them, so each sort or operation must be
 * declared before any term that uses it is written.
 */
package kiv.smt

import java.io.{File, PrintWriter}

import kiv.expr._
import kiv.lemmabase.Lemmainfo0
import kiv.proof.Seq
import kiv.signature.GlobalSig
import kiv.util.{Brancherror, Typeerror, Usererror}

import scala.collection.mutable

/**
 * Writes what is sent to an SMT solver as a file in the SMT-LIB 2 language, for debugging: the
 * sorts, data types, arrays, lists and sets, the operations, the axioms (named, with their
 * patterns) and the negated goal, followed by check-sat and get-unsat-core.
 */
object SMTlib {

  def createSMTlibFile(solvername: String,
                       filename: String,
                       uninterpretedSorts: List[TyCo],
                       uninterpretedOps: Set[Op],
                       dataTypes: List[OldDatatype],
                       unconstrainedArrayInstances: List[UnconstrainedArrayInstance],
                       listInstances: List[ListInstance],
                       setInstances: List[SetInstance],
                       specaxioms: List[(KIVLemmaName, Lemmainfo0)],
                       goalaxioms: List[Lemmainfo0],
                       goal: Seq,
                       sequences: Boolean): Unit = {
    val text = new SMTlibWriter(uninterpretedSorts, uninterpretedOps, dataTypes, unconstrainedArrayInstances,
      listInstances, setInstances, sequences).file(solvername, specaxioms, goalaxioms, goal)
    // The whole text is built before the file is opened, so a Typeerror during translation leaves
    // no file behind. An IOException while opening becomes a Usererror that names the file.
    val writer = try {
      new PrintWriter(new File(filename), "UTF-8")
    } catch {
      case e: java.io.IOException => throw Usererror(List("Cannot write SMT-LIB file " + filename, e.getMessage))
    }
    // close runs in finally, so the file is closed even when write throws.
    try writer.write(text) finally writer.close()
  }

  /** An SMT-LIB symbol: simple symbols stay, others are quoted. */
  def symbol(s: String): String =
    // "x1" stays as it is, while "and" (reserved) and "1x" (leading digit) come back quoted as
    // "|and|" and "|1x|". SMT-LIB reserves simple symbols starting with @ or ., so these are
    // quoted as well. Any | or \ is replaced by _ because neither may appear inside a quoted
    // symbol.
    if (s.nonEmpty && s.matches("[A-Za-z~!@$%^&*_+=<>.?/-][A-Za-z0-9~!@$%^&*_+=<>.?/-]*") && !reserved.contains(s) &&
      !s.startsWith("@") && !s.startsWith("."))
      s
    else
      "|" + s.replace("|", "_").replace("\\", "_") + "|"

  /**
   * symbol quotes these names, and uniqueName never hands them out.
   */
  private val reserved = Set("!", "_", "as", "let", "exists", "forall", "match", "par", "and", "or", "not", "=>",
    "=", "ite", "true", "false", "distinct", "+", "-", "*", "div", "mod", "abs", "<", "<=", ">", ">=",
    "select", "store", "Int", "Bool", "Array", "Seq", "Set")

  private class SMTlibWriter(uninterpretedSorts: List[TyCo],
                             uninterpretedOps: Set[Op],
                             dataTypes: List[OldDatatype],
                             unconstrainedArrayInstances: List[UnconstrainedArrayInstance],
                             listInstances: List[ListInstance],
                             setInstances: List[SetInstance],
                             sequences: Boolean) {
    private val out = new StringBuilder
    /**
     * Bool and Int are mapped from the start, so declareSorts and declareDatatype never declare
     * them.
     */
    private val sortnames = mutable.Map[TyCo, String](GlobalSig.bool_sort -> "Bool", GlobalSig.int_sort -> "Int")
    /**
     * Besides plain symbols, this map may hold whole terms such as "(as seq.empty L)". term prints
     * them unchanged for constants.
     */
    private val opnames = mutable.Map[NumOp, String]()
    /**
     * Shared by sorts, operations, bound variables and assertion names, so no two of them get the
     * same name.
     */
    private val usednames = mutable.Set[String]()
    /** Operations written as an SMT-LIB term of their arguments. */
    private val special = mutable.Map[Op, List[String] => String]()

    private def line(s: String): Unit = out.append(s).append('\n')

    /**
     * The suffix goes onto the original string: if "f" and "f0" are taken, the result is "f1". The
     * result is not quoted yet; callers pass it through symbol.
     */
    private def uniqueName(s: String): String = {
      var name = s
      var i = 0
      while (usednames.contains(name) || reserved.contains(name)) {
        name = s + i
        i = i + 1
      }
      usednames += name
      name
    }

    /**
     * The first call fixes the name of op. Later calls return that name and ignore their name
     * argument, so constructors and selectors keep the names chosen in their declaration.
     */
    private def opName(op: NumOp, name: String): String = opnames.getOrElseUpdate(op, symbol(uniqueName(name)))

    /**
     * Throws if the sort has not been declared yet, which is why the declarations must follow the
     * order in file.
     */
    private def sortName(sort: TyCo): String =
      sortnames.getOrElse(sort, throw Typeerror("SMT-LIB: undeclared sort " + sort.tycosym.name))

    private def typeName(t: Type): String = sortName(t.toSort)

    /**
     * Equivalence and equality both become "=". Binary and unary minus both become "-", which
     * SMT-LIB tells apart by the number of arguments.
     */
    private val builtins: Map[Op, String] = Map(
      GlobalSig.and_rop -> "and", GlobalSig.or_rop -> "or", GlobalSig.imp_rop -> "=>", GlobalSig.equiv_rop -> "=",
      GlobalSig.not_rop -> "not", GlobalSig.eq_rop -> "=", GlobalSig.ite_rop -> "ite",
      GlobalSig.int_less_rop -> "<", GlobalSig.int_lesseq_rop -> "<=", GlobalSig.int_greater_rop -> ">",
      GlobalSig.int_greatereq_rop -> ">=", GlobalSig.int_add_rop -> "+", GlobalSig.int_sub_rop -> "-",
      GlobalSig.int_unary_sub_rop -> "-", GlobalSig.int_mult_rop -> "*", GlobalSig.int_pdiv_rop -> "div",
      GlobalSig.int_pmod_rop -> "mod")

    /* ------------------------------------------------------------ declarations */

    private def declareSorts(): Unit =
      for (sort <- uninterpretedSorts if !sortnames.contains(sort)) {
        val name = symbol(uniqueName(sort.tycosym.name))
        sortnames += sort -> name
        line(s"(declare-sort $name 0)")
      }

    /**
     * A char constant becomes 'c' and the empty string becomes "". opName quotes both later
     * because the quote characters are not allowed in simple symbols.
     */
    private def constructorName(c: NumOp): String = c match {
      case op: Op => op.opsym.name
      case Numstring(n, _) if c.typ == GlobalSig.char_type => s"'$n'"
      case Numstring("", _) if c.typ == GlobalSig.string_type => "\"\""
      case _ => throw Typeerror("SMT-LIB: constructor name for data type")
    }

    private def declareDatatype(dt: OldDatatype): Unit =
      // As for the solvers, data types over bool or int are left out.
      if (!dt.sortlist.contains(GlobalSig.bool_sort) && !dt.sortlist.contains(GlobalSig.int_sort)) {
        // Every sort of the group is named before any body is written, so selectors can refer to
        // sorts of the same group.
        for (sort <- dt.sortlist)
          sortnames += sort -> symbol(uniqueName(sort.tycosym.name))
        val heads = dt.sortlist.map(s => s"(${sortName(s)} 0)").mkString(" ")
        val bodies = dt.sortlist.map { sort =>
          val constrs = dt.constructorlist.filter(_.sort == sort).map { c =>
            val cname = opName(c.constrop, constructorName(c.constrop))
            val sels = if (c.isConst) Nil else c.selectors.getOrElse(
              throw Typeerror("free data type without selectors not supported"))
            // The field sort is the selector's result type: a selector from a list sort to elem
            // gives the field (head elem).
            val args = sels.map(sel => s"(${opName(sel, sel.opsym.name)} ${typeName(sel.typ.typ)})")
            if (args.isEmpty) s"($cname)" else s"($cname ${args.mkString(" ")})"
          }
          "(" + constrs.mkString(" ") + ")"
        }.mkString(" ")
        // The whole group goes into one declare-datatypes, which SMT-LIB needs for mutually
        // recursive sorts.
        line(s"(declare-datatypes ($heads) ($bodies))")
      }

    private def declareArray(a: UnconstrainedArrayInstance): Unit = {
      val name = symbol(uniqueName(a.sort.tycosym.name))
      line(s"(define-sort $name () (Array ${sortName(a.index)} ${typeName(a.elem)}))")
      sortnames += a.sort -> name
      // read and write keep the argument order of the KIV operations as select and store
      // arguments.
      special += a.read -> (args => s"(select ${args.mkString(" ")})")
      special += a.write -> (args => s"(store ${args.mkString(" ")})")
    }

    private def declareList(l: ListInstance): Unit = {
      val name = symbol(uniqueName(l.sort.tycosym.name))
      sortnames += l.sort -> name
      if (sequences) {
        val elem = typeName(l.elem)
        line(s"(define-sort $name () (Seq $elem))")
        special += l.prepend -> (args => s"(seq.++ (seq.unit ${args.head}) ${args(1)})")
        special += l.first -> (args => s"(seq.nth ${args.head} 0)")
        // rest is the subsequence from index 1 with length len-1. For a sequence of length 3, that
        // is the elements at indices 1 and 2.
        special += l.rest -> (args => s"(seq.extract ${args.head} 1 (- (seq.len ${args.head}) 1))")
        // empty is put in opnames as a full term, so declareOp skips it and term prints it bare.
        opnames += l.empty -> s"(as seq.empty $name)"
      } else {
        // If "cons" is already taken, uniqueName makes it cons0; term then uses that name through
        // opnames.
        val cons = opName(l.prepend, "cons")
        val nil = opName(l.empty, "nil")
        line(s"(declare-datatypes (($name 0)) ((($cons (${opName(l.first, "head")} ${typeName(l.elem)}) " +
          s"(${opName(l.rest, "tail")} $name)) ($nil))))")
      }
    }

    private def declareSet(s: SetInstance): Unit = {
      val name = symbol(uniqueName(s.sort.tycosym.name))
      sortnames += s.sort -> name
      line(s"(define-sort $name () (Set ${typeName(s.elem)}))")
      opnames += s.empty -> s"(as emptyset $name)"
      special += s.cardinality -> (args => s"(card ${args.head})")
      special += s.elemof -> (args => s"(member ${args.mkString(" ")})")
      special += s.subset -> (args => s"(subset ${args.mkString(" ")})")
      special += s.one -> (args => s"(singleton ${args.head})")
      special += s.union -> (args => s"(union ${args.mkString(" ")})")
      // Each union operation group adds its own intersection and difference.
      for (u <- s.unionOps) {
        special += u.intersect -> (args => s"(intersection ${args.mkString(" ")})")
        special += u.difference -> (args => s"(setminus ${args.mkString(" ")})")
      }
    }

    private def declareOp(op: Op): Unit =
      // The operations skipped here never get a declare-fun: builtins, true/false, succ/pred
      // (written inline by term), special operations, and operations already named as
      // constructors, selectors or list/set constants.
      if (!builtins.contains(op) && op != GlobalSig.true_rop && op != GlobalSig.false_rop &&
        op != GlobalSig.int_succ_rop && op != GlobalSig.int_pred_rop && !special.contains(op) && !opnames.contains(op)) {
        val name = opName(op, op.opsym.name)
        if (op.typ.funtypep)
          line(s"(declare-fun $name (${op.typ.typelist.map(typeName).mkString(" ")}) ${typeName(op.typ.typ)})")
        else
          line(s"(declare-fun $name () ${typeName(op.typ)})")
      }

    /* ------------------------------------------------------------ terms */

    private def term(e: Expr, bound: Map[Xov, String]): String = e match {
      // Each bound variable gets a new unique name, so shadowing and clashes with operation names
      // cannot occur.
      case All(vl, fma) => quantifier("forall", vl, fma, bound, Nil)
      case Ex(vl, fma) => quantifier("exists", vl, fma, bound, Nil)
      // Formulas must be closed, which is why callers pass seq_to_closedfma.
      case x: Xov =>
        bound.getOrElse(x, throw Typeerror(s"SMT-LIB: unexpected free variable ${x.xovsym.name}"))
      case Numexpr(e1) => term(e1, bound)
      case Ap(InstOp(op: Op, _), args) =>
        val targs = args.map(term(_, bound))
        // Successor and predecessor become (+ x 1) and (- x 1).
        if (op == GlobalSig.int_succ_rop) s"(+ ${targs.head} 1)"
        else if (op == GlobalSig.int_pred_rop) s"(- ${targs.head} 1)"
        else if (builtins.contains(op)) s"(${builtins(op)} ${targs.mkString(" ")})"
        else if (special.contains(op)) special(op)(targs)
        else if (opnames.contains(op)) s"(${opnames(op)} ${targs.mkString(" ")})"
        else throw Typeerror(s"SMT-LIB: undeclared operation ${op.opsym.name}")
      // A constant is printed without parentheses, which also covers the stored empty-sequence and
      // empty-set terms.
      case InstOp(op: Op, _) =>
        if (op == GlobalSig.true_rop) "true"
        else if (op == GlobalSig.false_rop) "false"
        else opnames.getOrElse(op, throw Typeerror(s"SMT-LIB: undeclared constant ${op.opsym.name}"))
      case InstOp(Numint(n, _), _) =>
        // SMT-LIB numerals have no sign, so -5 becomes "(- 5)".
        if (n < 0) s"(- ${-n})" else n.toString
      case InstOp(c@Numstring(_, _), _) if c.typ == GlobalSig.char_type || (c.numstring == "" && c.typ == GlobalSig.string_type) =>
        opnames.getOrElse(c, throw Typeerror("SMT-LIB: no constructor for " + c))
      // A non-empty string is the string constructor applied to its first character and the rest.
      case InstOp(Numstring(s, _), _) =>
        // "ab" unfolds to String.+('a', String.+('b', "")). The recursion stops at the
        // empty-string constructor.
        term(FormulaPattern.String.+(Numstring(s.head.toString, GlobalSig.char_type).toInstOp,
          Numstring(s.tail, GlobalSig.string_type).toInstOp), bound)
      case _ => throw new Brancherror()
    }

    private def quantifier(q: String, vl: List[Xov], fma: Expr, bound: Map[Xov, String], patterns: List[Expr]): String = {
      val names = vl.map(x => (x, symbol(uniqueName(x.xovsym.name))))
      val newbound = bound ++ names
      val decls = names.map { case (x, n) => s"($n ${typeName(x.typ)})" }.mkString(" ")
      val body = term(fma, newbound)
      val pats = patterns.map(p => s" :pattern (${term(p, newbound)})").mkString
      // Each pattern term becomes its own :pattern attribute on the annotated body.
      if (pats.isEmpty) s"($q ($decls) $body)" else s"($q ($decls) (! $body$pats))"
    }

    /** The closed formula with the patterns on its outermost quantifier. */
    private def axiom(fma: Expr, patterns: List[Expr]): String = fma match {
      // Patterns are kept only when the closed formula starts with forall; otherwise they are
      // dropped.
      case All(vl, body) if patterns.nonEmpty => quantifier("forall", vl, body, Map(), patterns)
      case _ => term(fma, Map())
    }

    /**
     * Each call appends to out, so one writer makes one file.
     */
    def file(solvername: String, specaxioms: List[(KIVLemmaName, Lemmainfo0)], goalaxioms: List[Lemmainfo0], goal: Seq): String = {
      line(s"; SMT-LIB 2 input as sent to $solvername")
      // This option must come before the assertions for get-unsat-core to work.
      line("(set-option :produce-unsat-cores true)")
      line("(set-logic ALL)")
      declareSorts()
      for (node <- DatatypeSorter.sortDataTypes(dataTypes, unconstrainedArrayInstances, listInstances, setInstances))
        node match {
          case DatatypeSorter.DatatypeNode(dt) => declareDatatype(dt)
          case DatatypeSorter.ArrayNode(a) => declareArray(a)
          case DatatypeSorter.ListNode(l) => declareList(l)
          case DatatypeSorter.SetNode(s) => declareSet(s)
        }
      // Sorting by name makes the declaration order, and so the suffixes uniqueName gives out,
      // depend on the names rather than only on the order of the set.
      for (op <- uninterpretedOps.toList.sortBy(_.opsym.name))
        declareOp(op)

      line("; axioms of the specifications")
      for ((name, linfo) <- specaxioms) {
        line(s"; ${name.specname} ${name.instname} ${name.lemmaname}")
        val fma = axiom(linfo.thelemma.seq_to_closedfma, linfo.pattern)
        // An axiom without a LemmaId is named axiom, and repeats become axiom0, axiom1 and so on.
        line(s"(assert (! $fma :named ${symbol(uniqueName(name.LemmaId.getOrElse("axiom")))}))")
      }
      line("; axioms of the goal")
      for (linfo <- goalaxioms) {
        val fma = axiom(linfo.thelemma.seq_to_closedfma, linfo.pattern)
        line(s"(assert (! $fma :named ${symbol(uniqueName("goal-" + linfo.lemmaname.filterNot(_ == ' ')))}))")
      }
      line("; the negated goal")
      // The goal is asserted negated: unsat means the goal holds. Its name lets the unsat core
      // show whether it was used.
      line(s"(assert (! (not ${term(goal.seq_to_closedfma, Map())}) :named ${symbol(uniqueName("goal"))}))")
      line("(check-sat)")
      line("(get-unsat-core)")
      out.toString
    }
  }
}
