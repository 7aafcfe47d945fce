package kiv.tl

import kiv.expr._
import kiv.util.Basicfuns.fail
import PropBasic.{mkrfun, req}
import Prop.{mktldnf, tldnfp, nxkind}

/**
 * The quantifier rules on the atoms of the normal forms: an existential over static variables
 * moves into the step formula of a tl-dnf atom whose other parts do not mention the variables.
 */
object Fol {

  private def staticvl(vl: List[Xov]): Boolean = vl.forall(x => !x.flexiblep())

  /** The atom of ex vl. tl-dnf(tau, blck, nx) (vl static, not free in blck, nx) with nx of a kind that passes kindp. */
  private def ex_atom(kindp: Char => Boolean)(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
    mkrfun {
      case Ex(vl, a) if tldnfp(a) && staticvl(vl) =>
        val List(tau, blck, nx) = a.termlist
        req(kindp(nxkind(nx)) && !(blck.free ++ nx.free).exists(vl.contains))
        val vl0 = vl.filter(tau.free.contains)
        mktldnf(if (vl0.isEmpty) tau else ExprConstrs.mkex(vl0, tau), blck, nx)
      case _ => fail()
    }(state)

  /** ex vl. tl-dnf(tau, blck, nx) <-> tl-dnf(ex vl. tau, blck, nx), vl static and only in tau */
  def fol_ex_step_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = ex_atom(_ => true)(state)

  /** ex vl. tl-dnf(tau, blck, last) <-> tl-dnf(ex vl. tau, blck, last), vl static and only in tau */
  def fol_exx_last_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = ex_atom(_ == 'l')(state)
}
