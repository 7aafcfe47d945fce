/*
 * Pairs a procedure with a restricting expression, e.g. for recovery.
 */
package kiv.spec

import kiv.expr.Expr
import kiv.prog.Proc

case class ProcRestricted(proc : Proc, restriction : Expr) extends ApplyMorphismProcRestricted
