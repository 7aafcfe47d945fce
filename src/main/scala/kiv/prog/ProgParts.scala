package kiv.prog

import kiv.expr._
import kiv.util.Primitive

/**
 * The parts of a program that the renamings and instantiations of programs (replace_prog,
 * tlinst, ap_morphism, rmAnnotations) map alike: pe maps the program parts, ex the expression
 * parts. Unchanged parts are shared, and a program none of whose parts changed is returned itself.
 */
object ProgParts {

  /** The handlers of a try-catch with their programs mapped by pe (the list itself if none changed). */
  def map_handlers(pe: PExpr => PExpr, handlers: List[ExceptionHandler]): List[ExceptionHandler] =
    Primitive.smapcar((h: ExceptionHandler) => h match {
      case OpHandler(op, hprog) => val shprog = pe(hprog); if (shprog eq hprog) h else OpHandler(op, shprog)
      case DefaultHandler(hprog) => val shprog = pe(hprog); if (shprog eq hprog) h else DefaultHandler(shprog)
    }, handlers)

  /** The actual parameters of a call, mapped by pe and ex (apl itself if none changed). */
  def map_apl(pe: PExpr => PExpr, ex: Expr => Expr, apl: Apl): Apl = {
    val savalueparams = Primitive.smapcar((x: PExpr) => pe(x), apl.avalueparams)
    val savarparams = Primitive.smapcar((x: Expr) => ex(x), apl.avarparams)
    val saoutparams = Primitive.smapcar((x: Expr) => ex(x), apl.aoutparams)
    if ((savalueparams eq apl.avalueparams) && (savarparams eq apl.avarparams) && (saoutparams eq apl.aoutparams)) apl
    else Apl(savalueparams, savarparams, saoutparams)
  }

  /**
   * The programs that bind no variables and name no procedure, assigned variable or type: the
   * binary and unary programs, if, while, loop, interleaving, await, atomic, try-catch (the
   * exception ops of the handlers are kept), expression and return programs, with their parts
   * mapped. None for every other program.
   */
  def map_plain(prog: Prog, pe: PExpr => PExpr, ex: Expr => Expr): Option[Prog] = prog match {
    case bp: BinaryProg => Some(bp.BinaryProg(pe(bp.prog1), pe(bp.prog2)))
    case up: UnaryProg => Some(up.UnaryProg(pe(up.prog)))
    case ai: AnyIf => Some(ai.AnyIf(pe(ai.bxp), pe(ai.prog1), Primitive.smap(pe)(ai.optprog2)))
    case aw: AnyWhile => Some(aw.AnyWhile(pe(aw.bxp), pe(aw.prog)))
    case Loop(lprog, cxp) =>
      val sprog = pe(lprog)
      val scxp = ex(cxp)
      Some(if ((sprog eq lprog) && (scxp eq cxp)) prog else Loop(sprog, scxp))
    case IntPar(lbl1, prog1, lbl2, prog2, fair, precedence) =>
      val slbl1 = ex(lbl1)
      val sprog1 = pe(prog1)
      val slbl2 = ex(lbl2)
      val sprog2 = pe(prog2)
      Some(if ((slbl1 eq lbl1) && (sprog1 eq prog1) && (slbl2 eq lbl2) && (sprog2 eq prog2)) prog
           else IntPar(slbl1, sprog1, slbl2, sprog2, fair, precedence))
    case Await(simplebxp) =>
      val ssimplebxp = ex(simplebxp)
      Some(if (ssimplebxp eq simplebxp) prog else Await(ssimplebxp))
    case Atomic(movertype, simplebxp, aprog) =>
      val ssimplebxp = ex(simplebxp)
      val sprog = pe(aprog)
      Some(if ((ssimplebxp eq simplebxp) && (sprog eq aprog)) prog else Atomic(movertype, ssimplebxp, sprog))
    case TryCatch(tprog, handlers) =>
      val sprog = pe(tprog)
      val shandlers = map_handlers(pe, handlers)
      Some(if ((sprog eq tprog) && (shandlers eq handlers)) prog else TryCatch(sprog, shandlers))
    case Exprprog(fma) =>
      val sfma = ex(fma)
      Some(if (sfma eq fma) prog else Exprprog(sfma))
    case ReturnProg(returnlabel, returnexpr) =>
      val sreturnexpr = Primitive.smap(pe)(returnexpr)
      Some(if (sreturnexpr eq returnexpr) prog else ReturnProg(returnlabel, sreturnexpr))
    case _ => None
  }
}
