/*
 * Immutable state record pairing an object of any type with proof bookkeeping; each setter returns
 * an updated copy.
 */
package kiv.tl

import kiv.expr._
import kiv.kivstate.Devinfo
import kiv.util._
import kiv.proof.Goalinfo
import kiv.rule.Rulearg
import kiv.simplifier.Csimprule

/**
 * Covariant in T2, so a state over a subtype fits where a supertype state is expected.
 */
case class Tlstate[+T2](st_obj: T2, st_weakenp: Int, st_dnfp: Boolean, st_path: List[Int],
			st_thearg: Rulearg, st_used: List[Csimprule], st_infos: List[Goalinfo],
			st_vars: List[Xov], st_allvars: List[Xov], st_devinfo: Devinfo) extends KivType
{
  def tlstatep = true
  /**
   * Cannot use copy since the object type changes from T2 to A; other fields carry over.
   */
  def setSt_obj[A](x : A) : Tlstate[A] = Tlstate[A](x, st_weakenp, st_dnfp, st_path, st_thearg, st_used, st_infos, st_vars, st_allvars, st_devinfo)
  def setSt_weakenp(x : Int) : Tlstate[T2] = copy(st_weakenp = x)
  def setSt_dnfp(x : Boolean) : Tlstate[T2] = copy(st_dnfp = x)
  def setSt_path(x : List[Int]) : Tlstate[T2] = copy(st_path = x)
  def setSt_thearg(x : Rulearg) : Tlstate[T2] = copy(st_thearg = x)
  def setSt_used(x : List[Csimprule]) : Tlstate[T2] = copy(st_used = x)
  def setSt_infos(x : List[Goalinfo]) : Tlstate[T2] = copy(st_infos = x)
  def setSt_vars(x : List[Xov]) : Tlstate[T2] = copy(st_vars = x)
  def setSt_allvars(x : List[Xov]) : Tlstate[T2] = copy(st_allvars = x)
  def setSt_devinfo(x : Devinfo) : Tlstate[T2] = copy(st_devinfo = x)
}
