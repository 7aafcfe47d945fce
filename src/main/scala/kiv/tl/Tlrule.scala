/*
 * Named, hashed rule mapping a state to labelled, lazily built successor states.
 */
package kiv.tl

import kiv.util._

case class Tlrule[T2,T3](r_hash: Hashval, r_name:String, r_func: Tlstate[T2]=>List[(String,() => Tlstate[T3])]) extends KivType
