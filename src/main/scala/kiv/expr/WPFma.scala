package kiv.expr

import kiv.prog.Comp
import kiv.printer.Prepenv
import kiv.util.Basicfuns
import kiv.signature.GlobalSig

/**
 * Common base of Boxe, Diae and Sdiae: a program, a postcondition fma and a list of exception
 * specifications.
 */
abstract class WPFma extends Expr {
  /**
   * Returns this when program, fma and exceptions are all the identical objects; otherwise it
   * builds the same subclass.
   */
  def WPFma(rprog:PExpr, rfma:Expr, rex:List[ExceptionSpecification]):WPFma
  def WPFma_noeqcheck(rprog:PExpr, rfma:Expr, rex:List[ExceptionSpecification]):WPFma
  /**
   * Returns null rather than this when nothing changed, so callers must test for null before using
   * the result.
   */
  def WPFma_nullifeq(rprog:PExpr, rfma:Expr, rex:List[ExceptionSpecification]):WPFma

  /* Puts a new program in front of the program of this formula. */
  def add_leading_prog(new_leading_prog:PExpr): WPFma

  /* Replaces leading program like an assignment or a call by a new one. */
  def replLeadingProg(newLeadingProg:PExpr): WPFma = {
    // Going through WPFma keeps this object when replLeadingCallAsg hands back the same program.
    val newProg = prog.replLeadingCallAsg(newLeadingProg)
    WPFma(newProg, fma, exceptions)
  }

  /* Drops the leading statement of the program and returns the new formula.
  * If nothing is left of the program, just the fma is returned.*/
  def dropLeadingProg: Expr = {
    val optNewProg = prog.dropLeadingStmt
    // The result may be the bare postcondition, which is why this returns Expr rather than WPFma.
    if(optNewProg.isEmpty) return fma
    WPFma(optNewProg.get, fma, exceptions)
  }

  def repl_leading_stm_wpfma(bagnew:Option[PExpr]) =
    Basicfuns.orl(WPFma(this.prog.repl_leading_stm_nostep(bagnew), fma, exceptions),fma)
}

case class Boxe(override val prog:PExpr, override val fma:Expr, override val exceptions:List[ExceptionSpecification]) extends WPFma{
  def WPFma(rprog:PExpr, rfma:Expr, rex:List[ExceptionSpecification]): WPFma =
    if((prog eq rprog) && (fma eq rfma) && (exceptions eq rex)) this else Boxe(rprog, rfma, rex)
  def WPFma_noeqcheck(rprog:PExpr, rfma:Expr, rex:List[ExceptionSpecification]): WPFma = Boxe(rprog, rfma, rex)
  def WPFma_nullifeq(rprog:PExpr, rfma:Expr, rex:List[ExceptionSpecification]): WPFma =
    // Here null signals that nothing changed.
    if((prog eq rprog) && (fma eq rfma) && (exceptions eq rex)) null else Boxe(rprog, rfma, rex)

  /* Puts a new program in front of the program of this box formula, as a sequential composition. */
  def add_leading_prog(new_leading_prog:PExpr): WPFma = {
    // Order matters: the new program runs first, then the existing one. A new formula is always
    // allocated.
    val new_leading_stm = Comp(new_leading_prog, prog)
    Boxe(new_leading_stm, fma, exceptions)
  }

  override def boxp = true
  override def prep(container:Any, pos:Int, pe:Prepenv) = pe.prep_box(container, pos, this)
  override def typ = GlobalSig.bool_type
}

case class Diae(override val prog:PExpr, override val fma:Expr, override val exceptions:List[ExceptionSpecification]) extends WPFma {
  def WPFma(rprog:PExpr, rfma:Expr, rex:List[ExceptionSpecification]): WPFma = if((prog eq rprog) && (fma eq rfma) && (exceptions eq rex)) this else Diae(rprog, rfma, rex)
  def WPFma_noeqcheck(rprog:PExpr, rfma:Expr, rex:List[ExceptionSpecification]): WPFma = Diae(rprog, rfma, rex)
  def WPFma_nullifeq(rprog:PExpr, rfma:Expr, rex:List[ExceptionSpecification]): WPFma =
    // Here null signals that nothing changed.
    if((prog eq rprog) && (fma eq rfma) && (exceptions eq rex)) null else Diae(rprog, rfma, rex)

  /* Puts a new program in front of the program of this diamond formula, as a sequential composition. */
  def add_leading_prog(new_leading_prog:PExpr): WPFma = {
    // Order matters: the new program runs first, then the existing one. A new formula is always
    // allocated.
    val new_leading_stm = Comp(new_leading_prog, prog)
    Diae(new_leading_stm, fma, exceptions)
  }

  override def diap = true
  override def prep(container:Any, pos:Int, pe:Prepenv) = pe.prep_dia(container, pos, this)
  override def typ = GlobalSig.bool_type
}

case class Sdiae(override val prog:PExpr, override val fma:Expr, override val exceptions:List[ExceptionSpecification]) extends WPFma {
  def WPFma(rprog:PExpr, rfma:Expr, rex:List[ExceptionSpecification]): WPFma = if((prog eq rprog) && (fma eq rfma) && (exceptions eq rex)) this else Sdiae(rprog, rfma, rex)
  def WPFma_noeqcheck(rprog:PExpr, rfma:Expr, rex:List[ExceptionSpecification]): WPFma = Sdiae(rprog, rfma, rex)
  def WPFma_nullifeq(rprog:PExpr, rfma:Expr, rex:List[ExceptionSpecification]): WPFma =
    // Here null signals that nothing changed.
    if((prog eq rprog) && (fma eq rfma) && (exceptions eq rex)) null else Sdiae(rprog, rfma, rex)

  /* Puts a new program in front of the program of this strong diamond formula, as a sequential composition. */
  def add_leading_prog(new_leading_prog:PExpr): WPFma = {
    // Order matters: the new program runs first, then the existing one. A new formula is always
    // allocated.
    val new_leading_stm = Comp(new_leading_prog, prog)
    Sdiae(new_leading_stm, fma, exceptions)
  }

  override def sdiap = true
  override def prep(container:Any, pos:Int, pe:Prepenv) = pe.prep_sdia(container, pos, this)
  override def typ = GlobalSig.bool_type
}
