/*
 * Represents the entries of a symbol renaming as parsed: sort, operation, extended operation,
 * procedure, variable and extended variable renamings. The sealed base gives the accessors
 * defaults that throw, so each case class overrides just the fields it carries, and callers check
 * the kind with the boolean predicates before reading fields. Each case class's prep hands itself
 * to its own method on the given Prepenv for printing. Both operation renamings resolve their Op
 * from the PreOp each time op is read, raising a Parsererror if inference left it unset or made a
 * numeral.
 */
package kiv.parser
import kiv.util._
import kiv.expr.{Type, Op, Xov}
import kiv.printer.Prettyprint
import kiv.prog.{Proc}
import kiv.printer.{Prepenv,Prepobj}



/**
 * The kind predicates default to false; the sort, procedure and both variable cases return true
 * for their own, while the operation cases compute theirs from the resolved Op.
 */
sealed abstract class PreSymren extends KivType {def presortrenp = false
					  def pretotaloprenp = false
					  def prepartialoprenp = false
					  def preprocrenp = false
					  def prevarrenp = false
					  def preexttotaloprenp = false
					  def preextpartialoprenp = false
					  def preextvarrenp = false
					  /**
					   * Reading a field a case does not carry throws a Typeerror whose message
					   * joins simpleClassName with the member name, e.g. renvars on a Prevarren.
					   */
					  def polysort : Type = throw Typeerror(List(simpleClassName+".polysort undefined"))
					  def prepolysort : PreType = throw Typeerror(List(simpleClassName+".prepolysort undefined"))
					  def renpretype : PreType = throw Typeerror(List(simpleClassName+".renpretype undefined"))
					  def op: Op = throw Typeerror(List(simpleClassName+".op undefined"))
					  def preop: PreOp  = throw Typeerror(List(simpleClassName+".preop undefined"))
					  def prioint: Int = throw Typeerror(List(simpleClassName+".prioint undefined"))
					  def proc : Proc = throw Typeerror(List(simpleClassName+".proc undefined"))
					  def renprocsym : Symbol = throw Typeerror(List(simpleClassName+".renprocsym undefined"))
					  def vari : Xov = throw Typeerror(List(simpleClassName+".vari undefined"))
					  def prevari : PreXov = throw Typeerror(List(simpleClassName+".prevari undefined"))
					  def renvar : PrePolyXov = throw Typeerror(List(simpleClassName+".renvar undefined"))
					  def renvars : List[PrePolyXov] = throw Typeerror(List(simpleClassName+".renvars undefined"))
					  /**
					   * Left abstract, so every case class must supply a comment.
					   */
					  def rencomment : StringAndLocation

					  def locoriginal : Location = throw Typeerror(List(simpleClassName+".locoriginal undefined"))
					  def locrenamed : Location = throw Typeerror(List(simpleClassName+".locrenamed undefined"))
					}

import Prettyprint._

case class Presortren (override val polysort : Type,
		       override val prepolysort : PreType, override val renpretype : PreType, override val rencomment : StringAndLocation) extends PreSymren
{
  override def presortrenp = true
  /**
   * The original location comes from the type constructor of the pre-type; locrenamed is not
   * overridden here, so it throws.
   */
  override def locoriginal = prepolysort.pretyco.pretycoloc
  override def prep(container: Any, pos: Int, pe: Prepenv) : Prepobj = pe.prep_presortren(container, pos, this)
}

case class Preopren (override val preop : PreOp, val renopsym : AnySymAndLocation,
		     override val prioint : Int, override val rencomment : StringAndLocation) extends PreSymren
{
  /**
   * The null test runs before the numeral test so numeralp is never called on a missing op; the
   * cast runs only after both pass.
   */
  override def op: Op = if(preop.op == null)
		      throw Parsererror(lformat("Inferred Op for renamed PreOp ~A in Preopren is missing.", 
						    preop.opsym), preop.location)
		    else if(preop.op.numeralp)
		      throw Parsererror(lformat("Inferred Op for renamed PreOp ~A in Preopren is a numeral.", 
						    preop.opsym), preop.location)
		    else preop.op.asInstanceOf[Op]
  /**
   * A PreOp without a location falls back to ZeroLocation.
   */
  override def locoriginal = preop.location.getOrElse(ZeroLocation)
  override def locrenamed = renopsym.loc

  /**
   * Both predicates read op, so a missing or numeral op makes them throw the same Parsererror
   * instead of returning false.
   */
  override def pretotaloprenp = op.optdomain.isEmpty
  override def prepartialoprenp = op.optdomain.nonEmpty

  override def prep(container: Any, pos: Int, pe: Prepenv) : Prepobj = pe.prep_preopren(container, pos, this)
}

/**
 * Each element of renops pairs a target symbol with an Int; locrenamed is not overridden.
 */
case class Preextopren (override val preop : PreOp, val renops :  List[(AnySymAndLocation, Int)],
			override val rencomment : StringAndLocation) extends PreSymren
{
  override def op: Op = if(preop.op == null)
		      throw Parsererror(lformat("Inferred Op for renamed PreOp ~A in Preextopren is missing.", 
						    preop.opsym), preop.location)
		    else if(preop.op.numeralp)
		      throw Parsererror(lformat("Inferred Op for renamed PreOp ~A in Preopren is a numeral.", 
						    preop.opsym), preop.location)
		    else preop.op.asInstanceOf[Op]
  override def locoriginal = preop.location.getOrElse(ZeroLocation)
  /**
   * Unlike Preopren, totality here is asked of the Op itself rather than derived from optdomain.
   */
  override def preexttotaloprenp = op.totalopp
  override def preextpartialoprenp = op.partialopp
  override def prep(container: Any, pos: Int, pe: Prepenv) : Prepobj = pe.prep_preextopren(container, pos, this)
}

/**
 * Both locations are passed in explicitly rather than derived from the procedure.
 */
case class Preprocren (override val proc : Proc, override val locoriginal : Location,
		       override val renprocsym : Symbol, override val locrenamed : Location, 
		       override val rencomment : StringAndLocation) extends PreSymren
{
  override def preprocrenp = true
  override def prep(container: Any, pos: Int, pe: Prepenv) : Prepobj = pe.prep_preprocren(container, pos, this)
}

case class Prevarren (override val prevari : PreXov,
		      override val renvar : PrePolyXov,
		      override val rencomment : StringAndLocation) extends PreSymren
{
  /**
   * The variable is taken from the PreXov; both locations come from the _loc fields of the two
   * variables.
   */
  override def vari = prevari.xov
  override def locoriginal = prevari._loc
  override def locrenamed = renvar._loc
  override def prevarrenp = true
  override def prep(container: Any, pos: Int, pe: Prepenv) : Prepobj = pe.prep_prevarren(container, pos, this)
}

/**
 * One variable maps to a list of targets, so there is no single renamed location and locrenamed
 * throws.
 */
case class Preextvarren (override val prevari : PreXov,
			 override val renvars : List[PrePolyXov],
			 override val rencomment : StringAndLocation) extends PreSymren
{
  override def vari = prevari.xov
  override def locoriginal = prevari._loc
  override def preextvarrenp = true
  override def prep(container: Any, pos: Int, pe: Prepenv) : Prepobj = pe.prep_preextvarren(container, pos, this)
}
