package kiv.spec

import kiv.expr.Op

trait SplitspecConstructordef { this: Constructordef =>

  /** the operations the constructor definition introduces: constructor, selectors, test predicate */
  def constructordef_ops: List[Op] =
    constructoroplist ::: selectorlist.map(_.selectorfct) ::: optconstructorprd.map(_._1).toList
}
