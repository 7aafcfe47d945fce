/*
 * Four lemma kinds, each a case object of a sealed class that sets one of four boolean tests to
 * true while the rest stay false; pp_lemmatype gives a readable phrase per kind.
 */
package kiv.lemmabase

import kiv.util.KivType

sealed abstract class Lemmatype extends KivType {
   def axiomlemmap = false
   def obligationlemmap = false
   def userlemmap = false
   def smtlemmap = false
   /**
    * A new kind needs a case here too.
    */
   def pp_lemmatype = this match {
      case Axiomlemma => "an axiom"
      case Obligationlemma => "a proof obligation"
      case Userlemma => "user defined theorem"
      case SMTlemma => "a lemma generated for SMT solvers"
   }
}

case object SMTlemma extends Lemmatype {
   override def smtlemmap = true
   /**
    * Returns this object typed as Lemmatype rather than its singleton type.
    */
   def SMTlemma: Lemmatype = this
}

case object Axiomlemma extends Lemmatype {
   override def axiomlemmap = true
   def Axiomlemma: Lemmatype = this
}

case object Obligationlemma extends Lemmatype {
   override def obligationlemmap = true
   def Obligationlemma: Lemmatype = this
}

case object Userlemma extends Lemmatype {
   override def userlemmap = true
   def Userlemma: Lemmatype = this
}
