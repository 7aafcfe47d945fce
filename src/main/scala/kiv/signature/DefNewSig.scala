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
   * The clash of entry with the entries of csig that have its symbol, as error messages:
   * a variable and a non-variable with the same symbol, a variable with two types, a sort with two
   * arities, an operation declared twice with the same type but different priority or domain, and
   * a procedure with the symbol of another entry.
   */
  def entry_clashes(entry: Any, csig: Currentsig): List[String] = {
    val sym = GlobalSig.entry_symbol(entry)
    val others = csig.entries(sym).filterNot(_ == entry)
    others.flatMap { other =>
      (entry, other) match {
        case (x: Xov, y: Xov) if x.typ != y.typ || x.flexiblep != y.flexiblep =>
          List("Variable " + sym.name + " declared with types " + x.typ + " and " + y.typ + ".")
        case (_: Xov, _: MVentry) | (_: MVentry, _: Xov) => Nil
        case (_: Xov, _) | (_, _: Xov) =>
          List("Variable " + sym.name + " clashes with another entry of the signature.")
        case (s1: TyCo, s2: TyCo) if s1.tycoarity != s2.tycoarity =>
          List("Sort " + sym.name + " declared with arities " + s1.tycoarity + " and " + s2.tycoarity + ".")
        case (o1: Op, o2: Op) if o1.typ == o2.typ =>
          List("Operation " + sym.name + " : " + o1.typ + " declared twice with different priorities or domains.")
        case (_: Proc, _: Proc) =>
          List("Procedure " + sym.name + " declared twice with different types.")
        case (_: Proc, _) | (_, _: Proc) =>
          List("Procedure " + sym.name + " clashes with another entry of the signature.")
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

  /** The candidate names for a new variable named after name: the prefix, then prefix0, prefix1, ... */
  private def candidate_names(name: String): Iterator[String] = {
    val prefix = GlobalSig.prefixname(name)
    Iterator(name) ++ Iterator.from(0).map(i => prefix + i)
  }

  /** Whether the current signature holds a non-variable entry with the name (a variable may not be named like it). */
  private def sig_usedp(name: String): Boolean =
    GlobalSig.current_sig_entries(Symbol(name)).exists(e => !e.isInstanceOf[Xov])

  /** Makes the variable; addp adds it to the current signature, keepp keeps it there when the signature changes. */
  private def make_xov(name: String, typ: Type, flexp: Boolean, addp: Boolean, keepp: Boolean): Xov = {
    val x = GlobalSig.add_cached_entry(Xov(Symbol(name), typ, flexp))
    if (addp) GlobalSig.add_current_entry(x)
    if (keepp) GlobalSig.add_keepflag(x)
    x
  }

  /**
   * A new variable of type typ named after name, whose name is taken by no variable of pats or
   * forbs and by no other entry of the current signature. A flexible variable starts with an
   * uppercase letter, a static one with a lowercase letter.
   */
  def newxov(name: String, typ: Type, flexp: Boolean, pats: List[Xov], forbs: List[Xov],
             addp: Boolean, keepp: Boolean = false): Xov = {
    val name0 = adjust_case(name, flexp)
    val used = (pats ::: forbs).map(_.xovsym.name).toSet
    val newname = candidate_names(name0).find(n => !used.contains(n) && !sig_usedp(n)).get
    make_xov(newname, typ, flexp, addp, keepp)
  }

  /** As newxov, with the names in use held by prefixmap; the new variable is added to it. */
  def new_xov(name: String, typ: Type, flexp: Boolean, prefixmap: PrefixMap, addp: Boolean,
              keepp: Boolean): Xov = {
    val name0 = adjust_case(name, flexp)
    val newname = candidate_names(name0).find(n => !prefixmap.usedp(n) && !sig_usedp(n)).get
    val x = make_xov(newname, typ, flexp, addp, keepp)
    prefixmap.add(x)
    x
  }

  /**
   * New variables for the variables vars (same type and flexibility, named after them), distinct
   * from each other, from pats and from forbs.
   */
  def new_xov_list(vars: List[Xov], pats: List[Xov], forbs: List[Xov], addp: Boolean): List[Xov] = {
    var made: List[Xov] = Nil
    vars.map { x =>
      val nx = newxov(x.xovsym.name, x.typ, x.flexiblep, pats, made ::: forbs, addp)
      made = nx :: made
      nx
    }
  }

  /** New variables for vars, with the names in use held by prefixmap. */
  def new_xov_list(vars: List[Xov], prefixmap: PrefixMap, addp: Boolean, keepp: Boolean): List[Xov] =
    vars.map(x => new_xov(x.xovsym.name, x.typ, x.flexiblep, prefixmap, addp, keepp))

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
