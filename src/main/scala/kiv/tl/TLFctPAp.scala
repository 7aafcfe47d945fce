package kiv.tl

import kiv.expr.PAp
import kiv.prog.{Proc, Procdecl}

trait TLFctPAp {
	this: PAp =>

	// the procedures of the first parameter that is not a plain expression
	def calledprocs_without_step : List[Proc] = {
		// The return inside the for leaves the method at the first parameter that is not an
		// expression, so later parameters are never searched.
		for (pe<-papexprs; if !pe.exprp) return pe.calledprocs_without_step
		return Nil }

	def nonblockingp(pdecls : List[Procdecl], okprocs : List[Proc]) : Boolean =
			papexprs.forall(_.nonblockingp(pdecls, okprocs)) }
