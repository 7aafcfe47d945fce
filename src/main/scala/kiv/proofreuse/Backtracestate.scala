package kiv.proofreuse

import kiv.expr.Expr
import kiv.proof.Seq
import kiv.util.{KivType, Typeerror}

/**
 * A state of backtracing the program paths of a proof: a proof state (sequent with its path
 * condition and node infos), a ready state (a complete path condition) or an abort state. Each
 * subclass turns its predicate to true and overrides the accessors that belong to it; the others
 * throw Typeerror.
 */
abstract class Backtracestate extends KivType {
  def proofstatep: Boolean = false
  def readystatep: Boolean = false
  def abortstatep: Boolean = false

  def proofstatesequence: Seq = throw Typeerror(List(simpleClassName + ".proofstatesequence undefined"))
  def proofstatecondition: List[List[Expr]] = throw Typeerror(List(simpleClassName + ".proofstatecondition undefined"))
  def proofstateproofp: Boolean = throw Typeerror(List(simpleClassName + ".proofstateproofp undefined"))
  def proofstatenodeinfo: Nodeinfo = throw Typeerror(List(simpleClassName + ".proofstatenodeinfo undefined"))
  def proofstatenodeinfolist: List[Nodeinfo] = throw Typeerror(List(simpleClassName + ".proofstatenodeinfolist undefined"))

  def readystatecondition: List[List[Expr]] = throw Typeerror(List(simpleClassName + ".readystatecondition undefined"))

  def abortstatecondition: List[List[Expr]] = throw Typeerror(List(simpleClassName + ".abortstatecondition undefined"))
  def abortstatenodeinfo: Nodeinfo = throw Typeerror(List(simpleClassName + ".abortstatenodeinfo undefined"))
  def abortstatenodeinfolist: List[Nodeinfo] = throw Typeerror(List(simpleClassName + ".abortstatenodeinfolist undefined"))
}
