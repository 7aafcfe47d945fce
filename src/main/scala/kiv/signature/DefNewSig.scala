package kiv.signature

import kiv.expr._
import kiv.prog.Proc
import kiv.spec.Spec
import kiv.util._

/**
 * Setting the current signature, adding entries to signature tables, and making new variables
 * (and type variables) whose names clash with no given variable.
 */
object DefNewSig {

  // ---------------------------------------------------------------------------------------------
  // Setting the current signature

  /** Makes sig (with the predefined and kept entries) the current signature; clashes raise a Signatureerror. */
  def setcurrentsig(sig: Signature): Unit = {
    val csig = GlobalSig.empty_sig
    add_csig_entries(sig.sortlist ::: sig.oplist ::: sig.proclist ::: sig.varlist ::: sig.poplist, csig)
    GlobalSig.setcurrentsig_unchecked(csig)
  }

  /** Makes the signature of the specification the current signature. */
  def setcurrentspecsig(spec: Spec): Unit = setcurrentsig(spec.specsignature)

  // ---------------------------------------------------------------------------------------------
  // Adding entries

  /**
   * The clashes of entry with the entries of csig that have its symbol, as error messages: entries
   * that the parser could not tell apart, i.e. a variable declared with two types, a sort with two
   * arities, an operation declared twice with the same type but another priority or domain, and a
   * procedure declared twice. Other sharing of a symbol (a sort and a variable, a variable and a
   * postfix operation, overloading) is left to the signature check (CheckSig).
   */
  def entry_clashes(entry: Any, csig: Currentsig): List[String] = {
    val sym = GlobalSig.entry_symbol(entry)
    val others = csig.entries(sym).filterNot(_ == entry)
    others.flatMap { other =>
      (entry, other) match {
        case (x: Xov, y: Xov) =>
          List("Variable " + sym.name + " declared with types " + x.typ + " and " + y.typ + ".")
        case (s1: TyCo, s2: TyCo) =>
          List("Sort " + sym.name + " declared with arities " + s1.tycoarity + " and " + s2.tycoarity + ".")
        case (o1: Op, o2: Op) if o1.typ == o2.typ =>
          List("Operation " + sym.name + " : " + o1.typ + " declared twice with different priorities or domains.")
        case (_: Proc, _: Proc) =>
          List("Procedure " + sym.name + " declared twice with different types.")
        case _ => Nil
      }
    }
  }

  /** Adds the entries to csig; the error messages of all clashes are raised as a Signatureerror. */
  def add_csig_entries(entries: List[Any], csig: Currentsig): Unit = {
    var errmsgs: List[String] = Nil
    for (e <- entries) {
      errmsgs = errmsgs ::: entry_clashes(e, csig)
      Currentsig.cursig_adjoin(GlobalSig.entry_symbol(e), e, csig)
    }
    if (errmsgs.nonEmpty) throw new Signatureerror(errmsgs)
  }

  /** Adds the entries to csig without any check. */
  def add_csig_entries_unchecked(entries: List[Any], csig: Currentsig): Unit =
    for (e <- entries) Currentsig.cursig_adjoin(GlobalSig.entry_symbol(e), e, csig)

  /** Adds the entries to the current signature; returns the error messages of the clashes. */
  def add_current_entries(entries: List[Any]): List[String] = {
    val csig = GlobalSig.readcurrentsig()
    entries.flatMap { e =>
      val errs = entry_clashes(e, csig)
      Currentsig.cursig_adjoin(GlobalSig.entry_symbol(e), e, csig)
      errs
    }
  }

  /** Adds the entries (as the identical cached objects) to the current signature and returns them. */
  def add_sig_entries[A](entries: List[A]): List[A] =
    entries.map(e => GlobalSig.add_current_entry(GlobalSig.add_cached_entry(e)))

  // ---------------------------------------------------------------------------------------------
  // New variables

  /**
   * The candidate names for a new variable named after name: name, then prefix0, prefix1, ...
   * for its prefix; if these are all taken, the same with the prefix extended by "v".
   */
  private def candidate_names(name: String): Iterator[String] = {
    val prefix = GlobalSig.prefixname(name)
    Iterator(name) ++ Iterator.iterate(prefix)(_ + "v").flatMap(base => Iterator(base) ++ Iterator.range(0, 100).map(i => base + i))
  }

  /**
   * Whether the name may not be used for a new variable of type typ: the current signature holds
   * a non-variable entry with the name, or a variable of another type with the name or with its
   * prefix (x0 and x' belong to the variable x).
   */
  private def sig_usedp(name: String, typ: Type, flexp: Boolean): Boolean =
    GlobalSig.current_sig_entries(Symbol(name)).exists {
      case x: Xov => x.typ != typ || x.flexiblep != flexp
      case _ => true
    } || GlobalSig.current_sig_entries(Symbol(GlobalSig.prefixname(name))).exists {
      case x: Xov => x.typ != typ || x.flexiblep != flexp
      case _ => false
    }

  /**
   * The name to make a new variable from: name itself, unless ignore_genpats is false and the
   * prefix of name is no variable of the current signature; then the name of a variable of the
   * current signature with the type and flexibility (a generic pattern), so that the new variable
   * (prefix and digits) can be read by the parser.
   */
  private def genpat_name(name: String, typ: Type, flexp: Boolean, ignore_genpats: Boolean): String =
    if (ignore_genpats) name
    else {
      val declaredp = GlobalSig.current_sig_entries(Symbol(GlobalSig.prefixname(name))).exists {
        case x: Xov => x.typ == typ && x.flexiblep == flexp
        case _ => false
      }
      if (declaredp) name
      else GlobalSig.readcurrentsig().xovlist.find(x => x.typ == typ && x.flexiblep == flexp) match {
        case Some(x) => x.xovsym.name
        case None => name
      }
    }

  /**
   * Makes the variable. A variable whose prefix is no variable of the current signature is added
   * to it (so that it can be read back); keepp keeps it there when the signature changes.
   */
  private def make_xov(name: String, typ: Type, flexp: Boolean, keepp: Boolean): Xov = {
    val x = GlobalSig.add_cached_entry(Xov(Symbol(name), typ, flexp))
    if (!GlobalSig.current_sig_entries(Symbol(GlobalSig.prefixname(name))).exists(_.isInstanceOf[Xov]))
      GlobalSig.add_current_entry(x)
    if (keepp) GlobalSig.add_keepflag(x)
    x
  }

  /**
   * A new variable of type typ named after name (see genpat_name), whose name is taken by no
   * variable of pats or forbs and by no other entry of the current signature. A flexible variable
   * starts with an uppercase letter, a static one with a lowercase letter.
   */
  def newxov(name: String, typ: Type, flexp: Boolean, pats: List[Xov], forbs: List[Xov],
             ignore_genpats: Boolean, keepp: Boolean = false): Xov = {
    val name0 = adjust_case(genpat_name(name, typ, flexp, ignore_genpats), flexp)
    val used = (pats ::: forbs).map(_.xovsym.name).toSet
    val newname = candidate_names(name0).find(n => !used.contains(n) && !sig_usedp(n, typ, flexp)).get
    make_xov(newname, typ, flexp, keepp)
  }

  /** As newxov, with the names in use held by prefixmap; the new variable is added to it. */
  def new_xov(name: String, typ: Type, flexp: Boolean, prefixmap: PrefixMap, ignore_genpats: Boolean,
              keepp: Boolean): Xov = {
    val name0 = adjust_case(genpat_name(name, typ, flexp, ignore_genpats), flexp)
    val newname = candidate_names(name0).find(n => !prefixmap.usedp(n) && !sig_usedp(n, typ, flexp)).get
    val x = make_xov(newname, typ, flexp, keepp)
    prefixmap.add(x)
    x
  }

  /**
   * New variables for the variables vars (same type and flexibility, named after them), distinct
   * from each other, from pats and from forbs.
   */
  def new_xov_list(vars: List[Xov], pats: List[Xov], forbs: List[Xov], ignore_genpats: Boolean): List[Xov] = {
    var made: List[Xov] = Nil
    vars.map { x =>
      val nx = newxov(x.xovsym.name, x.typ, x.flexiblep, pats, made ::: forbs, ignore_genpats)
      made = nx :: made
      nx
    }
  }

  /** New variables for vars, with the names in use held by prefixmap. */
  def new_xov_list(vars: List[Xov], prefixmap: PrefixMap, ignore_genpats: Boolean, keepp: Boolean): List[Xov] =
    vars.map(x => new_xov(x.xovsym.name, x.typ, x.flexiblep, prefixmap, ignore_genpats, keepp))

  /** A type variable named after tv that is none of forbs. */
  def newtyov(tv: TyOv, forbs: List[TyOv]): TyOv = {
    val used = forbs.map(_.tyovsym.name).toSet
    val newname = candidate_names(tv.tyovsym.name).find(n => !used.contains(n)).get
    Type.mktyov(Symbol(newname))
  }

  private def adjust_case(name: String, flexp: Boolean): String =
    if (name.isEmpty) (if (flexp) "X" else "x")
    else if (flexp && name(0).isLower) name(0).toUpper.toString + name.substring(1)
    else if (!flexp && name(0).isUpper) name(0).toLower.toString + name.substring(1)
    else name
}
