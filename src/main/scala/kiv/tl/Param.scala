package kiv.tl

import scala.reflect.ClassTag

import kiv.expr._
import kiv.instantiation.Instlist
import kiv.mvmatch._
import kiv.mvmatch.Mv.MVMatch
import kiv.prog.Prog
import kiv.signature.GlobalSig
import kiv.util.{Basicfuns, Hashval, Typeerror}
import kiv.util.Basicfuns.fail

/**
 * Parameters of the pattern lemmas of the calculus. A lemma "lhs <-> rhs" binds the metavariables
 * of lhs by matching the formula; a parameter function (Paramfun) computes the bindings of the
 * metavariables that occur only in rhs from those already bound (and from the state: fresh
 * variables, devinfo). Every parameter function fails (Basicfuns.fail) when the lemma does not
 * apply.
 */
object Param {

  /** The metavariable match of a lemma application: metavariable -> bound object. */
  type LTLMT = MVMatch

  /** Computes further bindings from a match; fails when the side condition does not hold. */
  type Paramfun = (Tlstate[Tlseq], LTLMT) => LTLMT

  /**
   * The argument of a lemma with real (instantiable) variables: the instance found by matching,
   * and the free variables of the lemma that the instance binds together with those it leaves
   * unchanged.
   */
  type InstandRXvl = (Instlist, (List[Xov], List[Xov]))

  /** A pair of patterns is the pattern of the pair (for callers importing Param._). */
  implicit def tuple2patpair[T1: ClassTag, T2: ClassTag](x: (Pat[T1], Pat[T2])): PatPair[T1, T2] =
    new PatPair[T1, T2](x._1, x._2)

  /** The parameter that binds nothing. */
  val noparam: Paramfun = (_: Tlstate[Tlseq], mt: LTLMT) => mt

  /** A copy of the match, so that a failing parameter does not leave bindings behind. */
  def copy_mt(mt: LTLMT): LTLMT = mt.clone()

  /** Instantiates inpat with the match and fails unless tst holds for the object. */
  def mksparam_tst[A](inpat: Pat[A], tst: A => Boolean): Paramfun =
    (_: Tlstate[Tlseq], mt: LTLMT) =>
      if (tst(inpat.apply_patmatch(mt))) mt else fail()

  /** Computes the object of outpat from the object of inpat and binds outpat to it. */
  def mksparam_app[A, B](inpat: Pat[A], outpat: Pat[B], appf: A => B): Paramfun =
    (_: Tlstate[Tlseq], mt: LTLMT) => {
      val in = inpat.apply_patmatch(mt)
      outpat.patmatch(appf(in), mt)
    }

  /**
   * As mksparam_app, but the function sees the whole state (vars, devinfo) with the object of
   * inpat, and returns a thunk for the output state (the test part runs at once). The parameter
   * keeps its patterns, so that lpsparam can bind its input from the formula.
   */
  case class Sparamstate[A, B](inpat: Pat[A], outpat: Pat[B], appf: Tlstate[A] => (() => Tlstate[B])) extends Paramfun {
    def apply(state: Tlstate[Tlseq], mt: LTLMT): LTLMT = {
      val in = inpat.apply_patmatch(mt)
      val outstate = appf(state.setSt_obj(in))()
      outpat.patmatch(outstate.st_obj, mt)
    }
  }

  def mksparam_state[A, B](inpat: Pat[A], outpat: Pat[B], appf: Tlstate[A] => (() => Tlstate[B])): Sparamstate[A, B] =
    Sparamstate(inpat, outpat, appf)

  /**
   * The test of a rule on a program formula ([: vl | alpha], rg box or rg diamond) whose bindings
   * come from a parameter: the input of the parameter is bound to the frame and the program of the
   * formula, and the parameter must bind the local pattern variables (those only it binds). Fails
   * on other formulas and when the parameter fails.
   */
  def lpsparam(locals: List[PatExpr], sparam: Sparamstate[(List[Xov], Prog), _]): Tlstate[Tlseq] => LTLMT =
    (state: Tlstate[Tlseq]) => {
      val (vl, prog, _) = Tlrstructs.progfma_parts(state.st_obj.tlseq_expr)
      prog match {
        case p: Prog =>
          val mt = sparam(state, sparam.inpat.patmatch((vl, p), Mv.newMVMatch()))
          val unbound = locals.filter {
            case mv: Exprmv => !mt.contains(mv)
            case _ => false
          }
          if (unbound.isEmpty) mt
          else throw Typeerror(List("parameter binds no " + unbound.mkString(", ")))
        case _ => fail()
      }
    }

  /** As mksparam_state, for a function that returns the output state directly. */
  def mksparam_state_app[A, B](inpat: Pat[A], outpat: Pat[B], appf: Tlstate[A] => Tlstate[B]): Paramfun =
    (state: Tlstate[Tlseq], mt: LTLMT) => {
      val in = inpat.apply_patmatch(mt)
      val outstate = appf(state.setSt_obj(in))
      outpat.patmatch(outstate.st_obj, mt)
    }

  /** Both parameters, the second on the bindings of the first. */
  def sparam_seq(p1: Paramfun, p2: Paramfun): Paramfun =
    (state: Tlstate[Tlseq], mt: LTLMT) => p2(state, p1(state, mt))

  /** Both parameters (the first is a test or binds what the second needs). */
  def sparam_and(p1: Paramfun, p2: Paramfun): Paramfun = sparam_seq(p1, p2)

  /** The first parameter that applies. */
  def sparam_or(p1: Paramfun, p2: Paramfun): Paramfun =
    (state: Tlstate[Tlseq], mt: LTLMT) =>
      try p1(state, copy_mt(mt)) catch { case kiv.util.Failure => p2(state, mt) }

  /** The conjunction of the primed equations x' = x of the variables (the variables keep their value). */
  def mkprimedeqs(vl: List[Xov]): Expr =
    FormulaFct.mk_conjunction(vl.map(x => Exprfuns.mkeq(ExprConstrs.mkprime(x), x)))

  /**
   * Tuple expansion: an equation between two tuples of the same arity is the conjunction of the
   * equations of their components.
   */
  private def expandtuple_tst(state: Tlstate[Tlseq]): InstandRXvl = {
    val phi = state.st_obj.tlseq_expr
    if (phi.eqp && phi.termlist.forall(t => t.tupp) &&
        phi.termlist.head.termlist.length == phi.termlist.tail.head.termlist.length)
      (Instlist(Map.empty, Map.empty), (Nil, Nil))
    else fail()
  }

  private def expandtuple_app(state: Tlstate[Tlseq], arg: InstandRXvl): Tlstate[Tlseq] = {
    val Tlseq(env, phi) = state.st_obj
    val eqs = phi.termlist.head.termlist.zip(phi.termlist.tail.head.termlist).map { case (a, b) => Exprfuns.mkeq(a, b) }
    state.setSt_obj(Tlseq(env, FormulaFct.mk_conjunction(eqs)))
  }

  val primr_expandtuple: Primtlrule[Tlseq, Tlseq, InstandRXvl] =
    Primtlrule("expand tuple", expandtuple_tst _, expandtuple_app _, Hashval.hashval_none)
}
