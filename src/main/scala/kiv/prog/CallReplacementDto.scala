package kiv.prog

/** For a call of a procedure specified by originalProc and originalProcVars this can be replaced by a call
  * to adaptedProc including auxiliary variables */
case class CallReplacementDto(originalProc:Proc,originalProcVars:List[kiv.expr.Expr],adaptedProc:Proc,auxiliaries:List[kiv.expr.Expr])
