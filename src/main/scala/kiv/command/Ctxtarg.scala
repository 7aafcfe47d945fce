/*
 * Models the argument kinds a context command can receive as a sealed hierarchy. Each case class
 * turns on one kind predicate and supplies some accessors through its constructor fields; any
 * other accessor throws a Typeerror, so callers should test the predicate before reading fields.
 */
package kiv.command

import kiv.expr.Expr
import kiv.rule.{Fmapos, Rulearg}
import kiv.util.{KivType, Typeerror}

/**
 * All four predicates default to false, and each subclass overrides exactly one to true.
 */
abstract sealed class Ctxtarg extends KivType {
  def ctxtbasicargp : Boolean = false
  def ctxttopargp : Boolean = false
  def ctxtxprargp : Boolean = false
  def ctxtmultargp : Boolean = false

  /**
   * Accessors without a subclass field throw a Typeerror naming the runtime class. For example,
   * cargtype_fpos on a Ctxtbasicarg fails with "Ctxtbasicarg.cargtype_fpos undefined".
   */
  def cargtype_path : List[Int] = throw Typeerror(List(simpleClassName + ".cargtype_path undefined"))
  def cargtype_fpos : Fmapos = throw Typeerror(List(simpleClassName + ".cargtype_fpos undefined"))
  def cargtype_topfma : Expr = throw Typeerror(List(simpleClassName + ".cargtype_topfma undefined"))
  def cargtype_xprs : List[(Expr, List[Int])] = throw Typeerror(List(simpleClassName + ".cargtype_xprs undefined"))
  def cargtype_paths : List[List[Int]] = throw Typeerror(List(simpleClassName + ".cargtype_paths undefined"))
  def cargtype_shiftp : Boolean = throw Typeerror(List(simpleClassName + ".cargtype_shiftp undefined"))
}

case class Ctxtbasicarg(override val cargtype_path : List[Int],
                        override val cargtype_shiftp : Boolean) extends Ctxtarg {
  override def ctxtbasicargp = true
}

case class Ctxttoparg(override val cargtype_path : List[Int],
                      override val cargtype_shiftp : Boolean,
                      override val cargtype_fpos : Fmapos,
                      override val cargtype_topfma : Expr) extends Ctxtarg {
  override def ctxttopargp = true
}

case class Ctxtxprarg(override val cargtype_path : List[Int],
                      override val cargtype_shiftp : Boolean,
                      override val cargtype_fpos : Fmapos,
                      override val cargtype_topfma : Expr,
                      override val cargtype_xprs : List[(Expr, List[Int])]) extends Ctxtarg {
  override def ctxtxprargp = true
}

/**
 * Holds a list of paths rather than one, so cargtype_path throws here and only cargtype_paths and
 * cargtype_shiftp are defined.
 */
case class Ctxtmultarg(override val cargtype_paths : List[List[Int]],
                       override val cargtype_shiftp : Boolean) extends Ctxtarg {
  override def ctxtmultargp = true
}

/**
 * Does not extend Ctxtarg, so it has neither the kind predicates nor the accessors.
 */
case class Ctxtrulearg(val cargtype_rulearg : Rulearg)
