/*
 * Decides whether a program is known not to throw any operation in ops, by structural recursion
 * over the program forms. Simple forms such as Skip, Abort, Await and Exprprog count as
 * non-throwing. Composite forms require every subprogram to pass, and calls are treated as
 * possibly throwing.
 */
package kiv.prog

import kiv.expr.Op

trait ThrowsProg { self: Prog =>
  def nothrow_op(ops: List[Op]): Boolean = this match {
    // Call and Bcall give false regardless of ops, since the callee is not inspected here.
    case Call(_, _) => false
    case Skip => true
    case Parasg1(_) => true
    case Comp(prog1, prog2) => prog1.nothrow_op(ops) && prog2.nothrow_op(ops)
    case Annotated(optname, optpor, annotations, Some(prog)) => prog.nothrow_op(ops)
    case Labeled3(optname, _, _, _, Some(prog)) => prog.nothrow_op(ops)
    case AnyIf(_, prog1, prog2) => prog1.nothrow_op(ops) && prog2.nothrow_op(ops)
    // Only the handlers are checked, not the protected program p; with no handlers, forall yields
    // true.
    case TryCatch(p, handlers) => handlers.forall {
      case OpHandler(_, p) => p.nothrow_op(ops)
      case DefaultHandler(p) => p.nothrow_op(ops)
    }
    case MatchProg(_, matchCases) => matchCases.forall(matchCase => matchCase.prog.nothrow_op(ops))
    // True exactly when op is absent from ops, so with an empty ops any Throw0 passes.
    case Throw0(op, _) => ops.forall(_ != op) /* does not occur */
    case AnyWhile(fma, body) => body.nothrow_op(ops)
    case Loop(prog, _) => prog.nothrow_op(ops)
    case Bcall(_, _, _) => false
    case Let(_, p) => p.nothrow_op(ops)
    case Itllet(_, p) => p.nothrow_op(ops)
    case Abort => true
    case choose: AnyChoose => choose.prog.nothrow_op(ops) && choose.prog2.nothrow_op(ops)
    case Forall(_, _, p, _) => p.nothrow_op(ops)
    case Pblocked => true
    case Pstar (prog) => prog.nothrow_op(ops)
    case When(prog) => prog.nothrow_op(ops)
    case IntPar (_, prog1, _, prog2, _, _) => prog1.nothrow_op(ops) && prog2.nothrow_op(ops)
    case AnyPar (prog1, prog2) => prog1.nothrow_op(ops) && prog2.nothrow_op(ops)
    case Await(_) => true
    case AnyPor (prog1, prog2) => prog1.nothrow_op(ops) && prog2.nothrow_op(ops)
    case Atomic(_, _, prog) => prog.nothrow_op(ops)
    case Exprprog(_) => true
    case Precall(_, _) => true
    case ReturnProg(_, _) => true
    // An Annotated or Labeled3 without a wrapped program counts as non-throwing.
    case Annotated(optname, optpor, annotations, None) => true
    case Labeled3(optname, _, _, _, None) => true
    case ReturnAsg(_, prog) => prog.nothrow_op(ops)
  }
}
