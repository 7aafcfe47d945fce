/*
 * Maintains a congruence-closure state over expressions: a union-find of equivalence classes, a
 * use map from each expression to the applications that take it as an argument, a signature map
 * for those applications, and the variables seen so far. apply canonizes a formula. Equalities are
 * canonized on both sides, handed to a theory solver when either side has an interpreted operator,
 * and each resulting equation is merged into the classes. A disequality whose sides canonize to
 * the same term throws Inconsistent. Merging rewrites the signatures of dependent applications and
 * solves any pair whose signatures then coincide, so equalities spread through function
 * applications.
 */
package kiv.shostak

import kiv.congruence.DisjointSets
import kiv.expr._

object Shostak {
	val theories: Map[Op, Solver] = Map()

	def empty = new Shostak(DisjointSets.empty[Expr], Map.empty[Expr, Set[Expr]], Map.empty[Expr, Expr], List.empty[Xov])
}

// the solver of an interpreted operator, or of an application of one
object Interpreted {
    /**
     * Accepts either an operator instance or an application of one, and looks up the solver
     * registered for that operator in Shostak.theories.
     */
    def unapply(e: Expr): Option[Solver] = {
        val instOp = e match {
            case Ap(fun, _) => fun
            case _ => e
        }
        instOp match {
            case InstOp(op: Op, _) if Shostak.theories.contains(op) => Some(Shostak.theories(op))
            case _ => None
        }
    }
}

// an application of an interpreted operator, with its arguments and solver
object InterpretedAp {
    def unapply(e: Expr): Option[(Op, List[Expr], Solver)] = e match {
        case Ap(InstOp(op: Op, _), args) if Shostak.theories.contains(op) => Some(op, args, Shostak.theories(op))
        case _ => None
    }
}

class Shostak(
	var _cong: DisjointSets[Expr],
	var _use: Map[Expr, Set[Expr]],
	var _sig: Map[Expr, Expr],
    var _vars: List[Xov]) {
	def find(e: Expr) = _cong.find(e)

	def union(a: Expr, b: Expr) = _cong = _cong.union(a, b)

	def use(e: Expr): Set[Expr] = _use.getOrElse(e, Set.empty[Expr])

	def sig(e: Expr): Expr = _sig(e)

	def forbidden: List[Xov] = {
	    _vars
    }

	def debug[A, B](f: String, a: A, b: B): B = {
		b
	}

	def debugs(f: String, any: Any*): Unit = {
	}

	def apply(exprs: List[Expr]): List[Expr] = for (expr <- exprs) yield apply(expr)

	def apply(expr: Expr): Expr = {
		// Free variables are recorded first so that forbidden can pass them to solvers, which must
		// not choose them as fresh names.
		_vars = _vars ++ expr.free
		expr match {
			case FormulaPattern.Eq(a, b) =>
				FormulaPattern.Con(equations(solve(canon(a), canon(b))))
			case FormulaPattern.Neg(FormulaPattern.Eq(a, b)) =>
				FormulaPattern.Neg(disequation(a, b))
			case _ =>
				canon(expr)
		}
	}

	def canon(e: Expr): Expr = {
		debug("canon", e, canonsig(signature(e)))
	}

	private def equation(a: Expr, b: Expr): Expr = {
		val ca = canonsig(a)
		val cb = canonsig(b)
		merge(ca, cb)
		FormulaPattern.Eq(ca, cb)
	}

	def disequation(a: Expr, b: Expr): Expr = {
		val ca = canon(a)
		val cb = canon(b)
		// Equal canonical forms mean the asserted disequality contradicts the equalities merged so
		// far.
		if (ca == cb) throw Inconsistent
		FormulaPattern.Eq(ca, cb)
	}

	def equations(eqs: List[Expr]): List[Expr] = {
		for (eq <- eqs) yield {
			eq match {
				case FormulaPattern.Eq(a, b) => equation(a, b)
				case _ => ???
			}
		}
	}

	private def solve(a: Expr, b: Expr, solver: Solver): List[Expr] = {
		val expr: Expr = FormulaPattern.Eq(a, b)
		// The solver returns the solved equations and any variables it introduced; those are added
		// to _vars so later solves avoid them too.
		val (res, xovs) = solver.solve(FormulaPattern.Eq(a, b), forbidden)
		debug("solve", FormulaPattern.Eq(a, b), res)
		_vars = _vars ++ xovs
		debug("solve", expr, res)
	}

	private def solve(a: Expr, b: Expr): List[Expr] = {
		val expr = FormulaPattern.Eq(a, b)
		debug("solve", expr, a match {
			case Interpreted(_solver) => {
				solve(a, b, _solver)
			}
			case _ => b match {
				case Interpreted(_solver) =>
					solve(a, b, _solver)
				case _ => List(equation(a, b))
			}
		})
	}

	private def replace(expr: Expr, a: Expr, b: Expr): Expr = {
		expr match {
			case Ap(fun, args) =>
				Ap(fun, for (c <- args) yield {if (c == a) b else c})
			case _ => expr
		}
	}

	/**
	 * False when a equals b or is b's function symbol; for an interpreted application it holds
	 * only if it holds for every argument.
	 */
	private def guarded(a: Expr, b: Expr): Boolean = {
		if (a == b) return false
		if (b.isInstanceOf[Ap] && a == b.asInstanceOf[Ap].fct) return false
		b match {
			case InterpretedAp(f, args, solver) =>
				return args.forall(x => guarded(a, x))
			case _: Xov | _: InstOp | _: Ap =>
			case _ => ???
		}
		true
	}

	private def merge(a: Expr, b: Expr): Unit = {
		if (guarded(a, b)) {
			debugs("merge", a, b)
			union(a, b)
			for (u <- use(a)) {
				u match {
					case InterpretedAp(f, args, solver) =>
						// Only class representatives are rewritten: u with a replaced by b is
						// normalized by the solver's sigma, canonized, and merged with u.
						if (find(u) == u) {
							val u_ = replace(u, a, b)
							merge(u, canonsig(solver.sigma(u_)))
						}
					case _ =>
						_sig = _sig + (u -> replace(sig(u), a, b))
						// Two uninterpreted applications whose signatures became equal after the
						// replacement are congruent, so their representatives are solved as an
						// equation.
						for (v <- use(b); if sig(v) == sig(u)) {
							equations(solve(find(u), find(v)))
						}
						_use = _use + (b -> (use(b) + u))
				}
			}
		}
	}

	private def canonsig(e: Expr): Expr = {
		debug("canonsig", e, e match {
			// Arguments are canonized only under interpreted operators. If an application in the
			// use set of the first argument already has signature e, its representative is
			// returned; otherwise e becomes its own signature and joins each argument's use set.
			case Ap(InstOp(op: Op, _), _args) =>
				val args =
					if (Shostak.theories.contains(op))
						_args.map(canonsig)
					else
						_args
				val uset = use(args.head)
				uset.find({ u => sig(u) == e}) match {
					case Some(u) =>
						find(u)
					case None =>
						for (arg <- args) {
							_use = _use + (arg -> (use(arg) + e))
						}
						_sig = _sig + (e -> e)
						_use = _use - e
						e
				}
			case _ => find(e)
		})
	}

	private def signature(e: Expr): Expr = {
		debug("signature", e, e match {
			case InterpretedAp(f, args, solver) =>
				// Interpreted applications are rebuilt from canonized arguments and then
				// normalized by the solver's sigma.
				solver.sigma(ExprConstrs.OpAp(f, args.map(canon)))
			case Ap(f, args) => Ap(f, args.map(canon))
			case _ => e
		})
	}
}
