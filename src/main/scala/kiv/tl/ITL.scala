package kiv.tl

import kiv.expr._
import kiv.expr.Exprfuns._
import kiv.prog.{Comp, Exprprog}
import kiv.prog.ProgConstrs.{mkcomp, mkexprprog}
import kiv.signature.GlobalSig
import kiv.util.Hashval
import kiv.util.Basicfuns.fail
import PropBasic.{Tlsfun, mkrfun, mkprims, req, env_bind}
import Prop.{mktldnf, mktlcnf}

/**
 * The rules of interval temporal logic: last as an atom of the normal forms, and the chop of a
 * formula program with a program, [: vl | [PL phi]; beta] (phi holds on a first part of the
 * interval, beta on the rest).
 */
object ITL {

  /** last <-> tl-dnf(true, true, last) */
  def itl_lst_dnf_new_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
    mkrfun { phi => req(phi == Laststep); mktldnf(GlobalSig.true_op, GlobalSig.true_op, Laststep) }(state)

  /** last <-> tl-cnf(false, false, last) */
  def itl_lst_cnf_new_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
    mkrfun { phi => req(phi == Laststep); mktlcnf(GlobalSig.false_op, GlobalSig.false_op, Laststep) }(state)

  /** The parts of [: vl | [PL phi]; beta]: vl, phi and beta. */
  def comp_parts(phi: Expr): (List[Xov], Expr, PExpr) = phi match {
    case Varprogexpr(vl, Comp(Exprprog(fma), beta)) => (vl, fma, beta)
    case _ => fail()
  }

  /** The congruence for the formula of the first part (the environment is kept if it does not mention vl). */
  val itl_comp_lem0: Primstrategy[Tlseq, Tlseq] =
    mkprims(Hashval.hashval_vl_comp, Nil, phi => comp_parts(phi)._2,
      (env, phi) => env_bind(env, comp_parts(phi)._1),
      { (phi, x) => val (vl, _, beta) = comp_parts(phi); ExprConstrs.mkvarprogexpr(vl, mkcomp(mkexprprog(x), beta)) },
      false)

  def itl_comp_lem_fun(f: Tlsfun): Tlsfun = StrategyFct.prims_to_sfun(itl_comp_lem0)(f)

  /** [: vl | [PL false]; beta] <-> false */
  def itl_comp_false_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
    mkrfun { phi => req(comp_parts(phi)._2.falsep); GlobalSig.false_op }(state)

  /** [: vl | [PL phi1 or phi2]; beta] <-> [: vl | [PL phi1]; beta] or [: vl | [PL phi2]; beta] */
  def itl_comp_dis_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
    mkrfun { phi => val (vl, fma, beta) = comp_parts(phi); req(fma.disp)
             mkdis(ExprConstrs.mkvarprogexpr(vl, mkcomp(mkexprprog(fma.fma1), beta)),
                   ExprConstrs.mkvarprogexpr(vl, mkcomp(mkexprprog(fma.fma2), beta))) }(state)

  /**
   * [: vl | [PL ex xs. phi]; beta] <-> ex xs. [: vl | [PL phi]; beta], where xs are neither in vl
   * nor free in beta (a witness on the first part extends to the whole interval).
   */
  def itl_comp_ex_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
    mkrfun { phi => val (vl, fma, beta) = comp_parts(phi)
             fma match {
               case Ex(xs, body) =>
                 val restfree = ExprConstrs.mkvarprogexpr(vl, mkcomp(mkexprprog(GlobalSig.true_op), beta)).free
                 req(!xs.exists(x => vl.contains(x) || restfree.contains(x)))
                 ExprConstrs.mkex(xs, ExprConstrs.mkvarprogexpr(vl, mkcomp(mkexprprog(body), beta)))
               case _ => fail()
             } }(state)
}
