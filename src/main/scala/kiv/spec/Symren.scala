/*
 * Represents a renaming entry that maps a sort, operation, procedure or variable to its
 * replacement, as a sealed hierarchy of six case classes. The base class gives every kind
 * predicate a false default and every accessor a throwing default. Each subclass overrides only
 * its own predicate and fields, so callers test a predicate such as oprenp before reading fields.
 * Each subclass sends printing to its own Prepenv method and defines through isIdren whether the
 * entry leaves the symbol unchanged.
 */
package kiv.spec

import kiv.expr._
import kiv.latex.LatexSpecificationSymren
import kiv.prog.Proc
import kiv.printer.Prepenv
import kiv.printer.Prepobj
import kiv.signature.GlobalSig
import kiv.util._

// A renaming item relates two objects (sort, op, procedure or variable)
sealed abstract class Symren extends KivType with LatexSpecificationSymren with MappingConstrsSymren { 

  def renpop : Op =
    // Succeeds only on an Opren whose target is partial, then casts it to Op; a total target and a
    // non-Opren each throw a Typeerror with their own message.
    if(oprenp) { val renop1 = renop; if(renop1.partialopp) renop1.asInstanceOf[Op] else throw Typeerror(List("renop is no POp in opren " + this)) }
    else throw Typeerror(List("renpop on non-opren undefined in " + this))

  def isIdren : Boolean
  
  def sortrenp : Boolean = false
  def oprenp : Boolean = false
  def procrenp : Boolean = false
  def varrenp : Boolean = false
  def extoprenp : Boolean = false
  def extvarrenp : Boolean = false

  /**
   * These defaults throw instead of returning a dummy value, so reading a field that belongs to
   * another kind of renaming fails at once.
   */
  def sort : TyCo = throw Typeerror(List(simpleClassName + ".sort undefined"))
  def polysort  : Type = throw Typeerror(List(simpleClassName + ".polysort undefined"))
  def typevars : List[TyOv] = throw Typeerror(List(simpleClassName + ".typevars undefined"))
  def rentype : Type = throw Typeerror(List(simpleClassName + ".rensort undefined"))

  def renop : NumOp = throw Typeerror(List(simpleClassName + ".renop undefined"))
  def proc : Proc = throw Typeerror(List(simpleClassName + ".proc undefined"))
  def renproc : Proc = throw Typeerror(List(simpleClassName + ".renproc undefined"))
  def renvar : Xov = throw Typeerror(List(simpleClassName + ".renvar undefined"))
  def op : Op = throw Typeerror(List(simpleClassName + ".op undefined"))
  def renoplist : List[NumOp] = throw Typeerror(List(simpleClassName + ".renoplist undefined"))
  def vari : Xov = throw Typeerror(List(simpleClassName + ".vari undefined"))
  def renvarlist : List[Xov] = throw Typeerror(List(simpleClassName + ".renvarlist undefined"))
  def rencomment : String = throw Typeerror(List(simpleClassName + ".rencomment undefined"))
}

case class Sortren(override val polysort : Type,
                   override val rentype : Type,
                   override val rencomment : String) extends Symren
{
  
  override def prep(container : Any, pos : Int, pe : Prepenv) : Prepobj = pe.prep_sortren(container, pos, this)

  /**
   * The sort is the type constructor of polysort, and typevars are its polymorphic sort variables.
   */
  override def sort : TyCo = polysort.tyco
  override def typevars : List[TyOv] = polysort.polysortvars
  override def sortrenp : Boolean = true
  /**
   * Compares whole types, so mapping a sort to the same constructor with other arguments is not an
   * identity.
   */
  override def isIdren : Boolean = polysort == rentype
  
  /**
   * Turns the renaming into a Sortmap whose target list holds only rentype, with GlobalSig.true_op
   * in both operation slots and the comment kept.
   */
  def sortrentosortmap : Sortmap =
    Sortmap(polysort,
            List(rentype),
            GlobalSig.true_op,
            GlobalSig.true_op,
            rencomment)
}

case class Opren(override val op : Op, override val renop : NumOp, override val rencomment : String) extends Symren
{
  override def prep(container : Any, pos : Int, pe : Prepenv) : Prepobj = pe.prep_opren(container, pos, this)
  override def oprenp : Boolean = true
  

  /**
   * Counts as identity when both sides are equal, or when both are opp and share an opsym even if
   * their other fields differ.
   */
  override def isIdren : Boolean = op == renop || (op.opp && renop.opp && op.opsym ==renop.opsym)
  
}

case class Extopren(override val op : Op, override val renoplist : List[NumOp], override val rencomment : String) extends Symren
{
  
  override def prep(container : Any, pos : Int, pe : Prepenv) : Prepobj = pe.prep_extopren(container, pos, this)
  override def extoprenp : Boolean = true


  
  /**
   * A target list of any length other than one is never an identity; a single entry must equal op
   * or be opp with the same opsym.
   */
  override def isIdren : Boolean = List(op) == renoplist ||
  (op.opp && renoplist.length == 1 && renoplist.head.opp && op.opsym ==renoplist.head.opsym)

  
}

case class Procren(override val proc : Proc, override val renproc : Proc, override val rencomment : String) extends Symren
{
    
  override def prep(container : Any, pos : Int, pe : Prepenv) : Prepobj = pe.prep_procren(container, pos, this)
  override def procrenp : Boolean = true

  /**
   * Compares only the procedure symbols.
   */
  override def isIdren : Boolean = proc.procsym == renproc.procsym
    
}

case class Varren(override val vari : Xov,
                  override val renvar : Xov,
                  override val rencomment : String = "") extends Symren
{
  
  override def prep(container : Any, pos : Int, pe : Prepenv) : Prepobj = pe.prep_varren(container, pos, this)
  override def varrenp : Boolean = true

  /**
   * Compares only the variable symbols.
   */
  override def isIdren : Boolean = vari.xovsym == renvar.xovsym
}

case class Extvarren(override val vari : Xov, override val renvarlist : List[Xov], override val rencomment : String) extends Symren
{
  override def prep(container : Any, pos : Int, pe : Prepenv) : Prepobj = pe.prep_extvarren(container, pos, this)
  override def extvarrenp : Boolean = true


  /**
   * Renaming x to the list with just x is an identity, but renaming x to a list of x and y is not.
   */
  override def isIdren : Boolean = renvarlist.length == 1 && vari.xovsym == renvarlist.head.xovsym
}
