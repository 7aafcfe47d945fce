/*
 * Looks up a NumOp in the morphism's symrenlist and returns its renaming. Every lookup takes the
 * first matching entry, and with no match the symbol maps to itself.
 */
package kiv.spec

import kiv.expr.{NumOp, Op}
import kiv.printer.Prettyprint
import kiv.util.Primitive._
import kiv.util.Typeerror

trait ApplyMorphismNumOp { this:NumOp =>

  /**
   * Matches by == on entries flagged oprenp or extoprenp, and returns the entry's renoplist
   * through copy_list whichever flag is set.
   */
  def apply_extmorphism_anyop(morphism: Morphism): List[NumOp] = {
      val optor = morphism.symrenlist.find({ opren =>
        ( opren.oprenp || opren.extoprenp) &&  opren.op == this
      })
      if (optor.isEmpty) List(this) else copy_list(optor.get.renoplist)
  }

  /**
   * Matches by reference and only on oprenp entries, so extended renamings are ignored here.
   */
  def ap_morphism_numop(morphism: Morphism): NumOp = {
      val optor = morphism.symrenlist.find({ x => 
        x.oprenp && x.op.eq(this)
      })
      if (optor.isEmpty) this else optor.get.renop
  }

  def apply_extmorphism_numop(morphism: Morphism): List[NumOp] = {
      val optor = morphism.symrenlist.find({ opren =>
        ( opren.oprenp || opren.extoprenp ) &&  opren.op == this
      })
      // An oprenp entry yields its single renop as a one-element list, and an extoprenp entry
      // yields its renoplist.
      if (optor.isEmpty) List(this) else if (optor.get.oprenp) List(optor.get.renop) else optor.get.renoplist
  }

  def apply_morphism_anyop(obj: Morphism): kiv.expr.Op = {
    // Delegates to ap_morphism_op when opp holds, and otherwise throws a Typeerror.
    if (opp) this.asInstanceOf[Op].ap_morphism_op(obj)
    else throw Typeerror(List(Prettyprint.lformat("Non-operation ~A", this), "Type error in apply_morphism"))
  }


}
