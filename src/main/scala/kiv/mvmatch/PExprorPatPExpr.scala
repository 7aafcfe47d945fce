/*
 * Shared query interface for expressions and pattern expressions. Boolean predicates default to
 * false, and accessors default to throwing a Typeerror, so each subclass overrides only the
 * members that apply to it. Callers are expected to test the matching predicate before calling an
 * accessor, as outfixopp does by checking opp before reading opsym. The derived predicates
 * statxovp, dynxovp and outfixopp are built from these members.
 */
package kiv.mvmatch

import kiv.expr.{Outfixsym, Type, Xov}
import kiv.prog.Proc
import kiv.util.{KivType, Typeerror}

trait PExprorPatPExpr extends KivType {
def xovp: Boolean = false
  def partialopp: Boolean = false
  def lastp: Boolean = false
  def lastexcp: Boolean = false
  def numintp: Boolean = false
  def numstringp: Boolean = false
  def totalopp: Boolean = false
  def blockedp: Boolean = false
  def eqopp: Boolean = false
  def iteopp: Boolean = false
  def modfunopp: Boolean = false
  // Each throwing default builds its message from simpleClassName, so a class named Foo gives
  // "Foo.prioint undefined".
  def prioint: Int = throw Typeerror(List(simpleClassName + ".prioint undefined"))
  def opsym: Symbol = throw Typeerror(List(simpleClassName + ".opsym undefined"))
  def typ: Type
  def numint: BigInt = throw Typeerror(List(simpleClassName + ".numint undefined"))
  def numstring: String = throw Typeerror(List(simpleClassName + ".numstring undefined"))
  def flexiblep: Boolean = throw Typeerror(List(simpleClassName + ".flexiblep undefined"))
  def vari: Xov = throw Typeerror(List(simpleClassName + ".vari undefined"))
  def returnlabel: Option[String] = throw Typeerror(List(simpleClassName + ".returnlabel undefined"))
  def opp: Boolean = false
  def instopp: Boolean = false
  // Relies on && short-circuiting: the Xov cast runs only when xovp is true, so any class that
  // overrides xovp to true must be an Xov.
  def statxovp: Boolean = xovp && !this.asInstanceOf[Xov].flexiblep
  def dynxovp: Boolean = xovp && this.asInstanceOf[Xov].flexiblep
  def outfixopp: Boolean = opp && Outfixsym.outfixsymp(opsym)
  def skipp: Boolean = false
  def abortp: Boolean = false
  def pblockedp: Boolean = false
  def parasgmvp: Boolean = false
  def progmvp: Boolean = false
  def proc: Proc = throw Typeerror(List(simpleClassName + ".proc undefined"))
  def anyapp: Boolean = false
  def anyfct: PExprorPatPExpr = throw Typeerror(List(simpleClassName + ".anyfct undefined"))
  def anytermlist: List[PExprorPatPExpr] = throw Typeerror(List(simpleClassName + ".anytermlist undefined"))
}
