/*
 * Constructordef describes one constructor: its numbered operation, its selectors, a comment and
 * an optional predicate paired with its own comment. Its methods derive the selector functions,
 * their target sorts and the constructor as an operation list. The predicate accessors throw a
 * Typeerror when no predicate is present, so callers check hasprd before calling them.
 */
package kiv.spec

import kiv.expr.{NumOp, Type, Op}
import kiv.util._
import kiv.printer._ 
import kiv.latex.LatexSpecificationConstructordef

case class Constructordef(constructorop : NumOp,selectorlist : List[Selector],
                          constructorcomment : String, optconstructorprd : Option[(Op, String)])
  extends KivType with DataspecfunsConstructordef with MorphismFctConstructordef with SplitspecConstructordef with LatexSpecificationConstructordef
{
def freeselectors_constructordef =
    selectorlist map (x => x.selectorfct)

  // target sorts of all selectors, without duplicates
  def selectorsorts_of_constrdef =
    selectorlist.foldLeft(List[Type]()){(sorts, sel) =>
      Primitive.adjoin_eq(sel.selectorfct.targettype, sorts)}

  def constructoroplist =
    // Yields a one-element list only when opp holds, where the cast to Op is taken to succeed, and
    // an empty list otherwise.
    if(constructorop.opp)
      List(constructorop.asInstanceOf[Op])
    else List()

  def hasprd =
    optconstructorprd.isDefined
  // Throws rather than returning a default, so only call this after hasprd is true.
  def constructorprd =
    if(hasprd) optconstructorprd.get._1
    else throw Typeerror("Constructorprd called on constructordef without predicate"::Nil)
  def constructorprdcomment =
    if(hasprd) optconstructorprd.get._2
    else throw Typeerror("Constructorprd called on constructordef without predicate"::Nil)

  // Preparation is handed to the Prepenv along with the container and position.
  override def prep(container: Any, pos: Int, pe : Prepenv): Prepobj = pe.prep_constructordef(container, pos, this) }
