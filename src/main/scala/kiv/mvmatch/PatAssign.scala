package kiv.mvmatch

import kiv.util._
import kiv.command._
import kiv.printer._
import kiv.signature._

/**
 * Each flag defaults to false and each accessor throws a Typeerror naming the concrete class, so a
 * subclass overrides only what its shape carries; callers should test the flag before reading an
 * accessor.
 */
sealed abstract class PatAssign() extends KivType with CurrentsigPatAssign with PatMatchingPatAssign with ApplyPatMatchPatAssign with PatternsPatAssign with CompApplyPatMatchPatAssign with CompPatMatchingPatAssign {

  def patasgp: Boolean = false

  def patrasgp: Boolean = false

  def patcasgp: Boolean = false

  def patterm: PatPExpr = throw Typeerror(List(simpleClassName + ".patterm undefined"))

  def patchooseterm: PatExpr = throw Typeerror(List(simpleClassName + ".patchooseterm undefined"))

  /**
   * Reads patvar, so it throws on any subclass that leaves patvar undefined.
   */
  def is_tl_patassign: Boolean = patvar.flexiblep

  def patvar: PatExpr = throw Typeerror(List(simpleClassName + ".patvar undefined"))
}

case class PatAsg(override val patvar: PatExpr, override val patterm: PatPExpr)
    extends PatAssign()  {
  /**
   * Hands itself to the Prepenv method for this variant, so preparation is chosen by case class.
   */
  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = pe.prep_patasg(container, pos, this)

  override def patasgp: Boolean = true
}

case class PatRasg(override val patvar: PatExpr)
    extends PatAssign()  {
  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = pe.prep_patrasg(container, pos, this)

  /**
   * Carries no term, so patterm and patchooseterm still throw here.
   */
  override def patrasgp: Boolean = true
}

case class PatCasg(override val patvar: PatExpr, override val patchooseterm: PatExpr) extends PatAssign()  {
  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = pe.prep_patcasg(container, pos, this)

  override def patcasgp: Boolean = true
}
