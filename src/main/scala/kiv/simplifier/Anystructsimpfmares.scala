/*
 * Holds a structure-simplification result: the formula and used rules, plus a proof tree in the
 * complex case; predicates tell which case a value is.
 */
package kiv.simplifier

import kiv.expr._
import kiv.proof.Tree
import kiv.util.KivType
import kiv.util.Typeerror


sealed abstract class Anystructsimpfmares extends KivType /* AnyStructureSimplificationFMAResult */
{
  def anystructsimpfmaresp: Boolean = true
  def structsimpfmaresp: Boolean = false
  def complexstructsimpfmaresp: Boolean = false
  /**
   * Accessors throw Typeerror naming the concrete class unless a case overrides them, so test the
   * matching predicate first.
   */
  def sffma: Expr =
    throw Typeerror(List(simpleClassName + ".sffma undefined"))
  def sfusedrules: List[Csimprule] =
    throw Typeerror(List(simpleClassName + ".sfusedrules undefined"))
  def sftree: Tree = 
    throw Typeerror(List(simpleClassName + ".sftree undefined"))
}

/**
 * Has no proof tree; its sftree still throws.
 */
case class Structsimpfmares(override val sffma: Expr,
                            override val sfusedrules: List[Csimprule])
    extends Anystructsimpfmares                 /* StructureSimplificationFMAResult */
{override def structsimpfmaresp = true}

case class Complexstructsimpfmares(override val sffma: Expr,
                                   override val sfusedrules: List[Csimprule],
				   override val sftree: Tree)
    extends Anystructsimpfmares                 /* ComplexStructureSimplificationFMAResult */
{override def complexstructsimpfmaresp = true}
