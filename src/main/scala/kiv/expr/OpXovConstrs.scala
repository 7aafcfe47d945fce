package kiv.expr

import kiv.signature.GlobalSig
import kiv.util.Basicfuns.{fail, orl}

/**
 * Constructors for operations and variables. The cached variants go through the global cache of
 * signature entries, so that equal entries are represented by the identical object.
 */
object OpXovConstrs {

  /** The operation with the given fields, as the identical object held in the global cache. */
  def mkcachedop(opsym: Symbol, typ: Type, prioint: Int, optdomain: Option[Expr]): Op =
    GlobalSig.add_cached_entry(Op(opsym, typ, prioint, optdomain))

  /** The variable with the given fields, as the identical object held in the global cache. */
  def mkcachedxov(xovsym: Symbol, typ: Type, flexiblep: Boolean): Xov =
    GlobalSig.add_cached_entry(Xov(xovsym, typ, flexiblep))

  /**
   * The operation of the current signature with symbol opsym and type typ, or else a polymorphic
   * one that has typ as an instance of its type; fails if there is none.
   */
  def makeop(opsym: Symbol, typ: Type): Op = {
    val ops = GlobalSig.current_sig_entries(opsym).collect { case op: Op => op }
    ops.find(_.typ == typ).orElse(ops.find(_.typ.typematch(typ).nonEmpty)) match {
      case Some(op) => op
      case None => fail
    }
  }

  /**
   * Like makeop, but an operation missing from the current signature is made (with priority 0 and
   * no domain) and cached.
   */
  def makecachedop(opsym: Symbol, typ: Type): Op =
    orl(makeop(opsym, typ), mkcachedop(opsym, typ, 0, None))

  /** The variable of the current signature with symbol xovsym; fails if there is none. */
  def mkxov(xovsym: Symbol): Xov =
    GlobalSig.current_sig_entries(xovsym).collectFirst { case x: Xov => x } match {
      case Some(x) => x
      case None => fail
    }

  /** The variable x in the old state (of a contract). */
  def mkoldxov(x: Xov): Expr = OldXov(x)

  /** The variables of the predefined boolean specification; a mapping may not rename them. */
  def predef_vars: List[Xov] = GlobalSig.predef_vars
}
