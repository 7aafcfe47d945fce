/*
 * Instantiates the handler program of an operation handler or a default handler via Prog.tlinst.
 * The handler is kept as it is when that program comes back as the same reference.
 */
package kiv.expr

import kiv.prog.{DefaultHandler, ExceptionHandler, OpHandler}

trait InstExceptionHandler {
  self: ExceptionHandler =>
  def tlinst(vs: List[Xov], subst: Map[Xov, Expr], tysubst: Map[TyOv, Type], selp: Boolean): ExceptionHandler = self match{
    case OpHandler(op,p) =>{
      val robj = p.tlinst(vs, subst, tysubst, selp)
      if(robj eq p)
        self
      else
        OpHandler(op,robj)
    }
    case d @ DefaultHandler(p) => {
      val robj = p.tlinst(vs, subst, tysubst, selp)
      if(robj eq p)
        d
      else
        DefaultHandler(robj)
    }
  }
}
