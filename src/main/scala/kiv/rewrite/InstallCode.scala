package kiv.rewrite

import kiv.expr.NumOp
import kiv.simplifier.Csimprule

/**
 * Installs rule structures for the matching and rewriting functions: the AC laws used when
 * matching modulo AC, the simplifier rules used by Rewriting and the forward rules. An install is
 * skipped when the same structure is installed already.
 */
object InstallCode {
  private var installed_acilist: ACIList = Simpllist.null_acilist()
  private var installed_simpllist: Simpllist = Simpllist.null_simpllist
  private var installed_forwardrules: Forwardrules = Forwardrules.null_forwardrules

  def maybe_install_ac(acilist: ACIList): Unit =
    if (!(installed_acilist eq acilist)) installed_acilist = acilist

  def maybe_install_rewrite_functions(simpllist: Simpllist): Unit =
    if (!(installed_simpllist eq simpllist)) {
      installed_simpllist = simpllist
      maybe_install_ac(simpllist.acilist)
    }

  def maybe_install_forward_functions(forwardrules: Forwardrules): Unit =
    if (!(installed_forwardrules eq forwardrules)) installed_forwardrules = forwardrules

  /** The installed AC laws. */
  def current_acilist: ACIList = installed_acilist
  /** The installed simplifier rules. */
  def current_simpllist: Simpllist = installed_simpllist
  /** The installed forward rules. */
  def current_forwardrules: Forwardrules = installed_forwardrules

  /** The associativity rule of op in the installed AC laws. */
  def assocrule(op: NumOp): Option[Csimprule] = installed_acilist.assocrule(op)
  /** The commutativity rule of op in the installed AC laws. */
  def commrule(op: NumOp): Option[Csimprule] = installed_acilist.commrule(op)
}
