/*
 * Renames an Op using the first symrenlist entry that matches it, keeping the Op when nothing
 * matches.
 */
package kiv.spec

import kiv.expr.{NumOp, Op}
import kiv.util.Typeerror

trait ApplyMorphismOp { this:Op =>

  def apply_extmorphism_op(morphism: Morphism): List[Op] = {
      val optor = morphism.symrenlist.find({ opren =>
        ( opren.oprenp || opren.extoprenp ) && opren.op == this
      })
      // The extended lookup matches by == on oprenp or extoprenp entries and casts each result to
      // Op.
      if (optor.isEmpty) List(this) else if (optor.get.oprenp) List(optor.get.renop.asInstanceOf[Op]) else optor.get.renoplist.map(x => x.asInstanceOf[Op])
  }

  def ap_morphism_op_numok(morphism: Morphism): NumOp = {
      val res = morphism.symrenlist.find({ x => 
        x.oprenp && x.op.eq(this)
      })
      // The result may be a NumOp that is not an Op, and ApplyMorphismSignature filters such
      // results out afterwards.
      if (res.isEmpty) this else res.get.renop
  }

  def ap_morphism_op(morphism: Morphism): Op = {
      val optor = morphism.symrenlist.find({ x =>
        x.oprenp && x.op.eq(this)
      })
      // Throws a Typeerror when the matching renop is not an operation, meaning its opp is false.
      if (optor.isEmpty) this else { if(!optor.get.renop.opp) throw Typeerror(List("ap_morphism_op renames to non-operation" + optor.get.renop)); else optor.get.renop.asInstanceOf[Op] }
  }

}
