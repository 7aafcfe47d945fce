/*
 * Implements a proof rule that resolves a try-catch whose body begins with a throw, for either
 * side of a sequent. check accepts a weakest-precondition formula whose leading statement is a
 * try-catch. modify then calls modify_trycatch, which picks the handler for the thrown operation
 * and puts that handler's program in place of the formula's leading statement. Goal updating goes
 * to RuleGenerator's generic update, and the two objects fix the rule to the left or right
 * location.
 */
package kiv.rule

import kiv.util.Basicfuns
import kiv.util.ScalaExtensions._
import kiv.expr.{PExpr, Expr, WPFma, DefaultExceptionSpecification, OpExceptionSpecification, ExceptionSpecification}
import kiv.prog.{Throw0, TryCatch, ExceptionHandler, DefaultHandler, OpHandler}
import kiv.proof.{Tree, Goalinfo, Seq, Maingoaltype}
import kiv.util.Typeerror
import kiv.kivstate.Devinfo


class TryCatchRule(loc: Fmaloc, name: String)
  extends SimpleRule(loc, false, name, Set(Maingoaltype)) {

  def modify_trycatch(e: Expr, d: Devinfo): List[Expr] = {
    // Builds the exception specifications for the handlers; uncaught exceptions are kept unless there is a default handler.
    def get_excep_specs(constructor: (PExpr, Expr, List[ExceptionSpecification]) => Expr, handlers: List[ExceptionHandler],
                                                                       phi : Expr, exceptions : List[ExceptionSpecification]):List[ExceptionSpecification] = {
        val has_default = handlers.exists(_.isInstanceOf[DefaultHandler])
        val new_spec : List[ExceptionSpecification] =
        handlers.map{
          case opHandler: OpHandler => OpExceptionSpecification(opHandler.op, constructor(opHandler.prog, phi, exceptions))
          case defaultHandler: DefaultHandler => DefaultExceptionSpecification(constructor(defaultHandler.prog, phi, exceptions))
        }
      if (has_default) new_spec else {
        val caught_exceptions = handlers.filterType[OpHandler].map(x => x.op)
        val other_exceptions = exceptions.filter {
          case spec: OpExceptionSpecification => !caught_exceptions.contains(spec.op)
          case _ => true
        }
        new_spec ++ other_exceptions
      }
    }

    // Picks the handler for the thrown exception, else the default handler, else keeps the throw.
    def find_handler_for_op(prog: PExpr, handlers : List[ExceptionHandler]) : PExpr =
      prog match {
        case throw0: Throw0 =>
              // An op handler for the thrown op wins over a default handler even if the default is
              // listed first, because this search runs before the default search.
              handlers.find(x => x.ophandlerp && x.op == throw0.op) match {
                case Some(opHandler) =>
                  opHandler.prog
                case None =>
                  handlers.find(x => x.isInstanceOf[DefaultHandler]) match {
                    case Some(defaultHandler) =>
                      defaultHandler.prog
                    // With no matching handler, the throw itself is returned, so the exception is
                    // still raised after the try-catch is removed.
                    case None => throw0
                }
      }
    case _ => throw Typeerror("prog should be of type Throw")
    }

    val stm = e.leading_seq_stm_phi
    if (stm.trycatchp) {
      val throw_prog = stm.prog.leading_seq_stm
      // The rule applies only when the try body starts with a throw; any other first statement
      // makes the rule fail.
      if (!throw_prog.throwp) throw Basicfuns.fail
      val handlers = stm.handlers
      val handler_prog = find_handler_for_op(throw_prog, handlers)
      // The cast relies on check having confirmed WPFmap; the result is one replacement formula.
      val new_phi = e.asInstanceOf[WPFma].repl_leading_stm_wpfma(Some(handler_prog))
      List(new_phi)
    } else throw Basicfuns.fail
  }

  /**
   * Both parts must hold: a weakest-precondition formula, and a leading statement that is a
   * TryCatch.
   */
  def check(e : Expr, d : Devinfo) = e.WPFmap && (e.leading_seq_stm_phi match {
    case trycatch: TryCatch => true
    case e1 => false
  })

  def modify(phi: Expr, restseq: Seq, devinfo: Devinfo): List[Expr] = modify_trycatch(phi, devinfo)

  def update(tree: Tree, goalinfo: Goalinfo, restargs: Rulerestarg): List[Goalinfo] = RuleGenerator.generic_update_fun(tree, goalinfo, restargs)

}

object TryCatchLeft extends TryCatchRule(Leftloc, "try-catch left")
object TryCatchRight extends TryCatchRule(Rightloc, "try-catch right")
