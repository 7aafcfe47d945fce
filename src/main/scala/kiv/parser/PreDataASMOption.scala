/*
 * Parsed data-ASM options that each remember the keyword token they came from and convert to the
 * matching DataASMOption. Every case class passes its keyword to the base class, and the base
 * reports that keyword as its only keyword token, with no program or label tokens. Most options
 * map to a fixed constant. The ghost-state movers option instead carries parsed variables, so it
 * can only be converted once type inference has filled in each variable's Xov.
 */
package kiv.parser

import kiv.expr._
import kiv.spec.DataASMOption
import kiv.spec.DataASMOptions.{AtomicDeclarations, CompleteState, GhostFreeDecls, GuaranteedTermination, GhostMovers, RelyGuarInv, SimpleGuarantee, StrongInvTheorems}
import kiv.util.Typeerror
import kiv.printer.Prettyprint._

sealed abstract class PreDataASMOption(val keyword: StringAndLocation) extends ExtractTokens {
   /**
    * Each option contributes exactly its single keyword token, so subclasses need not override
    * this.
    */
   override val keywordTokens: List[StringAndLocation] = List(keyword)
   override val progTokens : List[StringAndLocation] = List()
   override val labelTokens: List[PreLabelToken] = List()
   def toDataASMOption : DataASMOption
}

case class PreCompleteState(_keyword:StringAndLocation) extends PreDataASMOption(_keyword){
  def toDataASMOption: DataASMOption = CompleteState
}

case class PreGuaranteedTermination(_keyword:StringAndLocation) extends PreDataASMOption(_keyword){
  def toDataASMOption: DataASMOption = GuaranteedTermination
}

case class PreGhostFreeDecls(_keyword:StringAndLocation) extends PreDataASMOption(_keyword){
  def toDataASMOption: DataASMOption = GhostFreeDecls
}

case class PreStrongInvTheorems(_keyword:StringAndLocation) extends PreDataASMOption(_keyword){
  def toDataASMOption: DataASMOption = StrongInvTheorems
}

case class PreRelyGuarInv(_keyword:StringAndLocation) extends PreDataASMOption(_keyword){
  def toDataASMOption: DataASMOption = RelyGuarInv
}

case class PreSimpleGuarantee(_keyword:StringAndLocation) extends PreDataASMOption(_keyword){
  def toDataASMOption: DataASMOption = SimpleGuarantee
}

case class PreAtomicDeclarations(_keyword:StringAndLocation) extends PreDataASMOption(_keyword){
  def toDataASMOption: DataASMOption = AtomicDeclarations
}

case class PreGhoststateMovers(_keyword:StringAndLocation, ghostvars: List[PreAnyXov]) extends PreDataASMOption(_keyword){
  def toDataASMOption: DataASMOption = { 
    val vars = ghostvars map ((x: PreAnyXov) => x match {
        case PreXov(xov, _, _) => xov
        // a poly variable only carries its Xov once type inference has set it
        case polyxov: PrePolyXov if polyxov.xov != null => polyxov.xov
        // Any other variable kind, or a PrePolyXov whose xov is still null, aborts with a
        // Typeerror naming the symbol; the cast requires every such variable to also be a
        // SourceLocation.
        case _ => throw Typeerror(xformat("Error in PreGhoststateMovers.toDataASMOption: no inferred Xov found for ~A",x.xovsym),x.asInstanceOf[SourceLocation].location)
      })
    // The variables keep their input order, one Xov per parsed variable.
    GhostMovers(vars)
  }
}
