//* Computes a redex for function application, and a flag whether rewriting was successful.
//    3 cases: lambda, conditional equation, or unmodified application term.
package kiv.simplifier

import kiv.expr._
import kiv.printer.Prettyprint._
import kiv.util.Typeerror
import kiv.util.Basicfuns._

object redap{

 def mkredapIntern(fct:Expr,args:List[Expr]):(Expr,Boolean) = {

     if (fct.lambdap){
        // A lambda must get exactly as many arguments as it binds.
        if (fct.vl.length!=args.length)
           throw Typeerror(List("Internal error: Illegal argument length in mkredapIntern"))
        ((fct.lambdaexpr.subst_expr_reduce(fct.vl, args, true, false)), true)
    }
     else if (fct.modfunp){
        val termli=fct.termlist
        // Term list is head function, then one entry per argument, then the new value.
        if (termli.length!=args.length+2)
	   print_error_anyfail(lformat("PPL:modified function application ~A is illegal",Ap(fct,args)))
        val condeqexpr=Exprfuns.mk_raw_con_equation(termli.init.tail, args)      // list with equations
        // Yields the new value when the arguments match. Otherwise it recurses into the head, so
        // nested modifications are unfolded.
        val newEx = FormulaPattern.Ite(condeqexpr, termli.last, mkredapIntern(termli.head,args)._1)
	(newEx, true)
    }
    else {
       (Ap(fct,args),false)
   }
 }




}// object redap
