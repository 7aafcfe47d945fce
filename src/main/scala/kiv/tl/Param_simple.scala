/*
 * Bundles input/output patterns with a function yielding a deferred output Tlstate.
 */
package kiv.tl
import kiv.mvmatch.Pat
import kiv.util.KivType

case class Param_simple[IN,OUT](inpat:Pat[IN],
        outpat:Pat[OUT],
        fun: Tlstate[IN]=>(()=>Tlstate[OUT]))
  extends KivType {
}
