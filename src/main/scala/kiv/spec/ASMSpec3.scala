/*
 * Rebuilds an ASMSpec4 from a flat array of stored values, supplying the one constructor argument
 * that is not stored. convertLoad returns the expected array length, 22, paired with a function
 * that casts each slot to its constructor parameter type, in order.
 */
package kiv.spec
import kiv.parser.Machine.spec2machine

import kiv.expr.{Expr, Xov}
import kiv.prog.{Anydeclaration, Proc}
import kiv.proof.Seq
import kiv.signature.{Csignature, Signature}

object ASMSpec3 {
  // Loads an ASMSpec4 from its 22 stored fields; the directly available
  // submachines are not stored but derived from speclist.
  def convertLoad():(Int,Array[Any]=>Any) =
  (22, (fields: Array[Any]) => {
      // The speclist is read once and used twice: as the speclist argument and, through
      // spec2machine, to derive availablesubmachines_direct. That is why, from csignature on, each
      // array index is one less than its constructor position (csignature is argument 4 but slot
      // 3).
      val sl = fields(2).asInstanceOf[List[Spec]]
      ASMSpec4(fields(0).asInstanceOf[String],
             fields(1).asInstanceOf[Proc],
             sl,
             sl flatMap spec2machine,
             fields(3).asInstanceOf[Csignature],
             fields(4).asInstanceOf[List[Xov]],
             fields(5).asInstanceOf[List[Xov]],
             fields(6).asInstanceOf[Expr],
             fields(7).asInstanceOf[Expr],
             fields(8).asInstanceOf[Proc],
             fields(9).asInstanceOf[List[Anydeclaration]],
             fields(10).asInstanceOf[List[Anydeclaration]],
             fields(11).asInstanceOf[List[LabelAssertions2]],
             fields(12).asInstanceOf[List[LabelRangedAssertions0]],
             fields(13).asInstanceOf[String],
             fields(14).asInstanceOf[Signature],
             fields(15).asInstanceOf[List[Seq]],
             fields(16).asInstanceOf[List[Anydeclaration]],
             fields(17).asInstanceOf[Signature],
             fields(18).asInstanceOf[List[Gen]],
             fields(19).asInstanceOf[List[Seq]],
             fields(20).asInstanceOf[List[Anydeclaration]],
             fields(21).asInstanceOf[List[LabelVars1]])
  })
}
