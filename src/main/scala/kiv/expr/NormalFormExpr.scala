package kiv.expr

import kiv.util.Basicfuns._
import kiv.util.Primitive._
import FormulaPattern._

trait NormalFormExpr {
  this: Expr =>

  def prenex: Expr = prenex(this)

  private def prenex(expr: Expr):Expr = expr match {
    case All(vl,fma) => All(vl,prenex(fma))
    case Ex(vl,fma) => Ex(vl,prenex(fma))
    case Neg(Neg(phi)) => prenex(phi)
    // The negation moves inside and the quantifier flips, so quantifiers keep bubbling outward.
    case Neg(All(vl,phi)) => Ex(vl,prenex(Neg(phi)))
    case Neg(Ex(vl,phi)) => All(vl, prenex(Neg(phi)))
    case Neg(phi) => Neg(prenex(phi))
    // Implication and equivalence are rewritten first, so shift only ever sees Con or Dis.
    case Imp(lft,rgt) => prenex(Dis(Neg(lft),rgt))
    case Equiv(lft,rgt) => prenex(Con(Imp(lft,rgt),Imp(rgt,lft)))
    case Con(phi,psi) => shift(Con(prenex(phi),prenex(psi)))
    case Dis(phi,psi) => shift(Dis(prenex(phi),prenex(psi)))
    case a: Ap => Ap(a.fct,a.termlist)
    case True() => True()
    case False() => False()
    case _ => fail
  }

  /**
   * No variables are forbidden here, but an existential quantifier left on top after prenexing
   * still fails.
   */
  def cnf:Expr = cnf(dropquantifiers(prenex(this), List()))

  /** Berechnet die KNF (Hauptjunktor ist Konjunktion) einer Formel.
    * Die Formel wird zuerst in Pränexform gebracht, dann werden die äußeren Allquantoren entfernt.
    * Quantoren über Variablen aus forbiddenQuants sowie Existenzquantoren führen zu fail.
    */
  def cnf(forbiddenQuants : List[Xov]):Expr = cnf(dropquantifiers(prenex(this),forbiddenQuants))

  private def cnf(expr: Expr):Expr = expr match {
    case Neg(Neg(phi)) => cnf(phi)
    case Neg(Con(phi,psi)) => cnf(Dis(Neg(phi),Neg(psi)))
    case Neg(Dis(phi,psi)) => cnf(Con(Neg(phi),Neg(psi)))
    case Neg(Imp(phi,psi)) => cnf(Con(phi,Neg(psi)))
    case Neg(Equiv(phi,psi)) => cnf(Dis(Neg(Imp(phi,psi)),Neg(Imp(psi,phi))))
    case Con(phi,psi) => Con(cnf(phi),cnf(psi))
    // Both operands are already in CNF, so their conjuncts are clauses. Example: (A & B) | (C & D)
    // gives (A|C) & (A|D) & (B|C) & (B|D); n and m conjuncts yield n*m clauses.
    case Dis(phi,psi) => dist(cnf(phi),cnf(psi))
    case Imp(phi,psi) => cnf(Dis(Neg(phi),psi))
    case Equiv(phi,psi) => cnf(Con(Imp(phi,psi),Imp(psi,phi)))
    case a: Ap => Ap(a.fct,a.termlist)
    case True() => True()
    case False() => False()
    case _ => fail
  }

  /** dist (A1 & ... & An, B1 & ... & Bm) = Πi=1^n Πj=1^m (Ai | Bj)  */
  private def dist(e1:Expr,e2:Expr) = Con((for(a<-e1.split_conjunction;b<-e2.split_conjunction) yield Dis(a,b)))

  /** Removes all leading universal quantifiers. If one of bi is in forbiddenQuants or an existential
    * quantifier remains on top, then Fail will be thrown */
  private def dropquantifiers(expr: Expr, forbiddenQuants : List[Xov]) : Expr = expr match {
    // The forbidden check happens before dropping, so no quantifier below a forbidden one is
    // removed.
    case All(bi,phi) if bi.intersect(forbiddenQuants).nonEmpty => fail
    case All(bi,phi1) => dropquantifiers(phi1, forbiddenQuants)
    case Ex(bi,phi) => fail
    case phi =>  phi
  }

  /** Shifts quantifiers a shallow as possible
    * Fa x.A & Fa x. B --> Fa x.(A & B)
    * Fa x.A & B --> Fa x.(A & B) where x not free in B */
  private def shift(expr : Expr):Expr= expr match {
    case Con(All(x,phi),All(y,psi)) => All(distinct_eq(x ::: y),shift(Con(phi,psi)))
    case Con(phi,psi) => shift(phi,psi,Con)
    case Dis(Ex(x,phi),Ex(y,psi)) => Ex(distinct_eq(x ::: y),shift(Dis(phi,psi)))
    case Dis(phi,psi) => shift(phi,psi,Dis)

    case e => e
  }

  private def shift(e1:Expr,e2:Expr,ConOrDis:BinaryOperatorAp):Expr = {
    assert(ConOrDis==Con|| ConOrDis==Dis)
    (e1,e2) match {
      case (All(x,phi),All(y,psi)) =>
        // Two quantifier blocks are merged only if neither binds a variable free in the other
        // side; there is no renaming, so a clash fails instead.
        if (!varsinfree(x,psi) && !varsinfree(y,phi)) All(x ::: y,shift(ConOrDis(phi,psi)))
        else fail
      case (All(x,phi),Ex(y,psi)) =>
        if (!varsinfree(x,psi) && !varsinfree(y,phi)) All(x,Ex(y,shift(ConOrDis(phi,psi))))
        else fail
      case (All(x,phi),psi) =>
        if (!varsinfree(x,psi)) All(x,shift(phi,psi,ConOrDis))
        else fail
      case (Ex(x,phi),Ex(y,psi)) =>
        if (!varsinfree(x,psi) && !varsinfree(y,phi)) Ex(x ::: y,shift(ConOrDis(phi,psi)))
        else fail
      case (Ex(x,phi),All(y,psi)) =>
        if (!varsinfree(x,psi) && !varsinfree(y,phi)) Ex(x,All(y,shift(ConOrDis(phi,psi))))
        else fail
      case (Ex(x,phi),psi) =>
        if (!varsinfree(x,psi)) Ex(x,shift(phi,psi,ConOrDis))
        else fail
      case (phi, Ex(x,psi)) =>
        if (!varsinfree(x,phi)) Ex(x,shift(phi,psi,ConOrDis))
        else fail
      case (phi, All(x,psi)) =>
        if (!varsinfree(x,phi)) All(x,shift(phi,psi,ConOrDis))
        else fail
      case _ => ConOrDis(e1,e2)
    }
  }

  private def varsinfree(vars: List[Expr], expr:Expr): Boolean = vars match {
    case List() => false
    // Every bound variable must be an Xov; any other binder fails.
    case x::bl => if (! x.isInstanceOf[Xov]) fail
    else if (expr.free.contains(x.asInstanceOf[Xov])) true
    else varsinfree(bl,expr)
  }

}
