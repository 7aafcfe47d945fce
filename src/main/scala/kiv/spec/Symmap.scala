package kiv.spec

import kiv.expr._
import kiv.latex.LatexSpecificationSymmap
import kiv.module.Exprorproc
import kiv.prog.Proc
import kiv.util._

// A mapping item of an instantiation: a sort is mapped to a list of types (with a restriction and
// an equality on them), an operation to expressions or procedures, a variable to a list of
// variables, a procedure to a procedure.
sealed abstract class Symmap extends KivType with LatexSpecificationSymmap {

  def sortmapp : Boolean = false
  def opmapp : Boolean = false
  def varmapp : Boolean = false
  def procmapp : Boolean = false

  /**
   * These base accessors all throw. Each subclass overrides only its own, so test the matching
   * predicate before calling.
   */
  def polysort : Type = throw Typeerror(List(simpleClassName + ".polysort undefined"))
  def sort : TyCo = throw Typeerror(List(simpleClassName + ".sort undefined"))
  def typevars : List[TyOv] = throw Typeerror(List(simpleClassName + ".typevars undefined"))
  def maptypelist : List[Type] = throw Typeerror(List(simpleClassName + ".maptypelist undefined"))
  def restrexpr : Expr = throw Typeerror(List(simpleClassName + ".restrexpr undefined"))
  def eqexpr : Expr = throw Typeerror(List(simpleClassName + ".eqexpr undefined"))
  def op : Op = throw Typeerror(List(simpleClassName + ".op undefined"))
  def mapexprorproclist : List[Exprorproc] = throw Typeerror(List(simpleClassName + ".mapexprorproclist undefined"))
  def vari : Xov = throw Typeerror(List(simpleClassName + ".vari undefined"))
  def mapvarlist : List[Xov] = throw Typeerror(List(simpleClassName + ".mapvarlist undefined"))
  def proc : Proc = throw Typeerror(List(simpleClassName + ".proc undefined"))
  def mapproc : Proc = throw Typeerror(List(simpleClassName + ".mapproc undefined"))
  def mapcomment : String

  /** true if the item maps its symbol to itself */
  def isIdmap : Boolean
}

/**
 * Maps the polymorphic sort polysort to the types maptypelist; restrexpr is the restriction (a
 * predicate on the tuple of mapped values, true_op if none), eqexpr the equality of the mapped
 * values (true_op for plain equality).
 */
case class Sortmap(override val polysort : Type,
                   override val maptypelist : List[Type],
                   override val restrexpr : Expr,
                   override val eqexpr : Expr,
                   override val mapcomment : String) extends Symmap {
  override def sortmapp : Boolean = true
  override def sort : TyCo = polysort.tyco
  override def typevars : List[TyOv] = polysort.polysortvars
  override def isIdmap : Boolean = maptypelist == List(polysort) && restrexpr.truep && eqexpr.truep
  /** the sort map as it is used while mapping */
  def toMappedSort : MappedSort = MappedSort(typevars, maptypelist, restrexpr, eqexpr)
}

case class Opmap(override val op : Op,
                 override val mapexprorproclist : List[Exprorproc],
                 override val mapcomment : String) extends Symmap {
  override def opmapp : Boolean = true
  override def isIdmap : Boolean =
    mapexprorproclist.length == 1 && mapexprorproclist.head.isexprp && mapexprorproclist.head.expr == op.toInstOp
}

case class Varmap(override val vari : Xov,
                  override val mapvarlist : List[Xov],
                  override val mapcomment : String) extends Symmap {
  override def varmapp : Boolean = true
  override def isIdmap : Boolean = mapvarlist == List(vari)
}

case class Procmap(override val proc : Proc,
                   override val mapproc : Proc,
                   override val mapcomment : String) extends Symmap {
  override def procmapp : Boolean = true
  override def isIdmap : Boolean = proc == mapproc
}
