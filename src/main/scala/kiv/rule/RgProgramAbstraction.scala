package kiv.rule

import kiv.expr.{ExceptionSpecification, Expr}
import kiv.util.KivType

/**
 * Abstraction of a program by rely-guarantee conditions: precondition, rely, guarantee,
 * invariant, run condition, postcondition and exception specifications. Given explicitly
 * (RgProgramAbstractionExplicit) or read off a lemma (RgProgramAbstractionLemma).
 */
abstract class RgProgramAbstraction extends KivType {
  def pre : Expr
  def rely : Expr
  def guar : Expr
  def inv : Expr
  def run : Expr
  def post : Expr
  def exceptions : List[ExceptionSpecification]
}
