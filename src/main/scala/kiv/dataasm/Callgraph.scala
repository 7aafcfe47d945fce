package kiv.dataasm

import kiv.expr.PExpr
import kiv.prog._
import kiv.util.{GenericEdge, MultiGraph, Usererror}
import kiv.printer.Prettyprint

object Callgraph {
   
  /**
   * Simple representation of a call statement.
   */  
  case class CallEdge[T](override val source : T, override val target : T) extends GenericEdge[T]
  /**
   *  Represents the invocation of a procedure via a call.
   *  @param call the procedure call
   */
  case class CallInformation(call: Call)

  type Callgraph = MultiGraph[Proc, CallEdge[Proc]]

  /**
   * As apply, but allows the usage of other procedure names than declared in the ASM.
   * Edges whose source or target is not among the given nodes are ignored.
   */
  def apply[T](procs : List[T], edges : List[(T, T)]) : MultiGraph[T, CallEdge[T]] = {
    val callgraph = new MultiGraph[T, CallEdge[T]]
    for (node <- procs) callgraph.add(node)
    for ((source, target) <- edges)
      // Nodes are all added before any edge, so an edge whose source or target is not among procs
      // is dropped rather than creating a new node.
      if (callgraph.contains(source) && callgraph.contains(target))
        callgraph.add(CallEdge(source, target))
    callgraph
  }

  /**
   * Constructs the callgraph from a list of declarations.
   * @param decls the declarations for which the callgraph is constructed.
   * @return the call graph
   */
  def apply(decls : List[Anydeclaration]) : Callgraph = {
    val callgraph = new MultiGraph[Proc, CallEdge[Proc]]
    for (decl <- decls) {
      val source = decl.declprocdecl.proc
      // A procedure already added as an earlier call target, or declared twice, is added as a node
      // only once.
      if (!callgraph.contains(source)) callgraph.add(source)
      getCalls(decl.declprocdecl.prog).foreach {
        case CallInformation(call: Call) =>
          val target = call.proc
          // Called procedures with no declaration in decls still become nodes, with no outgoing
          // edges.
          if (!callgraph.contains(target)) callgraph.add(target)
          // One edge per call occurrence, so two calls to the same procedure add two edges.
          callgraph.add(CallEdge(source, target))
      }
    }
    callgraph
  }

  /**
   * Scans a program for occurrences of procedure calls.
   * @param prog the program to be scanned
   * @return a list of CallInformations for all direct subprograms being a procedure call.
   */
  def getCalls(prog: PExpr): List[CallInformation] = {
    // There is no default case, so a program constructor not listed here fails with a MatchError.
    prog match {
      case Skip                             => List()
      case Abort                            => List()
      // An annotation without a program contributes no calls.
      case Annotated(_, _, _, prog)         => prog match {case Some(p) => getCalls(p); case None => List()}
      case Comp(prog1,prog2)                => getCalls(prog1) ++ getCalls(prog2)
      case If(_, prog1, prog2)              => getCalls(prog1) ++ getCalls(prog2)
      case Itlif(_, prog1, prog2)           => getCalls(prog1) ++ getCalls(prog2)
      case When(prog)                       => getCalls(prog)
      case Pstar(prog)                      => getCalls(prog)
      case While(_, prog)                   => getCalls(prog)
      case Loop(prog, _)                    => getCalls(prog)
      case Itlwhile(_, prog)                => getCalls(prog)
      // Only the call itself is recorded; the callee's body is scanned only through its own
      // declaration.
      case call: Call                       => List(CallInformation(call))
      case Let(_, prog)                     => getCalls(prog)
      case Itllet(_, prog)                  => getCalls(prog)
      case Parasg1(_)                       => List()
      case Choose(_, _, prog, prog2)        => getCalls(prog) ++ getCalls(prog2)
      case Itlchoose(_, _, prog, prog2)     => getCalls(prog) ++ getCalls(prog2)
      case Atomic(_, _, prog)               => getCalls(prog)
      case Por(prog1, prog2)                => getCalls(prog1) ++ getCalls(prog2)
      case Itlpor(prog1, prog2)             => getCalls(prog1) ++ getCalls(prog2)
      // Calls inside exception handlers count as well as those in the protected program.
      case TryCatch(prog, handlers)         => getCalls(prog) ++ handlers.flatMap((x) => getCalls(x.prog))
      case Throw0(_, _)                     => List()
      // Parallel, blocking and other listed constructs abort the whole graph construction with a
      // Usererror instead of being skipped.
      case _: IntPar                        => throw Usererror(List(Prettyprint.xformat("Invalid program ~A in getCalls", prog)))
      case Rpar(_, _)                       => throw Usererror(List(Prettyprint.xformat("Invalid program ~A in getCalls", prog)))
      case Apar(_,_)                        => throw Usererror(List(Prettyprint.xformat("Invalid program ~A in getCalls", prog)))
      case Spar(_, _)                       => throw Usererror(List(Prettyprint.xformat("Invalid program ~A in getCalls", prog)))
      case ReturnProg(_, _)                 => List()
      case Await(_)                         => throw Usererror(List(Prettyprint.xformat("Invalid program ~A in getCalls", prog)))
      case _: Bcall                         => throw Usererror(List(Prettyprint.xformat("Invalid program ~A in getCalls", prog)))
      case Exprprog(_)                      => throw Usererror(List(Prettyprint.xformat("Invalid program ~A in getCalls", prog)))
      case Forall(_, _, _, _)               => throw Usererror(List(Prettyprint.xformat("Invalid program ~A in getCalls", prog)))
      case Labeled3(_, _, _, _, prog)       => prog match {
        case Some(p)                        => getCalls(p)
        case None                           => List()
      }
      case Precall(_, _)                    => throw Usererror(List(Prettyprint.xformat("Invalid program ~A in getCalls", prog)))
      case Pblocked                         => throw Usererror(List(Prettyprint.xformat("Invalid program ~A in getCalls", prog)))
    }
  }

}
