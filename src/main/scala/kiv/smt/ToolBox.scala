/*
 * Helpers that prepare sequents and lemmas for SMT solving. Small combinators build, chain and
 * conditionally apply Expr transforms, and replaceHOL uses them to rewrite expressions bottom-up.
 * The isHOL and isFOL checks classify expressions, types and sequents, and throw Brancherror on
 * shapes they do not handle. generateConstructorCutAxiom builds one constructor case-split lemma
 * per datatype sort through create_smt_linfo.
 */
package kiv.smt

import kiv.proof._
import kiv.expr._
import kiv.util.Brancherror
import kiv.lemmabase._
import FormulaFct.mkrawdisjunction
import FormulaPattern.{Eq => KivEq}
import ExprConstrs.OpAp
import TreeConstrs.mkseq

object ToolBox {
  implicit class PartialFunctionExtensions[A](f:PartialFunction[A, A]) {
    /**
     * Makes a partial rewrite total: inputs outside f's domain are returned unchanged.
     */
    def liftId: (A => A) = {a: A => if (f.isDefinedAt(a)) f(a) else a}
  }

  /**
   * Applies fs left to right, so compose(f, g)(t) is g(f(t)); with no functions it is the
   * identity.
   */
  def compose[T](fs:T=>T*): T=>T = (t:T) => {
    var tmp = t
    for(f <- fs) tmp=f(tmp)
    tmp
  }

  def enableIf[T](p: T=>Boolean, f: T=>T): T=>T = {
    case t if p(t) => f(t)
    case t => t
  }

  /**
   * The condition is checked once, when the function is built, not for each value.
   */
  def enableIf[T](b: Boolean, f: T=>T): T=>T = if (b) {f} else {t => t}
  
  /**
   * Children are rewritten before f runs on the rebuilt node, so f always sees already rewritten
   * subterms; bound variable lists are not passed to f.
   */
  def replaceHOL(e:Expr,f: Expr=>Expr) : Expr = e match {
    case o:InstOp => f(o)
    case x:Xov => f(x)
    case Numexpr(e) => f(Numexpr(replaceHOL(e,f)))
    case Ap(fct,termlist) =>
      val fct1 = replaceHOL(fct,f)
      val termlist1 = termlist.map((x: Expr) => replaceHOL(x,f))
      f(Ap(fct1,termlist1))
    case Lambda(vl,lambdaexpr) => f(Lambda(vl,replaceHOL(lambdaexpr,f)))
    case All(vl,fma) => f(All(vl,replaceHOL(fma,f)))
    case Ex(vl,fma) => f(Ex(vl,replaceHOL(fma,f)))
    case x => throw new Brancherror()
  }

  def replaceHOL(e:Expr, f: PartialFunction[Expr,Expr]): Expr = {
    replaceHOL(e, f.liftId)
  }

  def isHOL(e:Expr) : Boolean = e match {
    case _:InstOp => true
    case _:Xov => true
    case Numexpr(e) => isHOL(e)
    case Ap(fct,termlist) => isHOL(fct) && termlist.forall(e => isHOL(e))
    case Lambda(vl,lambdaexpr) => isHOL(lambdaexpr)  
    case All(vl,fma) => isHOL(fma)
    case Ex(vl,fma) => isHOL(fma)
    // Modal, program and temporal forms make the check false; any other unlisted shape throws.
    case _:Boxe => false
    case _:Diae => false
    case _:Sdiae => false
    case _:Rgbox0 => false
    case _:Rgdia0 => false
    case _:Varprogexpr  => false
    case _:Alw => false
    case _:Ev => false
    case _ => throw new Brancherror()
  }

  def isHOL(seq:Seq) : Boolean = seq.ant.forall(isHOL) && seq.suc.forall(isHOL)

  /**
   * Keeps only formulas isHOL accepts, so shapes it cannot classify still throw here.
   */
  def filterHOL(seq:Seq) : Seq = {
    val newAnt = seq.ant filter isHOL
    val newSuc = seq.suc filter isHOL
    mkseq(newAnt,newSuc)
  }

  def isFOL(t: Type): Boolean = t match {
    case Sorttype(_) => true
    case Funtype(typelist,typ) => typelist.forall(_.sortp) && typ.sortp
    case _ => throw new Brancherror()
  }

  def isFOL(e: Expr) : Boolean = e match {
    // Operators may carry polymorphic sorts, while variables need plain sorts.
    case i:InstOp => i.typ.polysortp
    case x:Xov => x.typ.sortp
    case Numexpr(e) => isFOL(e)
    // Function-valued variables or lambdas in head position make an application non-first-order.
    case Ap(fct,termlist) => fct.instopp && isFOL(fct.typ) && termlist.forall(e => isFOL(e))
    case Lambda(_,_) => false
    case All(vl,fma) => vl.forall(_.typ.sortp) && isFOL(fma)
    case Ex(vl,fma) => vl.forall(_.typ.sortp) && isFOL(fma)
    case _:Sdiae => false
    case _:Diae => false
    case _ => throw new Brancherror()
  }

  def isFOL(seq:Seq) : Boolean = seq.ant.forall(isFOL) && seq.suc.forall(isFOL)

  def usedSorts(t:Type) : Set[TyCo] = t match {
    case Sorttype(s) => Set(s)
    case Funtype(ts, t) => ts.flatMap(usedSorts).toSet ++ usedSorts(t)
    case _ => throw new Brancherror
  }

  def generateConstructorCutAxiom(datatype: OldDatatype): List[Lemmainfo0] = {
    for(sort <- datatype.sortlist) yield {
      val x = Xov('x, sort.toType, false)
      val sortConstructors = datatype.constructorlist filter (constructor => constructor.sort == sort)

      // Constructors without a function type are matched by direct equality; the others get
      // existential argument variables.
      val (constants, functions) = sortConstructors.partition(x => !x.constrop.typ.funtypep)

      val constantsPhi = constants map {constructor => KivEq(x, constructor.constrop.toInstOp)}

      val functionsPhi = functions map { fun =>
        // A constructor typed (nat, list) gives x0:nat and x1:list, producing ex x0, x1. x = c(x0,
        // x1).
        val vars = fun.constrop.typ.typelist.zipWithIndex.map(pair => Xov(Symbol("x" + pair._2), pair._1, false))
        Ex(vars, KivEq(x, OpAp(fun.constrop, vars)))
      }

      val suc = mkrawdisjunction(constantsPhi ++ functionsPhi)
      create_smt_linfo("costrcut " + sort.sortsym.name, mkseq(Nil, List(suc)))
    }
  }

  // create a lemma info for SMT goal seq.
  def create_smt_linfo(name: String, seq: Seq, smtinfo: SMTInfo = null, features: List[String] = Nil): Lemmainfo0 = {
    // A null smtinfo becomes None through Option.
    val qual = Lemmainfo.null_lemmainfo
    qual.copy(lemmaname = name, lemmagoal = Seqgoal(seq), lemmatype = SMTlemma, lemmacomment = "", smtinfos = Option(smtinfo), simpfeatures=features)
  }
}
