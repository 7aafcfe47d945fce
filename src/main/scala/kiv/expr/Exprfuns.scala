/*
 * Smart constructors build formula applications from GlobalSig operators, and some of them check
 * types first. Equation builders turn two lists into a conjunction of equations, one per position.
 * A second group counts the leading assignments of programs inside modal formulas.
 * count_leading_asgs walks the connectives and hands each modal program to count_asgs_in_stm,
 * whose continue flag decides whether the formula after the program is counted too.
 */
package kiv.expr

import kiv.prog._
import kiv.signature._
import kiv.util.Typeerror
import kiv.util.ScalaExtensions.ListExtensions
import kiv.printer.Prettyprint._
import kiv.expr.ExprConstrs._

object Exprfuns {

/******* other smart constructors ********/
  
def mkeq(obj:Expr,obj2:Expr) : Expr = 
  // Types are compared by reference, so both sides must carry the same type instance. Boolean
  // operands get the equivalence operator instead of eq_op.
  if(obj.typ ne obj2.typ)
    throw Typeerror(lformat("Sorts ~A of ~A and ~A of ~A are not equal in equality",obj.typ,obj,obj2.typ,obj2) :: "type error in mkeq" :: Nil)
  else if (obj.typ eq GlobalSig.bool_type) 
    Ap(GlobalSig.equiv_op,List(obj,obj2))
  else Ap(GlobalSig.eq_op(obj.typ),List(obj,obj2))

def mkneg(obj:Expr) :Expr =
   if(obj.typ ne GlobalSig.bool_type)
     throw Typeerror(lformat("Type ~A of expression ~A is not bool.",obj.typ,obj) :: "type error in mkneg" :: Nil)
   else Ap(GlobalSig.not_op,List(obj))
def mkanyneg(obj:PExpr) :PExpr =
   if(obj.typ ne GlobalSig.bool_type)
     throw Typeerror(lformat("Type ~A of expression ~A is not bool.",obj.typ,obj) :: "type error in mkanyneg" :: Nil)
   else AnyAp(GlobalSig.not_op,List(obj)) 

def mkcon(obj:Expr,obj2:Expr) : Expr = mkap(GlobalSig.and_op,List(obj,obj2))
/**
 * Pairs up the heads and nests the conjunction to the right, e.g. [a,b] and [c,d] give a=c ∧
 * (b=d). It stops when x runs out, so extra elements of y are ignored. x must not be empty.
 */
def mk_con_equation_h(x:List[Expr],y:List[Expr]):Expr = {
	val carx=x.head
	val cary=y.head
	val firsteq = mkeq(carx,cary)
	if(x.tail.isEmpty) firsteq
	else mkcon(firsteq,mk_con_equation_h(x.tail,y.tail))
}
def mk_con_equation(x:List[Expr],y:List[Expr]) : Expr =
	if(x.isEmpty) GlobalSig.true_op 
	else mk_con_equation_h(x,y)

def mk_raw_con_equation_h(x:List[Expr],y:List[Expr]):Expr={
  val carx=x.head
  val cary=y.head
  val firsteq = FormulaPattern.Eq(carx,cary)
  if(x.tail.isEmpty) firsteq
  else FormulaPattern.Con(firsteq,mk_raw_con_equation_h(x.tail,y.tail))
}
def mk_raw_con_equation(x:List[Expr],y:List[Expr]): Expr=
  if(x.isEmpty) GlobalSig.true_op
  else mk_raw_con_equation_h(x,y) 

/**
 * Skips positions whose elements are equal by ==, so [a,b] and [a,c] give just b=c. It yields true
 * only when every pair is equal, and never leaves a trailing true conjunct.
 */
def mk_t_f_con_equation(x:List[Expr],y:List[Expr]) : Expr =
	if(x.isEmpty) GlobalSig.true_op
	else if(x.head == y.head) mk_t_f_con_equation(x.tail,y.tail)
	else{ val restcon = mk_t_f_con_equation(x.tail,y.tail)
		if(restcon == GlobalSig.true_op) FormulaPattern.Eq(x.head,y.head)
		else FormulaPattern.Con(FormulaPattern.Eq(x.head,y.head),restcon) }

def mkdis(obj:Expr,obj2:Expr) : Expr = mkap(GlobalSig.or_op,List(obj,obj2))
def mkimp(obj:Expr,obj2:Expr) : Expr = mkap(GlobalSig.imp_op,List(obj,obj2))
def mkequiv(obj:Expr,obj2:Expr) : Expr = mkap(GlobalSig.equiv_op,List(obj,obj2))
def mkite(obj:Expr,obj2:Expr,obj3:Expr) : Expr =
      mkap(GlobalSig.ite_op(obj2.typ),List(obj,obj2,obj3))
def mkmodfun(obj:Expr,arglist:List[Expr],modval:Expr) : Expr =
      mkap(GlobalSig.mkmodfun_op(obj.typ),obj::(arglist:+modval))
/* like mkmodfun but builds the application directly with Ap instead of mkap */
def mkrawmodfun(obj:Expr,arglist:List[Expr],modval:Expr) : Expr =
      Ap(GlobalSig.mkmodfun_op(obj.typ),obj::(arglist:+modval))

/* counts the leading assignments of stm (starting from no) and tells whether counting may go on after stm */
def count_asgs_in_stm(stm:PExpr,no:Int):(Int,Boolean)={
  if(stm.parasgp){
    val optleadingasg = ListExtensions(stm.assignlist1).filterType[Asg].find (x => ! x.term.exprp)
    optleadingasg match {
      case None => (no+stm.assignlist1.length,true)
      case Some(_) => (no+1,false)
    }
  }
  else if(stm.ifp) { 
    // The test is counted from zero and added on top of the larger branch count.
    val (no0,_) = count_asgs_in_stm(stm.bxp,0)
    val (no1,continue1) = count_asgs_in_stm(stm.prog1,no)
    val (no2,continue2) = count_asgs_in_stm(stm.prog2,no1)  
    // the continue flag of the test is ignored
    (no0+(no1 max no2),continue1 || continue2)
  }
     
  else if(stm.porp || stm.intparp && (stm.asInstanceOf[Prog].precedence eq PrecSame) || stm.sparp || stm.aparp) {
    // The second branch starts counting from the first branch's result.
    val (no1,continue1) = count_asgs_in_stm(stm.prog1,no)
    val (no2,continue2) = count_asgs_in_stm(stm.prog2,no1)
    (no1 max no2,continue1 || continue2)
  }
  else if (stm.atomicp || stm.awaitp || stm.breakp) count_asgs_in_stm(stm.prog,no)
  else if (stm.compp){
    // The second part of a composition is counted only when the first part lets counting go on.
    val res0 = count_asgs_in_stm(stm.prog1,no)
    val NoContinuep = res0._2
    if(NoContinuep) count_asgs_in_stm(stm.prog2,res0._1) else res0
  } 
  else (no,false)
}

def count_leading_asgs(thefma0:PExpr):Int=
  // Anything that is not an expression contributes no assignments.
  if(!thefma0.exprp) 0
  else {
    val thefma = thefma0.asInstanceOf[Expr]
    if(thefma.diap || thefma.boxp || thefma.sdiap) {
      // After a modal program, the body formula is counted only if the program let counting
      // continue.
      val (no,continuep) = count_asgs_in_stm(thefma.prog,0)
      if(continuep) no + count_leading_asgs(thefma.fma) else no
    }
    else if(thefma.conp || thefma.disp || thefma.impp || thefma.equivp)
      count_leading_asgs(thefma.fma1) + count_leading_asgs(thefma.fma2)
    else if(thefma.itep) count_leading_asgs(thefma.fma1) + 
        (count_leading_asgs(thefma.fma2) + count_leading_asgs(thefma.fma3))
    else if(thefma.exp || thefma.allp || thefma.negp) count_leading_asgs(thefma.fma)
    else 0
  }

}
