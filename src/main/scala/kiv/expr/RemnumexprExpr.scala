/*
 * Rewrites an expression bottom-up so that each Numexpr node is replaced by the expression it
 * wraps, recursing through applications, binders, program formulas, rely-guarantee formulas and
 * temporal formulas. Leaf cases such as InstOp, Xov, Laststep, Prime, OldXov and Blocked are
 * returned as they are. Ap and Varprogexpr return this when their parts come back unchanged. The
 * other compound cases rebuild through the instance's own constructor method.
 */
package kiv.expr

import kiv.util.Primitive

trait RemnumexprExpr { this: Expr=>

  /* -----------------------Remove subexpressions of type numexpr-------------------------*/

  def remnumexpr : Expr =
    this match {

      case _: InstOp => this
      case _: Xov => this

      case Ap(fct,termlist) => {
        // The function and its arguments are mapped as one list, then split back by head and tail;
        // for example, Ap(f,[a,b]) gives [f',a',b'] and then Ap(f',[a',b']).
        val apxprs=fct::termlist
        val stermlist1 = Primitive.smapcar({(x : Expr) => x.remnumexpr},apxprs)
        if(apxprs eq stermlist1) this
        else Ap(stermlist1.head,stermlist1.tail)
      }

      case b: Binder => {
        val sbody=b.body.remnumexpr
        b.Binder(b.vl,sbody)
      }

      case w: WPFma => {
        val sprog = w.prog.remnumexpr
        val sfma=w.fma.remnumexpr
        // The exception specifications are read through a cast to PExpr and are rewritten one by
        // one.
        val rex = Primitive.smapcar({(x : ExceptionSpecification) => x.remnumexpr},this.asInstanceOf[PExpr].exceptions)
        w.WPFma(sprog,sfma,rex)
      }

      case r: RGFma => {
        val srel = r.rely.remnumexpr
        val sgua = r.guar.remnumexpr
        val sprog = r.prog.remnumexpr
        val siv = r.inv.remnumexpr
        val srun = r.optrun.map(_.remnumexpr)
        val sfma = r.fma.remnumexpr
        val rex = Primitive.smapcar({(x : ExceptionSpecification) => x.remnumexpr},this.asInstanceOf[PExpr].exceptions)
        r.RGFma(r.vl, srel, sgua, siv, srun, sprog, sfma,rex)
      }

      case Laststep => this
      case LastExc(_) => this
      case Prime(_) => this
      case Dprime(_) => this
      case u: UnaryTLFma => {
        val sfma = u.fma.remnumexpr
        u.UnaryTLFma(sfma)
      }

      case b: BinaryTLFma => {
        val sfma1 = b.fma1.remnumexpr
        val sfma2 = b.fma2.remnumexpr
        b.BinaryTLFma(sfma1,sfma2)
      }

      // The wrapper is dropped, and its inner expression is returned without being processed
      // further.
      case Numexpr(numexpr) => {
        numexpr
      }

      case OldXov(_) =>  this
        
      case Blocked => this

      case Varprogexpr(vl,prog) => {
        val sprog = prog.remnumexpr
        if(prog eq sprog) this
        else Varprogexpr(vl,sprog)
      }

    }

  /* -----------------------------------End------------------------------------------------------*/

}
