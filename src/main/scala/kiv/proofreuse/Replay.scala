package kiv.proofreuse

import kiv.expr.Xov
import kiv.proof.{Goalinfo, Tree, Treepath}
import kiv.spec.Morphism

/**
 * Immutable result record; the morphism and renaming fields may be None.
 */
case class SortGoalsToNodesResult(ginfo: Goalinfo, treetreepath: (Tree, Treepath),continuereplay:Boolean ,optadjustmorphism:Option[Morphism], subtrginfos:List[Goalinfo],optrenaming:Option[(List[Xov],List[Xov])])
