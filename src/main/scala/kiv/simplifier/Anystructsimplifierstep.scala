/*
 * Records the steps taken when simplifying a structure. A sealed base has two case classes: a
 * plain simp step, and a complexsimp step that also carries a proof tree. Callers test the kind
 * with the predicate methods before reading the fields.
 */
package kiv.simplifier

import kiv.proof.Tree
import kiv.util.{KivType, Typeerror}



/******************************************************structure simplifier*****************************************************/

sealed abstract class Anystructsimplifierstep() extends KivType {
 def anystructsimplifierstepp: Boolean = true
 def structsimplifierstepp = false
 def complexstructsimplifierstepp = false
 /**
  * Any accessor that the concrete case does not override throws a Typeerror naming the class, so
  * complexsimpsteptree on a Structsimplifierstep fails.
  */
 def simpstepstrseq: Structseq = throw Typeerror(List(simpleClassName + ".simpstepstrseq undefined"))
 def simpstepname: String = throw Typeerror(List(simpleClassName + ".simpstepname undefined"))
 def complexsimpsteptree: Tree = throw Typeerror(List(simpleClassName + ".complexsimpsteptree undefined"))
}

// a simp step on a structure

case class Structsimplifierstep(override val simpstepstrseq : Structseq,override val simpstepname : String)
 extends Anystructsimplifierstep {
 override def structsimplifierstepp = true
}

// a complexsimp step on a structure

case class Complexstructsimplifierstep(override val simpstepstrseq : Structseq,override val simpstepname : String,
									override val complexsimpsteptree : Tree) extends Anystructsimplifierstep {
 override def complexstructsimplifierstepp = true
}
