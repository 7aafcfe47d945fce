/*
 * Maps remnumexpr over papexprs and rebuilds a PAp from the head and tail of the result. It
 * returns this when the mapped list is the original list object.
 */
package kiv.expr

import kiv.util.Primitive

trait RemnumexprPAp {this: PAp =>

/* -----------------------Remove subexpressions of type numexpr-------------------------*/

  def remnumexpr : PAp =
    {val apxprs = papexprs
     val stermlist1 = Primitive.smapcar({(x : PExpr) => x.remnumexpr},apxprs)
     if(apxprs eq stermlist1) this
       else PAp(stermlist1.head,stermlist1.tail)
   }

/* -----------------------------------End------------------------------------------------------*/

}
