package kiv.tl

import scala.language.implicitConversions

import kiv.expr.Expr
import kiv.mvmatch._
import kiv.signature.GlobalSig
import kiv.util.Typeerror

/**
 * The structures of the rule patterns of program formulas (built with the constructors of
 * kiv.mvmatch.prog, read by Tlr.seq). A rule pattern describes a program formula with its frame
 * and the program it turns into:
 *
 *   ppatpair(vl, pbox(alpha, pbox(pannotated(psi, chspchoice(alpha, u)), phi)))
 *
 * is the box formula with frame vl and program alpha whose program alpha changes to u, annotated
 * with psi, the postcondition phi staying. pdia is the same for diamonds.
 *
 * Where a pattern of the mvmatch kinds is expected, a rule pattern stands for its metavariable
 * (pvar), and as a program for the program it leaves in the program position (the new program of
 * a chspchoice).
 */
object Tlrstructs {

  sealed abstract class Tlrpat

  /** The metavariable named name ($name); its kind is the one of the place it stands in. */
  case class Tlrpvar(name: String) extends Tlrpat

  /** The box formula of a program (vl program formula or rg box) with its postcondition. */
  case class Tlrbox(prog: Tlrpat, fma: Tlrpat) extends Tlrpat

  /** The diamond formula (rg diamond) of a program with its postcondition. */
  case class Tlrdia(prog: Tlrpat, fma: Tlrpat) extends Tlrpat

  /** A program annotated with an assertion, which holds when the program starts. */
  case class Tlrannotated(assertion: PatExpr, prog: Tlrpat) extends Tlrpat

  /** The program oldprog changes to newprog. */
  case class Tlrchoice(oldprog: Tlrpat, newprog: Tlrpat) extends Tlrpat

  /** A program formula with its frame (the variable list of [: vl | ...]). */
  case class Tlrpair(vl: Tlrpat, fma: Tlrpat) extends Tlrpat

  /** The rest of the pattern sequent on the left (leftp) or on the right (the environment). */
  case class Tlrseqrest(leftp: Boolean)

  /** The metavariable of the formula, the program or the variable list named name. */
  def pvar_expr(name: String): Exprmv = Exprmv(Symbol("$" + name), GlobalSig.bool_type)
  def pvar_prog(name: String): Progmv = Progmv(Symbol("$" + name))
  def pvar_vl(name: String): Vlmv = Vlmv(Symbol("$" + name))

  /** The program a rule pattern leaves in the program position. */
  def tlrpat_prog(pat: Tlrpat): PatProg = pat match {
    case Tlrpvar(name) => pvar_prog(name)
    case Tlrbox(prog, _) => tlrpat_prog(prog)
    case Tlrdia(prog, _) => tlrpat_prog(prog)
    case Tlrannotated(_, prog) => tlrpat_prog(prog)
    case Tlrchoice(_, newprog) => tlrpat_prog(newprog)
    case Tlrpair(_, fma) => tlrpat_prog(fma)
  }

  /** The assertions a rule pattern annotates its program with (outermost first). */
  def tlrpat_assertions(pat: Tlrpat): List[PatExpr] = pat match {
    case Tlrpvar(_) => Nil
    case Tlrbox(prog, _) => tlrpat_assertions(prog)
    case Tlrdia(prog, _) => tlrpat_assertions(prog)
    case Tlrannotated(assertion, prog) => assertion :: tlrpat_assertions(prog)
    case Tlrchoice(_, newprog) => tlrpat_assertions(newprog)
    case Tlrpair(_, fma) => tlrpat_assertions(fma)
  }

  /** A rule pattern as a formula pattern: only a metavariable is one. */
  def tlrpat_expr(pat: Tlrpat): PatExpr = pat match {
    case Tlrpvar(name) => pvar_expr(name)
    case _ => throw Typeerror(List("rule pattern is no formula pattern: " + pat))
  }

  /** A rule pattern as a variable-list pattern: only a metavariable is one. */
  def tlrpat_vl(pat: Tlrpat): PatVl = pat match {
    case Tlrpvar(name) => pvar_vl(name)
    case _ => throw Typeerror(List("rule pattern is no variable list pattern: " + pat))
  }

  object Tlrpat {
    implicit def tlrpat2patprog(pat: Tlrpat): PatProg = tlrpat_prog(pat)
    implicit def tlrpat2patexpr(pat: Tlrpat): PatExpr = tlrpat_expr(pat)
    implicit def tlrpat2patvl(pat: Tlrpat): PatVl = tlrpat_vl(pat)
  }

  /** The frame, program and postcondition of a program formula (no postcondition: None). */
  def progfma_parts(fma: Expr): (List[kiv.expr.Xov], kiv.expr.PExpr, Option[Expr]) = fma match {
    case kiv.expr.Varprogexpr(vl, prog) => (vl, prog, None)
    case kiv.expr.Rgbox0(vl, _, _, _, prog, post, _) => (vl, prog, Some(post))
    case kiv.expr.Rgdia0(vl, _, _, _, _, prog, post, _) => (vl, prog, Some(post))
    case _ => kiv.util.Basicfuns.fail()
  }
}
