package kiv.dataasm.reductions

import kiv.expr.{PExpr, Xov}
import kiv.prog.{Atomic, BothMover, Comp, LeftMover, NoMover, RightMover}

/**
 * The lattice of mover types (kiv.prog.AtomicMoverType) used by the atomicity inference:
 * NoMover is the least element, BothMover the greatest, LeftMover and RightMover lie in between
 * and are incomparable. A step composed of several steps moves in a direction only if all its
 * parts do (greatest lower bound); alternatives are combined the same way.
 */
object AtomicMoverType {

  private def fromFlags(left: Boolean, right: Boolean): kiv.prog.AtomicMoverType =
    if (left && right) BothMover else if (left) LeftMover else if (right) RightMover else NoMover

  /** The mover type of a program: Some(its type) for an atomic block, None otherwise. */
  def apply(prog: PExpr): Option[kiv.prog.AtomicMoverType] = prog match {
    case Atomic(movertype, _, _) => Some(movertype)
    case _ => None
  }

  def least_upper_bound(m1: kiv.prog.AtomicMoverType, m2: kiv.prog.AtomicMoverType): kiv.prog.AtomicMoverType =
    fromFlags(m1.movesLeft || m2.movesLeft, m1.movesRight || m2.movesRight)

  /** None for the empty list. */
  def least_upper_bound(movertypes: List[kiv.prog.AtomicMoverType]): Option[kiv.prog.AtomicMoverType] =
    if (movertypes.isEmpty) None else Some(movertypes.reduce((m1, m2) => least_upper_bound(m1, m2)))

  def greatest_lower_bound(m1: kiv.prog.AtomicMoverType, m2: kiv.prog.AtomicMoverType): kiv.prog.AtomicMoverType =
    fromFlags(m1.movesLeft && m2.movesLeft, m1.movesRight && m2.movesRight)

  /** None for the empty list. */
  def greatest_lower_bound(movertypes: List[kiv.prog.AtomicMoverType]): Option[kiv.prog.AtomicMoverType] =
    if (movertypes.isEmpty) None else Some(movertypes.reduce((m1, m2) => greatest_lower_bound(m1, m2)))

  /** None if one of the types is unknown (None) or the list is empty. */
  def greatest_lower_bound_opt(movertypes: List[Option[kiv.prog.AtomicMoverType]]): Option[kiv.prog.AtomicMoverType] =
    if (movertypes.exists(_.isEmpty)) None else greatest_lower_bound(movertypes.flatten)

  /**
   * The type of a nondeterministic choice between two programs: defined only if both are atomic
   * blocks; the choice moves in a direction if both alternatives do.
   */
  def combineNondet(prog1: PExpr, prog2: PExpr): Option[kiv.prog.AtomicMoverType] =
    (AtomicMoverType(prog1), AtomicMoverType(prog2)) match {
      case (Some(m1), Some(m2)) => Some(greatest_lower_bound(m1, m2))
      case _ => None
    }

  /**
   * The type of a step followed by a program inside the same atomic block: defined if the
   * program is an atomic block (movertype2 defined).
   */
  def combineSeq(movertype1: kiv.prog.AtomicMoverType, movertype2: Option[kiv.prog.AtomicMoverType]): Option[kiv.prog.AtomicMoverType] =
    movertype2.map(m2 => greatest_lower_bound(movertype1, m2))

  /** The type of an iteration of an atomic step: the step's own type. */
  def combineIter(movertype: kiv.prog.AtomicMoverType): Option[kiv.prog.AtomicMoverType] = Some(movertype)

  /**
   * Merges two consecutive atomic blocks into one (Lipton reduction): allowed if the first moves
   * right or the second moves left, and the second does not block (its guard is true; with
   * sophisticatedp also a guard that the first block cannot change, i.e. one whose free
   * variables the first block does not assign, apart from the thread id). The merged block has
   * the guard of the first block and the greatest lower bound of both types.
   */
  def combineAtomicSeq(atomic1: Atomic, atomic2: Atomic, threadid: Xov, sophisticatedp: Boolean): Option[Atomic] = {
    val guard2ok =
      atomic2.simplebxp.truep ||
      (sophisticatedp && {
        val assigned = atomic1.prog.asgvars
        atomic2.simplebxp.free.forall(x => x == threadid || !assigned.contains(x))
      })
    if ((atomic1.movertype.movesRight || atomic2.movertype.movesLeft) && guard2ok) {
      val guard =
        if (atomic2.simplebxp.truep) atomic1.simplebxp
        else kiv.expr.Exprfuns.mkcon(atomic1.simplebxp, atomic2.simplebxp)
      Some(Atomic(greatest_lower_bound(atomic1.movertype, atomic2.movertype), guard, Comp(atomic1.prog, atomic2.prog)))
    } else None
  }
}
