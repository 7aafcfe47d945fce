/* conditional rewriting */
package kiv.simplifier

import kiv.expr.{Expr, Xov}
import kiv.rewrite.{MtermBasicAnysimpl, SideConds}
import kiv.util.{KivType, Primitive, Typeerror}
import Primitive._
import scala.collection.mutable

/** A simprule stores all information about a single component rewriterule occurring in a simprule. */
//forbiddenextravarsinst ist Liste expressions die im match eingesetzt werden, aber nicht auf extra variablen gematcht werden duerfen (sonst endlosschleife)
//cyclicmatch: erste komponente matcher, als xov muessen alle variablen mit anschraenkung sein die im matcher vorkommen, zweite komponente strict ja/nein
        
sealed abstract class Anysimpl extends KivType with MtermBasicAnysimpl {
  /**
   * Kind tests: Predsimpl turns only predsimplp to true and Forwardsimpl only forwardsimplp, so
   * callers can check the kind before reading kind-specific fields.
   */
  def anysimplp = true
  def predsimplp = false
  def forwardsimplp = false
  /**
   * Each accessor below throws a Typeerror naming the concrete class unless a subclass overrides
   * it. Predsimpl overrides all of them except forwardfma, while Forwardsimpl overrides only
   * sideConds, conditionlist, forwardfma, acargs and csimprule.
   */
  def predcomplexfma : Expr = throw Typeerror(List(simpleClassName + ".predcomplexfma undefined"))
  def predsimplfma : Expr = throw Typeerror(List(simpleClassName + ".predsimplfma undefined"))
  def toponlyp : Boolean = throw Typeerror(List(simpleClassName + ".toponlyp undefined"))
  def extravarlist : List[Xov] = throw Typeerror(List(simpleClassName + ".extravarlist undefined"))
  def hasExtraVars : Boolean = throw Typeerror(List(simpleClassName + ".hasExtraVars undefined"))
  def forbiddenextravarsinst : Option[List[Expr]] = throw Typeerror(List(simpleClassName + ".forbiddenextravarsinst undefined"))
  def cyclicmatch : Option[(List[(Xov, Expr)], Boolean)] = throw Typeerror(List(simpleClassName + ".cyclicmatch undefined"))
  def sideConds : SideConds = throw Typeerror(List(simpleClassName + ".sideConds undefined"))
  def conditionlist : List[Expr] = throw Typeerror(List(simpleClassName + ".conditionlist undefined"))
  def forwardfma : Expr = throw Typeerror(List(simpleClassName + ".forwardfma undefined"))
  def acargs : List[Expr] = throw Typeerror(List(simpleClassName + ".acargs undefined"))
  def csimprule : Csimprule = throw Typeerror(List(simpleClassName + ".csimprule undefined"))
  /**
   * varlist and renlist have no default, so every subclass must supply them.
   */
  def varlist : List[Xov]
  def renlist : List[Xov]
}

case class Predsimpl (override val sideConds : SideConds, override val conditionlist : List[Expr], override val predcomplexfma : Expr, override val predsimplfma : Expr,
                      override val toponlyp : Boolean, override val acargs : List[Expr], override val varlist : List[Xov], override val renlist : List[Xov],
                      override val csimprule : Csimprule, override val extravarlist : List[Xov], override val hasExtraVars : Boolean,
                      override val forbiddenextravarsinst : Option[List[Expr]], override val cyclicmatch : Option[(List[(Xov, Expr)], Boolean)]) extends Anysimpl
{ override def predsimplp = true
  
  /** splits side conditions into those that are allowed to introduce new variables and those that must only contain
    *  variables already present */
  lazy val splitSideConds: (SideConds, SideConds) = _splitSideConds()
        
  /**
   * Greedy split of the antecedent conjuncts of the rule's implication into AC conditions, which
   * bind variables not fixed by matching predcomplexfma, and CC conditions, which are only
   * checked.
   */
  private def _splitSideConds() : (SideConds, SideConds) = {
    val s = this.csimprule.thecsimpseq
    var phi = s.suc.head
    // A succedent that is not an implication gives no conjuncts, so the loop is skipped and only
    // the sideConds merge below fills CC.
    var phis = if (phi.impp) phi.fma1.split_conjunction else Nil
    val phisAC = new mutable.ListBuffer[Expr]
    val phisCC = new mutable.ListBuffer[Expr]
    // These are the variables the match on predcomplexfma leaves unbound. For example, sequent
    // vars {x,y,z} with predcomplexfma over {x} give {y,z}.
    var remainingvars = detdifference[Xov](s.free, this.predcomplexfma.free)
    while(!phis.isEmpty) {
      // Once every variable is bound, all remaining conjuncts become checks in their original
      // order.
      if(remainingvars.isEmpty) {phisCC ++= phis; phis = Nil}
      else {
        // A conjunct counts as AC only if it mentions at least one still-unbound variable, which
        // it then binds. With {y,z} and conjuncts p(x), q(x,y), r(y,z): p goes to CC, q goes to AC
        // leaving {z}, and r goes to AC leaving nothing.
        if ({val vs = detdifference(remainingvars, phis.head.free)
             if (vs.length < remainingvars.length)
               { remainingvars = vs; true}
             else false
             }) phisAC += phis.head
        else phisCC += phis.head
        phis = phis.tail
      }
    }
    // Variables left unbound after every conjunct could never be instantiated, so the rule is
    // rejected here.
    if(remainingvars.nonEmpty) throw Typeerror("Rewrite rule " + s + " contains extra variables in antecedent?")
    val sideCondsAC = SideConds.from(phisAC.toList)
    var sideCondsCC = SideConds.from(phisCC.toList)
    // Side conditions from this.sideConds that appear in neither split are prepended to CC. The
    // same is done below for antpred, suceq and sucpred, so nothing in sideConds is lost.
    for (anteq <- this.sideConds.anteq
      if !(sideCondsAC.anteq contains anteq) && !(sideCondsCC.anteq contains anteq))
      sideCondsCC = sideCondsCC.copy(anteq = anteq::sideCondsCC.anteq)
    for (antpred <- this.sideConds.antpred
         if !(sideCondsAC.antpred contains antpred) && !(sideCondsCC.antpred contains antpred))
      sideCondsCC = sideCondsCC.copy(antpred = antpred::sideCondsCC.antpred)
    for (suceq <- this.sideConds.suceq
         if !(sideCondsAC.suceq contains suceq) && !(sideCondsCC.suceq contains suceq))
      sideCondsCC = sideCondsCC.copy(suceq = suceq::sideCondsCC.suceq)
    for (sucpred <- this.sideConds.sucpred
         if !(sideCondsAC.sucpred contains sucpred) && !(sideCondsCC.sucpred contains sucpred))
      sideCondsCC = sideCondsCC.copy(sucpred = sucpred::sideCondsCC.sucpred)
    (sideCondsAC, sideCondsCC)
  }
}

case class Forwardsimpl (override val sideConds : SideConds, override val conditionlist : List[Expr], override val forwardfma: Expr, 
                         override val acargs : List[Expr], override val varlist : List[Xov], override val renlist : List[Xov],
                         override val csimprule : Csimprule) extends Anysimpl
{ override def forwardsimplp = true
  
  /** splits side conditions into those that are allowed to introduce new variables and those that must only contain
    *  variables already present */
  lazy val splitSideConds: (SideConds, SideConds) = _splitSideConds()
        
  /**
   * Same greedy split as in Predsimpl, but the first antecedent conjunct is the trigger formula,
   * so matching it fixes the initial variables.
   */
  private def _splitSideConds() : (SideConds, SideConds) = {
    val s = this.csimprule.thecsimpseq
    val sideCondsAC = new mutable.ListBuffer[Expr]
    val sideCondsCC = new mutable.ListBuffer[Expr]
    // Here the first succedent formula is read as an implication without first testing impp.
    var phis = s.suc.head.fma1.split_conjunction
    // The trigger conjunct itself is removed so that it lands in neither AC nor CC.
    var remainingvars = detdifference[Xov](s.free, phis.head.free)
    phis = phis.tail
    while(!phis.isEmpty) {
      // Early exit once every variable is bound: prependToList puts the CC conjuncts collected so
      // far before the unprocessed ones, which keeps the original order.
      if(remainingvars.isEmpty) return (SideConds.from(sideCondsAC.toList), SideConds.from(sideCondsCC.prependToList(phis)))
      else if ({val vs = detdifference(remainingvars, phis.head.free)
                if (vs.length < remainingvars.length)
                  { remainingvars = vs; true}
                else false
                }) sideCondsAC += phis.head
      else sideCondsCC += phis.head
      phis = phis.tail
    } 
    // Reached when the conjuncts run out. Unlike Predsimpl, variables still unbound raise no error
    // and sideConds is not merged in.
    return (SideConds.from(sideCondsAC.toList), SideConds.from(sideCondsCC.toList))
  }
}
