package kiv.expr

import kiv.printer.{Prepenv, Prepobj}
import kiv.signature.Sigentry
import kiv.spec.{ApplyMappingXov, ApplyMorphismXov}
import kiv.util.{Basicfuns, Primitive}

/**
 * A variable: its symbol, its type, and whether it is flexible (may change its value between the
 * states of a run) or static.
 */
@SerialVersionUID(123L)
case class Xov(override val xovsym: Symbol, override val typ: Type, xovflexiblep: Boolean) extends Expr
    with Sigentry with InstXov with TypeSubstXov with ApplyMappingXov with ApplyMorphismXov {
  /** Variables are entered in the signature under their symbol. */
  def entrysym: Symbol = xovsym
  override def xovp = true
  /** A flexible variable may have different values in the states of a run; a static one may not. */
  override def flexiblep(): Boolean = xovflexiblep
  override def vari: Xov = this
  /** The type and the flexibility of the variable. */
  def typflex: (Type, Boolean) = (typ, flexiblep)
  /**
   * The variable that this variable is instantiated with (its type instantiated by tysubst);
   * fails when subst maps it to a term that is no variable (e.g. for a primed variable).
   */
  def inst_var(subst: Map[Xov, Expr], tysubst: Map[TyOv, Type]): Xov = inst_xov(subst, tysubst) match {
    case x: Xov => x
    case _ => Basicfuns.fail()
  }
  /**
   * The variable at the position of this in newvars if this is in vars, else this. Compared by
   * value: not every variable is made through the variable cache, so equal variables need not be
   * identical.
   */
  override def repl_xov(vars: List[Xov], newvars: List[Xov]): Xov = {
    val ix = vars.indexOf(this)
    if (ix < 0) this else newvars(ix)
  }
  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = pe.prep_xov(container, pos, this)
}
