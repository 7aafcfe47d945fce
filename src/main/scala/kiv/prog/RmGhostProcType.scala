package kiv.prog

import kiv.expr.Xov

/**
 * How calls of a procedure are treated when ghost code is removed: PureGhostProc (the call
 * becomes Skip), PureNonGhostProc (kept) or GhostRemovableProc (ghost parameters dropped).
 */
abstract class RmGhostProcType {
  def mkRmGhostCall(originalCall : Call, ghostvars : List[Xov]) : Prog
}
