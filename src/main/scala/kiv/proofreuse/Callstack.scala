/*
 * Wraps a list of procedures; empty_callstack holds none.
 */
package kiv.proofreuse
import kiv.prog._
import kiv.util.KivType

case class Callstack(callproclist : List[Proc]) extends KivType
object Callstack {
   val empty_callstack : Callstack = Callstack(Nil)
}
